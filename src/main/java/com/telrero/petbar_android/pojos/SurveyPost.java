package com.telrero.petbar_android.pojos;

/**
 * Feed item that shows a survey to answer. Its type is always "survey".
 */
public class SurveyPost extends Post {
  private Survey survey;

  public SurveyPost(Survey survey) {
    this.survey = survey;
    type = "survey";
  }

  public Survey getSurvey() {
    return survey;
  }
}
