/*
 * Holds one answer choice of a quiz question, an id and its text, and can be parceled or
 * serialized. The Parcel constructor reads id then answer, in the order writeToParcel writes them.
 */
package com.telrero.petbar_android.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class QuizAnswer implements Serializable, Parcelable {

    /**
     * Fixed stream identity for Java serialization; changing it breaks reading previously
     * serialized answers.
     */
    static private final long serialVersionUID = 17879201421341L;

    private int id;
    private String answer;

    public String getAnswer() {
        return answer;
    }

    public int getId() {
        return id;
    }

    //#region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(answer);
    }

    public static final Parcelable.Creator<QuizAnswer> CREATOR = new Parcelable.Creator<QuizAnswer>() {
        @Override
        public QuizAnswer createFromParcel(Parcel in) {
            return new QuizAnswer(in);
        }

        @Override
        public QuizAnswer[] newArray(int size) {
            return new QuizAnswer[size];
        }
    };

    public QuizAnswer(int id, String answer) {
        this.id = id;
        this.answer = answer;
    }

    private QuizAnswer(Parcel in) {
        id = in.readInt();
        answer = in.readString();
    }
    //#endregion
}
