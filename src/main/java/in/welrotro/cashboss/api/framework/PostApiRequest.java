/*
 * Builds a JSON body from values added through addParam and sends it on a background ApiTask,
 * using a per-call copy of a shared OkHttp client and disk cache. execute creates a fresh task
 * whose doInBackground runs callApi. callApi returns the body only for accepted status codes;
 * otherwise it posts a failure or error to the main looper and returns null. onPostExecute hands a
 * non-null body to owner.parseResults and calls onSuccess only when parsing returns true. cancel()
 * sets a flag so that onCancelled can report a cancel by the caller as failure code 99.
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

import util.Logger;
import util.SessionFlags;

import com.readystatesoftware.chuck.ChuckInterceptor;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Sends the JSON params as a POST body to the URL from getApiName. Every outcome reaches the
 * callback on the main thread, and the owner parses and holds the result.
 */
public abstract class PostApiRequest<T extends ApiResponse> {

    /**
     * Assigned by createTask on each execute and null before the first one; cancel() forwards to
     * whichever task it holds at that moment.
     */
    public ApiTask<Void,Void,Void> asyncTask;

    /**
     * Every request builds on one client and one disk cache, so connections are pooled and the
     * cache directory has a single owner. PutApiRequest shares them.
     */
    static final OkHttpClient sharedClient = new OkHttpClient();
    /**
     * Created lazily by the first request that finds an external cache directory, under the
     * PostApiRequest class lock. It stays null if no directory exists or creation throws, and
     * requests then run uncached.
     */
    static Cache sharedCache;

    /**
     * While false, a 401 in handleError ends the session and opens VerificationActivity instead of
     * calling onError.
     */
    private boolean skipVerification = false;
    /**
     * Set by cancel() and cleared by execute(). It separates a caller's cancel, which onCancelled
     * reports as failure 99, from the internal task.cancel calls in callApi, whose failures are
     * already posted.
     */
    private boolean cancelRequested = false;
    protected ApiCallback<T> callback;
    protected T owner;
    /**
     * Serialized with toString when callApi runs, both as the request body and into the analytics
     * record.
     */
    protected JSONObject params = new JSONObject();


    public PostApiRequest(@NonNull T ownerObject, @Nullable ApiCallback<T> callback){
        this.owner =ownerObject;
       // A supplied callback is wrapped in CallbackWrapper, and a null one becomes a no-op, so the
       // rest of the class calls callback without null checks.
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
     * The task's response field carries callApi's result from the background thread to
     * onPostExecute on the main thread.
     */
    private void createTask(){
        asyncTask = new ApiTask<Void,Void,Void>(){
            String response ;

            @Override
            protected void onCancelled() {
                // Internal task.cancel(true) calls in callApi leave the flag false, so their
                // already-posted failure is not reported twice.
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
                // parseResults receives the callback and may report its own errors. onSuccess
                // always gets 200, even when the server answered 201, 210 or 99.
                if(response!=null && owner.parseResults(response,callback)){
                    owner.setTimeWhenCalled(System.currentTimeMillis());
                    callback.onSuccess(HttpURLConnection.HTTP_OK,owner);
                }
                super.onPostExecute(aVoid);
            }
        };
    }

    /**
     * Returns the full URL, which callApi passes straight to Request.Builder.url.
     */
    public abstract String getApiName();

    /**
     * When a subclass returns GET, callApi sends no body, since OkHttp rejects a body on GET.
     */
    protected String getMethod(){
        return "POST";
    }

    public void execute(ExecutorService executorService){
        // Each call builds a fresh task, so cancel() acts only on the task from the latest
        // execute, and an earlier cancel() no longer counts.
        cancelRequested = false;
        createTask();
        asyncTask.executeOnExecutor(executorService);
    }

    /**
     * Runs on the executor thread, which is why every callback below is posted to the main looper.
     * A null owner context returns null with no callback at all. The internal cancels act on task,
     * the task running this call, even when a retry has already replaced asyncTask.
     */
    protected String callApi(ApiTask<Void,Void,Void> task){
        Context context = owner.getContext();
        if(context == null){
            return null;
        }
        // newBuilder keeps the shared connection pool, while the timeouts and interceptors added
        // below apply to this call only.
        OkHttpClient.Builder builder = sharedClient.newBuilder();
        builder.connectTimeout(20, TimeUnit.SECONDS);
        // ApiConfig.timeoutSeconds is raised to 30 after any timeout, so later calls from both
        // request classes wait longer.
        builder.readTimeout(ApiConfig.timeoutSeconds, TimeUnit.SECONDS);

        // Chuck records each exchange inside the app; showNotification(false) keeps it from
        // posting a notification.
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
                    if (sharedCache == null) sharedCache = new Cache(extCacheDir, 10 * 1024 * 1024);
                }catch (Throwable t){
                    sharedCache = null;
                }
            }
            if(sharedCache != null){
                builder.cache(sharedCache);
            }
        }
        // The body is built even for GET and is then dropped in the method call below.
        RequestBody requestBody = RequestBody.create( MediaType.parse("application/json; charset=utf-8"), params.toString() );
        if (debuggable) Logger.log("tester", "onApiCalled: header: "+ params.toString());
        Request request = new Request.Builder()
                .url(getApiName())
                .method(getMethod(), "GET".equals(getMethod()) ? null : requestBody)
                .addHeader("Content-type", "application/json")
                .build();
        if (debuggable) Logger.log("tester", "getApiName() "+ getApiName());

        try {

            // Runs the call synchronously on this executor thread, and Firebase Performance
            // records it.
            Response response = FirebasePerfOkHttpClient.execute(builder.build().newCall(request));
            // string() reads the whole body into memory and closes it.
            String rawResponse =response.body().string();
            if (debuggable) Logger.log("tester", "onApiCalled: response: " + (rawResponse != null ? rawResponse : ""));

            //Analytics logging
            try {
                // Analytics failures are swallowed so they never change the outcome of the
                // request.
                HashMap<String,Object> analyticsData = new HashMap<>();
                analyticsData.put("url",getApiName());
                analyticsData.put("method",getMethod());
                analyticsData.put("ts",System.currentTimeMillis());
                analyticsData.put("params",params.toString());
                analyticsData.put("response",rawResponse);
                AnalyticsLogger.log(analyticsData);
            } catch (Exception e) {

            }
            // Any other code, for example 401 or 500, goes to handleError on the main thread, and
            // the task ends with a null response, so onPostExecute neither parses nor calls
            // onSuccess.
            final int statusCode = response.code();
            // 99 and 210 are accepted as successful responses too
            if ((statusCode == 99)||
                    (statusCode == 210) ||
                    (statusCode == HttpURLConnection.HTTP_OK) || (statusCode == HttpURLConnection.HTTP_CREATED)) {
                return rawResponse;
            } else{
                final String responseString = rawResponse;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(()-> handleError(statusCode, responseString));
            }
            return null;
        } catch (final UnknownHostException uhe) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Code 1 marks a failed host lookup.
            mainHandler.post(()-> handleUnknownHost(uhe));
            // Cancelling makes onCancelled run instead of onPostExecute. Because cancelRequested
            // is false here, only the posted onFailure reaches the caller.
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
            // A cancel() from the caller interrupts the call; onCancelled reports that once.
            if(cancelRequested){
                return null;
            }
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
            // Recorded in Crashlytics before failing with code 99.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FirebaseCrashlytics.getInstance().recordException(ise);
                    callback.onFailure(99, ise);
                }
            });
            task.cancel(true);
            return null;
        }
    }

    /**
     * Runs on the main thread. A 401 with verification on sets the expired flag, clears default
     * preferences, broadcasts CLOSE_ACTIVITY and starts VerificationActivity in a new task, with
     * no callback. Any other code calls onError with a message.
     */
    private void handleError(int statusCode, String rawResponse){
        if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && skipVerification == false) {
            SessionFlags.sessionExpired = true;
            PreferenceManager.getDefaultSharedPreferences(CashBoss.getAppContext()).edit().clear().apply();
            Intent i = new Intent(CashBoss.getAppContext(), VerificationActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CashBoss.getAppContext().sendBroadcast(new Intent("in.welrotro.cashboss.CLOSE_ACTIVITY"));
            CashBoss.getAppContext().startActivity(i);
        }else{
            String errorMessage = "Due to some technical issue we are unable to process the request at this moment. Please try again later.";
            try {
                // A body that is not JSON, lacks msg or has an empty msg keeps the generic text.
                // For example, 422 with {"msg":"Limit reached"} gives onError(422, "Limit
                // reached").
                JSONObject errorObject = new JSONObject(rawResponse);
                String msg = errorObject.getString("msg");
                if (msg.isEmpty()){
                }else{
                    errorMessage = msg ;
                }
            } catch (Exception e){
                Logger.log("tester","exception occured"+ e);
            }
            callback.onError(statusCode, errorMessage);
        }
    }

    public void cancel(boolean mayInterruptIfRunning){
        // Set before cancelling, so onCancelled sees it and reports failure 99 once. This needs a
        // prior execute, because asyncTask is assigned there.
        cancelRequested = true;
        asyncTask.cancel(mayInterruptIfRunning);
    }

    private void handleUnknownHost(UnknownHostException uhe){
        callback.onFailure(1, uhe);
    }

    public PostApiRequest<T> addParam(String key,Object value){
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
