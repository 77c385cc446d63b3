/*
 * Holds a quiz's id, name, image, previous score and completion flag, and can be parceled or
 * serialized. Unlike Quiz it carries no questions. completed and previousScore can be changed
 * after construction through setters. GetListResponse groups a total score with a list of these
 * summaries.
 */
package com.telrero.petbar_android.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class QuizSummary implements Serializable, Parcelable {

    static private final long serialVersionUID = 65328374901241L;

    /**
     * Groups a totalScore with a list of QuizSummary objects through public fields that have no
     * accessors.
     */
    public static class GetListResponse {
        public int totalScore;
        public List<QuizSummary> quizzes;
    }

    private int id;
    private String name;
    private String quizImage;
    private int previousScore;
    private boolean completed;

    public QuizSummary(int id, String name, String quizImage, int previousScore, boolean completed) {
        this.id = id;
        this.name = name;
        this.quizImage = quizImage;
        this.previousScore = previousScore;
        this.completed = completed;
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

    public String getQuizImage() {
        return quizImage;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setPreviousScore(int previousScore) {
        this.previousScore = previousScore;
    }

    //#region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes previousScore before completed, the reverse of Quiz's order; the Parcel constructor
     * below follows this class's own order. completed is stored as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(quizImage);
        dest.writeInt(previousScore);
        dest.writeInt(completed? 1 : 0);
    }

    public static final Parcelable.Creator<QuizSummary> CREATOR = new Creator<QuizSummary>() {
        @Override
        public QuizSummary createFromParcel(Parcel source) {
            return new QuizSummary(source);
        }

        @Override
        public QuizSummary[] newArray(int size) {
            return new QuizSummary[size];
        }
    };

    /**
     * Fields are read in writeToParcel's order; any nonzero int reads back as completed true.
     */
    protected QuizSummary(Parcel in) {
        id = in.readInt();
        name = in.readString();
        quizImage = in.readString();
        previousScore = in.readInt();
        completed = in.readInt() != 0;
    }

}
