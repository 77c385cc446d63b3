/*
 * Holds one submitted answer, an answer id and a timeRemaining value, both fixed at construction.
 */
package com.telrero.petbar_android.pojos;

public class QuizSubmissionAnswer {

    private int id;
    private int timeRemaining;

    public QuizSubmissionAnswer(int id, int timeRemaining) {
        this.id = id;
        this.timeRemaining = timeRemaining;
    }

    //#region Getters/Setters
    public int getId() {
        return id;
    }

    public int getTimeRemaining() {
        return timeRemaining;
    }

    //#endregion
}
