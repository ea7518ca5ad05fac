package in.welrotro.cashboss.api.framework;

import android.os.AsyncTask;

/**
 * The AsyncTask that requests and screens run their background work on.
 */
public abstract class ApiTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
