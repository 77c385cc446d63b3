/*
 * Holds a quiz's id, name, image and a score, and can be passed as a Parcel or serialized. It has
 * no setters, so values are fixed once built by the public constructor or read back from a parcel.
 * writeToParcel and the Parcel constructor both use the order id, name, quizImage, score.
 */
package com.telrero.petbar_android.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class QuizPostSummary implements Serializable, Parcelable {

    static private final long serialVersionUID = 65328374901241L;

    private int id;
    private String name;
    private String quizImage;
    private int score;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getQuizImage() {
        return quizImage;
    }

    public int getScore() {
        return score;
    }

    //#region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(quizImage);
        dest.writeInt(score);
    }

    public static final Parcelable.Creator<QuizPostSummary> CREATOR = new Parcelable.Creator<QuizPostSummary>() {
        @Override
        public QuizPostSummary createFromParcel(Parcel in) {
            return new QuizPostSummary(in);
        }

        @Override
        public QuizPostSummary[] newArray(int size) {
            return new QuizPostSummary[size];
        }
    };

    /**
     * Private, so outside the public constructor an instance can only come from a parcel through
     * CREATOR.
     */
    private QuizPostSummary(Parcel in) {
        id = in.readInt();
        name = in.readString();
        quizImage = in.readString();
        score = in.readInt();
    }

    public QuizPostSummary(int id, String name, String quizImage, int score) {
        this.id = id;
        this.name = name;
        this.quizImage = quizImage;
        this.score = score;
    }
    //#endregion
}
