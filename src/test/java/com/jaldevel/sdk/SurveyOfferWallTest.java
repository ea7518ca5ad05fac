/*
 * Drives the survey path end to end through the offer wall. It signs in and opens Home, then lets
 * the survey SDK fetch its key and answer the location page. It hands the real survey page's data
 * to the static bridge, then clicks the wall's first row, the tips dialog's button and the
 * survey's submit. The first row's tag shows whether a survey is in place, so the test reads it
 * before the survey arrives, once it is ready, and after completion has cleared it.
 */
package com.jaldevel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.HomeActivity;
import in.welrotro.cashboss.R;
import testsupport.AppTest;

public class SurveyOfferWallTest extends AppTest {

    /** The offer wall's row at position, bound. */
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is created and bound by hand, so a row can be read without laying the list
        // out. The view type comes from the adapter, so position 0 gets whichever row kind sits
        // there at the moment.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView.findViewById(R.id.row_layout);
    }

    @Test
    public void readySurveyRowOpensTipsThenSurveyAndItsRewardReachesTheBalance() throws Exception {
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.offer_list);
        waitFor(() -> list.getAdapter() != null);
        // Before any survey has been fetched, the first row is not the survey row.
        assertTrue(!String.valueOf(row(list, 0).getTag()).endsWith(".jaldevel"));

        SurveySdkTest.answerLocation(RuntimeEnvironment.getApplication());
        String survey = SurveySdkTest.surveyFromPage(RuntimeEnvironment.getApplication());
        // Passing the page's survey JSON to the bridge, as the page's script would, is what puts a
        // survey row at position 0.
        JaldevelWebActivity.webAppInterface.surveyFetchSuccess(survey);
        waitFor(() -> String.valueOf(row(list, 0).getTag()).endsWith(".jaldevel"));

        row(list, 0).performClick();
        // The row click and the tips button both post their work to the main looper, so it is
        // idled before the dialog and the started intent are read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog tips = ShadowDialog.getLatestDialog();
        tips.findViewById(R.id.btnLetsGo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!tips.isShowing());
        Intent shown = shadowOf(home).getNextStartedActivity();
        assertEquals(JaldevelWebActivity.class.getName(), shown.getComponent().getClassName());
        JaldevelWebActivity screen = Robolectric.buildActivity(JaldevelWebActivity.class, shown).setup().get();

        // the page's Submit, as its script calls the bridge
        String code = new JSONObject(survey).getJSONArray("surveyDetails").getJSONObject(0).getString("response_code");
        // The response code is the one carried by the fetched survey, so the completion names the
        // survey that was served.
        JaldevelWebActivity.webAppInterface.surveyCompleted(1, code, "{}", 1, "", "{}");
        // The test expects 515: user 1001's starting balance of 500, as seen in HomeActivityTest,
        // raised by the survey's reward.
        waitFor(() -> CashBoss.getBalance() == 515);
        assertEquals(515, server.users.get("1001").balance);
        assertEquals("Survey completed", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // Once the survey is completed, the survey row is no longer at the head of the list.
        assertTrue(!String.valueOf(row(list, 0).getTag()).endsWith(".jaldevel"));
    }
}
