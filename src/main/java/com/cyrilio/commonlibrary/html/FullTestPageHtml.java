/*
 * Builds the HTML for a full test page shown in an activity. loadHTML fetches the test's JSON
 * through FileUtils, and prepareFullTestPageHTML assembles the page from a header, an inline
 * script of saved state, a score chart, buttons and the question markup. Whether the page is a
 * live attempt or a read-only review depends on the shared SConstants.CURRENT_FULL_TEST_STATUS and
 * RESUME_TEST_FLAG, which must be set before loadHTML is called. Saved progress comes from shared
 * preferences or, for historical tests, from the exam history map. calculateExamResults is public,
 * so it can score an attempt apart from the page build.
 */
package com.cyrilio.commonlibrary.html;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrilio.commonlibrary.constants.SConstants;
import com.cyrilio.commonlibrary.helper.ComponentHelper;
import com.cyrilio.commonlibrary.helper.FullTestComponentHelper;
import com.cyrilio.commonlibrary.history.ExamData;
import com.cyrilio.commonlibrary.utils.FileUtils;
import com.cyrilio.commonlibrary.utils.LoggerUtils;
import com.cyrilio.commonlibrary.utils.SharedPrefsUtil;
import com.cyrilio.commonlibrary.utils.TestUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullTestPageHtml {

    /**
     * Log tag for the Log.e calls made only when SConstants.isDebug is set.
     */
    private static String TAG = "FullTestPageHtml";

    /**
     * Returns the page HTML for the test at path, which is used both as the remote file suffix and
     * as the local cache key. The result is the no-network message when FileUtils reports
     * NO_CONTENT. It is an empty string when parsing or page building throws JSONException,
     * because that exception is logged rather than rethrown.
     */
    public static String loadHTML(String path, AppCompatActivity activity) {
        String url = "https://content.example/cde/" + path;
        String htmlKey = path;
        int retentionTime = SConstants.RETENTION_DAYS;
        String html = "";
        try {
            String pageData = FileUtils.checkAndUpdateZipFile(url, htmlKey, retentionTime, activity);

            // The loader signals no network with this sentinel string.
            if (pageData.equals(FileUtils.NO_CONTENT)){
                html =  ComponentHelper.noNetWorkAvailableMessage(activity);
            } else {
                // The test file must be a JSON object, not an array; a malformed body throws here
                // and ends in the catch below with an empty page.
                final JSONObject jsonObject = new JSONObject(pageData);
                html = prepareFullTestPageHTML(jsonObject, activity);
            }
            // Reached only after the page was built without a JSONException.
            if (SConstants.isDebug) {
                Log.e(TAG, "File Loaded Successfully for path" + url);
            }
        } catch (JSONException e) {
            LoggerUtils.logException( e);
        }
        return html;
    }

    /**
     * Emits an inline script that defines the globals timer, totalSeconds, totalquestions,
     * answerstats and atquestion. Review pages set timer to false and live attempts set it to
     * true. totalquestions is declared only when the test data has that key, and its value is the
     * raw string read from it.
     */
    private static String loadExtraScript(JSONObject data, String totalquestions, long savedseconds, JSONObject savedState, String unansweredqId, boolean isReviewPage) throws JSONException {
        StringBuilder extrastring = new StringBuilder("<script>");
        if (isReviewPage) {
            extrastring.append(" var timer = false;\n ");
        } else {
            extrastring.append(" var timer = true;\n ");
        }
        extrastring.append(" var totalSeconds = " + savedseconds + ";\n ");
        if (data.has("totalquestions")) {
            extrastring.append(" var totalquestions = " + totalquestions + ";\n ");
        }


        // savedState is null when nothing was restored, and then answerstats starts as an empty
        // object.
        if (savedState != null) {
            // The saved state is embedded as a quoted, escaped JS string literal.
            extrastring.append(" var answerstats = JSON.parse(" + JSONObject.quote(savedState.toString()) + ");\n ");
        } else {
            extrastring.append(" var answerstats = {};\n ");
        }
        // atquestion is written unquoted, so the stored value lands in the script as a raw
        // expression; the default "0" gives atquestion = 0.
        extrastring.append(" var atquestion = " + unansweredqId + "; ");
        extrastring.append("</script>");

        return extrastring.toString();
    }

    /**
     * Decides between review and live mode, restores saved state, then appends the page parts in a
     * fixed order: optional CDN image path, common head, state script, page script tags that close
     * the head, header, score chart, button, questions, button. The state script sits before the
     * page scripts so its globals are defined by the time those scripts run.
     */
    private static String prepareFullTestPageHTML(JSONObject testJSONData, AppCompatActivity activity) throws JSONException {
        StringBuilder sb = new StringBuilder();

        // Finished and historical tests are both shown as reviews, and a review always reads saved
        // state even when RESUME_TEST_FLAG is false.
        boolean isReviewPage = SConstants.CURRENT_FULL_TEST_STATUS.equals("finished") || SConstants.CURRENT_FULL_TEST_STATUS.equals("historical");
        boolean resumeFlag = SConstants.RESUME_TEST_FLAG || isReviewPage;


        String totalCorrect = "0";
        String totalAnswered = "0";
        String totalQuestions = "0";
        JSONObject validate = null;
        JSONObject obj = null;
        String unansweredqId = "0";
        long savedseconds = 0;
        if (resumeFlag) {
            String keySharedPref = TestUtils.getSaveKey();
            // A review reads the finish key instead of the in-progress save key.
            if (isReviewPage) {
                keySharedPref = TestUtils.getSaveKeyFullTestFinish();
            }
            String testState = "";
            // Historical tests ignore both preference keys and take the details of the entry
            // stored under HISTORY_TEST_KEY in the exam history map.
            if (SConstants.CURRENT_FULL_TEST_STATUS.equals("historical")) {
                ExamData examData = SharedPrefsUtil.getExamDataMap(activity, TestUtils.getHistoryTestKey()).get(SConstants.HISTORY_TEST_KEY);
                if (examData != null) {
                    testState = examData.getDetails().toString();
                }
            } else if (SharedPrefsUtil.containsKey(activity, keySharedPref)) {
                testState = SharedPrefsUtil.getString(activity, keySharedPref, "");
            }
            // If no state was found, testState stays empty and new JSONObject("") throws
            // JSONException, which loadHTML catches; resuming therefore needs a stored state.
            obj = new JSONObject(testState);
            if (obj.has("validate")) {
                validate = obj.getJSONObject("validate");
                // validate maps question ids to true or false, so its size is the answered count
                // and its true values are the correct count. For {"1":true,"2":false,"3":true}
                // that gives answered 3 and correct 2. A non-boolean value makes getBoolean throw.
                totalAnswered = String.valueOf(validate.length());
                Iterator<String> iterator = validate.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (validate.getBoolean(key)) {
                        // totalCorrect is kept as a string for getHeaderComponent, so each hit
                        // parses it and formats it again.
                        totalCorrect = "" + (Integer.valueOf(totalCorrect) + 1);
                    }
                }
            }
            // Calculate UnansweredQId only for Inprogress
            if (!isReviewPage && obj.has("atquestion")) {
                unansweredqId = obj.getString("atquestion");
            }

            // Without this key totalSeconds is written to the script as 0.
            if (obj.has("totalSeconds")) {
                savedseconds = obj.getLong("totalSeconds");
            }

            if (SConstants.isDebug) {
                Log.e(TAG, obj.toString());
            }
        }
        if (testJSONData.has("totalquestions")) {
            totalQuestions = testJSONData.getString("totalquestions");
        }
        if (testJSONData.has("questionImagesCdn")) {
            // The CDN image path output goes first, ahead of the common header.
            sb.append(ComponentHelper.getCDNImagePath(testJSONData.getString("questionImagesCdn")));
        }
        sb.append(FullTestComponentHelper.commonHTMLHeader(activity, "Full Test", true));

        // obj is null when not resuming, so the script declares answerstats as an empty object.
        sb.append(loadExtraScript(testJSONData, totalQuestions, savedseconds, obj, unansweredqId, isReviewPage));

        sb.append("<script src='./js/pageactions.js'></script><script src='./js/fulltestpage.js'></script></head><body>");
        sb.append(FullTestComponentHelper.getHeaderComponent(totalAnswered, totalQuestions, totalCorrect, isReviewPage));
        // Only review pages get a chart. validate may be null, which scores every question as
        // unattempted.
        sb.append(calculateScores(isReviewPage,testJSONData,validate));
        // The same button is placed both above and below the questions.
        sb.append(getSubmitButtonForFullTest(isReviewPage));
        sb.append(loopQuestionsData(testJSONData, obj, isReviewPage));
        sb.append(getSubmitButtonForFullTest(isReviewPage));
        sb.append("</body></html>");

        return sb.toString();
    }

    /**
     * Returns donut chart markup for review pages and an empty string otherwise. Scoring uses each
     * question's own marks, because marks and negMarks are passed as null.
     */
    private static String calculateScores(boolean isReviewPage,JSONObject testJSONData, JSONObject validate) {
        System.out.println("Inside Scores Calculations");
        StringBuilder sb = new StringBuilder();
        if(isReviewPage){
          JSONObject calculatedExamResults= calculateExamResults(testJSONData,validate,null,null);
          sb.append(generateDonutChartHTML(calculatedExamResults));
        }
        return sb.toString();
    }

    /**
     * Any exception while reading questions or building their markup is logged, and the question
     * section is left empty instead of failing the page.
     */
    private static String loopQuestionsData(JSONObject testJSONData, JSONObject savedState, boolean isReviewPage) {
        StringBuilder loopquestions = new StringBuilder();
        try {
            if (testJSONData.has("questions")) {
                final JSONArray questions = testJSONData.getJSONArray("questions");
                loopquestions.append(FullTestComponentHelper.getQuestionComponent(questions, savedState, isReviewPage));
            }
        } catch (Exception ex) {
            LoggerUtils.logException(ex);
        }
        return loopquestions.toString();
    }

    /**
     * Review pages get a Restart button calling restartFullTest, and live attempts get a Submit
     * button calling submitFullTest.
     */
    private static String getSubmitButtonForFullTest(boolean isReviewPage) {
        if (isReviewPage) {
            return "<div class='d-flex justify-content-center testresult'><input type='button' class='submit' value='Restart' onclick='restartFullTest()'></div>";
        } else {
            return "<div class='d-flex justify-content-center testresult'><input type='button' class='submit' value='Submit' onclick='submitFullTest()'></div>";
        }
    }

    /**
     * Scores one attempt. userAnswers maps questionseq to true (correct) or false (wrong); a
     * question with no key there, or a null userAnswers, counts as unattempted. A null marks or
     * negMarks means each question's own quesmarks or quesnegmarks is used.
     */
    public static JSONObject calculateExamResults(JSONObject examJsonData, JSONObject userAnswers, Double marks, Double negMarks) {
        double calculatedScore = 0;
        double totalPossibleScore = 0;
        int totalQuestions = 0;
        int totalAnswered = 0;
        int totalUnattempted = 0;
        int totalCorrect = 0;
        int totalWrong = 0;
        double scorePercentage = 0.0;
        double correctPercentage = 0.0;
        double wrongPercentage = 0.0;
        double unattemptedPercentage = 0.0;
        try {
            // A missing questions array throws into the catch below, leaving every count at zero.
            JSONArray questions = examJsonData.getJSONArray("questions");
            // Loop through each question

            int i = 0;
            while (i < questions.length()) {
                JSONObject question = questions.getJSONObject(i);
                // Only entries of type "Q" are counted as questions
                if ("Q".equals(question.getString("questiontype"))) {
                    totalQuestions++;


                    String questionSeq = question.getString("questionseq");
                    double eachQuestionMarks;
                    if (marks == null) {
                        eachQuestionMarks = question.getDouble("quesmarks");
                    } else {
                        eachQuestionMarks = marks;
                    }

                    double eachQuestionNegativeMarks;
                    if (negMarks == null) {
                        eachQuestionNegativeMarks = question.getDouble("quesnegmarks");
                    } else {
                        eachQuestionNegativeMarks = negMarks;
                    }
                    // Worked example: three Q questions worth 2 each with negative marks of 0.5,
                    // and answers {q1:true,q2:false}. That gives a score of 2 - 0.5 = 1.5 out of a
                    // possible 6, with q3 unattempted.
                    totalPossibleScore += eachQuestionMarks; // Adding the score for this question to the total possible score

                    // Check if the user answered this question
                    if (userAnswers != null && userAnswers.has(questionSeq)) {

                        boolean isCorrect = userAnswers.getBoolean(questionSeq);
                        if (isCorrect) {
                            totalCorrect++;
                            calculatedScore += eachQuestionMarks; // Add marks for correct answer
                        } else {
                            totalWrong++;
                            // Negative marks are subtracted, so the score can drop below zero.
                            calculatedScore -= eachQuestionNegativeMarks; // Subtract marks for incorrect answer
                        }
                        totalAnswered++;
                    } else {
                        totalUnattempted++;
                    }
                }
                i++;
            }
        } catch (Exception e) {
            LoggerUtils.logException(e);
        }
        // Continuing the example, scorePercentage is 1.5*100/6 = 25, and each of correct, wrong
        // and unattempted is 100/3, about 33.33. With no Q questions these floating point
        // divisions give NaN instead of throwing.
        scorePercentage = calculatedScore * 100.0 / totalPossibleScore;
        correctPercentage = totalCorrect * 100.0 / totalQuestions;
        wrongPercentage = totalWrong * 100.0 / totalQuestions;
        unattemptedPercentage = totalUnattempted * 100.0 / totalQuestions;
        JSONObject examResults = new JSONObject();
        // org.json rejects NaN and infinite doubles, so a non-finite percentage throws at its put.
        // The catch logs it, and the keys after it are missing; generateDonutChartHTML's opt
        // defaults then read those keys as 0.
        try {

            examResults.put("calculatedScore", calculatedScore);
            examResults.put("totalPossibleScore", totalPossibleScore);
            examResults.put("totalQuestions", totalQuestions);
            examResults.put("totalAnswered", totalAnswered);
            examResults.put("totalUnattempted", totalUnattempted);
            examResults.put("totalCorrect", totalCorrect);
            examResults.put("totalWrong", totalWrong);
            examResults.put("scorePercentage", scorePercentage);
            examResults.put("correctPercentage", correctPercentage);
            examResults.put("wrongPercentage", wrongPercentage);
            examResults.put("unattemptedPercentage", unattemptedPercentage);
        } catch (Exception ex) {
            LoggerUtils.logException(ex);
        }

        return examResults;
    }

    /**
     * Renders the results as a donut chart whose slices come from CSS custom properties, followed
     * by a colour legend with the three counts.
     */
    private static String generateDonutChartHTML(JSONObject examResults) {
        StringBuilder htmlBuilder = new StringBuilder();

        try {
            // Extract values from the JSONObject

            double correctPercentage = examResults.optDouble("correctPercentage", 0.00) / 100;

            // Percentages become fractions for the CSS variables, so 33.33 becomes about 0.3333.
            double wrongPercentage = examResults.optDouble("wrongPercentage", 0.00) / 100;
            double unattemptedPercentage = examResults.optDouble("unattemptedPercentage", 0.00) / 100;
            double calculatedScore = examResults.optDouble("calculatedScore", 0);
            // Only the maximum is rounded to an int; the score stays a double, so the label reads,
            // for example, 1.5/6.
            int totalPossibleScore = (int) Math.round(examResults.optDouble("totalPossibleScore", 0));
            int totalUnattempted = examResults.optInt("totalUnattempted", 0);
            int totalCorrect = examResults.optInt("totalCorrect", 0);
            int totalWrong = examResults.optInt("totalWrong", 0);

            // HTML structure for the donut chart
            htmlBuilder.append("<div class='donut-parent'>\n")
                    .append("  <div class='donut-chart' style='\n")
                    .append("    --correct-percentage: ").append(correctPercentage).append(";  \n")
                    .append("    --wrong-percentage: ").append(wrongPercentage).append(";   \n")
                    .append("    --unattempted-percentage: ").append(unattemptedPercentage).append("; \n")
                    .append("  '>\n")
                    .append("    <div class='score'>\n")
                    .append("        <div id='score-label'> Score: <br>").append(calculatedScore).append("/").append(totalPossibleScore).append("</div>\n")
                    .append("    </div>\n")
                    .append("  </div>\n")
                    .append("</div>\n");


            // The legend colours are fixed inline and do not depend on the CSS variables above.
            htmlBuilder.append("<div class='donut-legends'>\n");
            htmlBuilder.append("      <span style='background-color:green'>&nbsp;</span>Correct: " + totalCorrect + " \n");
            htmlBuilder.append("      <span style='background-color:red'>&nbsp;</span>Wrong: " + totalWrong + " \n");
            htmlBuilder.append("      <span style='background-color:grey'>&nbsp;</span>Not Answered: " + totalUnattempted + " \n");
            htmlBuilder.append("</div>\n");

        } catch (Exception e) {
            LoggerUtils.logException(e);
        }

        return htmlBuilder.toString();
    }
}
