/*
 * Runnable that opens JaldevelWebActivity from the SurveyAdView's context, which is read when the
 * task runs rather than when it is built.
 */
package com.jaldevel.sdk;

import android.content.Intent;

final class OpenWebActivityTask implements Runnable {
    final SurveyAdView adView;

    OpenWebActivityTask(SurveyAdView adview) {
        this.adView = adview;
    }

    @Override
    public void run() {
        Intent mainIntent = new Intent(this.adView.context, JaldevelWebActivity.class);
        this.adView.context.startActivity(mainIntent);
    }
}
