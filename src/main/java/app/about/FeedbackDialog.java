/*
 * Dialog fragment with mail and description inputs and submit and cancel buttons, all routed
 * through one onClick. Submit runs submitFeedback, which reports to the listener and closes the
 * dialog. Cancel, or a touch outside, closes it without reporting. The listener must be set
 * through setListener before the user submits. newInstance attaches an empty arguments bundle.
 */
package app.about;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import in.welrotro.cashboss.R;

/**
 * Collects a mail id and feedback text. The listener receives both only after they pass
 * validation, and then dismiss() runs.
 */
public class FeedbackDialog extends DialogFragment implements View.OnClickListener {

    private TextView titleView;
    private EditText descriptionInput;
    private EditText mailInput;
    private TextView submitButton;
    private TextView cancelButton;
    private FeedbackListener listener;

    public interface FeedbackListener {
        void onFeedbackSubmitted(String mail, String description);
    }

    public static FeedbackDialog newInstance() {
        Bundle args = new Bundle();

        FeedbackDialog fragment = new FeedbackDialog();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before any content is set on the dialog window.
        requireDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Closing by an outside touch never reaches the listener, same as cancel.
        requireDialog().setCanceledOnTouchOutside(true);

        View view = inflater.inflate(R.layout.fragment_dialog_feedback, container, false);

        titleView = (TextView) view.findViewById(R.id.tvTitle);
        descriptionInput = (EditText) view.findViewById(R.id.edtDescription);
        mailInput = (EditText) view.findViewById(R.id.edtMail);
        submitButton = (TextView) view.findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(this);
        cancelButton = (TextView) view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        return view;
    }
    private void submitFeedback(){
        // Checks run in this order: mail not empty, mail matches the address pattern, description
        // at least 10 characters. Each failure shows a toast and returns before dismiss(), so the
        // dialog stays open.
        if(!TextUtils.isEmpty(mailInput.getText())){
            // matches() tests the whole text, so a mail with leading or trailing spaces is
            // refused.
            if(Patterns.EMAIL_ADDRESS.matcher(mailInput.getText()).matches()){
                // Counts raw characters without trimming: 9 characters fail, 10 pass, even if they
                // are all spaces.
                if(descriptionInput.getText().length() >= 10) {
                    // With no listener set, valid input still dismisses the dialog but is reported
                    // nowhere.
                    if (listener != null) {
                        listener.onFeedbackSubmitted(mailInput.getText().toString(),descriptionInput.getText().toString());
                    }
                }else{
                    Toast.makeText(getActivity(),"Please enter at least a 10 character long feedback",Toast.LENGTH_SHORT).show();
                    return;
                }
            }else{
                Toast.makeText(getActivity(),"Please enter valid a valid mail id",Toast.LENGTH_SHORT).show();
                return;
            }

        }else{
            Toast.makeText(getActivity(),"Mail field cannot be empty",Toast.LENGTH_SHORT).show();
            return;
        }
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so the view id picks the action.
        switch (v.getId()) {
            case R.id.btnCancel:
                dismiss();
                break;
            case R.id.btnSubmit:
                submitFeedback();
                break;
        }
    }


    public void setListener(FeedbackListener listener) {
        this.listener = listener;
    }
}
