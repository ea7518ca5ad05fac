/*
 * Shows the user's saved bank accounts for choosing a transfer target, or an add-account prompt
 * when there are none. Each resume reads the shared account cache: a non-empty list is drawn after
 * one second, otherwise the list is fetched over the network, stored in the cache and then drawn
 * as a list or the empty state. Add and transfer clicks go to an activity-supplied listener set
 * through setBankAccountListener. Deleting shows a bottom-sheet loader, sends a delete request,
 * drops the account from the cache on success and re-runs onResume to redraw.
 */
package app.banktransfer;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BankAccountAdapter;
import app.common.BaseFragment;
import app.dialogs.LoaderBottomSheet;
import util.Logger;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.activities.BankAccountListingActivity;
import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.model.DeleteBankAccountResponseModel;

import java.util.List;

import network.BankAccount;
import network.BankAccountListResponse;
import network.BankAccountsRequest;
import network.DeleteBankAccountRequest;

public class BankTransferFragment extends BaseFragment implements BankAccountAdapter.OnAccountActionListener {

    /**
     * View references are filled in onCreateView and must not be used before it runs.
     */
    RecyclerView bankAccountsRecycler;
    LinearLayout addNewBankAccountLayout;
    LinearLayout bankAccountListLayout;
    ConstraintLayout addAccountLayout;
    ConstraintLayout addAccountTopLayout;
    TextView startTransferButton;
    TextView limitNoteView;
    ProgressBar loadingProgressBar;


    /**
     * Stays null until setBankAccountListener is called, and while null the add and transfer
     * clicks do nothing.
     */
    BankAccountListingActivity.AccountActionListener bankAccountListener;
    BankAccountsRequest accountListRequest;

    DeleteBankAccountRequest deleteRequest;
    BankAccountAdapter accountAdapter;
    private LoaderBottomSheet loaderSheet;


    /**
     * Hides the list, transfer button, limit note and spinner so only the add-account prompt
     * shows.
     */
    private void showEmptyState() {
        addNewBankAccountLayout.setVisibility(View.VISIBLE);
        bankAccountListLayout.setVisibility(View.GONE);
        startTransferButton.setVisibility(View.GONE);
        limitNoteView.setVisibility(View.GONE);
        loadingProgressBar.setVisibility(View.GONE);
    }

    private void showAccounts(List<BankAccount> bankAccounts) {

        // A new adapter is built on every call rather than updating the old one, and its delete
        // callback leads back to onDeleteAccount.
        accountAdapter = new BankAccountAdapter(bankAccounts, this::onDeleteAccount);
        bankAccountsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        bankAccountsRecycler.setAdapter(accountAdapter);
        startTransferButton.setVisibility(View.VISIBLE);
        limitNoteView.setVisibility(View.VISIBLE);
        addNewBankAccountLayout.setVisibility(View.GONE);
        bankAccountListLayout.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.GONE);
    }

    /**
     * Clicking the top layout fires the main add layout's listener, so both routes end in
     * onAddAccountClick.
     */
    private void onSecondaryAddClick(View view) {
        addAccountLayout.performClick();
    }

    private void onAddAccountClick(View view) {

        if (bankAccountListener != null)
            bankAccountListener.onAddAccount();

    }

    private void onStartTransferClick(View view) {
        // The account comes from the shared selection, not from the recycler, and with no
        // selection the user gets a toast instead.
        BankAccount account = CashBoss.getSelectedBankAccount();
        if (account != null) {

            if (bankAccountListener != null)
                bankAccountListener.onTransfer(account);

        } else {
            Toast.makeText(requireContext(), "Please Select Bank Account to Make Transaction.", Toast.LENGTH_SHORT).show();
        }

    }

    private void onAccountsLoaded(List<BankAccount> bankAccounts) {
        showAccounts(bankAccounts);
    }


    private void showLimitNote() {
        try {
            // With limits of min 100, max 5000 and daily 10000 this reads "Note: Min ₹100, Max
            // ₹5000 can be withdrawn at a time." followed by a line break and "Daily limit
            // ₹10000".
            limitNoteView.setText(Html.fromHtml("<b>Note:</b>" + " Min ₹" + CashBoss.getWithdrawalLimits().getMinLimit() + ", Max ₹" + CashBoss.getWithdrawalLimits().getMaxLimit() + " can be withdrawn at a time.<br>Daily limit ₹" + CashBoss.getWithdrawalLimits().getDailyLimit()));
        } catch (Exception ex) {
            // Any exception while reading the limits or building the text hides the note and logs
            // the error.
            limitNoteView.setVisibility(View.GONE);
            Logger.error("BankTransfer", "exception occured -> " + ex.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bank_transfer, container, false);
        // One loader is created per view and reused by every delete.
        loaderSheet = new LoaderBottomSheet();


        bankAccountsRecycler = view.findViewById(R.id.recyclerViewBankAccounts);
        addNewBankAccountLayout = view.findViewById(R.id.linearLayoutAddNewBankAccount);
        bankAccountListLayout = view.findViewById(R.id.linearLayoutBankAccountList);
        addAccountLayout = view.findViewById(R.id.constrainLayoutAddNewBankAccount);
        addAccountTopLayout = view.findViewById(R.id.constrainLayoutAddNewBankAccount1);
        startTransferButton = view.findViewById(R.id.btnStartTransfer);
        limitNoteView = view.findViewById(R.id.robotoRegularTextView);
        loadingProgressBar = view.findViewById(R.id.progressbar);
        showLimitNote();

        addAccountTopLayout.setOnClickListener(this::onSecondaryAddClick);
        addAccountLayout.setOnClickListener(this::onAddAccountClick);
        startTransferButton.setOnClickListener(this::onStartTransferClick);


        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        // When the cache already holds accounts, no network request is made.
        List<BankAccount> bankAccounts = CashBoss.getBankAccounts();
        if (bankAccounts.size() > 0) {

            // Show the cached accounts after a one second delay, unless the screen was left
            new Handler().postDelayed(() -> {
                // The delay can outlast the view, so drawing is skipped once the activity or view
                // is gone.
                if (getActivity() != null && getView() != null)
                    onAccountsLoaded(bankAccounts);
            }, 1000);
        } else {

            // A fresh request is built on every resume that finds the cache empty.
            accountListRequest = new BankAccountsRequest(new BankAccountListResponse(getActivity()), new ApiCallback<BankAccountListResponse>() {
                @Override
                public void onFailure(int errorStatusCode, Throwable t) {
                    // Logged; the spinner gives way to the add-account state, and a resume fetches
                    // the list again.
                    Logger.error("BankTransfer", "error occired ; " + errorStatusCode);
                    if (getActivity() != null && getView() != null)
                        showEmptyState();
                }

                @Override
                public void onSuccess(int statusCode, BankAccountListResponse response) {

                    // The response can arrive after the view is destroyed, so nothing is cached or
                    // drawn then.
                    if (getActivity() == null || getView() == null)
                        return;

                    // The response is stored first and the list is then read back from the cache,
                    // so what is shown is the cache's list.
                    CashBoss.setBankAccounts(response.getBankAccounts());
                    List<BankAccount> accounts = CashBoss.getBankAccounts();
                    if (accounts.size() > 0)
                        showAccounts(accounts);
                    else showEmptyState();
                }
            });
            // The user id is sent both as a request field and to execute, along with the access
            // token, on the shared thread pool.
            accountListRequest.withUserId(CashBoss.getUid()).execute(CashBoss.getUid(), CashBoss.getAccessToken(), CashBoss.getThreadPool());
        }
    }

    public void setBankAccountListener(BankAccountListingActivity.AccountActionListener bankAccountListener) {
        this.bankAccountListener = bankAccountListener;
    }

    @Override
    public void onDeleteAccount(BankAccount bankAccount, int position) {
        if (bankAccount != null) {
            // The sheet stays up until either callback dismisses it.
            loaderSheet.show(getChildFragmentManager(), "bottom_loader_sheet");
            deleteRequest = new DeleteBankAccountRequest(bankAccount.id, new DeleteBankAccountResponseModel(getActivity()), new ApiCallback<DeleteBankAccountResponseModel>() {
                @Override
                public void onFailure(int errorStatusCode, Throwable t) {
                    // On failure the cache and the shown list are left as they were.
                    loaderSheet.dismiss();
                    Logger.error("BankTransfer", "inside failure -> " + errorStatusCode + " " + t);
                }

                @Override
                public void onSuccess(int statusCode, DeleteBankAccountResponseModel response) {
                    // The loader is dismissed before the view check, so it closes even when
                    // drawing is skipped.
                    loaderSheet.dismiss();
                    if (getActivity() == null || getView() == null)
                        return;

                    Toast.makeText(getActivity(), "Bank account deleted.", Toast.LENGTH_SHORT).show();
                    // The request used the account's id, but the cache entry is removed by account
                    // number.
                    CashBoss.removeBankAccount(bankAccount.accountNumber);
                    // Re-running onResume redraws: if accounts remain, the cached list is shown
                    // after one second; if the cache is now empty, the list is fetched again.
                    onResume();
                }
            });
            // Sent on the single executor with the access token, user id and an action type of
            // "delete".
            deleteRequest.addParam("at", CashBoss.getAccessToken()).addParam("uid", CashBoss.getUid()).addParam("action_type", "delete").execute(CashBoss.getSingleExecutor());
        }
    }
}
