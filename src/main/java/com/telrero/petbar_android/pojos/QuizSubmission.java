/*
 * Pairs a quiz id with the answers given for it; verifyAllInList checks a whole list of such
 * submissions.
 */
package com.telrero.petbar_android.pojos;

import java.util.List;

public class QuizSubmission {

    int quizId;
    List<QuizSubmissionAnswer> answers;

    public QuizSubmission(int id, List<QuizSubmissionAnswer> packedAnswers) {
        this.quizId = id;
        this.answers = packedAnswers;
    }

    /**
     * Returns false for a null or empty list, or when any submission's first answer has id 0. Only
     * the first answer is checked, and submissions with null or empty answers pass. For example,
     * answer ids [5, 0] give true and [0, 5] give false.
     */
    public static boolean verifyAllInList(List<QuizSubmission> submissionList) {

        if (submissionList == null || submissionList.size() == 0) {
            return false;
        }

        for (QuizSubmission quizSubmission : submissionList) {
            List<QuizSubmissionAnswer> theseAnswers = quizSubmission.getAnswers();
            if (theseAnswers != null && theseAnswers.size() > 0) {
                QuizSubmissionAnswer firstAnswer = theseAnswers.get(0);
                if (firstAnswer.getId() == 0) {
                    return false;
                }
            }
        }

        return true;
    }

    //#region Getters/Setters
    public List<QuizSubmissionAnswer> getAnswers() {
        return answers;
    }

    public int getQuizId() {
        return quizId;
    }

    public void setAnswers(List<QuizSubmissionAnswer> answers) {
        this.answers = answers;
    }

    //#endregion
}
