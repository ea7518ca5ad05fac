/*
 * Shows transaction alerts in a list, each row with the alert text and a formatted time. Tapping a
 * row opens its deep link with an ACTION_VIEW intent that carries a from=inbox extra. Rows whose
 * link is null, empty or contains the text notification do nothing when tapped. When no app can
 * handle the link, a short toast with the no_app string is shown instead.
 */
package app.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import util.ActivityHelper;

import in.welrotro.cashboss.R;
import in.welrotro.cashboss.model.Transaction;

import java.util.ArrayList;

public class TransactionAdapter extends BaseAdapter {

    Context context;
    ArrayList<Transaction> transactions;
    LayoutInflater inflater;

    public TransactionAdapter(Context context, ArrayList<Transaction> transactions) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.transactions = transactions;
    }

    @Override
    public Transaction getItem(int position) {
        return transactions.get(position);
    }

    @Override
    public int getCount() {
        return transactions.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it shifts when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Transaction transaction = getItem(position);
        TransactionViewHolder holder;

        if (convertView == null) {
            holder = new TransactionViewHolder();
            // The row is inflated against the parent without attaching to it, so it gets the
            // parent's layout params.
            convertView = inflater.inflate(R.layout.row_notification_list_items, parent, false);
            holder.rowLayout = convertView.findViewById(R.id.row_layout);
            holder.descriptionText = convertView.findViewById(R.id.row_description_text);
            holder.durationText = convertView.findViewById(R.id.row_duratoin_text);
            convertView.setTag(holder);
        } else {
            holder = (TransactionViewHolder) convertView.getTag();
        }

        holder.descriptionText.setText(transaction.getUserTransactionAlert());
        holder.durationText.setText(ActivityHelper.formatTime(transaction.getTransactionTime()));

        // A new listener is set on every bind, so the click uses this row's transaction, not one
        // from a recycled view.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A link is skipped if the text notification appears anywhere in it, not only in
                // its scheme or host.
                if (transaction.getDeeplink() != null && !transaction.getDeeplink().isEmpty() && !transaction.getDeeplink().contains("notification")) {
                    // Only ActivityNotFoundException is caught, which is raised when no installed
                    // app handles the URI. Any other exception from startActivity propagates.
                    try {
                        Intent newIntent = new Intent(Intent.ACTION_VIEW);
                        newIntent.setData(Uri.parse(transaction.getDeeplink()));

                        // for deep link intent, the uri is got from "getData()"
                        // can put custom data (key - value) pair along with "getData()"
                        // to use it in the activity where deep link intent is launched...
                        newIntent.putExtra("from", "inbox");

                        context.startActivity(newIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, context.getResources().getString(R.string.no_app), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        return convertView;
    }

    class TransactionViewHolder {
        LinearLayout rowLayout;
        TextView descriptionText, durationText;
    }
}
