package com.telrero.petbar_android.pojos;

import java.util.ArrayList;
import java.util.List;

/**
 * A survey offered in the feed. Type 1 (the default) takes a single answer; type 2 takes several.
 */
public class Survey {
    public interface WithSurvey {
        void invoke(Survey survey);
    }

    private int id;
    private String question;
    private int type;
    private List<SurveyAnswer> answers;

    /**
     * A survey without an answers field gets an empty list.
     */
    public Survey(int id, String question, int type, List<SurveyAnswer> answers) {
        this.id = id;
        this.question = question;
        this.type = type;
        this.answers = answers != null ? answers : new ArrayList<>();
    }

    public int getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public boolean isMultipleChoice() {
        return type == 2;
    }

    public List<SurveyAnswer> getAnswers() {
        return answers;
    }
}
