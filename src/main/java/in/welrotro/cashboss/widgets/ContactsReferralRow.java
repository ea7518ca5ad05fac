package in.welrotro.cashboss.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.model.CashbossFriend;

/**
 * Row showing a referred friend's name, status and earned amount, with the status coloured by its
 * value.
 */
public class ContactsReferralRow extends RelativeLayout
{
    private TextView nameView, statusView, amountView;

    public ContactsReferralRow(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ContactsReferralRow(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.widget_referral, this, true);
        nameView = findViewById(R.id.tv_contact);
        statusView = findViewById(R.id.tv_status);
        amountView = findViewById(R.id.tv_amount);
    }

    public void setData(CashbossFriend friend)
    {
        // With a null friend the row keeps whatever it showed before.
        if (friend != null)
        {
            nameView.setText(friend.name);
            statusView.setText(friend.status);

            int color;
            if (friend.status != null)
            {
                // "Successful" is matched ignoring case, but "Pending" only in exact case. Any
                // other status, or null, is shown in black.
                if (friend.status.equalsIgnoreCase("Successful"))
                    color = ContextCompat.getColor(CashBoss.getAppContext(), R.color.dark_green);
                else if (friend.status.equals("Pending"))
                    color = ContextCompat.getColor(CashBoss.getAppContext(), R.color.deep_orange);
                else
                    color = Color.BLACK;
            }
            else
                color = Color.BLACK;

            statusView.setTextColor(color);
            // An earned value of "50" shows as "₹50". A null value clears the text.
            amountView.setText(friend.earned != null ? "\u20b9" + friend.earned : "");
        }
    }
}
