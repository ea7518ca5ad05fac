/*
 * Shows and edits the user's date of birth, gender and occupation. onViewCreated wires up the date
 * dialog, both spinners and the update button, then loadProfile fetches the profile and
 * populateFields fills in the views. The update button runs validateFields and, when it passes,
 * updateProfile sends the values held in `dob`, `gender` and `occupation`. Both requests run on
 * the single executor and switch visibility among progressBar, contentLayout and
 * emptyViewPlaceholder; `lastAction` decides whether the error view's retry repeats the load or
 * the update. onDestroyView cancels both tasks.
 */
package app.about;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import app.common.BaseFragment;
import app.common.EmptyStateViews;
import app.common.Refreshable;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.HomeActivity;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.api.framework.ApiCallback;

import network.MessageResponse;
import network.ProfileRequest;
import network.ProfileResponse;
import network.UserProfileRequest;

import util.Logger;

public class ProfileFragment extends BaseFragment implements Refreshable {
    public static final String TAG = Logger.tagFor(ProfileFragment.class);
    public TextView dobView;
    Spinner genderSpinner, occupationSpinner;
    ViewGroup emptyViewPlaceholder;
    /**
     * Values sent by updateProfile. validateFields reads `dob` from dobView; the spinner listeners
     * set `gender` and `occupation`.
     */
    public String dob;
    public String gender;
    public String occupation;
    private ProfileRequest profileLoader;
    private UserProfileRequest profileUpdater;
    private LinearLayout contentLayout;
    private ProgressBar progressBar;
    private TextView dobAlertText;
    private TextView genderAlertText;
    private TextView occupationAlertText;
    private TextView phoneNumberView;
    private TextView updateButton;
    private String lastAction = ""; // "update" makes a retry repeat the update instead of the load
    /**
     * Set when the loaded profile lacked any of the three fields. A later successful update then
     * logs the completion event.
     */
    private boolean needsCompletion = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (profileLoader != null && profileLoader.task != null)
            profileLoader.task.cancel(true);

        if (profileUpdater != null && profileUpdater.asyncTask != null)
            profileUpdater.asyncTask.cancel(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // updateTitle casts the activity to HomeActivity, so this fragment must be hosted by one.
        updateTitle();
        emptyViewPlaceholder = view.findViewById(R.id.empty_view_placeholder);
        dobView = view.findViewById(R.id.textview_dob);
        genderSpinner = view.findViewById(R.id.spinner_gender);
        occupationSpinner = view.findViewById(R.id.spinnerOccupation);
        dobAlertText = view.findViewById(R.id.dob_alert_text);
        genderAlertText = view.findViewById(R.id.gender_alert_text);
        occupationAlertText = view.findViewById(R.id.occupation_alert_text);
        phoneNumberView = view.findViewById(R.id.tvPhoneNumber);
        try {
            String phone = CashBoss.getPhoneNumber();
            // The number replaces ^1 in the template. A failure here is only logged, so the rest
            // of the view still gets set up.
            phoneNumberView.setText(TextUtils.expandTemplate("My Number : ^1", phone));
        } catch (Exception e) {
            Logger.logException(e);
        }
        contentLayout = view.findViewById(R.id.content_layout);
        progressBar = view.findViewById(R.id.progress_bar);
        updateButton = view.findViewById(R.id.button_update_now);

        dobView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* Date of Birth picker */
                DateOfBirthDialog newFragment = new DateOfBirthDialog();
                newFragment.setDateListener(new DateOfBirthDialog.DateCallback() {
                    @Override
                    public void onDateResult(String date, String error) {
                        // The date text is shown even when an error comes with it. validateFields
                        // later reads this text back as `dob`.
                        dobView.setText(date);

                        if (!TextUtils.isEmpty(error))
                            showFieldError(error, dobView, dobAlertText, dobAlertText);
                    }
                });
                newFragment.show(getParentFragmentManager(), "date_picker");
                // Opening the picker hides any earlier date error.
                if (dobAlertText.getVisibility() == View.VISIBLE) {
                    dobAlertText.setVisibility(View.INVISIBLE);
                }

            }
        });

        /* Spinner with options */
        ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.gender_array, R.layout.spinner_item_dropdown);
        genderAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        genderSpinner.setSelection(0);
        genderSpinner.setAdapter(genderAdapter);


        /* Spinner with occupation */
        ArrayAdapter<CharSequence> occupationAdapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.occupation_array, R.layout.spinner_item_dropdown);
        occupationAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        occupationSpinner.setSelection(0);
        occupationSpinner.setAdapter(occupationAdapter);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                if (genderAlertText.getVisibility() == View.VISIBLE) {
                    genderAlertText.setVisibility(View.INVISIBLE);
                }
                // The labels Male and Female become the codes 1 and 0 sent as gn. Any other label
                // is kept as text, and validateFields rejects it if it equals Gender.
                gender = (String) parent.getItemAtPosition(position);
                if (gender.equalsIgnoreCase("Male")) {
                    gender = "1";
                } else if (gender.equalsIgnoreCase("Female")) {
                    gender = "0";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        occupationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                if (occupationAlertText.getVisibility() == View.VISIBLE) {
                    occupationAlertText.setVisibility(View.INVISIBLE);
                }
                // Occupation is sent as the label text itself, the same form that populateFields
                // matches when loading.
                occupation = (String) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless validation passes, and the keyboard is hidden before the
                // request starts.
                if (validateFields()) {
                    hideKeyboard();
                    updateProfile();
                }
            }
        });
        loadProfile();

        super.onViewCreated(view, savedInstanceState);
    }

    private void hideKeyboard() {
        if (getActivity() != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The manager, the focused view or its window token can each be null, and in any of
            // those cases hiding is skipped.
            if (inputManager != null && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null)
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void loadProfile() {
        // Clears any earlier empty state and shows only the progress bar until the request
        // answers. A load is now the action a retry repeats.
        lastAction = "";
        emptyViewPlaceholder.setVisibility(View.GONE);
        emptyViewPlaceholder.removeAllViews();
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Failure codes map to empty-state types: 1 to 1, 4 to 5, and any other code to 3.
        profileLoader = new ProfileRequest(new ProfileResponse(getActivity()), new ApiCallback<ProfileResponse>() {

            @Override
            public void onFailure(int errorCode, Throwable t) {
                if (errorCode == 1) {
                    showError(1);
                } else if (errorCode == 4) {
                    showError(5);
                } else {
                    showError(3);
                }
            }

            @Override
            public void onSuccess(int resultCode, ProfileResponse result) {
                // UI is touched only while both getActivity() and getView() are non-null, since the
                // answer can arrive late.
                if (getActivity() != null && getView() != null) {
                    progressBar.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);

                    populateFields(result);
                }
            }

        });
        // The user id goes both to setUid and to execute, along with the access token.
        profileLoader.setUid(CashBoss.getUid()).execute
                (CashBoss.getUid(), CashBoss.getAccessToken(), CashBoss.getSingleExecutor());
    }

    /**
     * Hides the form behind the progress bar, as loadProfile does, but leaves lastAction as it is.
     */
    private void updateProfile() {
        emptyViewPlaceholder.setVisibility(View.GONE);
        emptyViewPlaceholder.removeAllViews();
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        profileUpdater = new UserProfileRequest(CashBoss.getUid(), new MessageResponse(getActivity()), new ApiCallback<MessageResponse>() {

            @Override
            public void onSuccess(int resultCode, MessageResponse result) {
                if (getActivity() != null && getView() != null) {
                    result.getMessage();
                    // The completion event is logged only when the loaded profile was incomplete.
                    // needsCompletion is never cleared, so each later successful update logs it
                    // again.
                    if (needsCompletion) {
                        Analytics.logEvent("R_CompleteProfile", new AnalyticsEvent(), 1L);
                    }
                    progressBar.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), "Successfully Updated",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int errorCode, Throwable t) {
                // A retry repeats the update until the next load clears lastAction.
                lastAction = "update";

                if (errorCode == 1) {
                    showError(1);
                } else if (errorCode == 4) {
                    showError(5);
                } else {
                    showError(3);
                }
            }

        });
        // at and uid carry the token and user id. dob, oc and gn carry the values set by
        // validateFields and the spinner listeners.
        profileUpdater.addParam("at", CashBoss.getAccessToken())
                .addParam("uid", CashBoss.getUid())
                .addParam("dob", dob)
                .addParam("oc", occupation)
                .addParam("gn", gender)
                .execute(CashBoss.getSingleExecutor());
    }

    /**
     * Hides the progress bar and fills the placeholder with an empty state of the given type.
     * contentLayout stays hidden from the load or update that failed.
     */
    private void showError(int type) {
        if (getActivity() != null && getView() != null) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            emptyViewPlaceholder.setVisibility(View.VISIBLE);

            EmptyStateViews.createEmptyState(type, getActivity(), emptyViewPlaceholder, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lastAction.trim().length() > 0) {
                        updateProfile();
                    } else {
                        loadProfile();
                    }
                }
            });
        }
    }

    /**
     * Every call here passes the same view as alertView and target. Focus moves to the field, the
     * error text goes into target, then the alert is shown.
     */
    private void showFieldError(String error, View fieldView, View alertView, TextView target) {
        hideKeyboard();
        fieldView.requestFocus();
        target.setText(error);
        alertView.setVisibility(View.VISIBLE);
    }

    private void populateFields(ProfileResponse response) {
        // These locals shadow the fields of the same names. The fields change only when the
        // spinners report a selection.
        response.getProfile().getPhoneNumber();
        String occupation = response.getProfile().getOccupation();
        String gender = response.getProfile().getGender();
        String dateOfBirth = response.getProfile().getDateOfBirth();

        // Any missing value marks the profile as needing completion.
        if (occupation == null || gender == null || dateOfBirth == null) {
            needsCompletion = true;
        }

        if (dateOfBirth != null) {
            dobView.setText(dateOfBirth);
        }
        if (gender != null) {
            // Code 1 selects spinner row 1 and code 0 selects row 2. Any other value leaves the
            // selection unchanged.
            if (gender.equalsIgnoreCase("1")) {
                genderSpinner.setSelection(1);
            } else if (gender.equalsIgnoreCase("0")) {
                genderSpinner.setSelection(2);
            }
        }

        if (occupation != null) {
            /* Set Occupation spinner with last information available */
            String[] occupations = getResources().getStringArray(R.array.occupation_array);
            // The first case-insensitive match selects its row and ends the method. With no match
            // the spinner stays where it is.
            for (int i = 0; i < occupations.length; i++) {
                if (occupations[i].equalsIgnoreCase(occupation)) {
                    occupationSpinner.setSelection(i);
                    return;
                }
            }
        }
    }

    private boolean validateFields() {
        // dob is read again from the view on every check, while gender and occupation come from
        // the spinner listeners.
        dob = dobView.getText().toString().trim();
        View errorFocus = dobView;
        TextView target = dobAlertText;
        boolean dobValid = true;
        boolean genderValid = true;
        boolean occupationValid = true;
        String error;

        // Fields are checked in order and only the first failure is reported. An empty dob, or the
        // text Date of Birth in any case, stops the check before gender is looked at.
        if (!(dob.length() > 0 && !dob.equalsIgnoreCase("Date of Birth"))) {
            error = "Please enter Date of Birth";
            showFieldError(error, errorFocus, target, target);
            dobValid = false;
        } else if (!(gender.length() > 0 && !gender.equalsIgnoreCase("Gender"))) {
            error = "Please enter Gender";
            errorFocus = genderSpinner;
            target = genderAlertText;
            showFieldError(error, errorFocus, target, target);
            genderValid = false;
        } else if (!(occupation.length() > 0 && !occupation.equalsIgnoreCase("Occupation"))) {
            error = "Please enter Occupation";
            errorFocus = occupationSpinner;
            target = occupationAlertText;
            showFieldError(error, errorFocus, target, target);
            occupationValid = false;
        }

        // True only when all three fields pass.
        return dobValid && genderValid && occupationValid;
    }

    @Override
    public void refresh() {
        loadProfile();
    }

    @Override
    public void updateTitle() {
        ((HomeActivity) getActivity()).getSupportActionBar().setTitle(HomeActivity.titleFor(TAG));
    }
}
