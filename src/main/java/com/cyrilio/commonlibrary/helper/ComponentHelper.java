package com.cyrilio.commonlibrary.helper;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrilio.commonlibrary.utils.FileUtils;

public class ComponentHelper {

    /** The whole page shown when the content is neither stored nor downloadable. */
    public static String noNetWorkAvailableMessage(AppCompatActivity activity) {
        return FullTestComponentHelper.commonHTMLHeader(activity, "No Internet", true)
                + "</head><body><div class='d-flex justify-content-center'>" + FileUtils.NO_CONTENT + "</div></body></html>";
    }

    /** Sets questionImagesCdn, the question images' CDN base, for the page scripts to read. */
    public static String getCDNImagePath(String cdn) {
        return "<script> var questionImagesCdn = '" + cdn + "';</script>";
    }
}
