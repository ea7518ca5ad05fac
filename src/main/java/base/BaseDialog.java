/*
 * Passes the context straight to AppCompatDialog and adds no behaviour or state of its own.
 */
package base;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

/**
 * The base of the app's plain dialogs: an AppCompatDialog in the app's theme.
 */
public class BaseDialog extends AppCompatDialog {

    public BaseDialog(Context context) {
        super(context);
    }
}
