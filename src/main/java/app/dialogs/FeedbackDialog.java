/*
 * Asks for a star rating and branches on it. A rating of 4 or below reveals a text box and sends
 * the typed feedback through an email intent, while a higher rating offers a view intent built
 * from the market_uri string. The rating listener attached in onCreate saves each rating through
 * CashBoss and swaps the subtitle, the message, the input and the button labels. onClick then
 * reads the current rating again, so its branch agrees with the layout the listener last chose.
 */
package app.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseDialog;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;

/**
 * Views are bound in onCreate and used by the rating listener and onClick, so neither can run
 * before onCreate has finished.
 */
public class FeedbackDialog extends BaseDialog implements View.OnClickListener {
    private RatingBar ratingBar;
    private View midView;
    private TextView highFiveView, subtitleView;
    private View contentView;
    private EditText feedbackInput;
    private TextView submitView, cancelView;

    public FeedbackDialog(Context context) {
        super(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmit: {
                // The rating is a float and only values up to 4 take the feedback branch, so 4.5
                // counts as high while 4.0 asks for text.
                if (ratingBar.getRating() <= 4) {
                    // Returning here skips the dismiss below, so the dialog stays open with the
                    // cursor in the empty input.
                    if (feedbackInput.getText().length() == 0) {
                        Toast.makeText(getContext(), "Please enter your feedback", Toast.LENGTH_SHORT).show();
                        feedbackInput.requestFocus();
                        return;
                    }
                    try {
                        Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                        intent.setData(Uri.parse("mailto:"));  // this ensures only email apps handle this
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "CashBoss Feedback - " + CashBoss.getFeedbackSubjectSuffix());
                        intent.putExtra(Intent.EXTRA_TEXT, feedbackInput.getText().toString());
                        // When no app resolves the intent, nothing starts, but the dialog still
                        // closes through the cancel case.
                        if (intent.resolveActivity(CashBoss.getAppContext().getPackageManager()) != null) {
                            getContext().startActivity(intent);
                        }
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(CashBoss.getAppContext(), "Unable to find email client", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Rating above 4: open the Play Store listing
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getContext().getString(R.string.market_uri)));
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(CashBoss.getAppContext(), "Unable to find playstore", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // Submit has no break, so every submit that gets past the empty-text check also
            // reaches this dismiss().
            case R.id.btnCancel: {
                dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_feedback);
        ratingBar = findViewById(R.id.ratingBar);
        midView = findViewById(R.id.midView);
        highFiveView = findViewById(R.id.tvHighFiveMessage);
        subtitleView = findViewById(R.id.tvSubtitle);
        contentView = findViewById(R.id.layoutContent);
        feedbackInput = findViewById(R.id.edtMessage);
        // Content and both buttons start hidden and are revealed by the rating listener.
        contentView.setVisibility(View.GONE);
        submitView = findViewById(R.id.btnSubmit);
        submitView.setOnClickListener(this);
        submitView.setVisibility(View.GONE);
        cancelView = findViewById(R.id.btnCancel);
        cancelView.setOnClickListener(this);
        cancelView.setVisibility(View.GONE);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The cast truncates, so a rating of 4.5 is saved as 4.
                CashBoss.saveUserRating((int) rating);
                if (rating <= 4) {
                    subtitleView.setVisibility(View.VISIBLE);
                    highFiveView.setVisibility(View.GONE);
                    feedbackInput.setVisibility(View.VISIBLE);
                    // The input is cleared each time the rating changes within the low range, so
                    // switching from 2 to 3 stars discards typed text.
                    feedbackInput.setText("");
                    cancelView.setText("Skip");
                    submitView.setText("Submit");
                } else {
                    subtitleView.setVisibility(View.GONE);
                    highFiveView.setVisibility(View.VISIBLE);
                    feedbackInput.setVisibility(View.GONE);
                    cancelView.setText("Not Right Now");
                    submitView.setText("Sure! Lets go!");
                }
                // A rating of 0 hides the content again, but the two buttons below are still
                // shown.
                contentView.setVisibility(rating > 0 ? View.VISIBLE : View.GONE);
                submitView.setVisibility(View.VISIBLE);
                cancelView.setVisibility(View.VISIBLE);
            }
        });
        // Restoring the saved rating after the listener is attached lets this change run the same
        // layout logic as a user tap.
        ratingBar.setRating(CashBoss.getSavedUserRating());
    }
}
