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
 * listener field takes precedence over getParentFragment() when both could handle a click.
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
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        View rootView = inflater.inflate(R.layout.dialog_simple_edit, container, false);

        titleView = rootView.findViewById(R.id.tvTitle);
        messageView = rootView.findViewById(R.id.tvMessage);
        inputField = rootView.findViewById(R.id.edtFeedback);

        submitView = rootView.findViewById(R.id.btnSubmit);
        submitView.setOnClickListener(this);

        cancelView = rootView.findViewById(R.id.btnCancel);
        cancelView.setOnClickListener(this);

        bindText(titleView, getArguments().getCharSequence("TITLE"));
        bindText(messageView, getArguments().getCharSequence("MESSAGE"));
        bindText(submitView, getArguments().getCharSequence("SUBMIT_TEXT"));
        bindText(cancelView, getArguments().getCharSequence("CANCEL_TEXT"));
        String prefillString = getArguments().getString("PREFILL");
        if (prefillString != null) {
            inputField.setText(prefillString);
            // Puts the cursor after the prefilled text instead of at the start.
            inputField.setSelection(prefillString.length(),prefillString.length());
        }
        inputField.setHint(getArguments().getCharSequence("HINT"));
        inputField.setInputType(getArguments().getInt("INPUT_TYPE"));
        inputField.setMinLines(getArguments().getInt("MIN_LINES"));
        inputField.setMaxLines(getArguments().getInt("MAX_LINES"));
        inputField.setGravity(Gravity.CENTER_VERTICAL);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel: {
                // Cancel calls dismiss() before notifying, whether or not anything handles the
                // cancel.
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                } else if (getParentFragment() instanceof EditTextListener) {
                    ((EditTextListener) getParentFragment()).onCancel();
                }
                break;
            }
            case R.id.btnSubmit: {
                // When a handler exists, dismiss() is not called here, so the handler decides what
                // happens next, for example after checking the text. Only when there is no handler
                // does submit call dismiss() directly.
                if (this.listener != null) {
                    this.listener.onSubmit(this, inputField.getText());
                } else if (getParentFragment() instanceof EditTextListener) {
                    ((EditTextListener) getParentFragment()).onSubmit(this, inputField.getText());
                } else {
                    dismiss();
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
