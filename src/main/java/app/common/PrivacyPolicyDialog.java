/*
 * Shows HTML text in a full-screen dialog with no title. Releasing the back key dismisses it and
 * sends an empty message with what set to 1 to the handler passed to the constructor.
 */
package app.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.welrotro.cashboss.R;

public class PrivacyPolicyDialog {
    String html;
    Handler handler;
    Dialog dialog;
    private Context context;

    public PrivacyPolicyDialog(Context context, String html, Handler handler) {
        this.context = context;
        this.html = html;
        this.handler = handler;
    }

    /**
     * Shows the dialog
     */
    public void show() {
        // Each call builds a new dialog and stores it in the field, replacing any earlier one.
        dialog = new Dialog(context, R.style.ReportDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_privacy_policy);
        TextView privacy = (TextView) dialog.findViewById(R.id.privacy);
        privacy.setText(Html.fromHtml(html));
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Acts only on the back key's release. Every key event, including the back press
                // itself, is consumed by returning true, so no other key has any effect.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                    handler.sendEmptyMessage(1);
                }
                return true;
            }
        });
        dialog.show();
    }
}
