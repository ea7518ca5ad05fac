package in.welrotro.cashboss.api.framework;

import java.util.concurrent.ExecutorService;

/**
 * A PostApiRequest to the URL from getActionUrl.
 */
public abstract class ActionApiRequest<T extends ApiResponse> extends PostApiRequest<T> {

    public ActionApiRequest(T ownerObject, ApiCallback<T> callback) {
        super(ownerObject, callback);
    }

    public abstract String getActionUrl();

    @Override
    public String getApiName() {
        return getActionUrl();
    }

    public void submit(ExecutorService executorService) {
        execute(executorService);
    }

    public void send(ExecutorService executorService) {
        execute(executorService);
    }

    public ActionApiRequest<T> putParam(String key, Object value) {
        return addParam(key, value);
    }

    public ActionApiRequest<T> build() {
        return this;
    }

    @Override
    public ActionApiRequest<T> addParam(String key, Object value) {
        super.addParam(key, value);
        return this;
    }
}
