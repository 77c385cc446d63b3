/*
 * Holds a full quiz with its questions; it can be passed between Android components as a Parcel or
 * serialized. getStatusCode turns two flags into one of four QuizStatus values. The Parcel
 * constructor rebuilds the question list through QuizQuestion's own parceling, reading fields in
 * the order writeToParcel writes them.
 */
package com.telrero.petbar_android.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Quiz implements Serializable, Parcelable {

    static private final long serialVersionUID = 6532837423241L;

    private int id;
    private String name;
    private String quizImage;
    private int previousScore;

    private boolean completed;
    private List<QuizQuestion> questions;

    public enum QuizStatus {
        NEVER_STARTED,
        IN_PROGRESS_NEVER_COMPLETED,
        IN_PROGRESS_HAS_BEEN_COMPLETED,
        COMPLETED
    }

    /**
     * Completion is checked first. Completed with answers gives IN_PROGRESS_HAS_BEEN_COMPLETED and
     * completed without answers gives COMPLETED. Not completed with answers gives
     * IN_PROGRESS_NEVER_COMPLETED, and both false gives NEVER_STARTED.
     */
    public static QuizStatus getStatusCode(boolean hasBeenCompleted, boolean answeredAnyQuestions) {

        if (hasBeenCompleted) {
            if (answeredAnyQuestions) {
                return QuizStatus.IN_PROGRESS_HAS_BEEN_COMPLETED;
            }
            return QuizStatus.COMPLETED;
        }

        if (answeredAnyQuestions) {
            return QuizStatus.IN_PROGRESS_NEVER_COMPLETED;
        }

        return QuizStatus.NEVER_STARTED;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPreviousScore() {
        return previousScore;
    }

    public List<QuizQuestion> getQuestions() {
        return questions;
    }

    public String getQuizImage() {
        return quizImage;
    }

    public boolean isCompleted() {
        return completed;
    }

    //#region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order id, name, quizImage, questions, completed, previousScore must match the Parcel
     * constructor; completed is written as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(quizImage);
        dest.writeList(questions);
        dest.writeInt(completed ? 1 : 0);
        dest.writeInt(previousScore);
    }

    public static final Parcelable.Creator<Quiz> CREATOR = new Parcelable.Creator<Quiz>() {
        @Override
        public Quiz createFromParcel(Parcel in) {
            return new Quiz(in);
        }

        @Override
        public Quiz[] newArray(int size) {
            return new Quiz[size];
        }
    };

    public Quiz(int id, String name, String quizImage, List<QuizQuestion> questions, boolean completed, int previousScore) {
        this.id = id;
        this.name = name;
        this.quizImage = quizImage;
        this.questions = questions;
        this.completed = completed;
        this.previousScore = previousScore;
    }

    /**
     * questions is created before readList fills it, so it is non-null after unparceling. The
     * QuizQuestion class loader lets each list item be recreated.
     */
    private Quiz(Parcel in) {
        questions = new ArrayList<>();
        id = in.readInt();
        name = in.readString();
        quizImage = in.readString();
        in.readList(questions, QuizQuestion.class.getClassLoader());

        // Same order as writeToParcel
        completed = in.readInt() != 0;
        previousScore = in.readInt();
    }
    //#endregion
}
