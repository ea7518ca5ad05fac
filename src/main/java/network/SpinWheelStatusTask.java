/*
 * Builds the GET request for the spin-wheel status, parsed into a SpinWheelStatus and reported to
 * the callback given at construction; start runs it and keeps the task it produced.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiTask;
import in.welrotro.cashboss.api.framework.GetApiRequest;

import java.util.concurrent.ExecutorService;

public class SpinWheelStatusTask extends GetApiRequest<SpinWheelStatus> {

    public ApiTask<Void, Void, Void> request;

    public SpinWheelStatusTask(SpinWheelStatus status, ApiCallback<SpinWheelStatus> apiCallback) {
        super(status, apiCallback);
    }

    @Override
    public String getApiUrl() {
        return ApiConfig.apiUrl + "spinStatus";
    }

    /**
     * Returns this, typed as the subclass, so the uid can be set in a chain before start.
     */
    @Override
    public SpinWheelStatusTask withUserId(String uid) {
        setUid(uid);
        return this;
    }

    /**
     * request stays null until start has run, because it is only copied from the inherited task
     * after execute returns.
     */
    public void start(String uid, String at, ExecutorService executorService) {
        execute(uid, at, executorService);
        request = task;
    }
}
