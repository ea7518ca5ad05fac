/*
 * Hosts the recharge options and decides, from the current balance, whether each one may open. A
 * RechargeSelectorFragment fills R.id.container, and its taps arrive here through
 * RechargeOptionListener. Each option compares CashBoss.getBalance() with that option's minimum
 * from CashBoss, then either opens its screen or shows an Insufficient Balance dialog with the
 * missing amount. Mobile recharge and wallet transfer screens replace the selector on the child
 * back stack, which handleBack and refreshBalance pop. A receiver registered in onCreate and
 * removed in onDetach calls refreshBalance when the balance-change broadcast arrives.
 */
package app.banktransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import app.common.Availability;
import app.common.BaseFragment;
import app.dialogs.CashbackWithdrawSheet;
import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.activities.BankAccountListingActivity;

public class RechargeFragment extends BaseFragment implements RechargeSelectorFragment.RechargeOptionListener, Availability {
    TextView balanceText;
    /**
     * Created and registered in onCreate and unregistered in onDetach; it calls refreshBalance on
     * each broadcast.
     */
    BroadcastReceiver balanceReceiver;

    /**
     * Runs only while the fragment has an activity and a bound balance view. Example: a minimum of
     * 100 with a balance of 40 gives "You need ₹60 more to make a recharge", and any open child
     * screen is popped back to the selector.
     */
    private void refreshBalance() {
        if (getActivity() != null && this.balanceText != null) {
            int balance = CashBoss.getBalance();
            int targetBalance = CashBoss.getMinRecharge();

            if (targetBalance > balance) {
                int needed = targetBalance - balance;
                balanceText.setText("You need ₹" + needed + " more to make a recharge");
                balanceText.setVisibility(View.VISIBLE);
                // Every entry is popped in one queued call.
                if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                    getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            } else {
                balanceText.setVisibility(View.GONE);
            }

            // in any case we will hide the balance text
            balanceText.setVisibility(View.GONE);
        }
    }

    /**
     * A positive result is the missing amount; zero or a negative value means the balance
     * suffices. Example: a target of 50 with a balance of 80 gives -30, which is allowed.
     */
    private int shortfallAmount(int targetBalance) {
        return targetBalance - CashBoss.getBalance();
    }

    /**
     * Shared OK handler used by openBankAccounts.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Passed to the sheet in openBankTransfer. It opens the account list activity only when the
     * balance meets the bank-transfer minimum, and otherwise shows the shortfall in a dialog.
     */
    private void openBankAccounts() {
        int shortfall = shortfallAmount(CashBoss.getMinBankTransfer());
        if (shortfall <= 0) {
            startActivity(new Intent(requireActivity(), BankAccountListingActivity.class));
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Insufficient Balance")
                    .setMessage("You need ₹" + shortfall + " more to make a bank transfer")
                    .setCancelable(true)
                    .setPositiveButton("OK", RechargeFragment::dismissDialog).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each broadcast triggers refreshBalance, so the balance message and the child stack
        // follow the new balance.
        this.balanceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshBalance();
            }
        };
        // Registered on the application context, so it outlives the fragment unless onDetach
        // unregisters it.
        // The app's own broadcast: from Android 13 on it is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            CashBoss.getAppContext().registerReceiver(balanceReceiver, new IntentFilter("in.welrotro.cashboss.ChangeInUserBalance"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            CashBoss.getAppContext().registerReceiver(balanceReceiver, new IntentFilter("in.welrotro.cashboss.ChangeInUserBalance"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_new_recharge, container, false
        );
        // Bound before refreshBalance runs below, because that method does nothing while this
        // field is null.
        this.balanceText = view.findViewById(R.id.tvAlertInsufficientBalance);

        try {
            RechargeSelectorFragment selectorFragment = new RechargeSelectorFragment();
            if (!selectorFragment.isAdded()) {
                // Every view creation puts a fresh selector in the container.
                getChildFragmentManager().beginTransaction().replace(R.id.container, selectorFragment).commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        refreshBalance();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Pairs with the registration in onCreate, so repeated create and detach cycles do not
            // leave receivers on the application context.
            CashBoss.getAppContext().unregisterReceiver(this.balanceReceiver);
        } catch (IllegalArgumentException e) {
            // receiver not yet registered
        }
    }

    @Override
    public void openBankTransfer() {
        try {
            // Opens the info sheet; the account list opens only through the openBankAccounts
            // callback.
            new CashbackWithdrawSheet(this::openBankAccounts).show(getChildFragmentManager(), "bank_transfer_info_bottomsheet");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void openMobileRecharge() {
        // Same balance gate as openBankAccounts, using the recharge minimum.
        int shortfall = shortfallAmount(CashBoss.getMinRecharge());
        if (shortfall <= 0) {
            try {
                MobileRechargeFragment mFragment = new MobileRechargeFragment();
                if (!mFragment.isAdded()) {
                    // Added to the back stack so that handleBack and refreshBalance can pop back
                    // to the selector.
                    getChildFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, mFragment)
                            .addToBackStack(MobileRechargeFragment.class.getSimpleName())
                            .commit();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Insufficient Balance")
                    .setMessage("You need ₹" + shortfall + " more to make a recharge")
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    @Override
    public void openWalletTransfer() {
        // Same balance gate, using the wallet-transfer minimum; the wallet screen also goes on the
        // child back stack.
        int shortfall = shortfallAmount(CashBoss.getMinWalletTransfer());
        if (shortfall <= 0) {
            try {
                WalletTransferFragment walletFragment = new WalletTransferFragment();
                if (!walletFragment.isAdded()) {
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.container, new WalletTransferFragment())
                            .addToBackStack(WalletTransferFragment.class.getSimpleName()).commit();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Insufficient Balance")
                    .setMessage("You need ₹" + shortfall + " more to make a wallet transfer")
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    @Override
    public boolean handleBack() {
        // Pops one child screen and returns true so the caller does not act on the back press;
        // with an empty stack it returns false.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            // if we have non-zero value in back-stack
            getChildFragmentManager().popBackStack();
            return true;
        }
        return false;
    }
}
