/*
 * Exercises the survey SDK against the stub server. Construction and fetchSurvey start a key fetch
 * and load a location page into the WebView held statically on JaldevelWebActivity. The helpers
 * then play that page's part by calling the static bridge object directly. Because the WebView,
 * the bridge and the survey count are all static, tests reach them through the class, and stored
 * preferences carry across a test's steps. The tests cover key renewal, fetch success and failure,
 * completion and close, the camera and download bridge calls, parameter storage and teardown.
 */
package com.jaldevel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import core.SurveyCallback;
import testsupport.AppTest;

public class SurveySdkTest extends AppTest {

    /** What the SDK reported, in order, as "method:argument". */
    static class Recorder implements SurveyCallback {
        final List<String> events = new ArrayList<>();

        public void onFetchStarted(String extraParam) { events.add("started:" + extraParam); }

        public void onFetchSuccess(String response) { events.add("success:" + response); }

        /**
         * Only the first argument of failures and errors is recorded, so tests match on the error
         * code alone.
         */
        public void onFetchFailed(String error, String extraParam) { events.add("failed:" + error); }

        public void onSurveyClosed(String response) { events.add("closed:" + response); }

        public void onError(String message, String extraParam) { events.add("error:" + message); }
    }

    final Context app = RuntimeEnvironment.getApplication();
    final Recorder callback = new Recorder();

    /**
     * This is the SDK's preference file; setParam values and the location step's flags are read
     * back from it.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences("com.survey.one.library.shared.preference", 0);
    }

    /** Waits for the key and the location page, answers it as the page's script would, waits for the survey fetch. */
    static void answerLocation(Context app) {
        // Both the key and the WebView are produced asynchronously after fetchSurvey, so the
        // page's URL is checked only once a valid key exists and the view is set.
        waitFor(() -> !SurveyPrefs.isKeyExpired(app) && JaldevelWebActivity.webView != null);
        assertTrue(shadowOf(JaldevelWebActivity.webView).getLastLoadedUrl().startsWith("file:///android_asset/location.html?"));
        // Answering with a time zone lets the SDK go on to upload user details and request a
        // survey. The two preference values waited for below mark those two steps.
        JaldevelWebActivity.webAppInterface.surveyLocation("Asia/Kolkata");
        SharedPreferences prefs = app.getSharedPreferences("com.survey.one.library.shared.preference", 0);
        waitFor(() -> "1".equals(prefs.getString("save_user_details_flag", ""))
                && !"0".equals(prefs.getString("last_fetch_request_timestamp", "0")));
    }

    /** Starts the SDK and fetches a survey, as the offer wall does. */
    SurveySdk start() {
        SurveySdk sdk = new SurveySdk(app, "pk-test", "CBOSS-APP-1", callback);
        sdk.fetchSurvey(app, callback, "");
        answerLocation(app);
        // The start is reported with an empty extra parameter, which is what fetchSurvey was
        // given.
        assertTrue(callback.events.contains("started:"));
        return sdk;
    }

    /** Fetches the survey page as the SDK's WebView does; returns what its script hands surveyFetchSuccess. */
    static String surveyFromPage(Context app) throws Exception {
        Map params = SdkUtils.getRequestParams(app);
        params.put("purpose", "get-survey-details-sdk");
        // The request is built as the SDK builds it: its common parameters plus the purpose. It is
        // then encrypted with the key stored under "543".
        String q = RequestSender.encrypt(SdkUtils.toJsonString(params), SurveyPrefs.getEncryptionValue(app, "543", "NOT_SET"), "test");
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiUrls.surveyDetailsUrl).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("q=" + URLEncoder.encode(q, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        // The page embeds the survey as a script variable. The regex captures the JSON between the
        // assignment and the semicolon that ends the line, which is exactly what the script passes
        // to surveyFetchSuccess.
        Matcher survey = Pattern.compile("var survey = (.*);\n").matcher(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(survey.find());
        return survey.group(1);
    }

    /** A ready survey shown from a host activity; returns the survey screen. */
    JaldevelWebActivity show(SurveySdk sdk) throws Exception {
        // The survey is made ready first, so that showSurvey has something to show.
        JaldevelWebActivity.webAppInterface.surveyFetchSuccess(surveyFromPage(app));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.showSurvey(host, callback);
        // showSurvey starts the screen from the host instead of returning it, so the started
        // intent is taken from the host and used to build the activity.
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(JaldevelWebActivity.class, intent).setup().get();
    }

    @Test
    public void startFetchesKeyUploadsUserDetailsAndFetchesSurvey() throws Exception {
        SurveySdk sdk = start();
        String key = app.getSharedPreferences("encryption_key", 0).getString("543", "");
        // The fetched key is stored as a 16-character string under the same name used to encrypt
        // requests.
        assertEquals(16, key.length());
        // Fetching alone does not make a survey ready; only the page's success call does.
        assertFalse(sdk.isSurveyReady("Default"));

        String survey = surveyFromPage(app);
        JaldevelWebActivity.webAppInterface.surveyFetchSuccess(survey);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sdk.isSurveyReady("Default"));
        assertTrue(callback.events.contains("success:" + survey));
        assertEquals(1, JaldevelWebActivity.surveyCount);

        // an expired key is fetched again, and the new one sealed requests the server opens
        app.getSharedPreferences("encryption_key", 0).edit().putLong("keyExpirationTime", 1).commit();
        SurveyPrefs.getEncryptionValue(app, "543", "NOT_SET");
        waitFor(() -> !SurveyPrefs.isKeyExpired(app) && !key.equals(SurveyPrefs.getEncryptionValue(app, "543", "")));
        // A request sealed with the renewed key still gets a survey back, so the client and the
        // server agree on the new key.
        assertTrue(surveyFromPage(app).contains("response_code"));
    }

    @Test
    public void bridgeReportsFetchCompletionAndClose() throws Exception {
        SurveySdk sdk = start();
        JaldevelWebActivity screen = show(sdk);
        assertTrue(JaldevelWebActivity.webView.getParent() != null);

        // A console message must not count as a survey event; the last event checked below is
        // still the close.
        JaldevelWebActivity.webAppInterface.consoleLog("page says hi");
        JaldevelWebActivity.webAppInterface.surveyCompleted(1, "code-1", "{}", 1, "", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        String closed = callback.events.get(callback.events.size() - 1);
        assertTrue(closed, closed.startsWith("closed:"));
        // substring(7) strips the "closed:" prefix, leaving the JSON the SDK reported. Its
        // response field carries the completed survey's code.
        assertEquals("code-1", new JSONObject(closed.substring(7)).getString("response"));
        assertTrue(screen.isFinishing());
        // Completing the survey uses it up, so none is ready until the next fetch.
        assertFalse(sdk.isSurveyReady("Default"));

        // no survey left (104): reported, and the next fetch is refused for the day without a request
        JaldevelWebActivity.webAppInterface.surveyFetchFailed("104", "{\"serverExtraParam\":{}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(callback.events.contains("failed:104"));
        callback.events.clear();
        // The recorder was cleared, so this fetch's report stands alone: a single failed:104, with
        // no started event, because no request is made.
        sdk.fetchSurvey(app, callback, "");
        assertEquals(List.of("failed:104"), callback.events);
    }

    @Test
    public void bridgeFinishesTakesImagesAndDownloads() throws Exception {
        SurveySdk sdk = start();
        JaldevelWebActivity screen = show(sdk);

        // Asks for a photo to be saved as q1.jpg, with imageTaken as the page function to call
        // back.
        JaldevelWebActivity.webAppInterface.takeImage("q1.jpg", "imageTaken");
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries a small bitmap under "data", which the SDK is expected to
        // write into its media folder under the requested name.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, photo);
        File image = new File(SurveyAdView.mediaDir, "q1.jpg");
        assertTrue(image.length() > 0);
        // The page is handed the file's absolute path through the callback name it supplied.
        assertEquals("imageTaken('" + image.getAbsolutePath() + "')", shadowOf(JaldevelWebActivity.webView).getLastEvaluatedJavascript());

        // The key URL stands in as a file to download; it is saved in the media folder as
        // survey-key. The offline HTML is kept in the SDK preferences under key "0".
        JaldevelWebActivity.webAppInterface.downloadFiles("[\"" + ApiUrls.keyUrl + "\"]", "<html>offline survey</html>");
        waitFor(() -> new File(SurveyAdView.mediaDir, "survey-key").length() > 0);
        assertEquals("<html>offline survey</html>", prefs().getString("0", ""));

        JaldevelWebActivity.webAppInterface.finishWebView();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void setParamStoresPublicKeysAndDestroyReleasesWebView() {
        SurveySdk sdk = start();
        // Known names are stored under the SDK's own keys. age becomes age_by_app and
        // allowJaldevelToDetectLocation becomes allowLocationDetection, while customField keeps
        // its name. An unknown name such as shoeSize is dropped.
        sdk.setParam("age", "30");
        sdk.setParam("allowJaldevelToDetectLocation", "true");
        sdk.setParam("customField", "1001");
        sdk.setParam("shoeSize", "9");
        assertEquals("30", prefs().getString("age_by_app", null));
        assertEquals("true", prefs().getString("allowLocationDetection", null));
        assertEquals("1001", prefs().getString("customField", null));
        assertFalse(prefs().contains("shoeSize"));
        assertEquals("SurveyKit:4.0.0", sdk.getSdkVersion());

        WebView webView = JaldevelWebActivity.webView;
        // destroy both destroys the view and clears the static field, so a later start must build
        // a new WebView.
        sdk.destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals(null, JaldevelWebActivity.webView);
    }
}
