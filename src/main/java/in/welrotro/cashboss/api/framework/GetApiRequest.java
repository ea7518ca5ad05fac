/*
 * Builds GET requests on top of PostApiRequest's parameter store: getMethod switches the verb, and
 * getApiName writes every stored parameter, uid and at included, into the query of the subclass's
 * base URL plus any appendPath segments. execute(uid, at, executor) adds the credentials, runs the
 * inherited execute and only then copies asyncTask into task.
 */
package in.welrotro.cashboss.api.framework;

import android.net.Uri;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Built like PostApiRequest, but sends its params and the credentials in the query of a GET.
 */
public abstract class GetApiRequest<T extends ApiResponse> extends PostApiRequest<T> {

    public ApiTask<Void, Void, Void> task;
    private String path = "";

    public GetApiRequest(T ownerObject, ApiCallback<T> callback) {
        super(ownerObject, callback);
    }

    public abstract String getApiUrl();

    @Override
    public String getApiName() {
        // The URL is rebuilt on every call, so parameters and path segments count only if they
        // were added before this runs.
        Uri.Builder builder = Uri.parse(getApiUrl() + path).buildUpon();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // appendQueryParameter percent-encodes key and value, e.g. oi with value "a b" becomes
            // oi=a%20b.
            builder.appendQueryParameter(key, String.valueOf(params.opt(key)));
        }
        return builder.build().toString();
    }

    @Override
    protected String getMethod() {
        return "GET";
    }

    public GetApiRequest<T> setUid(String uid) {
        addParam("uid", uid);
        return this;
    }

    public GetApiRequest<T> withUserId(String uid) {
        return setUid(uid);
    }

    public GetApiRequest<T> setParams(Map<String, ?> values) {
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            addParam(entry.getKey(), entry.getValue());
        }
        return this;
    }

    public GetApiRequest<T> appendPath(String segment) {
        // Uri.encode also escapes slashes, so appendPath("a/b") adds one segment, /a%2Fb, not two.
        path += "/" + Uri.encode(segment);
        return this;
    }

    public void execute(String uid, String at, ExecutorService executorService) {
        addParam("uid", uid);
        addParam("at", at);
        execute(executorService);
        // asyncTask is read only after execute returns, so task stays null until this call has
        // run.
        task = asyncTask;
    }
}
