/*
 * Binds each Offer in a list the caller owns to a row showing brand, description, reward, a status
 * label and a brand image. getView reuses rows through an OfferViewHolder kept as the view's tag,
 * reads the offer through getItem and maps its raw status through statusText. A tap on a row
 * starts OfferDetailsActivity with the offer's id and a "history" source.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.activities.OfferDetailsActivity;
import in.welrotro.cashboss.model.Offer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's offers with their status. Like CompetitionAdapter, it reads the list it was given, so
 * the caller adds pages to that list and notifies the adapter. A tap opens the offer's details.
 * The extras (the caller's tag) are not used.
 */
public class OfferHistoryAdapter extends ArrayAdapter<Offer> {

    private Context context;
    private int layoutResId;
    private ArrayList<Offer> offers;

    /**
     * The ArrayAdapter base gets no list, so its own storage stays empty. getItem and getCount
     * below read offers instead, so the caller must keep that list non-null.
     */
    public OfferHistoryAdapter(Context context, int layoutResId, ArrayList<Offer> offers,
                               HashMap<String, Object> extras) {
        super(context, layoutResId);
        this.context = context;
        this.layoutResId = layoutResId;
        this.offers = offers;
    }

    @Override
    public Offer getItem(int pos) {
        return offers.get(pos);
    }

    @Override
    public int getCount() {
        return offers.size();
    }

    /**
     * Ids are positions, so they change whenever the order of the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final Offer offer = getItem(position);
        OfferViewHolder holder;
        if (convertView == null) {
            // The inflater comes from the Activity, so the context passed in must be an Activity
            // or the cast throws ClassCastException.
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutResId, viewGroup, false);
            holder = new OfferViewHolder();
            holder.rowLayout = convertView.findViewById(R.id.row_layout);
            holder.iconImage = convertView.findViewById(R.id.offer_history_icon_image);
            holder.brandText = convertView.findViewById(R.id.offer_history_brand_text);
            holder.descriptionText = convertView.findViewById(R.id.offer_history_description_text);
            holder.rewardText = convertView.findViewById(R.id.offer_history_reward_text);
            holder.statusText = convertView.findViewById(R.id.offer_history_status_text);
            convertView.setTag(holder);
        } else {
            holder = (OfferViewHolder) convertView.getTag();
        }

        holder.brandText.setText(offer.getBrand());
        holder.descriptionText.setText(offer.getDescription());
        holder.rewardText.setText("₹" + offer.getOfferRewardValue());
        holder.statusText.setText(statusText(offer.getOfferStatus()));
        CashBoss.getDeviceHelper().getImageLoader().load(offer.getBrandImageUrl())
                .placeholder(R.drawable.ic_app_icon)
                .into(holder.iconImage);

        // The listener is set on every bind, not only when the row is inflated. A recycled row
        // therefore opens the offer now bound to it, not the one it first showed.
        holder.rowLayout.setOnClickListener(v -> {
            Intent intent = new Intent(context, OfferDetailsActivity.class);
            intent.putExtra("offerId", offer.getOfferId());
            intent.putExtra("source", "history");
            context.startActivity(intent);
        });
        return convertView;
    }

    /**
     * The two in-progress constants share one label. A null or unknown status falls through to
     * "Not started", because equals on a constant with a null argument returns false.
     */
    private static String statusText(String status) {
        if (Offer.STATUS_COMPLETED.equals(status)) {
            return "Completed";
        } else if (Offer.STATUS_IN_PROGRESS.equals(status) || Offer.STATUS_IN_PROGRESS_STILL.equals(status)) {
            return "In progress";
        } else if (Offer.STATUS_FAILED.equals(status)) {
            return "Failed";
        } else if (Offer.STATUS_EXPIRED.equals(status)) {
            return "Expired";
        }
        return "Not started";
    }

    /**
     * Keeps the child views found at inflation, so a recycled row skips findViewById on every
     * bind.
     */
    static class OfferViewHolder {
        LinearLayout rowLayout;
        ImageView iconImage;
        TextView brandText, descriptionText, rewardText, statusText;
    }
}
