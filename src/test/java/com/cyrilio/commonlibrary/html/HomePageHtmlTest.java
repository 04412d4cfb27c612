/*
 * Checks the home page built from a stored home.json in the day and night themes, and checks that
 * each page loader returns the no-content page when nothing is stored.
 */
package com.cyrilio.commonlibrary.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrilio.commonlibrary.constants.SConstants;
import com.cyrilio.commonlibrary.helper.ComponentHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HomePageHtmlTest {
    /**
     * org.json's parser accepts single quotes here. The chapter title holds an apostrophe and the
     * second category has no subjects, so the test covers both escaping and a bare category title.
     */
    private static final String HOME = "[{'categorytitle':'Engineering','elogo':'fa-solid fa-gear','subjects':["
            + "{'subjecttitle':'Physics','slogo':'phy','chapters':[{'chaptertitle':\"Newton's laws\",'chapterpath':'phy/motion.zip',"
            + "'savekey':'phy_motion','datatype':'learn','common':true,'clogo':'fa-solid fa-car'}]}]},"
            + "{'categorytitle':'Coming soon'}]";

    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The status is a static field shared by all tests, so it is reset before each one.
        SConstants.CURRENT_FULL_TEST_STATUS = "inprogress";
    }

    private void storeHome() throws Exception {
        // Stored under the key home.json in the files folder, where the content cache looks for
        // it; the copy was just written, so its age is within any retention of a day or more.
        Files.write(new File(activity.getFilesDir(), "home.json").toPath(), HOME.getBytes("UTF-8"));
    }

    @Test
    public void storedHomeBecomesCategoryAndChapterCards() throws Exception {
        storeHome();

        String html = HomePageHtml.loadHTML(activity);

        assertTrue(html.contains("href='./themes/light.css'"));
        assertTrue(html.contains("<div class='home-category-title'> <span class='fa-solid fa-gear'></span>Engineering</div>"));
        assertTrue(html.contains("<div class='home-category columns'><div class='home-category-title'>Coming soon</div></div>"));
        assertTrue(html.contains("id='card-header-0-0'"));
        assertTrue(html.contains("<div class='homelogo phy'></div><div class='c-flex'><span class='card-title'>Physics</span>"));
        // The chapter's data attributes follow one another with no spaces between them, and the
        // apostrophe appears as &#39; inside the single-quoted attribute.
        assertTrue(html.contains("<div class='card-section home-section' data-title='Newton&#39;s laws'data-path='phy/motion.zip'"
                + "data-savekey='phy_motion'data-type='learn'iscommon='true'>"));
        assertTrue(html.contains("<i class='fa-solid fa-car'></i> </div><div>Newton&#39;s laws</div>"));
    }

    /**
     * The night qualifier sets the UI mode to night, which the theme lookup turns into dark.css.
     */
    @Test
    @Config(qualifiers = "night")
    public void nightModeLinksTheDarkStylesheet() throws Exception {
        storeHome();

        assertTrue(HomePageHtml.loadHTML(activity).contains("href='./themes/dark.css'"));
    }

    @Test
    public void everyPageWithoutContentIsTheNoContentPage() {
        String noContent = ComponentHelper.noNetWorkAvailableMessage(activity);
        assertTrue(noContent.contains("Oops! Try Again after connecting to Internet"));

        // With no file stored, each loader must return exactly the no-content page, not a partial
        // one.
        assertEquals(noContent, HomePageHtml.loadHTML(activity));
        assertEquals(noContent, LearnTestPageHtml.loadHTML("phy/motion.zip", activity));
        assertEquals(noContent, FullTestPageHtml.loadHTML("phy/motion.zip", activity));
    }
}
