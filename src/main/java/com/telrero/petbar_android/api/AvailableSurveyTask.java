/*
 * Loads the survey available to the current login token and hands it to a Survey.WithSurvey
 * callback. runRequest streams the reply through a JsonReader, reads only the top-level "survey"
 * object, skips every other field, and builds a Survey from its id, type, question and answers.
 * Construction turns showErrors off for this task. A parse exception is logged at priority 4 and
 * yields null.
 */
package com.telrero.petbar_android.api;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.pojos.Survey;
import com.telrero.petbar_android.pojos.SurveyAnswer;
import com.telrero.petbar_android.util.logging.Logger;

import java.util.List;

public class AvailableSurveyTask extends ApiRequestTask<String, String, Survey> {
    private Survey.WithSurvey callback;

    public AvailableSurveyTask(ApiHandler profileApiClient, Survey.WithSurvey callback) {
        super(profileApiClient);

        this.callback = callback;
        setShowErrors(false);
    }

    @Override
    protected Survey runRequest() {
        return getForResult("survey/" + ApiHandler.getCurrentLoginToken(), reader -> {
            try {
                Survey survey = null;
                // These are the defaults when the survey object omits a field: id 0, type 1,
                // question null, and answers null.
                int id = 0, type = 1;
                String question = null;

                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("survey")) {
                        List<SurveyAnswer> answers = null;

                        reader.beginObject();
                        while (reader.hasNext()) {
                            String propertyName = reader.nextName();
                            switch (propertyName) {
                                case "id":
                                    id = reader.nextInt();
                                    break;
                                case "type":
                                    type = reader.nextInt();
                                    break;
                                case "question":
                                    question = reader.nextString();
                                    break;
                                case "answers":
                                    answers = ApiHandler.parseSurveyAnswers(reader);
                                    break;
                                default:
                                    reader.skipValue();
                                    break;
                            }
                        }

                        reader.endObject();
                        // A Survey is built as soon as a survey object has been read, even an
                        // empty one. If several "survey" keys appear, the last one wins, and if
                        // none appears the result stays null.
                        survey = new Survey(id, question, type, answers);
                    } else {
                        reader.skipValue();
                    }
                }

                reader.endObject();
                reader.close();
                return survey;
            } catch (Exception e) {
                Logger.logWithPriority(4, "GetAvailableSurveyAsync", e.getMessage());
                return null;
            }
        });
    }

    @Override
    protected void onPostExecute(Survey survey) {
        // The callback is invoked for a null result too, so it must handle a missing survey.
        callback.invoke(survey);
    }
}
