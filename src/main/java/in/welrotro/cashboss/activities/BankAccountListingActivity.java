/*
 * Runs a bank-transfer flow inside a single container by swapping in one of three fragments: the
 * account list, the add-account form and the withdrawal form. Each fragment gets an
 * AccountActionListener whose callbacks route back to this activity's show methods, so any screen
 * can move to any other, return home or close. Back navigation sends every screen except the list
 * back to the list; from the list, back leaves the activity.
 */
package in.welrotro.cashboss.activities;

import android.content.Intent;
import android.os.Bundle;

import app.banktransfer.BankAccountDetailsFragment;
import app.banktransfer.BankTransferFragment;
import app.banktransfer.BankWithdrawalFragment;
import app.common.InAppUpdateActivity;

import in.welrotro.cashboss.HomeActivity;
import in.welrotro.cashboss.R;

import java.util.Objects;

import network.BankAccount;

public class BankAccountListingActivity extends InAppUpdateActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_account_listing);
        showAccountList();
    }

    /**
     * Titles the screen, enables the up arrow and puts a fresh BankTransferFragment into the
     * container, replacing whichever fragment was there.
     */
    private void showAccountList() {
        setTitle("Select Bank Account");
        // getSupportActionBar is null-checked only here, so the second call on the next line
        // relies on this one having passed.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        BankTransferFragment mFragment = new BankTransferFragment();
        // All three show methods wire an identical listener, so the fragments never navigate by
        // themselves and only ask this activity to switch screens.
        mFragment.setBankAccountListener(new AccountActionListener() {
            @Override
            public void onReturnHome() {
                returnHome();
            }

            @Override
            public void onAddAccount() {
                showAddAccount();
            }

            @Override
            public void onTransfer(BankAccount bankAccount) {
                showTransfer(bankAccount);
            }

            @Override
            public void onAccountList() {
                showAccountList();
            }

            @Override
            public void onClose() {
                finish();
            }
        });
        // The fragment is placed into the container only when its isAdded() check is false.
        if(!mFragment.isAdded()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, mFragment)
                    .commit();
        }
    }

    /**
     * Swaps in the add-account form, using the same pattern and routing listener as the list
     * screen.
     */
    private void showAddAccount() {
        setTitle("Add New Bank Account");
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        BankAccountDetailsFragment mFragment = new BankAccountDetailsFragment();
        mFragment.setAccountListener(new AccountActionListener() {
            @Override
            public void onReturnHome() {
                returnHome();
            }

            @Override
            public void onAddAccount() {
                showAddAccount();
            }

            @Override
            public void onTransfer(BankAccount bankAccount) {
                showTransfer(bankAccount);
            }

            @Override
            public void onAccountList() {
                showAccountList();
            }

            @Override
            public void onClose() {
                finish();
            }
        });
        if(!mFragment.isAdded()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, mFragment)
                    .commit();
        }
    }

    /**
     * Swaps in the withdrawal form for the chosen account.
     */
    private void showTransfer(BankAccount bankAccount) {
        setTitle("Transfer to Bank Account");
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        BankWithdrawalFragment mFragment = new BankWithdrawalFragment();
        // The account is handed over before the transaction commits, so the fragment already holds
        // it when it is attached.
        mFragment.setAccount(bankAccount);
        mFragment.setListener(new AccountActionListener() {
            @Override
            public void onReturnHome() {
                returnHome();
            }

            @Override
            public void onAddAccount() {
                showAddAccount();
            }

            @Override
            public void onTransfer(BankAccount bankAccount) {
                showTransfer(bankAccount);
            }

            @Override
            public void onAccountList() {
                showAccountList();
            }

            @Override
            public void onClose() {
                finish();
            }
        });
        if(!mFragment.isAdded()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, mFragment)
                    .commit();
        }
    }

    /**
     * Starts HomeActivity with the switchTo extra set to -1 and the from extra set to
     * "bank_transfer", then finishes so this flow is not left on the stack.
     */
    private void returnHome() {
        Intent returnIntent = new Intent(this, HomeActivity.class);
        returnIntent.putExtra("switchTo", -1);
        returnIntent.putExtra("from", "bank_transfer");
        startActivity(returnIntent);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The transactions here are never added to the back stack, so the fragment manager holds
        // just the current fragment. On the add or withdrawal screen (one fragment, not a
        // BankTransferFragment), back returns to the list. On the list, default handling runs and
        // leaves the activity.
        if (getSupportFragmentManager().getFragments().size() == 1 && !(getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 1) instanceof BankTransferFragment)) {
            showAccountList();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Callbacks that the three fragments use to ask the activity for the next screen, for a return
     * home or for closing.
     */
    public interface AccountActionListener {
        void onReturnHome();
        void onAddAccount();
        void onTransfer(BankAccount bankAccount);
        void onAccountList();
        void onClose();
    }
}
