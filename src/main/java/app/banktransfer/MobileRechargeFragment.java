/*
 * Runs a mobile recharge form. Opening the view starts a chain: checkServiceStatus, then on status
 * 1 loadOperators, then the form is shown. The recharge button runs validateInputs and then
 * submitRecharge. A failed request records its step in retryStep, so the error view's retry
 * repeats that step. validateInputs writes the form values into member fields that submitRecharge
 * later sends. loadOperators fills operators and rechargeTypeDetails, which the spinner listener
 * and the validation read. The balance comes from shared app-wide getters, and a successful or
 * pending recharge stores the new balance and broadcasts it.
 */
package app.banktransfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import util.Logger;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.model.MobileOperator;
import in.welrotro.cashboss.model.Operator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.common.BaseFragment;
import app.common.EmptyStateViews;

import network.OperatorRequest;
import network.OperatorResponse;
import network.RechargeRequest;
import network.StatusBalanceResponse;
import network.StatusRequest;
import network.RechargeStatusResponse;

import helpers.PermissionHelper;

/**
 * View references are bound in onViewCreated, so every method that touches them assumes the view
 * has been created.
 */
public class MobileRechargeFragment extends BaseFragment {
	public static final String LOG_TAG = Logger.tagFor(MobileRechargeFragment.class);
	
	private EditText mobileNumberInput;
	private EditText amountInput;
	
	private Spinner operatorSpinner;
	private Spinner rechargeTypeSpinner;
	
	private View mobileNumberLayout;
	private TextView mobileNumberAlert;
	private TextView operatorAlert;
	private TextView amountAlert;
	private TextView rechargeTypeAlert;
	
	private LinearLayout contentLayout;
	private ProgressBar progressBar;
	private TextView rechargeButton;
	private ImageView contactsIcon;
	
	/**
	 * Kept in fields so onDestroy can cancel whichever background task is still running.
	 */
	private OperatorRequest operatorRequest;
	private RechargeRequest rechargeRequest;
	private StatusRequest statusRequest;
	
	/**
	 * Static, so its value is shared across all instances. It is set true in onResume and false in
	 * onPause.
	 */
	public static boolean isReceiverRegistered = false;
	
	/**
	 * Values from the last call to validateInputs, sent as the amt, rn, rt and ot parameters by
	 * submitRecharge.
	 */
	private String mobileNumber;
	private String operatorId;
	private String rechargeType;
	private String amount;
	/**
	 * Index 0 is a placeholder with an empty id, so list positions line up one to one with
	 * operatorSpinner positions.
	 */
	ArrayList<Operator> operators;
	/**
	 * Operator entries in the order from getSortedOperatorDetails. Each key becomes the id of its
	 * Operator.
	 */
	List<Map.Entry<String, Operator>> operatorEntries;
	/**
	 * Maps the keys "pre", "pos" and "sp" to the recharge type code sent to the server.
	 */
	HashMap<String, String> rechargeTypeDetails;
	
	/**
	 * Container for the error and empty-state views. Each request hides and clears it before
	 * starting.
	 */
	ViewGroup emptyViewPlaceholder;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_mobile_recharge, container,
				false);
	}
	
    /**
     * Ignores the intent's contents. Any broadcast matching the filter set in onResume just calls
     * refreshWallet.
     */
    BroadcastReceiver trackRechargeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshWallet();
		}
	};

	// 1 = service status, 2 = operators, anything else = recharge
	private int retryStep=0;
    
	/**
	 * Does nothing once getActivity() or getView() is null. Type -1 shows a fixed message with no
	 * retry action, used when the service status is not 1. Every other type gets a retry listener
	 * driven by retryStep.
	 */
	private void showErrorView(int type){
		// Network callbacks can arrive after the fragment has lost its activity or view, and
		// building views then would fail.
		if(getActivity()==null || getView()==null){
			return;
		}
		if(progressBar!=null){
			progressBar.setVisibility(View.GONE);
		}
		emptyViewPlaceholder.setVisibility(View.VISIBLE);
		if(type==-1){
			HashMap<String,Object> customErrorData = new HashMap<String, Object>();
			customErrorData.put("title", "Sorry");
			customErrorData.put("text", "We are experiencing heavy traffic at this point. "+"Please come back after some time.");
			customErrorData.put("image", R.drawable.ic_ev_no_coupons);
			// The map supplies the title, text and image keys for the fixed message.
			EmptyStateViews.createEmptyStateFromMap(4,getActivity(),emptyViewPlaceholder, customErrorData);
		}else{
			// The listener reads retryStep when clicked, not when created, so the most recent
			// failure decides which step is retried.
			EmptyStateViews.createEmptyState(type, getActivity(),emptyViewPlaceholder, new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(retryStep==1){
						checkServiceStatus();
					}else if(retryStep==2){
						loadOperators();
					}else{
						submitRecharge();
					}
				}
			});
		}
	}

	/**
	 * Every call site passes the same alert view as parentLayout and textView, so the message text
	 * and its visibility share one view.
	 */
	private void showFieldError(final String error,final EditText inputBox,final View parentLayout,final TextView textView, final RelativeLayout formInput){
		hideKeyboard(); 
		inputBox.requestFocus();
		textView.setText(error);
		parentLayout.setVisibility(View.VISIBLE);
	}
	/**
	 * Unlike showFieldError, this neither hides the keyboard nor moves focus. The spinners have no
	 * text box to focus.
	 */
	private void showAlert(String text,final View layout,final TextView textView){
		textView.setText(text);
		layout.setVisibility(View.VISIBLE);
	}
	/**
	 * Not cancelable, so only the positive button closes it.
	 */
	private void showStatusDialog(final String message,final String rechargeStatus){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setCancelable(false)
		.setTitle("Recharge Status")
		.setMessage(message)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        }).show();
	}
	
	/**
	 * Copies the form into the members that submitRecharge sends, so it must run before
	 * submitRecharge. A retry from the error view re-sends the values from the last validation.
	 * The checks run in order: a 10 character number, an operator chosen, a recharge type chosen,
	 * a non-empty amount not above getBalance(), and getBalance() not below
	 * getMinRecharge(). Only the first failing check is shown.
	 */
	private boolean validateInputs(){
		mobileNumber = mobileNumberInput.getText().toString().trim();
		amount = amountInput.getText().toString().trim();
		// Spinner position equals the list index. Position 0, the placeholder, yields an empty id.
		operatorId = operators.get(operatorSpinner.getSelectedItemPosition()).getOperatorId();
		// Reset on every call so that an unmatched label or a missing key leaves it empty.
		rechargeType="";
		
		// Turns the label shown in the spinner into a server code through rechargeTypeDetails. A
		// key missing from the response yields an empty string.
		if(rechargeTypeSpinner.getSelectedItem().toString().trim().equalsIgnoreCase("Prepaid")){
			rechargeType = rechargeTypeDetails.containsKey("pre")?rechargeTypeDetails.get("pre"):"";
		}else if(rechargeTypeSpinner.getSelectedItem().toString().trim().equalsIgnoreCase("Postpaid")){
			rechargeType = rechargeTypeDetails.containsKey("pos")?rechargeTypeDetails.get("pos"):"";
		}else if(rechargeTypeSpinner.getSelectedItem().toString().trim().equalsIgnoreCase("Special")){
			rechargeType = rechargeTypeDetails.containsKey("sp")?rechargeTypeDetails.get("sp"):"";
		}
		// Checks only the trimmed length. onActivityResult normalizes picked contacts to this length.
		if(mobileNumber.length() == 10){
			// The placeholder is found by the word "select" in the item's text, ignoring case.
			if(operatorSpinner.getSelectedItem().toString().toLowerCase().trim().contains("select")){
				showAlert("Please select operator", operatorAlert, operatorAlert);
				return false;
			}
			else if(rechargeTypeSpinner.getSelectedItem().toString().toLowerCase().trim().contains("select")){
				showAlert("Please select recharge type", rechargeTypeAlert, rechargeTypeAlert);
				return false;
			}
			else if(amount.length() > 0){
				// Example: with getBalance() 5 and getMinRecharge() 10, amount 8 passes
				// this check but the next branch rejects it. Amount 6 fails here.
				if(Integer.parseInt(amount) > CashBoss.getBalance()){
					showFieldError("Sorry, you don't have enough amount in your wallet", amountInput, amountAlert, amountAlert,null);
					return false;
				}else if(CashBoss.getBalance()<CashBoss.getMinRecharge()){
					showFieldError("You need minimum Rs. "+CashBoss.getMinRecharge()+" in your wallet to make a recharge", amountInput, amountAlert, amountAlert,null);
					return false;
				}
			}
			else {
				showFieldError("Please enter amount", amountInput, amountAlert, amountAlert,null);
				return false;
			}
		} else {
			showFieldError("Please enter valid mobile number", mobileNumberInput, mobileNumberAlert,mobileNumberAlert,null);
			return false;
		}
		return true;
	}
	private void checkServiceStatus(){
		// The same hide, clear and show-progress steps start every request, so a retry always
		// begins from a blank error area.
		emptyViewPlaceholder.setVisibility(View.GONE);
        emptyViewPlaceholder.removeAllViews();
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        statusRequest = new StatusRequest(new RechargeStatusResponse(getActivity()), new ApiCallback<RechargeStatusResponse>() {
			
			@Override
			public void onFailure(int reason, Throwable error) {
				// Set before showing the error so the retry listener repeats the status check. The
				// reason codes 1 and 4 map to error types 1 and 5, and any other reason maps to
				// type 3.
				retryStep=1;
				if(reason==1){
					showErrorView(1);
				}else if(reason==4){
					showErrorView(5);
				}else{
					showErrorView(3);
				}
			}

			@Override
			public void onSuccess(int responseCode, RechargeStatusResponse data) {
				if(getActivity()!=null && getView()!=null){
					// On status 1 the progress bar stays up, because loadOperators shows the form
					// only after its own success.
					if(data.getStatus()==1){
						loadOperators();
					}else{
						showErrorView(-1);
					}
				}
			}
		});
		// Sent with the user id and access token on the shared thread pool.
		statusRequest.execute(CashBoss.getUid(),CashBoss.getAccessToken(), CashBoss.getThreadPool());
	}
	/**
	 * Sends the member values from the last successful validateInputs rather than reading the form
	 * again. The form is hidden until the response arrives.
	 */
	private void submitRecharge(){
		emptyViewPlaceholder.setVisibility(View.GONE);
        emptyViewPlaceholder.removeAllViews();
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        rechargeRequest = new RechargeRequest(new StatusBalanceResponse(getActivity()), new ApiCallback<StatusBalanceResponse>() {
			
			@Override
			public void onFailure(int reason, Throwable error) {
				// Value 3 falls into the retry listener's final branch, so a retry resubmits the
				// same values.
				retryStep=3;
				if(reason==1){
					showErrorView(1);
				}else if(reason==4){
					showErrorView(5);
				}else{
					showErrorView(3);
				}
			}

			@Override
			public void onSuccess(int responseCode, StatusBalanceResponse data) {
				if(getActivity()==null || getView()==null){
					return;
				}
				progressBar.setVisibility(View.GONE);
		        contentLayout.setVisibility(View.VISIBLE);
				// The status is turned into a trimmed string and matched against "1", "2" and "3".
				String rechargeStatus = String.valueOf(data.getStatus()).trim();
				// Stays empty for any status other than 1, 2 or 3, so the dialog then shows only
				// its title.
				String message = "";
				if(rechargeStatus.equals("1")){
					message = "Your recharge is successful";
				}else if(rechargeStatus.equals("2")){
					message = "Your recharge has failed due to some reasons. Please try again. Sorry for the inconvenience";
				}else if(rechargeStatus.equals("3")){
					message = "Your recharge will take some time to process. We will notify soon once its successful";
				}
				showStatusDialog(message,rechargeStatus);
				// Only success and pending clear the form, store data.getBalance() through
				// setBalance and broadcast the balance change. A failed recharge keeps the
				// entered values.
				if(rechargeStatus.equals("1") || rechargeStatus.equals("3")){
					resetForm();
					CashBoss.setBalance(data.getBalance());
					Intent userUpdateBroadcast = new Intent("in.welrotro.cashboss.ChangeInUserBalance");
					getActivity().sendBroadcast(userUpdateBroadcast);
				}
			}
		});
        // amt is the trimmed amount text as typed. rn is the 10 character number, rt is the
        // recharge type code and ot is the operator id.
        rechargeRequest.addParam("at", CashBoss.getAccessToken())
        .addParam("uid", CashBoss.getUid())
        .addParam("amt", amount)
        .addParam("rn", mobileNumber)
        .addParam("rt", rechargeType)
        .addParam("ot", operatorId)
        .execute(CashBoss.getSingleExecutor());
	}
	
	/**
	 * Does nothing unless some view has focus and has a window token, because the keyboard is
	 * hidden through that token.
	 */
	private void hideKeyboard(){
		if(getActivity()!=null){
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken()!=null){
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	/**
	 * Second step of the chain. On success it shows the form and fills the operator spinner.
	 */
	private void loadOperators(){
		emptyViewPlaceholder.setVisibility(View.GONE);
        emptyViewPlaceholder.removeAllViews();
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
		operatorRequest = new OperatorRequest(new OperatorResponse(getActivity()), new ApiCallback<OperatorResponse>() {
			@Override
			public void onFailure(int reason, Throwable error) {
				retryStep=2;
				if(reason==1){
					showErrorView(1);
				}else if(reason==4){
					showErrorView(5);
				}else{
					showErrorView(3);
				}
			}

			@Override
			public void onSuccess(int responseCode, OperatorResponse data) {
				if(getActivity()==null || getView()==null){
					return;
				}
				progressBar.setVisibility(View.GONE);
		        contentLayout.setVisibility(View.VISIBLE);
				MobileOperator operator = data.getMobileOperator();
				// The sorted order becomes the spinner order after the placeholder.
				operatorEntries = operator.getSortedOperatorDetails(operator.getOperatorDetails());
				rechargeTypeDetails = operator.getRechargeTypeDetails();
				
				operators = new ArrayList<Operator>();
				// The placeholder's empty id and its "Select" text let validateInputs reject it by
				// name.
				Operator select = new Operator();
				select.setOperatorName("Select Operator");
				select.setOperatorId("");
			    operators.add(select);
			    for (int i=0; i<operatorEntries.size(); i++){
			    	Operator listedOperator = operatorEntries.get(i).getValue();
			    	// The id comes from the map key and overwrites any id already on the Operator
			    	// object.
			    	listedOperator.setOperatorId(operatorEntries.get(i).getKey());
			    	operators.add(listedOperator);
			    }
			    ArrayAdapter<Operator> operatorAdapter = new ArrayAdapter<Operator>(getActivity(), R.layout.spinner_item, operators);
			    operatorAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
			    // Index 0 is the placeholder, so a fresh list starts with no operator chosen.
			    operatorSpinner.setSelection(0);
			    operatorSpinner.setAdapter(operatorAdapter);
			}
		});
        operatorRequest.execute(CashBoss.getUid(), CashBoss.getAccessToken(), CashBoss.getThreadPool());
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    // Binds the views first, then attaches the listeners. Only after both does
	    // checkServiceStatus start the request chain.
	    emptyViewPlaceholder = view.findViewById(R.id.empty_view_placeholder);
		mobileNumberInput = view.findViewById(R.id.edittext_mobile_number);
		amountInput = view.findViewById(R.id.edittext_amount);
		operatorSpinner = view.findViewById(R.id.spinner_operator);
		rechargeTypeSpinner = view.findViewById(R.id.spinner_recharge_type);
		mobileNumberLayout = view.findViewById(R.id.mobile_number_layout);
		mobileNumberAlert = view.findViewById(R.id.mobile_number_alert_text);
		operatorAlert = view.findViewById(R.id.operator_alert_text);
		amountAlert = view.findViewById(R.id.amount_alert_text);
		rechargeTypeAlert = view.findViewById(R.id.recharge_type_alert_text);
		contentLayout = view.findViewById(R.id.content_layout);
		progressBar = view.findViewById(R.id.progress_bar);
		rechargeButton = view.findViewById(R.id.button_recharge_now);
		contactsIcon = view.findViewById(R.id.icon_mobile_number);

		contactsIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try{
					// Opens a picker for phone entries. Request code 1 must match the check in
					// onActivityResult.
					Intent phonePickerIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
					phonePickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
					startActivityForResult(phonePickerIntent, 1);
				}catch(ActivityNotFoundException a){
					// Shown when no installed app can handle the pick intent.
					Toast.makeText(getActivity(), getResources().getString(R.string.no_app), Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Mobile Number Input text change listener
		mobileNumberInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit hides the number alert. INVISIBLE keeps its space so the layout does
				// not shift.
				if(mobileNumberAlert.getVisibility() == View.VISIBLE){
					mobileNumberAlert.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Operator Spinner item selected listener
		operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Rebuilt on every operator change: the placeholder plus each type whose flag
				// equals 1. For example, flags prepaid 1, postpaid 0 and special 1 give Select
				// Recharge Type, Prepaid and Special. These labels must match the strings that
				// validateInputs compares.
				ArrayList<String> rechargeTypeList = new ArrayList<String>();
				rechargeTypeList.add("Select Recharge Type");
				if(position > 0){
					operatorAlert.setVisibility(View.INVISIBLE);
					Operator operator = operators.get(position);
					if(operator.getIsPrepaidAvailable() == 1)	rechargeTypeList.add("Prepaid");
					if(operator.getIsPostpaidAvailable() == 1)	rechargeTypeList.add("Postpaid");
					if(operator.getIsSpecialRechargeAvailable() == 1)	rechargeTypeList.add("Special");
				}
				ArrayAdapter<String> rechargeTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, rechargeTypeList);
				rechargeTypeAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
				// Goes back to the placeholder so that a type chosen for the previous operator
				// does not carry over.
				rechargeTypeSpinner.setSelection(0);
				rechargeTypeSpinner.setAdapter(rechargeTypeAdapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Recharge Type Spinner item selected listener
		rechargeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only a real choice hides the alert. The placeholder at position 0 leaves it as
				// it is.
				if(position > 0){
					rechargeTypeAlert.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Amount Input text change listener
		amountInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(amountAlert.getVisibility() == View.VISIBLE){
					amountAlert.setVisibility(View.INVISIBLE);
					// Also restores the normal background drawable of the amount box.
					amountInput.setBackgroundResource(R.drawable.email_textview_with_line);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		rechargeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard();
				// Logs the event twice: once as an event object, and once as a map that adds the
				// user id. Because the map version sits in a try, a failure there still lets
				// submitRecharge run.
				if(validateInputs()){
					Analytics.logEvent("A_GetRecharge", new AnalyticsEvent("Destination","R_RechargeNow"));
			try {
				HashMap<String,String> params = new HashMap<String, String>();
				params.put("user_id",CashBoss.getUid());
				params.put("Destination","R_RechargeNow");
				Analytics.logEvent("A_GetRecharge",params);	
			} catch (Exception e) {
				e.printStackTrace();
			}
					submitRecharge();
				}
			}
		});
		// Starts the chain of status check, then operators, then the form. Until operators load,
		// only the progress bar shows.
		checkServiceStatus();
		
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Normalizes the picked number by removing "+91" and hyphens and then dropping one leading
		// zero. For example, "012345-67890" becomes "01234567890" and then "1234567890", which is
		// accepted at 10 characters. Spaces are not removed, so a number written with spaces fails
		// the length check.
		if(getActivity() == null)
			return;
		if (reqCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData();
				String[] projection = {Phone.NUMBER};
				Cursor cursor = getActivity().getContentResolver().query(contactData, projection, null, null, null);
				// Only the first row of the result is read.
				if(cursor.getCount() > 0){
					cursor.moveToFirst();
					int column = cursor.getColumnIndex(Phone.NUMBER);
					if(column != -1){
						String number = cursor.getString(column).replace("+91", "");
						number = number.replaceAll("-", "");
						if(number.startsWith("0") && number.length() > 1){
							number = number.substring(1);
						}
						if(number.length() == 10){
							if(mobileNumberInput != null)
								mobileNumberInput.setText(number);
							// The cursor is closed on both the accepting path and the rejecting
							// path.
							cursor.close();
							return;
						}
					}
				}
				cursor.close();
				// Shown for an empty cursor, a missing number column, or a number that is not 10
				// characters after normalizing.
				Toast.makeText(getActivity(), "Sorry, Invalid mobile number", Toast.LENGTH_SHORT).show();
			}
		}
	}
	@Override
	public void onDestroy() {
		// Cancels each request's task with interruption. The recharge request keeps its task under
		// a different field name.
		if(operatorRequest!=null && operatorRequest.task!=null){
			operatorRequest.task.cancel(true);
		}
		if(rechargeRequest!=null && rechargeRequest.asyncTask!=null){
			rechargeRequest.asyncTask.cancel(true);
		}
		if(statusRequest!=null && statusRequest.task!=null){
			statusRequest.task.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Delegates to PermissionHelper.check and reports any Throwable to Crashlytics, so a failure
	 * never escapes into the broadcast receiver.
	 */
	public void refreshWallet() {
		try {
			if(getActivity()!=null){
				PermissionHelper.check(getActivity());
			}
		} catch (Throwable e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
	
	/**
	 * Clears the number and amount and returns the operator spinner to its placeholder. Each step
	 * is skipped if its view is null.
	 */
	private void resetForm(){
		if(mobileNumberInput!=null){
			mobileNumberInput.setText("");
		}
		if(amountInput!=null){
			amountInput.setText("");
		}
		if(operatorSpinner!=null){
			operatorSpinner.setSelection(0);
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			if(getActivity()!=null){
				// Unregistering a receiver that is not registered throws IllegalArgumentException.
				// Catching it lets onPause finish even when onResume registered nothing.
				getActivity().unregisterReceiver(trackRechargeReceiver);
			}
		} catch (IllegalArgumentException e) { }
		isReceiverRegistered = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(getActivity()!=null){
			// Registered in onResume and unregistered in onPause. Only the track-recharge action triggers
			// refreshWallet.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// From API 33 the form that takes flags is used, with RECEIVER_NOT_EXPORTED so
				// only broadcasts from this app are delivered.
				getActivity().registerReceiver(trackRechargeReceiver,new IntentFilter("in.welrotro.cashboss.ACTION_TRACK_RECHARGE_EVENT"), Context.RECEIVER_NOT_EXPORTED);
			} else {
				getActivity().registerReceiver(trackRechargeReceiver,new IntentFilter("in.welrotro.cashboss.ACTION_TRACK_RECHARGE_EVENT"));
			}
		}
		isReceiverRegistered = true;
	}
}
