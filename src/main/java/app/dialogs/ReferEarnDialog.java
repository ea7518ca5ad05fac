/*
 * Shows a promotional dialog whose message fills the refer-earn template string with the amount
 * from CashBoss. The refer button notifies the listener given through setListener and then
 * dismisses, and the close button only dismisses. setListener returns the dialog itself so calls
 * can be chained.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;

import java.util.Locale;

public class ReferEarnDialog extends Dialog {
    private ReferEarnListener listener;

    public ReferEarnDialog(Context context) {
        super(context);
    }

    /**
     * Must be called before the refer button is tapped, because the click handler calls the
     * listener without checking it.
     */
    public ReferEarnDialog setListener(ReferEarnListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent decor background leaves only the layout's own background visible around
        // the content.
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        setContentView(R.layout.dialog_refer_earn);
        findViewById(R.id.btnOpenReferEarn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReferClick(ReferEarnDialog.this);
                dismiss();
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView messageView = findViewById(R.id.tvMessage);
        CharSequence messageText = getContext().getText(R.string.template_message_refer_earn_dialog);
        // The amount replaces ^1 in the template, so 50 becomes "50". Locale.US keeps the digits
        // ASCII whatever the device locale is.
        messageView.setText(
                TextUtils.expandTemplate(messageText,String.format(Locale.US,"%d",CashBoss.getReferEarnAmount())));
    }

    public interface ReferEarnListener {
        void onReferClick(ReferEarnDialog dialog);
    }
}
