/*
 * Holds one quiz question: its text, image, fun fact, answer choices and a correctAnswer number,
 * parceled together with the QuizAnswer list. Each answer is written through writeList and rebuilt
 * with QuizAnswer's class loader. The Parcel constructor reads fields in the same order
 * writeToParcel writes them.
 */
package com.telrero.petbar_android.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuizQuestion implements Serializable, Parcelable {

    static private final long serialVersionUID = 65328374901241L;

    private int id;
    private String questionText;
    private String questionImage;
    private String funFact;
    private List<QuizAnswer> answers;
    private int correctAnswer;

    public List<QuizAnswer> getAnswers() {
        return answers;
    }

    public int getCorrectAnswer() {
        return correctAnswer;
    }

    public String getFunFact() {
        return funFact;
    }

    public int getId() {
        return id;
    }

    public String getQuestionImage() {
        return questionImage;
    }

    public String getQuestionText() {
        return questionText;
    }

    //#region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order id, questionText, questionImage, funFact, answers, correctAnswer must match the
     * Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(questionText);
        dest.writeString(questionImage);
        dest.writeString(funFact);
        dest.writeList(answers);
        dest.writeInt(correctAnswer);
    }

    public static final Parcelable.Creator<QuizQuestion> CREATOR = new Parcelable.Creator<QuizQuestion>() {
        @Override
        public QuizQuestion createFromParcel(Parcel in) {
            return new QuizQuestion(in);
        }

        @Override
        public QuizQuestion[] newArray(int size) {
            return new QuizQuestion[size];
        }
    };

    public QuizQuestion(int id, String questionText, String questionImage, String funFact, List<QuizAnswer> answers, int correctAnswer) {
        this.id = id;
        this.questionText = questionText;
        this.questionImage = questionImage;
        this.funFact = funFact;
        this.answers = answers;
        this.correctAnswer = correctAnswer;
    }

    /**
     * answers starts as an empty list before readList fills it, so it is non-null after
     * unparceling even when the written list was empty.
     */
    private QuizQuestion(Parcel in) {
        answers = new ArrayList<>();
        id = in.readInt();
        questionText = in.readString();
        questionImage = in.readString();
        funFact = in.readString();
        in.readList(answers, QuizAnswer.class.getClassLoader());
        correctAnswer = in.readInt();
    }
    //#endregion
}
