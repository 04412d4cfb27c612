/*
 * Builds the HTML for a learn test page in the same way as the full test page, but with no review
 * mode and no scoring. loadHTML fetches the test JSON, and prepareLearnTestPageHTML restores saved
 * progress when SConstants.RESUME_TEST_FLAG is set and a saved entry exists. The page gets an
 * inline state script, a header, Restart buttons and the question markup. The timer global is
 * always true, and questions are always rendered in non-review mode.
 */
package com.cyrilio.commonlibrary.html;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrilio.commonlibrary.constants.SConstants;
import com.cyrilio.commonlibrary.helper.ComponentHelper;
import com.cyrilio.commonlibrary.helper.FullTestComponentHelper;
import com.cyrilio.commonlibrary.utils.FileUtils;
import com.cyrilio.commonlibrary.utils.LoggerUtils;
import com.cyrilio.commonlibrary.utils.SharedPrefsUtil;
import com.cyrilio.commonlibrary.utils.TestUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LearnTestPageHtml {

    private static String TAG = "LearnTestPageHtml";

    /**
     * path is used both as the remote file suffix and as the local cache key. Returns the
     * no-network message on NO_CONTENT, and an empty string when the JSON cannot be parsed.
     */
    public static String loadHTML(String path, AppCompatActivity activity) {
        String url = "https://content.example/cde/" + path;
        String htmlKey = path;
        int retentionTime = SConstants.RETENTION_DAYS;
        if (SConstants.isDebug) {
            Log.e(TAG, "URL used " + url);
        }
        String html = "";
        try {
            String pageData = FileUtils.checkAndUpdateZipFile(url, htmlKey, retentionTime, activity);

            if (pageData.equals(FileUtils.NO_CONTENT)) {
                html = ComponentHelper.noNetWorkAvailableMessage(activity);
            } else {
                final JSONObject jsonObject = new JSONObject(pageData);
                html = prepareLearnTestPageHTML(jsonObject, activity);
            }
            if (SConstants.isDebug) {
                Log.e(TAG, "File Loaded Successfully for path" + url);
            }
        } catch (JSONException e) {
            LoggerUtils.logException( e);
        }
        return html;
    }

   /**
    * Writes the same globals as the full test script, except that timer is fixed to true.
    * answerstats holds the saved state as a quoted JSON string parsed in the page, or {} when
    * nothing was restored.
    */
   private static String loadExtraScript(JSONObject data,String totalquestions,long savedseconds,JSONObject savedState,String unansweredqId) throws JSONException {
        StringBuilder extrastring =new StringBuilder("<script> var timer = true;\n ");
        extrastring.append(" var totalSeconds = "+savedseconds+";\n ");
        if(data.has("totalquestions")) {
            extrastring.append(" var totalquestions = "+totalquestions+";\n ");
        }


       if(savedState!=null) {
        extrastring.append(" var answerstats = JSON.parse("+JSONObject.quote(savedState.toString())+");\n ");
       } else {
           extrastring.append(" var answerstats = {};\n ");
       }
       // atquestion is written unquoted and defaults to 0.
       extrastring.append(" var atquestion = "+unansweredqId+"; ");
       extrastring.append("</script>");

       return  extrastring.toString();
    }

    private static String prepareLearnTestPageHTML(JSONObject testJSONData, AppCompatActivity activity) throws JSONException {
        StringBuilder sb = new StringBuilder();

        // Unlike the full test, a missing saved entry is tolerated: obj stays null and the page
        // starts fresh.
        boolean resumeFlag = SConstants.RESUME_TEST_FLAG ;

        String totalAnswered = "0";
        String totalQuestions = "0";
        JSONObject obj = null;
        String unansweredqId = "0";
        long savedseconds=0;
        if(resumeFlag) {
            String keySharedPref = TestUtils.getSaveKey();
            if(SharedPrefsUtil.containsKey(activity, keySharedPref)) {
                String testState = SharedPrefsUtil.getString(activity, keySharedPref,"");
                obj =new JSONObject(testState);
                if(obj.has("validate")) {
                    // Only the answered count is restored; correctness is not tallied, and the
                    // header gets an empty correct value.
                    totalAnswered=String.valueOf(obj.getJSONObject("validate").length());
                }
                // Calculate UnansweredQId Scope
                if(obj.has("atquestion")) {
                    unansweredqId = obj.getString("atquestion");
                }

                if(obj.has("totalSeconds")) {
                    savedseconds = obj.getLong("totalSeconds");
                }
            }

            // The null check covers a resume that found no saved entry.
            if(SConstants.isDebug && obj != null) {
                Log.e(TAG, obj.toString());
            }
        }
        if(testJSONData.has("totalquestions")) {
            totalQuestions = testJSONData.getString("totalquestions");
        }
        if(testJSONData.has("questionImagesCdn")) {
            sb.append(ComponentHelper.getCDNImagePath(testJSONData.getString("questionImagesCdn")));
        }
        sb.append(FullTestComponentHelper.commonHTMLHeader(activity,"Learn Test", true));

        sb.append(loadExtraScript(testJSONData,totalQuestions,savedseconds,obj,unansweredqId));

        sb.append("<script src='./js/pageactions.js'></script><script src='./js/learnpage.js'></script><script src='./js/inputactions.js'></script></head><body>");
        sb.append(FullTestComponentHelper.getHeaderComponent(totalAnswered,totalQuestions, "", false));
        // Learn pages always offer Restart, both above and below the questions, calling
        // restartCurrentTest.
        sb.append("<div class='d-flex justify-content-center testresult'><input type='button' class='submit' value='Restart' onclick='restartCurrentTest()'></div>");
        sb.append(loopQuestionsData(testJSONData,obj));
        sb.append("<div class='d-flex justify-content-center testresult'><input type='button' class='submit' value='Restart' onclick='restartCurrentTest()'></div>");
        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * Errors while building the question markup are logged and leave the question section empty.
     */
    private static String loopQuestionsData(JSONObject testJSONData, JSONObject savedState) {
        StringBuilder loopquestions = new StringBuilder();
        try {
            if (testJSONData.has("questions")) {
                final JSONArray questions = testJSONData.getJSONArray("questions");
                loopquestions.append(FullTestComponentHelper.getQuestionComponent(questions, savedState, false));
            }
        } catch (Exception ex) {
            LoggerUtils.logException(ex);
        }
        return loopquestions.toString();
    }



}
