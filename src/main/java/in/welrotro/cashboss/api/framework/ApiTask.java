package in.welrotro.cashboss.api.framework;

import android.os.AsyncTask;

/**
 * An AsyncTask whose background work may be written as doInBackground or resolveInBackground.
 */
public abstract class ApiTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @Override
    protected Result doInBackground(Params... params) {
        return resolveInBackground(params);
    }

    protected Result resolveInBackground(Params... params) {
        return null;
    }

    public void stop(boolean mayInterruptIfRunning) {
        cancel(mayInterruptIfRunning);
    }

    public void setCancelled(boolean cancelled) {
        if (cancelled) {
            cancel(true);
        }
    }
}
