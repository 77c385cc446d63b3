package com.telrero.petbar_android.pojos;

import java.util.List;

/**
 * Feed item that shows a survey's results after the user replied. Its type is always
 * "surveyPercentages"; userResponses holds the ids of the answers the user chose.
 */
public class SurveyPercentagesPost extends Post {
  private Survey survey;
  private List<SurveyAnswer> surveyAnswers;
  private List<Integer> userResponses;

  public SurveyPercentagesPost(Survey survey, List<SurveyAnswer> surveyAnswers, List<Integer> userResponses) {
    this.survey = survey;
    this.surveyAnswers = surveyAnswers;
    this.userResponses = userResponses;
    type = "surveyPercentages";
  }

  public Survey getSurvey() {
    return survey;
  }

  public List<SurveyAnswer> getSurveyAnswers() {
    return surveyAnswers;
  }

  public List<Integer> getUserResponses() {
    return userResponses;
  }
}
