package com.telrero.petbar_android.pojos;

/**
 * One answer of a survey. The percentage (0 to 100) is the share of replies that chose it.
 */
public class SurveyAnswer {
    private int id;
    private String answer;
    private double percentage;

    public SurveyAnswer(int id, String answer, double percentage) {
        this.id = id;
        this.answer = answer;
        this.percentage = percentage;
    }

    public int getId() {
        return id;
    }

    public String getAnswer() {
        return answer;
    }

    public double getPercentage() {
        return percentage;
    }
}
