/*
 * Builds the home page HTML from a cached home.json holding an array of categories, each with
 * subjects, each with chapters. loadHTML fetches the file, and prepareHomePageHTML wraps the
 * content in a page using the activity's theme stylesheet. Three nested loops then build the
 * content: categories become titled blocks, subjects become cards with a header and a hidden
 * sections area, and chapters become rows carrying their title, path, save key, type and common
 * flag as attributes.
 */
package com.cyrilio.commonlibrary.html;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrilio.commonlibrary.constants.SConstants;
import com.cyrilio.commonlibrary.helper.ComponentHelper;
import com.cyrilio.commonlibrary.utils.FileUtils;
import com.cyrilio.commonlibrary.utils.LoggerUtils;
import com.cyrilio.commonlibrary.utils.ThemeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePageHtml {
    private static String TAG = "HomePageHtml";

    /**
     * The remote path includes SConstants.app_home_path, but the local cache key is just
     * home.json. Returns the no-network message on NO_CONTENT, and an empty string if the data is
     * not a JSON array.
     */
    public static String loadHTML(AppCompatActivity activity) {
        String urlPathKey = SConstants.app_home_path + "home.json";
        String url = "https://content.example/cde/" + urlPathKey;
        String htmlKey = "home.json";
        int retentionTime = SConstants.RETENTION_DAYS;
        String html = "";
        try {
            String pageData = FileUtils.checkAndUpdateFile(url, htmlKey, retentionTime, activity);
            if (pageData.equals(FileUtils.NO_CONTENT)){
                html =  ComponentHelper.noNetWorkAvailableMessage(activity);
            } else {
                final JSONArray jsonArray = new JSONArray(pageData);
                html = prepareHomePageHTML(jsonArray,activity);
            }
        } catch (JSONException e) {
            LoggerUtils.logException(e);
        }
        return html;
    }


    private static String prepareHomePageHTML(JSONArray homepageData,AppCompatActivity activity) throws JSONException {
        // The stylesheet file name comes from ThemeUtils.getHTMLTheme, so the same content renders
        // in the activity's current HTML theme.
        String themeStylesheet ="<link id='theme-link' rel='stylesheet' href='./themes/"+ThemeUtils.getHTMLTheme(activity)+".css'>";
       return "<html><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><title>Home Page</title>" +
               "<link id='theme-link' rel='stylesheet' href='./font-awesome/css/all.min.css'>"+themeStylesheet+"<script src='./js/utils.js'></script><script src='./js/homepage.js'></script></head>" +
               "<body> <div class='home-content'>" + prepareHomePageData(homepageData) + "</div></body></html>";
    }

    private static String prepareHomePageData(JSONArray homepageData) throws JSONException {
        StringBuilder homeContent = new StringBuilder();
        homeContent.append(loopCategoryLevel(homepageData));
        return  homeContent.toString();
    }

    /**
     * Every text value read here goes through TextUtils.htmlEncode before it is placed in markup,
     * and missing fields default to empty strings.
     */
    private static String loopCategoryLevel(JSONArray categories) throws JSONException {
        StringBuilder homeContent = new StringBuilder();
        // Looping through categories
        for (int categoryIndex = 0; categoryIndex < categories.length(); categoryIndex++) {

            JSONObject category = categories.getJSONObject(categoryIndex);
            String categoryTitle = TextUtils.htmlEncode(category.optString("categorytitle", ""));
            JSONArray subjects = category.optJSONArray("subjects");
            String elogo = TextUtils.htmlEncode(category.optString("elogo", ""));
            homeContent.append("<div class='home-category columns'><div class='home-category-title'>");
            // The logo span is added only for a non-empty elogo, and the encoded value is used as
            // its class names.
            if(elogo !=null && !elogo.equals("")){
                homeContent.append(" <span class='"+elogo+"'></span>");
            }
                homeContent.append(categoryTitle);
            homeContent.append("</div>");
            // Looping through subjects within each category
            homeContent.append(loopSubjectLevel(categoryIndex, subjects));

            homeContent.append("</div>");
        }
        return homeContent.toString();
    }

    /**
     * Each card gets ids built from the category and subject index, for example card-header-1-2
     * and card-sections-1-2. Those ids pair a header with its sections block, which starts hidden.
     */
    private static String loopSubjectLevel(int categoryIndex, JSONArray subjects) throws JSONException {
        StringBuilder homeContent = new StringBuilder();
        // A category without a subjects array yields no cards.
        if (subjects == null) return "";
        for (int subjectIndex = 0; subjectIndex < subjects.length(); subjectIndex++) {

            JSONObject subject = subjects.getJSONObject(subjectIndex);
            String slogo = TextUtils.htmlEncode(subject.optString("slogo", ""));
            String subjecttitle = TextUtils.htmlEncode(subject.optString("subjecttitle", ""));
            JSONArray chapters = subject.optJSONArray("chapters");

            homeContent.append("<div class='card home-card'>")
                    .append("<div class='card-header home-header justify-content-between' id='card-header-").append(categoryIndex).append("-").append(subjectIndex).append("'>")
                    .append("<div class='d-flex-center'><div class='homelogo ").append(slogo).append("'></div><div class='c-flex'><span class='card-title'>").append(subjecttitle).append("</span></div></div>")
                    .append("<div class='chevron chevron-down'></div>")
                    .append("</div>")
                    .append("<div class='card-sections home-sections hidden' id='card-sections-").append(categoryIndex).append("-").append(subjectIndex).append("'>")
                    .append(loopChapters(chapters))
                    .append("</div>")
                    .append("</div>");
        }
        return homeContent.toString();
    }

    private static String loopChapters(JSONArray chapters) throws JSONException {

        // A missing or empty chapter list yields an empty string.
        if (chapters == null || chapters.length() == 0) return "";
        StringBuilder homeContent = new StringBuilder();
        for (int chapterIndex = 0; chapterIndex < chapters.length(); chapterIndex++) {
            JSONObject chapter = chapters.getJSONObject(chapterIndex);

            // For missing keys, optString without a fallback returns an empty string and
            // optBoolean returns false, so every attribute is still written.
            String chapterpath = TextUtils.htmlEncode(chapter.optString("chapterpath"));
            String clogo = TextUtils.htmlEncode(chapter.optString("clogo"));
            String chaptertitle = TextUtils.htmlEncode(chapter.optString("chaptertitle"));
            String savekey = TextUtils.htmlEncode(chapter.optString("savekey"));
            String datatype = TextUtils.htmlEncode(chapter.optString("datatype"));
            boolean iscommon = chapter.optBoolean("common");

            homeContent.append("<div class='card-section home-section' ")
                    .append("data-title='" + chaptertitle + "'")
                    .append("data-path='" + chapterpath + "'")
                    .append("data-savekey='" + savekey + "'")
                    .append("data-type='" + datatype + "'")
                    .append("iscommon='" + iscommon + "'")
                    .append("><div class='d-flex-center justify-content-between'>")
                    .append("<span class='d-flex-center'>")
                    .append("<div class='homelogo2'><i class='").append(clogo).append("'></i> </div>")
                    .append("<div>").append(chaptertitle).append("</div>")
                    .append("</span>")
                    .append("<span class='chevron chevron-right'></span>")
                    .append("</div>")
                    .append("</div>");
        }
        return homeContent.toString();
    }

}
