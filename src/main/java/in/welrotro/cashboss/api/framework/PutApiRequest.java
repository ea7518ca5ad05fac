/*
 * Sends the values added through addParam as a JSON PUT body on a background ApiTask, using a
 * per-call copy of the client and disk cache held by PostApiRequest. execute builds a fresh task
 * whose doInBackground runs callApi. callApi returns the body for accepted codes; otherwise it
 * posts a failure, an error or session-expiry handling to the main looper and returns null.
 * onPostExecute gives a non-null body to owner.parseResults and calls onSuccess only if parsing
 * succeeds. Error bodies reach onError unparsed, and withoutVerification turns off the 401
 * session-expiry path.
 */
package in.welrotro.cashboss.api.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.common.ExternalCacheHelper;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.activities.VerificationActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import network.AnalyticsLogger;
import network.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

import util.SessionFlags;

import com.readystatesoftware.chuck.ChuckInterceptor;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public abstract class PutApiRequest<T extends ApiResponse> {

    /**
     * Replaced by createTask on every execute.
     */
    public ApiTask<Void,Void,Void> asyncTask;

    /**
     * Read by onCancelled to decide whether a cancel is reported as failure 99.
     */
    private boolean cancelRequested = false;
    /**
     * Never null: the constructor substitutes a no-op when none is given.
     */
    ApiCallback<T> callback;
    /**
     * Set by withoutVerification. When it is true, a 401 goes to onError instead of ending the
     * session.
     */
    private boolean skipVerification = false;

    protected T owner;
    /**
     * Private, so subclasses add values only through addParam; it is serialized when callApi runs.
     */
    private JSONObject params = new JSONObject();



    public PutApiRequest(@NonNull T ownerObject, @Nullable ApiCallback<T> callback){

        this.owner =ownerObject;
        // A supplied callback is wrapped in CallbackWrapper, and a null one becomes a no-op, so
        // callers of callback need no null checks.
        this.callback = callback!=null ? new CallbackWrapper<T>(callback) : new ApiCallback<T>(){
            @Override
            public void onFailure(int errorCode, Throwable t){

            }
            @Override
            public void onSuccess(int httpStatusCode, @NonNull T response){

            }
        };
    }

    /**
     * The flag is read when the error runnable runs on the main thread, so set it before calling
     * execute.
     */
    public PutApiRequest<T> withoutVerification(){
        this.skipVerification = true;
        return this;
    }

    private void createTask(){
        // The task's response field carries callApi's result from the background thread to
        // onPostExecute.
        asyncTask = new ApiTask<Void,Void,Void>(){
            String response;

            @Override
            protected void onCancelled() {
                // Internal task.cancel(true) calls in callApi do not report here unless this flag
                // is set.
                if(cancelRequested){
                    callback.onFailure(99,null);
                }
                super.onCancelled();
            }

            @Override
            protected Void doInBackground(Void[] params){
                // Passing this lets callApi cancel the exact task running it.
                response = callApi(this);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid){
                // Set before the null check, so a failed call stores a null raw response on the
                // owner.
                owner.setRawResponse(response);
                // onSuccess always receives 200, whichever accepted code the server sent.
                if(response!=null && owner.parseResults(response,callback)){
                    owner.setTimeWhenCalled(System.currentTimeMillis());
                    callback.onSuccess(HttpURLConnection.HTTP_OK,owner);
                }
                super.onPostExecute(aVoid);
            }
        };
    }

    /**
     * Returns the full URL that callApi passes to Request.Builder.url.
     */
    public abstract String getApiName();

    public void execute(ExecutorService executorService){
        // Each call builds a new task, so asyncTask refers to the latest run.
        createTask();
        asyncTask.executeOnExecutor(executorService);
    }

    /**
     * Runs on the executor thread, which is why callbacks are posted to the main looper. A null
     * owner context returns null with no callback. The internal cancels act on task, the task
     * running this call, even when a retry has already replaced asyncTask.
     */
    protected String callApi(ApiTask<Void,Void,Void> task){

        Context context = owner.getContext();
        if(context == null){
            return null;
        }
        // The client and disk cache that PostApiRequest shares with every request.
        OkHttpClient.Builder builder = PostApiRequest.sharedClient.newBuilder();
        builder.connectTimeout(20, TimeUnit.SECONDS);
        // Uses the shared timeout, which becomes 30 seconds after any timeout in either request
        // class.
        builder.readTimeout(ApiConfig.timeoutSeconds, TimeUnit.SECONDS);

        // Chuck records each exchange inside the app, with its notification turned off.
        ChuckInterceptor interceptor = new ChuckInterceptor(CashBoss.getAppContext());
        interceptor.showNotification(false);
        builder.interceptors().add(interceptor);



        // for debugging purposes: bodies carry personal and session data, so only a debuggable
        // build logs them
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(debuggable ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        builder.interceptors().add(logging);

        // cache
        File extCacheDir = ExternalCacheHelper.getExternalCacheDir(context);
        if(extCacheDir != null){
            synchronized (PostApiRequest.class) {
                try {
                    // 10 * 1024 * 1024 = 10,485,760 bytes, made once. If the cache cannot be
                    // created, the request runs without one.
                    if (PostApiRequest.sharedCache == null) PostApiRequest.sharedCache = new Cache(extCacheDir, 10 * 1024 * 1024);
                }catch (Throwable t){
                    PostApiRequest.sharedCache = null;
                }
            }
            if(PostApiRequest.sharedCache != null){
                builder.cache(PostApiRequest.sharedCache);
            }
        }
        RequestBody requestBody = RequestBody.create( MediaType.parse("application/json; charset=utf-8"), params.toString() );
        // Always sends PUT with the JSON body; no getMethod hook exists here.
        Request request = new Request.Builder()
                .url(getApiName())
                .put(requestBody)
                .addHeader("Content-type", "application/json")
                .build();

        try {
            // Runs synchronously on this executor thread, and Firebase Performance records it.
            Response response = FirebasePerfOkHttpClient.execute(builder.build().newCall(request));
            // string() reads the whole body into memory and closes it.
            String rawResponse =response.body().string();
            //Analytics logging
            try {
                // Analytics failures are swallowed so they never change the outcome of the
                // request, and the method is recorded as the literal PUT.
                HashMap<String,Object> analyticsData = new HashMap<>();
                analyticsData.put("url",getApiName());
                analyticsData.put("ts",System.currentTimeMillis());
                analyticsData.put("method","PUT");
                analyticsData.put("params",params.toString());
                analyticsData.put("response",rawResponse);
                AnalyticsLogger.log(analyticsData);
            } catch (Exception e) {

            }
            // Any code other than the four accepted ones is handled on the main thread, and null
            // is returned, so onPostExecute neither parses nor calls onSuccess.
            final int httpStatusCode = response.code();
            // 210 and 99 are accepted as successful responses too
            if( (httpStatusCode == HttpURLConnection.HTTP_OK) || (httpStatusCode==HttpURLConnection.HTTP_CREATED) || (httpStatusCode==210) || (httpStatusCode == 99)){
                return rawResponse;
            }else{
                final String responseString = rawResponse;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A 401 with verification on sets the expired flag, clears default
                        // preferences, broadcasts CLOSE_ACTIVITY and starts VerificationActivity
                        // with no callback. Any other code passes the raw body, for example 500
                        // with {"msg":"..."}, unparsed to onError.
                        if(httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED && skipVerification == false) {
                            SessionFlags.sessionExpired = true;
                            PreferenceManager.getDefaultSharedPreferences(CashBoss.getAppContext()).edit().clear().apply();
                            Intent i = new Intent(CashBoss.getAppContext(), VerificationActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            CashBoss.getAppContext().sendBroadcast(new Intent("in.welrotro.cashboss.CLOSE_ACTIVITY"));
                            CashBoss.getAppContext().startActivity(i);
                        }else
                            callback.onError(httpStatusCode, responseString);
                    }
                });
                return null;
            }
        } catch (final UnknownHostException uhe) {
            // Code 1 marks a failed host lookup, and cancelling the task skips onPostExecute.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(1, uhe);
                }
            });
            task.cancel(true);
            return null;
        } catch(final SocketTimeoutException se){
            // A timeout reports code 4 and lengthens later reads to 30 seconds.
            ApiConfig.timeoutSeconds = 30;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(4, se);
                }
            });
            task.cancel(true);
            return null;
        }catch (final IOException e) {
            // Any other I/O failure reports code 99, and the task is cancelled.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(99, e);
                }
            });
            task.cancel(true);
            return null;
        }catch (final IllegalStateException ise){
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Recorded in Crashlytics before failing with code 99.
                    FirebaseCrashlytics.getInstance().recordException(ise);
                    callback.onFailure(99, ise);
                }
            });
            task.cancel(true);
            return null;
        }
    }
    public PutApiRequest<T> addParam(String key,Object value){
        // Null values are skipped. A JSONException, such as one from a NaN number, is printed and
        // ignored, and this is returned for chaining.
        if(value!=null) {
            try {
                this.params.put(key,value);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return this;
    }
}
