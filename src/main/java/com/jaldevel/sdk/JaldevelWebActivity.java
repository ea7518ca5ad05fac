package com.jaldevel.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the fetched survey page full screen. The WebView, its bridge and the survey's result are
 * static, shared with SurveyAdView and WebAppInterface.
 */
public class JaldevelWebActivity extends Activity {
    public static WebAppInterface webAppInterface;
    public static WebView webView;
    public static Context hostContext;
    public static int surveyCount;
    public static JSONObject surveyResponse = new JSONObject();
    /**
     * Set in onCreate and cleared in onDestroy only if it still points to the activity being
     * destroyed, so an older instance does not clear a newer one.
     */
    public static Activity instance;
    private static final int TAKE_IMAGE = 1;
    private File imageFile;
    private String imageCallback;

    /** The page runs JavaScript, reaches the bridge as "Android" and keeps its links inside. */
    public static void setupWebView() {
        // Needs webView to be assigned first. The bridge object registered is whatever
        // webAppInterface holds at that moment.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(webAppInterface, "Android");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        hostContext = this;
        // Each showing starts with an empty result, so a result from an earlier survey is not
        // reported again.
        surveyResponse = new JSONObject();
        if (webView == null) {
            finish();
            return;
        }
        // A View can have only one parent, so adding the shared WebView while it is still attached
        // elsewhere would throw IllegalStateException.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        setContentView(webView);
    }

    @Override
    protected void onDestroy() {
        if (webView != null && webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        if (instance == this) {
            instance = null;
        }
        // The survey is off screen, so SurveySdk.destroy may release it again.
        SurveyAdView.surveyEnabled = false;
        super.onDestroy();
    }

    /**
     * The page finished a survey: its result is kept for onSurveyClosed and the survey is used up.
     * A page of one survey closes at once; a list of surveys reports when the page finishes.
     */
    public static void onSurveyCompleted(int status, String response, String serverExtraParams, int resultAct,
                                         String additionalCallbacks, String userDetails) {
        // If building the JSON fails, surveyResponse keeps its earlier value and the steps below
        // still run.
        try {
            surveyResponse = new JSONObject().put("status", status).put("response", response)
                    .put("serverExtraParams", serverExtraParams).put("resultAct", resultAct)
                    .put("additionalCallbacks", additionalCallbacks).put("userDetails", userDetails);
        } catch (JSONException e) {
            SdkUtils.logException("JaldevelWebActivity : onSurveyCompleted", e);
        }
        SurveyAdView.setSurveyReadyStatus("Default", "false");
        if (surveyCount == 1) {
            if (SurveyAdView.callback != null) {
                SurveyAdView.callback.onSurveyClosed(surveyResponse.toString());
            }
            if (instance != null) {
                instance.finish();
            }
        }
    }

    public static void measureFetchSuccessTime() {
        SdkUtils.log("survey fetched in " + fetchTime() + " ms");
    }

    public static void measureFetchFailedTime() {
        SdkUtils.log("survey fetch failed in " + fetchTime() + " ms");
    }

    private static long fetchTime() {
        // Reads the request time, which is stored as a string. When none is stored, the default
        // "0" makes the result the number of milliseconds since the epoch.
        return System.currentTimeMillis() - Long.parseLong(SurveyAdView.prefs.getString("last_fetch_request_timestamp", "0"));
    }

    /** Saves each file the page lists (a JSON array of URLs) in the SDK's media folder, for offline use. */
    public static void startDownload(final String json) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first file that fails ends the loop, so the files after it in the list
                    // are not downloaded.
                    JSONArray files = new JSONArray(json);
                    for (int i = 0; i < files.length(); i++) {
                        URL url = new URL(files.getString(i));
                        // Each file is named after the last segment of its URL path. The query is
                        // dropped, and two URLs that end in the same name overwrite each other.
                        File file = new File(SurveyAdView.mediaDir, new File(url.getPath()).getName());
                        try (InputStream in = url.openStream(); OutputStream out = new FileOutputStream(file)) {
                            byte[] buffer = new byte[8192];
                            // read returns -1 at the end of the stream, which ends the copy.
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                            }
                        }
                    }
                } catch (JSONException | IOException e) {
                    SdkUtils.logException("JaldevelWebActivity : startDownload", e);
                }
            }
        });
    }

    /** Opens the camera; the photo is saved in the media folder, its path handed to the page's callBacks. */
    public void takeImage(String fileNameWithPath, String callBacks) {
        imageFile = new File(SurveyAdView.mediaDir, fileNameWithPath);
        imageCallback = callBacks;
        try {
            // Without EXTRA_OUTPUT, the camera app returns only a small bitmap in the result's
            // "data" extra, and onActivityResult saves that bitmap.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_IMAGE);
        } catch (ActivityNotFoundException e) {
            SdkUtils.logException("JaldevelWebActivity : takeImage", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TAKE_IMAGE || resultCode != RESULT_OK || data == null || data.getExtras() == null) {
            return;
        }
        // mkdirs creates any folders named in fileNameWithPath before the file is written.
        imageFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(imageFile)) {
            ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            SdkUtils.logException("JaldevelWebActivity : takeImage", e);
            return;
        }
        // Calls the page function named by callBacks, passing the saved file's absolute path as a
        // single-quoted string argument.
        webView.evaluateJavascript(imageCallback + "('" + imageFile.getAbsolutePath() + "')", null);
    }
}
