package network;

import in.welrotro.cashboss.api.framework.ActionApiRequest;
import in.welrotro.cashboss.api.framework.ApiCallback;

import java.util.concurrent.ExecutorService;

/** Reports a task's status (ts) for the user's offer; InstallRequest sends the same report. */
public class TaskEventRequest extends ActionApiRequest<TaskEventResponse> {

    public TaskEventRequest(String uid, TaskEventResponse response, ApiCallback<TaskEventResponse> apiCallback) {
        super(response, apiCallback);
    }

    @Override
    public String getActionUrl() {
        return ApiConfig.apiUrl + "taskEvent";
    }

    public TaskEventRequest putParam(String key, Object value) {
        addParam(key, value);
        return this;
    }

    public void send(ExecutorService executorService) {
        execute(executorService);
    }
}
