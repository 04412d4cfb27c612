/*
 * Builds the HTML of a test page as strings. commonHTMLHeader opens the document head,
 * getHeaderComponent builds the top bar, and getQuestionComponent emits one block per question
 * from a JSON array. Each block's choices come from loopAnswers, which picks a renderer by answer
 * type. One isResult flag switches every part between an editable attempt view and a read-only
 * result view that marks correct choices and shows solutions. Progress data arrives as a JSON
 * object of per-question maps keyed by question sequence, and no state is held between calls.
 */
package com.cyrilio.commonlibrary.helper;

import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrilio.commonlibrary.constants.SConstants;
import com.cyrilio.commonlibrary.utils.GlobalUtils;
import com.cyrilio.commonlibrary.utils.LoggerUtils;
import com.cyrilio.commonlibrary.utils.ThemeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullTestComponentHelper {

    /**
     * Log tag used for the debug dump of user answers and for JSON errors in
     * preparevalidatestatus.
     */
    private static String TAG = "FullTestComponentHelper";

    /**
     * The theme name from ThemeUtils becomes a file name, so a theme "dark" links
     * ./themes/dark.css. The returned markup stops inside the head with no closing head tag, so
     * the caller must close it and add the body. The title is inserted as given.
     */
    public static String commonHTMLHeader(AppCompatActivity activity, String title, boolean usefontawesome) {
        String currentThemeURL = ThemeUtils.getHTMLTheme(activity);
        String themeFilename = "<link id='theme-link' rel='stylesheet' href='./themes/" + currentThemeURL + ".css'>";
        StringBuilder commonHead = new StringBuilder("<html><head><meta charset='UTF-8'>")
                .append("<meta name='viewport' content='width=device-width, initial-scale=1.0'><title>").append(title)
                .append("</title>")
                .append(themeFilename);

        // The fa-solid and fa-brands icon classes used in the header, bug and video icons need
        // this stylesheet; without it they render blank. math.css is added in both cases.
        if (usefontawesome) {
            commonHead.append("<link rel='stylesheet' href='./font-awesome/css/all.min.css'>");
        }
        commonHead.append("<link rel='stylesheet' href='./css/math.css'>");
        return commonHead.toString();
    }

    /**
     * The answered and total counts are placed in the legendscore span exactly as passed. The
     * correct count appears only in result mode. The timer and currentqno spans are emitted empty,
     * to be filled by page script.
     */
    public static String getHeaderComponent(String answered, String total, String correctanswered, boolean isresult) {
        StringBuilder hc = new StringBuilder("<header class='header'><div class='hactions'>");
        hc.append(getHeaderActions(isresult)).append("</div>");
        hc.append("<div class='legends d-flex-center justify-content-between'>");
        hc.append("<span id='legendscore'> Answered ").append(answered).append(" of ").append(total).append("</span>");
        hc.append(correctansweredLegend(correctanswered, isresult));
        hc.append("<span>Time <span id='timer'> </span><br><span class='currentqno'></span></span>");
        hc.append("</div></header><div class='floatbutton'>")
                .append("<i class='fa-solid fa-caret-up'></i>")
                .append("<i class='fa-solid fa-caret-down'></i>").append("</div>");
        // returning the header div
        return hc.toString();
    }

    /**
     * Both modes start with "All Questions" active. The result view adds Correct and Wrong
     * filters, whose ids match the correctans and wrongans classes that setHeaderActionClassess
     * puts on question blocks. The attempt view offers UnAnswered instead.
     */
    private static String getHeaderActions(boolean isResult) {
        StringBuilder hs = new StringBuilder();
        if (isResult) {
            hs.append("<a id='allquestions' class='haction active'>All Questions</a>")
                    .append("<a id='correctans' class='haction'>Correct</a>")
                    .append("<a id='wrongans' class='haction'>Wrong</a>")
                    .append("<a id='reviewquestions' class='haction'>To Review</a>");
        } else {
            hs.append("<a id='allquestions' class='haction active'>All Questions</a>")
                    .append("<a id='unanswered' class='haction'>UnAnswered</a>")
                    .append("<a id='reviewquestions' class='haction'>To Review</a>");
        }
        return hs.toString();
    }

    /**
     * Gives an empty string outside result mode, so the header shows no correct count during an
     * attempt.
     */
    public static String correctansweredLegend(String correctanswered, boolean isResult) {
        StringBuilder ct = new StringBuilder();
        if (isResult) {
            ct.append("<span>Correct " + correctanswered + "</span>");
        }
        return ct.toString();
    }


    /**
     * Progress maps are read only in result mode or when SConstants.RESUME_TEST_FLAG is set, and
     * then progressobj must be non-null. Otherwise all three stay null and every question renders
     * unanswered and unreviewed. Under answered each sequence maps to a JSONArray of the user's
     * choices, review counts only by key presence, and validate maps to a boolean for correctness.
     */
    public static String getQuestionComponent(JSONArray questionarray, JSONObject progressobj, boolean isResult) {
        StringBuilder qc = new StringBuilder();
        // A JSONException anywhere in the loop, such as a missing required key, ends rendering.
        // The markup built so far is returned, so that question and any after it are dropped.
        try {
            JSONObject answeredobj = null, reviewobj = null, validateobj = null;
            if (isResult || SConstants.RESUME_TEST_FLAG) {
                if (progressobj.has("answered")) {
                    answeredobj = progressobj.getJSONObject("answered");
                }
                if (progressobj.has("review")) {
                    reviewobj = progressobj.getJSONObject("review");
                }
                if (progressobj.has("validate")) {
                    validateobj = progressobj.getJSONObject("validate");
                }
            }

            for (int q = 0; q < questionarray.length(); q++) {
                JSONObject questionobj = questionarray.getJSONObject(q);
                String qtype = questionobj.optString("questiontype");
                // Type "P" is a paragraph block with text and no answers. optString yields "" for
                // a missing key, so such entries fall to the regular branch.
                if (qtype != null && qtype.equals("P")) {
                    qc.append(getQuestionParagraph(questionobj));
                } else {
                    // These getString and getJSONArray calls need every key present, including
                    // yturl, playlistid and yttime even when they are unused. A missing key throws
                    // into the outer catch.
                    String questionseq = questionobj.getString("questionseq");
                    JSONArray correctanswers = questionobj.getJSONArray("correct"); // for showing the correct answer;
                    String answertype = questionobj.getString("answertype");

                    String marks = questionobj.getString("quesmarks");
                    String question = questionobj.getString("question");
                    String qsolution = questionobj.getString("solution");
                    String ytlink = questionobj.getString("yturl");
                    String ytplaylistid = questionobj.getString("playlistid");
                    String yttime = questionobj.getString("yttime");
                    String questionid = questionobj.getString("_id");

                    JSONArray useranswers = null; // user's answers
                    if (answeredobj != null && answeredobj.has(questionseq)) {
                        useranswers = answeredobj.getJSONArray(questionseq);

                        if (SConstants.isDebug)
                            Log.e(TAG, useranswers.toString());
                    }
                    // With no validate entry, iscorrect stays false, so an unanswered question is
                    // never treated as correct.
                    boolean iscorrect = false;
                    if (validateobj != null && validateobj.has(questionseq)) {
                        iscorrect = validateobj.getBoolean(questionseq);
                    }
                    // An answered entry counts as answered even if its array is empty.
                    boolean isanswered = answeredobj != null && answeredobj.has(questionseq);

                    String reviewcheck = reviewobj != null && reviewobj.has(questionseq) ? " checked " : "";
                    String disabled = (isResult) ? " disabled " : "";

                    // The block carries the correct answers and answer type as attributes. It
                    // shows the marks as "+" and "-" (negative marks via optString, so they are
                    // blank if absent), a bug icon that passes the question id, space-padded, to
                    // reportbug, and a review checkbox. That checkbox is pre-checked from the
                    // review map and disabled in result mode.
                    qc.append("<div class='question")
                            .append(setHeaderActionClassess(questionseq, answeredobj, reviewobj, iscorrect, isResult, isanswered)).append(" '")
                            .append(" question-seq='").append(questionseq).append("'").append(" correct='")
                            .append(GlobalUtils.jsonArrayToCommaSeparatedString(correctanswers))
                            .append("'").append(" answertype='")
                            .append(answertype).append("'").append(" ")
                            .append(" >")
                            .append("<div class='qlegends d-flex justify-content-between'>")
                            .append("<span class='questionseq'>Question: ").append(questionseq)
                            .append(preparevalidatestatus(validateobj, questionseq, isResult))
                            .append("</span>")
                            .append("<span>").append("<span class='marks'>Marks: <span class='pmarks'>+").append(marks)
                            .append("</span><span class='nmarks'>- ").append(questionobj.optString("quesnegmarks")).append("</span></span>")
                            .append(showYoutubeIcon(ytlink, ytplaylistid, yttime, false))
                            .append("<span class='bug' onclick='reportbug(\" ").append(questionid).append(" \")' >")
                            .append("<i class='fa-solid fa-bug'></i></span></span>")
                            .append("</div>")
                            .append("<div class='questiontext'>")
                            .append(question)
                            .append("<div class='review'>")
                            .append("<label class='d-flex'>")
                            .append("<input type='checkbox' data-type='review' ")
                            .append(reviewcheck).append(" seq='")
                            .append(questionseq).append("' name='review").append(questionseq).append("' ")
                            .append(disabled).append(" >&nbsp;Mark for review later</label></div></div>")
                            .append("<div class='answerchoices '>");

                    // A missing answers array throws here and ends the outer loop like any other
                    // required key.
                    qc.append(loopAnswers(questionseq, questionobj.getJSONArray("answers"), answertype, correctanswers, useranswers, isResult));

                    // Clear Selection appears only in attempt mode, and the solution only in
                    // result mode. The final closing div ends the question block opened above.
                    qc.append("</div>")
                            .append("<div class='d-flex-center justify-content-center'>").append(getClearSelectionButton(isResult)).append("</div>");
                    qc.append(showSolution(qsolution, ytlink, ytplaylistid, yttime, isResult)).append("</div>");
                }
            }
        } catch (JSONException e) {
            LoggerUtils.logException(e);
        }
        return qc.toString();
    }

    /**
     * Builds the question's extra classes. For example, a reviewed question that validated true in
     * result mode gets " reviewlater correctans ", and the same question in attempt mode gets "
     * reviewlater answered". In result mode, answered but not validated true gives wrongans, and
     * unanswered gives neither.
     */
    private static String setHeaderActionClassess(String qs, JSONObject ansobj, JSONObject reviewobj, boolean iscorrect,
                                                  boolean isResult, boolean isanswered) {
        StringBuilder classesstr = new StringBuilder();
        // if question marked for review then add
        classesstr.append(reviewobj != null && reviewobj.has(qs) ? " reviewlater" : "");

        if (isResult) {
            if (iscorrect) {
                classesstr.append(" correctans ");
            } else if (isanswered) {
                classesstr.append(" wrongans ");
            }
        } else {
            classesstr.append(ansobj != null && ansobj.has(qs) ? " answered" : "");
        }
        return classesstr.toString();
    }

    private static String getClearSelectionButton(boolean isResult) {
        if (isResult) {
            return "";
        } else {
            return "<input type='button' class='submit clearselection' value='Clear Selection'>";
        }
    }

    /**
     * Returns an empty string outside result mode. Otherwise it wraps the solution HTML under a
     * heading whose video link carries the "Video Solution:" label.
     */
    private static String showSolution(String solution, String yturl, String ytplaylistid, String yttime, boolean isResult) {
        StringBuilder sols = new StringBuilder();
        if (isResult) {
            sols.append("<div class='solution'>")
                    .append("<div class='solutionhead'><span>Solution: </span>").append(showYoutubeIcon(yturl, ytplaylistid, yttime, true)).append("</div>")
                    .append(solution).append("</div>");
        }
        return sols.toString();
    }

    /**
     * The link is the trimmed yturl, plus "&t=" and the trimmed time when yttime is non-empty. For
     * example, yturl "U" and yttime "90" give "U&t=90". A time without a URL yields nothing, and
     * an empty URL returns an empty builder.
     */
    private static StringBuilder showYoutubeIcon(String yturl, String ytplaylistid, String yttime, boolean isSolution) {
        StringBuilder ytstr = new StringBuilder();
        String ytcompleteurl = "";
        if (yturl != null && yturl.length() > 0) {
            ytcompleteurl = yturl.trim();
            if (yttime != null && yttime.length() > 0) {
                // adding the time link.
                ytcompleteurl = ytcompleteurl + "&t=" + yttime.trim();
            }
        }
        if (ytcompleteurl.length() > 0) {
            if (isSolution) {
                ytstr.append("<span>Video Solution: <span class='youtube' onclick='openyoutubeurl(\"" + ytcompleteurl + "\" )'><i class='fa-brands fa-youtube'></i></span></span>");
            } else {
                ytstr.append("<span class='youtube' onclick='openyoutubeurl(\"" + ytcompleteurl + "\" )'><i class='fa-brands fa-youtube'></i></span>");
            }
        } else {
            ytstr.append("");
        }
        return ytstr;
    }

    /**
     * C and R go to radio or checkbox inputs, TX to a text box and TR to row-wise radios. An
     * unknown type or an empty answers array gives an empty string, so even TX needs a non-empty
     * answers array. Exceptions from the renderers, such as a malformed TR entry, are logged, and
     * the whole answer block comes back empty because nothing was appended yet.
     */
    private static String loopAnswers(String questionseq, JSONArray answers, String answertype,
                                      JSONArray correctanswers, JSONArray useranswers, boolean isResult) {
        StringBuilder ac = new StringBuilder();
        try {
            if (answers != null && answers.length() > 0) {
                if ("C".equals(answertype) || "R".equals(answertype)) {
                    ac.append(getRadioCheckComponent(questionseq, answertype, answers, correctanswers, useranswers, isResult));
                } else if ("TX".equals(answertype)) {
                    ac.append(getTextComponent(questionseq, correctanswers, useranswers, isResult));
                } else if ("TR".equals(answertype)) {
                    ac.append(getTableRadioComponent(questionseq, answertype, answers, correctanswers, useranswers, isResult));
                }
            }
        } catch (Exception e) {
            LoggerUtils.logException(e);
        }
        return ac.toString();
    }


    /**
     * Each choice's input value is its index i, and user and correct answers are matched against
     * that same index. All choices share the questionseq as their name, which makes radios
     * mutually exclusive. correctchoice is added only in result mode. A JSONException, for example
     * a choice without "text", stops the loop and returns the choices already built.
     */
    public static String getRadioCheckComponent(String questionseq, String answertype,
                                                JSONArray answers, JSONArray correctanswers, JSONArray useranswers, boolean isResult) {
        StringBuilder answersstr = new StringBuilder();
        try {
            for (int i = 0; i < answers.length(); i++) {
                JSONObject obj = answers.getJSONObject(i);
                String disabled = "";
                String correctchoice = isResult && GlobalUtils.containsValue(correctanswers, i) ? " correctchoice " : "";
                String ansstr = GlobalUtils.containsValue(useranswers, i) ? " checked " : "";
                disabled = (isResult) ? " disabled " : "";

                answersstr.append("<label class='answerlbl d-flex-center'><div class='choicetype ")
                        .append(correctchoice).append(answertype)
                        .append("'><input type='").append(getAnswerType(answertype))
                        .append("' name='").append(questionseq)
                        .append("' data-type='").append(answertype)
                        .append("' value='").append(i)
                        .append("' ").append(ansstr).append(disabled).append(" ></div>")
                        .append("<div class='choicetext'>")
                        .append(obj.getString("text"))
                        .append("</div></label>");
            }
        } catch (JSONException e) {
        }
        return answersstr.toString();
    }

    /**
     * Gives an empty type attribute for any other code. Only C and R reach this method from
     * loopAnswers.
     */
    private static String getAnswerType(String answertype) {
        switch (answertype) {
            case "R":
                return "radio";
            case "C":
                return "checkbox";
            default:
                return "";
        }
    }


    /**
     * The first user answer is pre-filled, HTML-encoded so quotes cannot break the value
     * attribute. Later elements are ignored. The correct-answer div gets the hidden class only
     * outside result mode.
     */
    public static String getTextComponent(String questionseq, JSONArray correctanswers, JSONArray useranswers, boolean isResult) {
        String utext = "";
        try {
            if (useranswers != null && useranswers.length() > 0) {
                utext = String.valueOf(useranswers.get(0));
            }
        } catch (JSONException e) {
            LoggerUtils.logException(e);
        }

        StringBuilder textstring = new StringBuilder("<div class='answertext d-flex-column-center'>Answer:&nbsp;")
                .append("<input type='text' data-type='TX' name='")
                .append(questionseq).append("' value='").append(TextUtils.htmlEncode(utext)).append("' oninput='onlynumbers(this)'>");
        String hiddenclassVal = !isResult ? " hidden " : "";

        textstring.append("<div class='correctanswer" + hiddenclassVal + "'>")
                .append("Correct Answer: ").append(GlobalUtils.jsonArrayToCommaSeparatedString(correctanswers))
                .append(" </div>")
                .append("</div>");

        return textstring.toString();
    }

    /**
     * Each entry of answers is one row wrapped in its own div, and the row position i is passed as
     * the index that the "row~choice" answers refer to.
     */
    public static String getTableRadioComponent(String questionseq, String answertype, JSONArray answers,
                                                JSONArray correctanswers, JSONArray useranswers, boolean isResult) {
        StringBuilder answersstr = new StringBuilder();
        for (int i = 0; i < answers.length(); i++) {
            answersstr.append("<div class='answerlbltrdiv'>");
            answersstr.append(looptrchoices(questionseq, i, answers.optJSONObject(i), correctanswers, useranswers, isResult));
            answersstr.append("</div>");
        }
        return answersstr.toString();
    }

    /**
     * Renders one row: its fieldname text first, then a radio per choice whose value is the choice
     * position k. The radio name is name plus index plus "TR", so questionseq "5" and row 2 give
     * "52TR", and each row is its own exclusive group.
     */
    public static String looptrchoices(String name, int index, JSONObject obj, JSONArray correctanswers,
                                       JSONArray useranswers, boolean isResult) {
        StringBuilder choicessb = new StringBuilder();
        JSONArray choices = obj.optJSONArray("choices");
        String missingpart = obj.optString("fieldname");
        choicessb.append(missingpart);

        // entries are "row~choice" pairs
        Map<Integer, Integer> currentrowcorrect = new HashMap<>();
        if (correctanswers != null) {
            for (int i = 0; i < correctanswers.length(); i++) {
                String value = correctanswers.optString(i);
                String[] cleft_cright = value.split("~");
                int c_left = Integer.parseInt(cleft_cright[0]);
                int c_right = Integer.parseInt(cleft_cright[1]);
                currentrowcorrect.put(c_left, c_right);
            }
        }

        // Only the user's entry for this row is kept. For example, answers "0~2" and "1~0" with
        // index 1 leave {1→0}, so choice 0 of row 1 is checked.
        Map<Integer, Integer> currentrowanswer = new HashMap<>();
        if (useranswers != null) {
            for (int i = 0; i < useranswers.length(); i++) {
                String value = useranswers.optString(i);
                String[] uleft_uright = value.split("~");
                int left = Integer.parseInt(uleft_uright[0]);
                int right = Integer.parseInt(uleft_uright[1]);
                if (left == index) {
                    currentrowanswer.put(left, right);
                }
            }
        }

        if (choices != null && choices.length() > 0) {
            for (int k = 0; k < choices.length(); k++) {
                JSONObject choice = choices.optJSONObject(k);
                boolean checked = currentrowanswer.containsKey(index) && currentrowanswer.get(index) == k;
                // Correct marking needs result mode. With correct "1~3", only choice 3 of row 1
                // gets correctchoice.
                boolean correct = isResult && currentrowcorrect.containsKey(index) && currentrowcorrect.get(index) == k;
                choicessb.append("<label class='answerlbltr d-flex-center'>").append("<div class='choicetype TR");
                if (correct) {
                    choicessb.append(" correctchoice");
                }
                choicessb.append("'>");
                choicessb.append("<input type='radio' index='" + index + "' name='" + name + index + "TR' data-type='TR' value='" + k + "'");
                if (checked) {
                    choicessb.append(" checked");
                }
                choicessb.append("></div>");
                choicessb.append("<div class='choicetext'>  " + choice.optString("text") + "  </div>");
                choicessb.append("</label>");
            }
        }

        return choicessb.toString();
    }


    public static String getScriptsComponent() {
        return "";
    }


    /**
     * Paragraph block with its sequence, text and bug icon, but no marks, review box or answers.
     * optString means missing keys give empty text instead of an exception, unlike regular
     * questions.
     */
    private static String getQuestionParagraph(JSONObject paragraph) {
        StringBuilder qparagraph = new StringBuilder("<div class='question'>");

        String paragraphtext = paragraph.optString("question");
        String qid = paragraph.optString("_id");
        qparagraph.append("<div class='qlegends d-flex justify-content-between'>");
        qparagraph.append("<span class='questionseq'>Question: ").append(paragraph.optString("questionseq")).append("</span>");
        qparagraph.append("<span class='bug' onclick='reportbug(\"")
                .append(qid).append("\")' ><i class='fa-solid fa-bug'></i></span>");
        qparagraph.append(" </div>");
        qparagraph.append(" <div class='questiontext'>").append(paragraphtext).append("</div>");
        qparagraph.append("</div>");


        return qparagraph.toString();
    }

    public static String getChartComponent() {
        return "";
    }

    /**
     * Emits both status icons with one hidden. A missing validate entry shows as wrong, so
     * validate {"3":true} shows the right icon for "3" and the wrong icon for "4". Outside result
     * mode it is empty. A non-boolean value is logged and leaves the builder empty.
     */
    private static StringBuilder preparevalidatestatus(JSONObject validateobj, String qs, boolean isResult) {
        StringBuilder sb = new StringBuilder();
        try {
            if (isResult) {
                if (validateobj != null && validateobj.has(qs)) {
                    boolean status = validateobj.getBoolean(qs);
                    if (status) {
                        sb.append("<span class='ios-right'></span><span class='ios-wrong hidden'></span>");
                    } else {
                        sb.append("<span class='ios-right hidden'></span><span class='ios-wrong'></span>");
                    }
                } else {
                    sb.append("<span class='ios-right hidden'></span><span class='ios-wrong'></span>");
                }
            }
        } catch (JSONException je) {
            Log.e(TAG, je.getMessage());
        }
        return sb;
    }

}
