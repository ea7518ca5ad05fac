package in.welrotro.cashboss.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.welrotro.cashboss.R;
import in.welrotro.cashboss.model.CashbossFriend;

public class InviteRow extends RelativeLayout
{
    private TextView nameView;
    private TextView numberView;
    private TextView amountView;
    private CheckBox checkBox;

    CashbossFriend friend;

    public InviteRow(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public InviteRow(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(context).inflate(R.layout.rowitem_invitations, this, true);

        nameView = view.findViewById(R.id.tvContactName);
        numberView = view.findViewById(R.id.tvContactNumber);
        checkBox = view.findViewById(R.id.cboxSelection);
        amountView = view.findViewById(R.id.tvInviteAmount);
        // The checkbox only mirrors friend.selected. Clicks go to the row, whose listener toggles
        // the model.
        checkBox.setClickable(false);
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleSelection();
            }
        });
    }

    /**
     * Requires setData to have been called with a non-null friend first, or this throws a
     * NullPointerException.
     */
    public void toggleSelection()
    {
        friend.selected = !friend.selected;
        checkBox.setChecked(friend.selected);
    }

    /**
     * Reports the model's selection instead of the view's own selected state, under the same
     * non-null precondition.
     */
    @Override
    public boolean isSelected()
    {
        return friend.selected;
    }

    public void setData(CashbossFriend friend)
    {
        this.friend = friend;
        if (friend != null)
        {
            nameView.setText(friend.name);
            // Friends who already earned are shown disabled. Disabling the row also stops taps
            // from toggling them.
            nameView.setEnabled(friend.earned == null);
            numberView.setText(friend.number);
            numberView.setEnabled(friend.earned == null);
            checkBox.setEnabled(friend.earned == null);

            checkBox.setChecked(friend.selected);

            // An earned value of "50" shows as "Earned ₹50". A null value clears the text.
            amountView.setText(friend.earned != null ? "Earned \u20b9" + friend.earned : "");
            setEnabled(friend.earned == null);
        }
    }
}
