/*
 * POSTs to spin through ActionApiRequest. start adds uid and at, chains into execute and then
 * copies asyncTask into request. withUserId only adds uid and leaves execution to the caller.
 */
package network;

import in.welrotro.cashboss.api.framework.ActionApiRequest;
import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiTask;

import java.util.concurrent.ExecutorService;

/** Uses one spin: a POST, since it changes the user's spins and balance. */
public class SpinTask extends ActionApiRequest<SpinResult> {

    public ApiTask<Void, Void, Void> request;

    public SpinTask(SpinResult result, ApiCallback<SpinResult> apiCallback) {
        super(result, apiCallback);
    }

    @Override
    public String getActionUrl() {
        return ApiConfig.apiUrl + "spin";
    }

    public SpinTask withUserId(String uid) {
        addParam("uid", uid);
        return this;
    }

    public void start(String uid, String at, ExecutorService executorService) {
        // The chain relies on addParam returning an object that can continue it; asyncTask is read
        // only after execute returns, so request stays null until start has run.
        addParam("uid", uid).addParam("at", at).execute(executorService);
        request = asyncTask;
    }
}
