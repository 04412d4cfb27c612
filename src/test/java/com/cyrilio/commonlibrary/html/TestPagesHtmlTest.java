/*
 * Builds the learn and full test pages from a stored test.json resource and checks their HTML for
 * four cases: a fresh start, a resumed attempt, a finished attempt and a chosen past attempt.
 * Saved states go into the preferences under the keys TestUtils derives from the current savekey.
 * The static SConstants flags choose which state a page uses, so setUp resets them before each
 * test.
 */
package com.cyrilio.commonlibrary.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrilio.commonlibrary.constants.SConstants;
import com.cyrilio.commonlibrary.utils.SharedPrefsUtil;
import com.cyrilio.commonlibrary.utils.TestUtils;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The learn test and full test pages, from a test stored in the content cache. */
@RunWith(RobolectricTestRunner.class)
public class TestPagesHtmlTest {
    private static final String PATH = "phy/motion.zip";
    /**
     * A resumed state: choice 1 on question 1, choices 0 and 2 on question 2, a text with an
     * apostrophe on question 3 and '0~1' on the table question. Question 2 is marked for review,
     * and the page reopens at question 3 after 75 seconds.
     */
    private static final String PROGRESS = "{'answered':{'1':[1],'2':[0,2],'3':[\"it's 42\"],'4':['0~1']},"
            + "'review':{'2':true},'validate':{'1':true,'2':false},'atquestion':3,'totalSeconds':75}";
    /**
     * Question 1 is right, question 2 is wrong and question 3 is left out, once the table question
     * has been removed.
     */
    private static final String FINISHED = "{'answered':{'1':[1],'2':[1]},'validate':{'1':true,'2':false},'totalSeconds':300}";

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SConstants.CURRENT_TEST_SAVE_KEY = "phy_motion";
        SConstants.RESUME_TEST_FLAG = false;
        SConstants.CURRENT_FULL_TEST_STATUS = "inprogress";
    }

    private JSONObject readTest() throws Exception {
        return new JSONObject(new String(getClass().getResourceAsStream("/test.json").readAllBytes(), "UTF-8"));
    }

    private void storeTest(boolean withTableQuestion) throws Exception {
        JSONObject test = readTest();
        if (!withTableQuestion) {
            // Three questions of 4 marks and 1 negative mark: R, C and TX.
            test.getJSONArray("questions").remove(4);
        }
        // Written straight into the cache's file with an age near zero, so the page loaders read
        // it without a download.
        File file = new File(activity.getFilesDir(), PATH);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), test.toString().getBytes("UTF-8"));
    }

    private void save(String key, String state) throws Exception {
        // Round-tripping through JSONObject turns the single-quoted text into standard JSON, and
        // commit writes synchronously, so the value is saved before the page reads it.
        activity.getSharedPreferences(SharedPrefsUtil.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(key, new JSONObject(state).toString()).commit();
    }

    private static int count(String html, String part) {
        // Counts non-overlapping copies: a 10-character part found twice shortens the text by 20
        // when removed, giving 2.
        return (html.length() - html.replace(part, "").length()) / part.length();
    }

    /** The page's script must hand JSON.parse the saved state's exact text. */
    private static void assertAnswerStats(String html) throws Exception {
        // Takes the text from just after JSON.parse( up to the next );, which is a quoted string
        // literal.
        int start = html.indexOf("var answerstats = JSON.parse(") + "var answerstats = JSON.parse(".length();
        String literal = html.substring(start, html.indexOf(");", start));
        // The tokener unquotes the literal and its text is then parsed as JSON, so any escaping
        // error in the page, as with the apostrophe in it's 42, makes the two canonical forms
        // differ.
        assertEquals(new JSONObject(PROGRESS).toString(), new JSONObject((String) new JSONTokener(literal).nextValue()).toString());
    }

    /**
     * RESUME_TEST_FLAG is false, so the saved progress is ignored: no answers, zero seconds, the
     * first question, and Restart in two places.
     */
    @Test
    public void freshLearnTestRendersEveryKindOfQuestion() throws Exception {
        storeTest(true);
        save(TestUtils.getSaveKey(), PROGRESS);

        String html = LearnTestPageHtml.loadHTML(PATH, activity);

        assertTrue(html.contains("var questionImagesCdn = 'https://cdn.example/img/'"));
        assertTrue(html.contains("var timer = true;"));
        assertTrue(html.contains("var totalSeconds = 0;"));
        assertTrue(html.contains("var totalquestions = 4;"));
        assertTrue(html.contains("var answerstats = {};"));
        assertTrue(html.contains("var atquestion = 0;"));
        assertTrue(html.contains("Answered 0 of 4"));
        assertEquals(2, count(html, "value='Restart' onclick='restartCurrentTest()'"));
        assertTrue(html.contains("Read this paragraph."));
        assertTrue(html.contains("<input type='radio' name='1' data-type='R' value='1'"));
        assertTrue(html.contains("<input type='checkbox' name='2' data-type='C' value='2'"));
        assertTrue(html.contains("<input type='text' data-type='TX' name='3' value=''"));
        // The table question's radios are named by question number and row, so 41TR is question 4,
        // row 1.
        assertTrue(html.contains("Row two<label class='answerlbltr d-flex-center'><div class='choicetype TR'>"
                + "<input type='radio' index='1' name='41TR' data-type='TR' value='0'>"));
        assertFalse(html.contains("checked"));
        assertFalse(html.contains("class='solution'"));
    }

    @Test
    public void resumedLearnTestRestoresSavedProgress() throws Exception {
        storeTest(true);
        save(TestUtils.getSaveKey(), PROGRESS);
        SConstants.RESUME_TEST_FLAG = true;

        String html = LearnTestPageHtml.loadHTML(PATH, activity);

        assertTrue(html.contains("Answered 2 of 4"));
        assertTrue(html.contains("var atquestion = 3;"));
        assertTrue(html.contains("var totalSeconds = 75;"));
        assertAnswerStats(html);
        assertTrue(html.contains("name='1' data-type='R' value='1'  checked"));
        assertTrue(html.contains("name='2' data-type='C' value='0'  checked"));
        assertTrue(html.contains("name='2' data-type='C' value='2'  checked"));
        assertFalse(html.contains("name='2' data-type='C' value='1'  checked"));
        // The saved text goes into the input's value with its apostrophe written as &#39;.
        assertTrue(html.contains("name='3' value='it&#39;s 42'"));
        // '0~1' comes back as row 0, named 40TR, with value 1 checked.
        assertTrue(html.contains("name='40TR' data-type='TR' value='1' checked"));
    }

    @Test
    public void resumedFullTestInProgressShowsSubmitAndSavedChoices() throws Exception {
        storeTest(true);
        save(TestUtils.getSaveKey(), PROGRESS);
        SConstants.RESUME_TEST_FLAG = true;

        String html = FullTestPageHtml.loadHTML(PATH, activity);

        // A full test in progress offers Submit in two places and never Restart, and it shows no
        // solutions, disabled inputs or right-answer marks.
        assertEquals(2, count(html, "value='Submit' onclick='submitFullTest()'"));
        assertFalse(html.contains("value='Restart'"));
        assertTrue(html.contains("var timer = true;"));
        assertTrue(html.contains("var atquestion = 3;"));
        assertTrue(html.contains("Answered 2 of 4"));
        assertAnswerStats(html);
        // The review flag on question 2 adds the reviewlater class beside answered.
        assertTrue(html.contains("<div class='question reviewlater answered ' question-seq='2'"));
        assertTrue(html.contains("<div class='question answered ' question-seq='1'"));
        assertTrue(html.contains(" checked  seq='2'"));
        assertTrue(html.contains("name='1' data-type='R' value='1'  checked"));
        assertFalse(html.contains("class='solution'"));
        assertFalse(html.contains("disabled"));
        assertFalse(html.contains("correctchoice"));
    }

    /**
     * Shared by the finished and historical tests, both of which must show FINISHED: 1 correct at
     * +4 and 1 wrong at -1 give 4 - 1 = 3.0, out of 3 questions x 4 = 12, with question 3 not
     * answered.
     */
    private static void assertResultPage(String html) {
        assertTrue(html.contains("var timer = false;"));
        assertTrue(html.contains("var atquestion = 0;"));
        assertTrue(html.contains("Score: <br>3.0/12"));
        assertTrue(html.contains("Correct: 1 "));
        assertTrue(html.contains("Wrong: 1 "));
        assertTrue(html.contains("Not Answered: 1 "));
        assertTrue(html.contains("<span>Correct 1</span>"));
        assertTrue(html.contains("<a id='correctans' class='haction'>Correct</a>"));
        assertTrue(html.contains("<div class='question correctans  ' question-seq='1'"));
        assertTrue(html.contains("<div class='question wrongans  ' question-seq='2'"));
        assertTrue(html.contains("<div class='choicetype  correctchoice R'><input type='radio' name='1' data-type='R' value='1'  checked  disabled"));
        // Question 2's right choice, 2, is marked but not checked, because FINISHED chose 1.
        assertTrue(html.contains("<div class='choicetype  correctchoice C'><input type='checkbox' name='2' data-type='C' value='2'  disabled"));
        assertTrue(html.contains("<div class='correctanswer'>Correct Answer: 42 </div>"));
        assertTrue(html.contains("<div class='solution'><div class='solutionhead'><span>Solution: </span><span>Video Solution: "
                + "<span class='youtube' onclick='openyoutubeurl(\"https://youtube.example/watch?v=x&t=90\" )'>"));
        assertTrue(html.contains("B is right</div>"));
        assertEquals(3, count(html, "<span class='pmarks'>+4</span><span class='nmarks'>- 1</span>"));
        assertFalse(html.contains("Clear Selection"));
        assertEquals(2, count(html, "value='Restart' onclick='restartFullTest()'"));
        assertFalse(html.contains("value='Submit'"));
    }

    @Test
    public void finishedFullTestShowsScoreAndSolutions() throws Exception {
        storeTest(false);
        // Progress is also saved under the plain key, so the result must come from the _finished
        // key and not from the progress.
        save(TestUtils.getSaveKey(), PROGRESS);
        save(TestUtils.getSaveKeyFullTestFinish(), FINISHED);
        SConstants.CURRENT_FULL_TEST_STATUS = "finished";

        assertResultPage(FullTestPageHtml.loadHTML(PATH, activity));
    }

    @Test
    public void historicalFullTestShowsTheChosenAttempt() throws Exception {
        storeTest(false);
        // Both the _finished key and attempt1 hold PROGRESS, so only reading attempt2 from the
        // _history map gives the expected result page.
        save(TestUtils.getSaveKeyFullTestFinish(), PROGRESS);
        save(TestUtils.getHistoryTestKey(), "{'attempt1':" + PROGRESS + ",'attempt2':" + FINISHED + "}");
        SConstants.CURRENT_FULL_TEST_STATUS = "historical";
        SConstants.HISTORY_TEST_KEY = "attempt2";

        assertResultPage(FullTestPageHtml.loadHTML(PATH, activity));
    }

    @Test
    public void givenMarksReplaceEachQuestionsOwnAndOnlyQuestionsCount() throws Exception {
        // The unmodified test keeps its table question, and the validate map is scored at 2 marks
        // per right answer and 0.5 off per wrong one.
        JSONObject results = FullTestPageHtml.calculateExamResults(readTest(),
                new JSONObject("{'1':true,'2':false,'3':true}"), 2.0, 0.5);

        // Worked numbers: 4 questions x 2 = 8.0 possible; 2 right and 1 wrong give 2 x 2 - 0.5 =
        // 3.5, which is 43.75% of 8; 2 of 4 correct is 50%, and 1 of 4 unattempted is 25%.
        assertEquals(4, results.getInt("totalQuestions"));
        assertEquals(8.0, results.getDouble("totalPossibleScore"), 0);
        assertEquals(3.5, results.getDouble("calculatedScore"), 0);
        assertEquals(3, results.getInt("totalAnswered"));
        assertEquals(2, results.getInt("totalCorrect"));
        assertEquals(1, results.getInt("totalWrong"));
        assertEquals(1, results.getInt("totalUnattempted"));
        assertEquals(43.75, results.getDouble("scorePercentage"), 1e-9);
        assertEquals(50.0, results.getDouble("correctPercentage"), 1e-9);
        assertEquals(25.0, results.getDouble("unattemptedPercentage"), 1e-9);
    }
}
