/*
 * Shows a mixed list of offer rows and ad rows in a RecyclerView. The list goes through an
 * AsyncListDiffer, and every count, type lookup and bind reads its current list. getItemViewType
 * feeds onCreateViewHolder, which inflates one of two layouts; onBindViewHolder then fills an ad
 * row with a freshly loaded banner or hands an offer to bindOffer. bindOffer draws one of three
 * row styles by the offer's runtime class. It also installs a click handler that opens a deep
 * link, runs the fragment's action, or opens the offer details screen, logging analytics on the
 * way.
 */
package app.offers.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.about.OffersFragment;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import util.Logger;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.activities.OfferDetailsActivity;
import in.welrotro.cashboss.model.Banner;
import in.welrotro.cashboss.model.Offer;
import in.welrotro.cashboss.model.JaldevelOffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class OffersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Caches the views of one offer row; one layout serves all three row styles, which bindOffer
	 * switches between by visibility.
	 */
	public class OfferViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rowLayout;
		RelativeLayout contentLayout;
        ImageView bannerImage;
		ImageView iconImage;
		TextView ratingText;
		TextView brandText;
		TextView priceText;
		TextView descriptionText;
		TextView downloadsText;
		TextView earnedText;
		RatingBar ratingBar;

		public OfferViewHolder(View itemView) {
			super(itemView);
            rowLayout = itemView.findViewById(R.id.row_layout);
            contentLayout = itemView.findViewById(R.id.content_layout);
            bannerImage = itemView.findViewById(R.id.banner_image);
			iconImage = itemView.findViewById(R.id.fragment_newoffers_listitems_icon_image);
			brandText = itemView.findViewById(R.id.fragment_newoffers_listitems_brand_text);
			priceText = itemView.findViewById(R.id.fragment_newoffers_listitems_priceval_text);
			descriptionText = itemView.findViewById(R.id.fragment_newoffers_listitems_description_text);
            earnedText = itemView.findViewById(R.id.tvTotalEarned);
            downloadsText = itemView.findViewById(R.id.tvNumDownloads);
            ratingText = itemView.findViewById(R.id.tvRating);
            ratingBar = itemView.findViewById(R.id.ratingBar);
		}
		
	}

	/**
	 * adView is the banner this row currently owns, kept so the next bind of the row can destroy
	 * it.
	 */
	public class AdViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        AdView adView;

		public AdViewHolder(View itemView) {
			super(itemView);
            container = itemView.findViewById(R.id.banner_container);
		}
		
	}

	/**
	 * Lets the differ match old and new items: an offer stays the same row while its id stays the
	 * same, and equals decides whether that row must be redrawn.
	 */
	private DiffUtil.ItemCallback<OfferListItem> diffCallback =
			new DiffUtil.ItemCallback<OfferListItem>() {
				// Offers are compared as offers; an ad row is only the same as itself.
				@Override
				public boolean areContentsTheSame(OfferListItem oldItem,
                                 OfferListItem newItem) {
					return oldItem instanceof Offer ? oldItem.equals(newItem) : oldItem == newItem;
				}

                // Two offers with equal ids, e.g. both "42", count as one row even if other fields
                // differ, so the differ redraws it in place rather than removing and inserting;
                // any other pair matches only by identity. TextUtils.equals treats two null ids as
                // equal.
                @Override
                public boolean areItemsTheSame(OfferListItem oldItem, OfferListItem newItem) {
                    return oldItem instanceof Offer && newItem instanceof Offer ? TextUtils.equals(((Offer) oldItem).getOfferId(), ((Offer) newItem).getOfferId()) : oldItem == newItem;
                }
            };

    /**
     * Holds the list shown; submitList computes the diff off the main thread and tells this
     * adapter which rows moved or changed, and getCurrentList returns the list those updates
     * describe.
     */
    androidx.recyclerview.widget.AsyncListDiffer<OfferListItem> differ = new androidx.recyclerview.widget.AsyncListDiffer<>(this, diffCallback);
    private Context context;
    private int type;
    /**
     * Read on offer clicks for its "tag" entry, which decides whether the offer-wall events are
     * logged.
     */
    private HashMap<String, Object> extras;
	/**
	 * Run when a JaldevelOffer row is tapped; may be null, in which case such taps do nothing.
	 */
	private OffersFragment.Action listener;
	private AdView adView;

	/**
	 * The differ is built in the field initializer, which runs before this body, so submitList can
	 * be called here; the given list becomes the first one shown.
	 */
	public OffersAdapter(Context context, int type, ArrayList<OfferListItem> offers, HashMap<String, Object> extras, OffersFragment.Action listener) {
		this.context = context;
		this.type = type;
		this.differ.submitList(offers);

		this.extras = extras;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
        try {
            return this.differ.getCurrentList().size();
        }catch (Exception ex){
            return  0;
        }
	}

	/**
	 * Each item names its own type, so the value here must be TYPE_AD or TYPE_OFFER for
	 * onCreateViewHolder to build a holder.
	 */
	@Override
	public int getItemViewType(int position) {
		return this.differ.getCurrentList().get(position).getType();
	}

	/**
	 * The switch matches the values from getItemViewType: 0 inflates the ad layout into an
	 * AdViewHolder, 1 the offer layout into an OfferViewHolder. Inflating with attachToRoot false
	 * leaves attaching the row to the RecyclerView.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View rowView;
		switch (viewType) {
			case OfferListItem.TYPE_AD:
				rowView = inflater.inflate(R.layout.ad_list_item, parent, false);
				holder = new AdViewHolder(rowView);
				break;
			case OfferListItem.TYPE_OFFER:
				rowView =inflater.inflate(R.layout.row_offer_listitem, parent, false);
				holder = new OfferViewHolder(rowView);
				break;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The holder's type, fixed when it was created, chooses the branch, so each cast below
		// matches the holder's class.
		int viewType = holder.getItemViewType();
		switch (viewType) {
			case OfferListItem.TYPE_AD:
				AdViewHolder adHolder = (AdViewHolder) holder;
				// A recycled ad row may still show its previous banner; clearing it keeps at most
				// one banner per row.
				adHolder.container.removeAllViews();
				adHolder.container.setPadding(0, 0, 0, 0);
				// A new banner view is created on every bind. The row's earlier banner is destroyed
				// first, so a load it still has pending never reaches this container.
				if (adHolder.adView != null)
					adHolder.adView.destroy();
				this.adView = new AdView(holder.itemView.getContext());
				// The field keeps only the latest banner; each row holds its own.
				adHolder.adView = this.adView;
				// Size and unit id are both set here because they must be in place before setupAd
				// calls loadAd.
				this.adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
				this.adView.setAdUnitId(holder.itemView.getContext().getString(R.string.admob_placement_homescreen_offers));
				setupAd(adHolder, this.adView);
				break;
			case OfferListItem.TYPE_OFFER:
				// Items of TYPE_OFFER are cast to Offer, so every item that reports that type must
				// be an Offer.
				bindOffer((Offer) this.differ.getCurrentList().get(position), (OfferViewHolder) holder);
				break;
		}
	}

	/**
	 * The banner joins the container only from the listener's onAdLoaded() callback, so the row
	 * stays empty until then. The other overrides just call super.
	 */
	private void setupAd(AdViewHolder holder, AdView adView) {
		AdListener adListener = new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}

			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				super.onAdFailedToLoad(error);
			}

			@Override
			public void onAdImpression() {
				super.onAdImpression();
			}

			@Override
			public void onAdLoaded() {
				try {
					// Adds to the holder captured when setupAd ran; if adding throws, the error is
					// logged and the row stays empty.
					holder.container.addView(adView);
				}catch (Exception ex) {
					Logger.logException(ex);
				}
			}

			@Override
			public void onAdClicked() {
				super.onAdClicked();
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}
		};

		// The listener is attached before loadAd so the load's callbacks reach it.
		if (null != adView) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.setAdListener(adListener);
			adView.loadAd(adRequest);
		}
	}

	/**
	 * Styles are picked in order: Banner first, then JaldevelOffer, then any other Offer. Recycled
	 * rows keep whatever an earlier bind set, so each branch sets the visibility of every view it
	 * depends on. The Banner branch shows only bannerImage and hides contentLayout.
	 */
	private void bindOffer(Offer item, OfferViewHolder holder) {
        String offerId = item.getOfferId();
		if (item instanceof Banner) {
            holder.contentLayout.setVisibility(View.GONE);
            holder.bannerImage.setVisibility(View.VISIBLE);
            CashBoss.getDeviceHelper().getImageLoader().load(item.getBrandImageUrl())
                    .placeholder(R.drawable.default_bg_for_cover_images)
                    .into(holder.bannerImage);
        } else {
			if (item instanceof JaldevelOffer) {
                // Row tag is brand, id and kind, e.g. brand "Acme" and id "42" give
                // "Acme-42.jaldevel".
                String tag = item.getBrand()+"-"+offerId+".jaldevel";
                holder.rowLayout.setTag(tag);
                holder.bannerImage.setVisibility(View.GONE);
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.contentLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.app_theme_color_light));
                holder.brandText.setText(item.getBrand());
                holder.descriptionText.setText(item.getDescription());
                CashBoss.getDeviceHelper().getImageLoader().load(R.drawable.ic_app_icon)
                        .placeholder(R.drawable.ic_app_icon)
                        .into(holder.iconImage);
                holder.priceText.setVisibility(View.GONE);
                holder.downloadsText.setVisibility(View.GONE);
                holder.earnedText.setVisibility(View.GONE);
                holder.ratingBar.setVisibility(View.GONE);
            }
            else{
                // Regular offers get the ".offer" suffix instead, e.g. "Acme-42.offer".
                String tag = item.getBrand()+"-"+offerId+".offer";
                holder.rowLayout.setTag(tag);
                holder.bannerImage.setVisibility(View.GONE);
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.contentLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.white));
                holder.brandText.setText(item.getBrand());
                holder.descriptionText.setText(item.getDescription());
				CashBoss.getDeviceHelper().getImageLoader().load(item.getBrandImageUrl())
						.placeholder(R.drawable.ic_app_icon)
						.into(holder.iconImage);
				// Locale.US keeps the formatting fixed whatever the device locale; a reward value
				// of 50 shows as "₹50".
				holder.priceText.setText(String.format(Locale.US, "₹%s", item.getOfferRewardValue()));
                holder.priceText.setVisibility(View.VISIBLE);
                // An empty or null string hides the view, so only the stats an offer has take
                // space.
                holder.downloadsText.setVisibility(TextUtils.isEmpty(item.getNumDownloadsString()) ? View.GONE : View.VISIBLE);
                holder.downloadsText.setText(item.getNumDownloadsString());
                holder.earnedText.setVisibility(TextUtils.isEmpty(item.getTotalEarnedString()) ? View.GONE : View.VISIBLE);
                holder.earnedText.setText(item.getTotalEarnedString());
                // A rating of 0 or less hides the bar; otherwise it is halved, so a rating of 8
                // shows 4 stars.
                holder.ratingBar.setVisibility(item.getRating() > 0 ? View.VISIBLE : View.GONE);
                holder.ratingBar.setRating(item.getRating() > 0 ? item.getRating() / 2.0f : 0.0f);
            }

		}

		// The listener captures this bind's item and offerId; a later bind of the same row
		// replaces it, so a tap always acts on the item shown.
		holder.rowLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(item instanceof Banner){
                    Banner banner = (Banner) item;
                    String deepLink = banner.getDeepLink();
                    // A null deep link makes the tap do nothing; a link that no installed app can
                    // open shows a short toast instead of crashing.
                    if(deepLink != null){
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(deepLink));
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, context.getResources().getString(R.string.no_app), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if(item instanceof JaldevelOffer){
					// With no listener the tap is ignored and nothing is logged.
					if(listener != null){
                        trackSurveyTap(CashBoss.getUid());
                        listener.run();
                    }
				} else {
					// Logged before the details screen opens; logging errors are swallowed, so
					// navigation still happens.
					trackOfferViewed(item.getBrand(), offerId);
					Bundle offersBundle = new Bundle();
					offersBundle.putString("offerId", offerId);
					Intent intent = new Intent(context, OfferDetailsActivity.class);
					intent.putExtras(offersBundle);

					// The two offer-wall events are logged only when the adapter was given a "tag"
					// extra equal to OffersFragment.TAG.
					String tag = (String) extras.get("tag");
					if(tag != null && OffersFragment.TAG.contentEquals(tag)) {
						Analytics.logEvent("A_OfferWall", new AnalyticsEvent("Destination", "P_OfferInfo", "OfferId", offerId));
						Analytics.logEvent("P_OfferInfo", new AnalyticsEvent("Destination", "P_OfferWall", "OfferId", offerId));
					}
					context.startActivity(intent);
				}
			}
		});
	}

	/**
	 * Records the tap as brand and id joined by a dash, e.g. "Acme-42"; any exception is printed
	 * and dropped so it cannot stop the click.
	 */
	private void trackOfferViewed(String brand, String offerId) {
		try {
			HashMap<String, String> map = new HashMap<>();
			map.put("store_name_task_id",brand+"-"+offerId);
			Analytics.logEvent("offer_viewed", map);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the survey tap with the current user id; like trackOfferViewed, it never lets an
	 * exception out.
	 */
	private void trackSurveyTap(String userId) {
		try {
			HashMap<String, String> map = new HashMap<>();
			map.put("user_id", userId);
			Analytics.logEvent("survey_tap", map);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

}
