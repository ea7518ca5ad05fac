/*
 * Checks the request framework's rules against two stub routes named probe. It covers how success
 * and failure replies travel through ApiCallback's handlers, and that null params are dropped and
 * GET requests append the uid and token. It also checks that bodies stay out of logs, that
 * requests share one disk cache and that a cancel reports exactly one failure. Each test builds a
 * PostApiRequest aimed at the POST route, runs it on CashBoss's single executor and waits for the
 * task and the main looper before reading the shared calls list. Because the POST route's reply
 * depends on its params, one route yields success, HTTP errors, slow replies and unparseable
 * bodies.
 */
package in.welrotro.cashboss.api.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.gson.JsonObject;

import in.welrotro.cashboss.CashBoss;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.ApiConfig;
import network.MessageResponse;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.StubServer;
import testsupport.AppTest;

/**
 * The rules of the request framework the screens rest on, against the stub server.
 */
public class ApiFrameworkTest extends AppTest {

    /**
     * Holds handler calls in order as "name code", or "onSuccess status message". Loops clear it
     * before each round, since it lasts for the whole test.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void routes() {
        // The status param makes the stub answer with that HTTP status and the message "status N".
        // The sleep param holds the reply for that many milliseconds, and parse swaps the JSON for
        // a body that can't be parsed.
        server.route("POST", "probe", call -> {
            if (call.param("status") != null) {
                throw new StubServer.Status(call.intParam("status"), "status " + call.param("status"));
            }
            if (call.param("sleep") != null) {
                Thread.sleep(call.intParam("sleep"));
            }
            // Otherwise msg lists the param names received, such as "[pin]" or "[]", so tests see
            // which params arrived without the values being echoed.
            return call.param("parse") != null ? "not json" : "{\"msg\":\"" + call.params.keySet() + "\"}";
        });
        server.route("GET", "probe", call -> {
            // The GET route echoes every query param as msg, so the test sees exactly what the
            // request appended.
            JsonObject reply = new JsonObject();
            reply.addProperty("msg", call.params.toString());
            return reply;
        });
    }

    private PostApiRequest<MessageResponse> request(ApiCallback<MessageResponse> callback) {
        // getApiName reads ApiConfig.apiUrl each time it is called, so the host a request uses
        // follows apiUrl at the moment the framework asks for the name.
        return new PostApiRequest<MessageResponse>(new MessageResponse(RuntimeEnvironment.getApplication()), callback) {
            @Override
            public String getApiName() {
                return ApiConfig.apiUrl + "probe";
            }
        };
    }

    /** Sends the request and waits until its task is over and every posted callback has run. */
    private void send(PostApiRequest<MessageResponse> request) {
        request.execute(CashBoss.getSingleExecutor());
        waitFor(() -> request.asyncTask.getStatus() == AsyncTask.Status.FINISHED);
        // Idling the main looper after the task finishes runs whatever it left queued there before
        // the caller reads calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A callback that overrides onSuccess and the named failure handlers, recording each call. */
    private ApiCallback<MessageResponse> overriding(String handlers) {
        // Handlers named in the string record themselves, and every other failure handler defers
        // to ApiCallback's own version. A failure therefore passes through the inherited defaults
        // until it reaches a recording handler. Matching is by substring, which works because no
        // handler name contains another. An empty string records only onSuccess.
        return new ApiCallback<MessageResponse>() {
            @Override
            public void onSuccess(int statusCode, MessageResponse response) {
                calls.add("onSuccess " + statusCode + " " + response.getMessage());
            }

            @Override
            public void onFailure(int code, Throwable t) {
                record("onFailure", code, () -> super.onFailure(code, t));
            }

            @Override
            public void onError(int code, Throwable t) {
                record("onErrorThrowable", code, () -> super.onError(code, t));
            }

            @Override
            public void onError(int code, String message) {
                record("onErrorString", code, () -> super.onError(code, message));
            }

            @Override
            public void onHttpError(int code, String body) {
                record("onHttpError", code, () -> super.onHttpError(code, body));
            }

            private void record(String handler, int code, Runnable inherited) {
                if (handlers.contains(handler)) {
                    calls.add(handler + " " + code);
                } else {
                    inherited.run();
                }
            }
        };
    }

    @Test
    public void successCodesReachOnSuccess() {
        for (int status : new int[]{201, 210}) {
            send(request(overriding("")).addParam("status", status));
        }
        send(request(overriding("")));
        // Statuses 201 and 210 still reach onSuccess. The callback is expected to get 200, with
        // the server's "status N" as the message, for example "onSuccess 200 status 201".
        assertEquals(Arrays.asList("onSuccess 200 status 201", "onSuccess 200 status 210", "onSuccess 200 []"), calls);
    }

    @Test
    public void eachFailureReachesTheOverriddenHandlerOnce() {
        // Each row expects exactly one call per failure. An HTTP error passes down onHttpError,
        // onErrorString, onErrorThrowable and onFailure, while I/O and parse failures start at
        // onErrorThrowable. For example, row three stops the 403 at onErrorString, but its I/O
        // failure skips to onFailure.
        String[][] expected = {
                // overridden handlers, then the call an HTTP error, an I/O failure and a parse error each make
                {"onFailure", "onFailure 403", "onFailure 99", "onFailure 2"},
                {"onErrorThrowable", "onErrorThrowable 403", "onErrorThrowable 99", "onErrorThrowable 2"},
                {"onFailure onErrorString", "onErrorString 403", "onFailure 99", "onFailure 2"},
                {"onHttpError onErrorThrowable", "onHttpError 403", "onErrorThrowable 99", "onErrorThrowable 2"},
        };
        for (String[] row : expected) {
            calls.clear();
            send(request(overriding(row[0])).addParam("status", 403));
            // Port 1 on loopback is expected to refuse the connection, which gives the I/O-failure
            // column (code 99). apiUrl is put back before the parse request.
            ApiConfig.apiUrl = "http://127.0.0.1:1/api/rest/";
            send(request(overriding(row[0])));
            ApiConfig.apiUrl = server.apiUrl();
            send(request(overriding(row[0])).addParam("parse", true));
            assertEquals(Arrays.asList(row[1], row[2], row[3]), calls);
        }
    }

    @Test
    public void httpErrorCarriesTheServersMessage() {
        List<String> messages = new ArrayList<>();
        send(request(new ApiCallback<MessageResponse>() {
            @Override
            public void onSuccess(int statusCode, MessageResponse response) {
            }

            @Override
            public void onError(int statusCode, String message) {
                messages.add(statusCode + " " + message);
            }
        }).addParam("status", 429));
        // The string handler gets the HTTP status and the stub's message unchanged: 429 and
        // "status 429".
        assertEquals(Arrays.asList("429 status 429"), messages);
    }

    @Test
    public void aReleaseBuildLogsNoBodies() {
        List<String> logged = new ArrayList<>();
        // Collects every record published through OkHttp's java.util.logging logger. It is removed
        // in finally so it can't outlive this test.
        java.util.logging.Handler okhttpLog = new java.util.logging.Handler() {
            @Override
            public void publish(java.util.logging.LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        java.util.logging.Logger.getLogger(OkHttpClient.class.getName()).addHandler(okhttpLog);
        try {
            send(request(overriding("")).addParam("pin", "secret-pin"));
        } finally {
            java.util.logging.Logger.getLogger(OkHttpClient.class.getName()).removeHandler(okhttpLog);
        }
        // The request itself must succeed, or empty logs would prove nothing.
        assertEquals(Arrays.asList("onSuccess 200 [pin]"), calls);
        // Android log lines captured by Robolectric are checked as well, so neither logging path
        // may show the pin value or the reply's "[pin]".
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged.add(item.msg);
        }
        assertTrue(logged.toString(), logged.stream().noneMatch(line -> line.contains("secret-pin") || line.contains("[pin]")));
    }

    @Test
    public void requestsShareOneDiskCache() throws IOException {
        long journals = openCacheJournals();
        for (int i = 0; i < 3; i++) {
            send(request(overriding("")));
        }
        // Allowing one new journal covers a shared cache first opened during these requests; a
        // cache per request would add up to three.
        assertTrue(openCacheJournals() - journals <= 1);
    }

    /** The cache journals this process holds open (each disk cache keeps its own). */
    private static long openCacheJournals() throws IOException {
        long open = 0;
        // Each /proc/self/fd entry is a symlink to what that descriptor has open, and a target
        // ending in "/journal" counts as one open cache journal.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                open += Files.readSymbolicLink(fd.toPath()).toString().endsWith(File.separator + "journal") ? 1 : 0;
            } catch (IOException gone) {
                // closed while listed
            }
        }
        return open;
    }

    @Test
    public void nullParamsAreSkipped() {
        // A null value is dropped before sending, so the stub sees only kept.
        send(request(overriding("")).addParam("kept", 1).addParam("skipped", null));
        assertEquals(Arrays.asList("onSuccess 200 [kept]"), calls);
    }

    @Test
    public void getSendsParamsAndCredentialsInTheQuery() {
        GetApiRequest<MessageResponse> get = new GetApiRequest<MessageResponse>(
                new MessageResponse(RuntimeEnvironment.getApplication()), overriding("")) {
            @Override
            public String getApiUrl() {
                return ApiConfig.apiUrl + "probe";
            }
        };
        get.addParam("pn", 2);
        // execute takes the uid and token, and the expected reply shows them added after the
        // explicit params under the names uid and at.
        get.execute("1001", "token-1001", CashBoss.getSingleExecutor());
        waitFor(() -> !calls.isEmpty());
        assertEquals("onSuccess 200 {\"pn\":\"2\",\"uid\":\"1001\",\"at\":\"token-1001\"}", calls.get(0));
    }

    @Test
    public void cancelReportsOnceAndNeverSucceeds() throws InterruptedException {
        // A 0 ms delay cancels right after execute, and 150 ms cancels while the stub is still
        // holding its 300 ms reply. Either way exactly one "onFailure 99" must arrive and no
        // onSuccess.
        for (int delay : new int[]{0, 150}) {
            calls.clear();
            PostApiRequest<MessageResponse> request = request(overriding("onFailure")).addParam("sleep", 300);
            request.execute(CashBoss.getSingleExecutor());
            Thread.sleep(delay);
            request.cancel(true);
            waitFor(() -> request.asyncTask.getStatus() == AsyncTask.Status.FINISHED);
            // Draining the main looper lets any late onSuccess or second failure from the
            // cancelled task show up in calls.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("onFailure 99"), calls);
        }
    }
}
