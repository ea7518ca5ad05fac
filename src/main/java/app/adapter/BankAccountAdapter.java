/*
 * Shows bank accounts as selectable cards, each with a radio button, and hands delete taps to a
 * listener passed in by the caller. The adapter keeps the list reference it was given, so
 * getItemCount and every bind read that list directly. Selection is stored in each BankAccount's
 * isSelected flag, and the radio button is set from that flag on each bind.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import network.BankAccount;

import java.util.List;

public class BankAccountAdapter extends RecyclerView.Adapter<BankAccountAdapter.BankAccountViewHolder> {

    List<BankAccount> bankAccounts;
    OnAccountActionListener onAccountActionListener;

    public BankAccountAdapter(List<BankAccount> accounts, OnAccountActionListener listener) {
        bankAccounts = accounts;

        onAccountActionListener = listener;
    }


    @NonNull
    @Override
    public BankAccountAdapter.BankAccountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_single_item_bank_account, parent, false);
        return new BankAccountViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull BankAccountAdapter.BankAccountViewHolder holder, int position) {
        holder.bankNameText.setText(bankAccounts.get(position).bankName);
        holder.accountNumberText.setText(bankAccounts.get(position).accountNumber);
        // setChecked runs on every bind because a recycled holder still carries the checked state
        // of the row it last showed.
        holder.radioButton.setChecked(bankAccounts.get(position).isSelected);

        // A tap on the radio button is passed on to the card, so both taps run the same selection
        // code.
        holder.radioButton.setOnClickListener(view -> holder.cardView.performClick());

        // CashBoss.clearBankAccountSelection runs first and this row is set after it, so only one
        // account ends up selected. The whole range is refreshed, not just this item, so the row
        // that was checked before is rebound unchecked.
        holder.cardView.setOnClickListener(view -> {
            CashBoss.clearBankAccountSelection();
            bankAccounts.get(position).isSelected = true;
            notifyItemRangeChanged(0, bankAccounts.size());
        });

        holder.deleteLayout.setOnClickListener(view -> {
            // The listener gets both the account and the position bound here. The adapter does not
            // remove the item or send any change notice itself.
            onAccountActionListener.onDeleteAccount(bankAccounts.get(position), position);
        });
    }

    @Override
    public int getItemCount() {
        return bankAccounts.size();
    }

    public class BankAccountViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;

        RadioButton radioButton;

        TextView accountNumberText, bankNameText;

        FrameLayout deleteLayout;

        public BankAccountViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardviewBankAccountDetails);
            radioButton = itemView.findViewById(R.id.radioBtn);
            accountNumberText = itemView.findViewById(R.id.tvAccountNumber);
            bankNameText = itemView.findViewById(R.id.tvBankName);
            deleteLayout = itemView.findViewById(R.id.frameLayoutDeleteBankAccount);
        }
    }

    public interface OnAccountActionListener {
        void onDeleteAccount(BankAccount account, int position);
    }
}
