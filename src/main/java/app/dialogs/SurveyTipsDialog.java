/*
 * Shows a tips dialog with a confirm button and a don't-show-again checkbox, styled with a Holo
 * light minimum-width dialog theme. The listener can be assigned through the public field or
 * through setListener, and a confirm tap calls it and then dismisses the dialog.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import in.welrotro.cashboss.R;

public class SurveyTipsDialog extends DialogFragment implements View.OnClickListener {
    TextView letsGoView;
    CheckBox dontShowAgainBox;
    public SurveyTipsListener listener;

    /**
     * Takes no arguments and sets no Bundle, so the dialog reads no state from arguments.
     */
    public static SurveyTipsDialog newInstance() {
        return new SurveyTipsDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing a theme here makes it the dialog's theme instead of the default derived from the
        // host.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_jaldevel_survey_tips, container, false);
        letsGoView = rootView.findViewById(R.id.btnLetsGo);
        letsGoView.setOnClickListener(this);
        dontShowAgainBox = rootView.findViewById(R.id.cboxDontShowAgain);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // This is the only id handled, so taps on other views registered with this listener do
            // nothing.
            case R.id.btnLetsGo: {
                // Without a listener the tap does nothing, and dismiss() is not called.
                if (listener != null) {
                    listener.onConfirm();
                    dismiss();
                }
            }
        }
    }

    public void setListener(SurveyTipsListener listener) {
        this.listener = listener;
    }

    public interface SurveyTipsListener {
        void onConfirm();
    }
}
