/*
 * Fills a list with competitions, one row each with an image, a description and an action label
 * chosen by the participation status. Each row keeps a view holder in its view's tag, so a
 * recycled row is not looked up again. Tapping a row opens CompetitionDetailsActivity with the
 * competition id, and with the participation id when one is present. If the extras map carries the
 * CompetitionFragment tag, two analytics events are logged first. When the context is an Activity,
 * the details screen is started for a result with request code 302, which that Activity's
 * onActivityResult receives.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.about.CompetitionFragment;
import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.activities.CompetitionDetailsActivity;
import in.welrotro.cashboss.model.Competition;

import java.util.ArrayList;
import java.util.HashMap;

public class CompetitionAdapter extends ArrayAdapter<Competition> {

    private Context context;
    private int layoutResId;
    private ArrayList<Competition> competitionArrayList;
    private HashMap<String, Object> extras;

    public CompetitionAdapter(Context context, int layoutResId, ArrayList<Competition> competitionArrayList, HashMap<String, Object> extras) {
        // Only the context and layout go to the superclass, so its own item store stays empty. For
        // that reason getItem and getCount are overridden to read competitionArrayList.
        super(context, layoutResId);
        this.context = context;
        this.layoutResId = layoutResId;
        this.competitionArrayList = competitionArrayList;
        this.extras = extras;
    }

    @Override
    public Competition getItem(int pos) {
        return competitionArrayList.get(pos);
    }

    @Override
    public int getCount() {
        // Any exception from size(), such as on a null list, is caught, and the list then shows
        // zero rows.
        try {
            return competitionArrayList.size();
        } catch (Exception ex) {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a row's id changes when items before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final Competition competition = getItem(position);

        CompetitionViewHolder competitionViewHolder;

        if (convertView == null) {
            // Inflating a new row casts context to Activity, so an Activity context is needed
            // whenever no recycled view is supplied.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResId, parent, false);
            competitionViewHolder = new CompetitionViewHolder();
            competitionViewHolder.rowLayout = convertView.findViewById(R.id.row_layout);
            competitionViewHolder.iconImage = convertView.findViewById(R.id.fragment_competition_listitems_icon_image);
            competitionViewHolder.titleText = convertView.findViewById(R.id.fragment_competition_listitems_title);
            competitionViewHolder.actionButton = convertView.findViewById(R.id.participate_button);
            // The holder is stored in the tag, so a recycled row gets its views back without
            // calling findViewById again.
            convertView.setTag(competitionViewHolder);
        } else {
            competitionViewHolder = (CompetitionViewHolder) convertView.getTag();
        }

        final String competitionId = competition.getCompetitionId();
        competitionViewHolder.titleText.setText(competition.getCompetitionDescription());
        // Only statuses "2" and "1" set a label. Any other value, null included, leaves the button
        // blank, as a new row's is, so a recycled row drops the previous item's label.
        if ("2".equals(competition.getCompetitionParticipationStatus())) {
            competitionViewHolder.actionButton.setText("Participate Now");
        } else if ("1".equals(competition.getCompetitionParticipationStatus())) {
            competitionViewHolder.actionButton.setText("View Progress");
        } else {
            competitionViewHolder.actionButton.setText("");
        }

        // This drawable is shown in the icon view until the image from getCompetitionImageUrl has
        // loaded.
        Drawable placeHolder = ContextCompat.getDrawable(context, R.drawable.default_logo_square);

        CashBoss.getDeviceHelper().getImageLoader()
                .load(competition.getCompetitionImageUrl())
                .placeholder(placeHolder)
                .into(competitionViewHolder.iconImage);

        // A new listener is set on every bind, so the click uses this row's competition and id,
        // not those of the row the view was recycled from.
        competitionViewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("competitionId", competitionId);

                // pass competitionParticipationId to competition details activity
                // when user has already participated
                String competitionParticipationId = competition.getCompetitionParticipationId();
                if (competitionParticipationId != null && !competitionParticipationId.isEmpty()) {
                    bundle.putString("competitionParticipationId", competitionParticipationId);
                }

                Intent intent = new Intent(context, CompetitionDetailsActivity.class);
                intent.putExtras(bundle);

                // extras must be non-null. The two analytics events fire only when the list is
                // shown from CompetitionFragment.
                String tag = (String) extras.get("tag");
                if (tag != null && CompetitionFragment.TAG.contentEquals(tag)) {
                    Analytics.logEvent("A_CompetitionWall",
                            new AnalyticsEvent("Destination", "P_CompetitionInfo",
                                    "CompetitionId", competitionId));
                    Analytics.logEvent("P_CompetitionInfo",
                            new AnalyticsEvent("Destination", "P_CompetitionWall",
                                    "CompetitionId", competitionId));
                }

                // Only an Activity can start a screen for a result. Any other context starts it
                // plainly, and no result comes back.
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, 302);
                } else {
                    context.startActivity(intent);
                }
            }
        });

        return convertView;
    }

    /**
     * The holder is static, so it keeps no reference to the adapter. actionButton is a TextView
     * that holds the status label.
     */
    static class CompetitionViewHolder {
        LinearLayout rowLayout;
        ImageView iconImage;
        TextView titleText, actionButton;
    }
}
