/*
 * Shows the three recharge options with the current balance and a banner ad. Taps go to onClick,
 * which logs an analytics event naming the option and forwards the choice to the parent fragment
 * when the parent implements RechargeOptionListener. The ad view is created in onCreateView, added
 * to the banner container only once an ad loads, and destroyed in onDestroyView.
 */
package app.banktransfer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.common.BaseFragment;
import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import util.Logger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class RechargeSelectorFragment extends BaseFragment implements View.OnClickListener {
    View mobileRechargeOption;
    View walletTransferOption;
    View bankTransferOption;
    LinearLayout bannerContainer;
    /**
     * Created per view in onCreateView and set to null in onDestroyView.
     */
    AdView adView;

    /**
     * Attaches the listener and requests an ad only when adView exists. Apart from onAdLoaded, the
     * listener methods only call through to the base class.
     */
    private void loadAd() {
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
                // Code to be executed when an ad finishes loading.
                try {
                    // The padding is removed and the ad view is added only after a successful
                    // load, so a failed load leaves the container as laid out.
                    bannerContainer.setPadding(0, 0, 0, 0);
                    bannerContainer.addView(adView);
                } catch (Exception ex) {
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
        if (adView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdListener(adListener);
            adView.loadAd(adRequest);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_recharge_new_selector, container, false
        );
        this.mobileRechargeOption = view.findViewById(R.id.layoutMobileRecharge);
        this.mobileRechargeOption.setOnClickListener(this);
        this.walletTransferOption = view.findViewById(R.id.layoutWalletTransfer);
        this.walletTransferOption.setOnClickListener(this);
        this.bankTransferOption = view.findViewById(R.id.layoutBankTransfer);
        this.bankTransferOption.setOnClickListener(this);

        TextView balanceView = view.findViewById(R.id.tvUserBalance);
        // expandTemplate puts the balance in place of ^1; a balance of 250 shows "Balance: ₹250".
        // The text is set only when the view is created.
        balanceView.setText(TextUtils.expandTemplate("Balance: ₹^1", String.valueOf(CashBoss.getBalance())));

        bannerContainer = view.findViewById(R.id.banner_container);

        // Without an activity no AdView is created, and loadAd then does nothing.
        if (getActivity() != null) {
            adView = new AdView(getActivity());
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(getString(R.string.admob_placement_recharge));
            loadAd();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released with the view, since each new view makes its own. adView is set to null after
        // release so a repeated call does nothing.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id. When the parent does not implement
        // RechargeOptionListener, the tap is ignored and no event is logged.
        switch (v.getId()) {
            case R.id.layoutWalletTransfer:
                if (getParentFragment() instanceof RechargeOptionListener) {
                    Analytics.logEvent("A_RechargeOption", new AnalyticsEvent("RechargeType", "paytm_wallet_recharge"));
                    ((RechargeOptionListener) getParentFragment()).openWalletTransfer();
                }
                break;
            case R.id.layoutMobileRecharge:
                if (getParentFragment() instanceof RechargeOptionListener) {
                    Analytics.logEvent("A_RechargeOption", new AnalyticsEvent("RechargeType", "mobile_recharge"));
                    ((RechargeOptionListener) getParentFragment()).openMobileRecharge();
                }
                break;
            case R.id.layoutBankTransfer:
                if (getParentFragment() instanceof RechargeOptionListener) {
                    Analytics.logEvent("A_RechargeOption", new AnalyticsEvent("RechargeType", "bank_transfer"));
                    ((RechargeOptionListener) getParentFragment()).openBankTransfer();
                }
                break;
        }
    }

    /**
     * Implemented by RechargeFragment, which receives these calls as the parent of this fragment.
     */
    public interface RechargeOptionListener {
        void openWalletTransfer();

        void openMobileRecharge();

        void openBankTransfer();
    }
}
