/*
 * Builds the action request for taskEvent; its reply is parsed into the TaskEventResponse passed
 * in and reported to the callback, with the path appended directly to ApiConfig.apiUrl.
 */
package network;

import in.welrotro.cashboss.api.framework.ActionApiRequest;
import in.welrotro.cashboss.api.framework.ApiCallback;

/** Reports a task's status (ts) for the user's offer; InstallRequest sends the same report. */
public class TaskEventRequest extends ActionApiRequest<TaskEventResponse> {

    public TaskEventRequest(String uid, TaskEventResponse response, ApiCallback<TaskEventResponse> apiCallback) {
        super(response, apiCallback);
    }

    @Override
    public String getActionUrl() {
        return ApiConfig.apiUrl + "taskEvent";
    }
}
