package app.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import in.welrotro.cashboss.R;

/**
 * A text-entry dialog whose texts, hint and input settings are read below under fixed keys. The
 * listener field takes precedence over Y() when both could handle a click.
 */
public class EditTextDialog extends DialogFragment implements View.OnClickListener {
    private EditTextListener listener;
    private TextView titleView, messageView, submitView, cancelView;
    public EditText inputField;

    /**
     * A null text hides the view, so leaving out a key removes that title, message or button.
     */
    private void bindText(TextView view, CharSequence text) {
        view.setVisibility(text != null ? View.VISIBLE : View.GONE);
        view.setText(text != null ? text : "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        i2().requestWindowFeature(Window.FEATURE_NO_TITLE);
        i2().setCanceledOnTouchOutside(true);

        View rootView = inflater.inflate(R.layout.dialog_simple_edit, container, false);

        titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        messageView = (TextView) rootView.findViewById(R.id.tvMessage);
        inputField = (EditText) rootView.findViewById(R.id.edtFeedback);

        submitView = (TextView) rootView.findViewById(R.id.btnSubmit);
        submitView.setOnClickListener(this);

        cancelView = (TextView) rootView.findViewById(R.id.btnCancel);
        cancelView.setOnClickListener(this);

        bindText(titleView, K().getCharSequence("TITLE"));
        bindText(messageView, K().getCharSequence("MESSAGE"));
        bindText(submitView, K().getCharSequence("SUBMIT_TEXT"));
        bindText(cancelView, K().getCharSequence("CANCEL_TEXT"));
        String prefillString = K().getString("PREFILL");
        if (prefillString != null) {
            inputField.setText(prefillString);
            // Puts the cursor after the prefilled text instead of at the start.
            inputField.setSelection(prefillString.length(),prefillString.length());
        }
        inputField.setHint(K().getCharSequence("HINT"));
        inputField.setInputType(K().getInt("INPUT_TYPE"));
        inputField.setMinLines(K().getInt("MIN_LINES"));
        inputField.setMaxLines(K().getInt("MAX_LINES"));
        inputField.setGravity(Gravity.CENTER_VERTICAL);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel: {
                // Cancel calls f2() before notifying, whether or not anything handles the cancel.
                f2();
                if (listener != null) {
                    listener.onCancel();
                } else if (Y() instanceof EditTextListener) {
                    ((EditTextListener) Y()).onCancel();
                }
                break;
            }
            case R.id.btnSubmit: {
                // When a handler exists, f2() is not called here, so the handler decides what
                // happens next, for example after checking the text. Only when there is no handler
                // does submit call f2() directly.
                if (this.listener != null) {
                    this.listener.onSubmit(this, inputField.getText());
                } else if (Y() instanceof EditTextListener) {
                    ((EditTextListener) Y()).onSubmit(this, inputField.getText());
                } else {
                    f2();
                }
                break;
            }
        }
    }

    public interface EditTextListener {
        void onCancel();
        void onSubmit(EditTextDialog dialog, CharSequence text);
    }
}
