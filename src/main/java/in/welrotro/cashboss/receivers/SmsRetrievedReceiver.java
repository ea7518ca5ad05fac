/*
 * Forwards every broadcast it receives, without checking its action, to ObservableHub's single
 * instance, passing the whole Intent so observers inspect it themselves.
 */
package in.welrotro.cashboss.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.common.ObservableHub;

/**
 * Hands the SMS Retriever's SMS_RETRIEVED broadcast on to the screens that observe ObservableHub.
 */
public class SmsRetrievedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ObservableHub.getInstance().notifyChanged(intent);
    }
}
