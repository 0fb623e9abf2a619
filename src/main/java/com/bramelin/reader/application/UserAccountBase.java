/*
 * Login screen that authenticates a user name and password and then opens the next activity.
 * onCreate reads the target activity class and the cancel-button flag from intent extras before
 * init binds views, since init uses that flag. loginPressed checks both fields and starts
 * AuthenticateAsyncTask, which calls HttpConnection.authenticate off the main thread and passes
 * the status to didReceiveResponse: 200 leads to finishWithSuccess, 401 to an invalid-credentials
 * dialog, and anything else to a toast. finishWithSuccess clears the cache, starts the chosen
 * activity or the issue list, and finishes this one.
 */
package com.bramelin.reader.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bramelin.reader.lib.helper.ClearCache;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.IOException;

public class UserAccountBase extends ReaderActivityBase {
	/**
	 * Intent extra holding the Class to open after a successful login.
	 */
	public static final String CLASS_NAME_PARAM = "UserAccountBase_className";
	public static final String IGNORE_CURRENT_ISSUE = "UserAccountBase_ignoreCurrentIssue";
	
	public static final String HIDE_CANCEL_BUTTON = "hideCancelButtonKey";
	
	protected EditText login;
	protected EditText password;
	protected Button okBtn;
	protected Button cancelBtn;
	protected Button btnGoToWebsite;
	protected Button btnMembershipServices;
	protected Button btnForgotID;
	protected String _username;
	
	protected boolean hideCancelButton = false;
	
	/**
	 * Null means finishWithSuccess opens the application's issue list instead.
	 */
	Class<?> activityToCreateOnSuccess = null;
	
	/**
	 * Replaces every occurrence; a null value becomes empty. Example: "Check your {login_hint}"
	 * with hint "Email" gives "Check your Email".
	 */
	protected String replacePlaceholderWithValueInMessage(String placeholder, CharSequence value, String message) {
		if (placeholder == null || message == null) {
			return message;
		}
		
		return message.replace(placeholder, value == null ? "" : value);
	}

	protected String getInvalidUsernameOrPassMessage() {
		return replaceInvalidUsernameAndPasswordMessagePlaceholders(getResources().getString(R.string.userAccount_invalidUsernameOrPasswordMessage));
	}
	
	/**
	 * Uses the hints of the login and password fields, so it relies on init having bound them.
	 */
	protected String replaceInvalidUsernameAndPasswordMessagePlaceholders(String message) {
		if (message == null || message.isEmpty()) {
			return message;
		}
		
		message = this.replacePlaceholderWithValueInMessage("{login_hint}", login.getHint(), message);
		message = this.replacePlaceholderWithValueInMessage("{password_hint}", password.getHint(), message);
		
		return message;
	}
	
	protected void invalidUserNameOrPass() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getInvalidUsernameOrPassMessage());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}
	
	protected void finishWithSuccess() {
		new ClearCache(this, true).onClick(null);
		// The same intent is both returned as this activity's result and started as the next
		// screen.
		Intent i = new Intent(getApplicationContext(), activityToCreateOnSuccess == null ? readerLibApplication.getIssueListClass() : activityToCreateOnSuccess);
		i.putExtra("Authentication_Success_Param", "Authentication_Success_Param");
		this.setResult(Activity.RESULT_OK, i);
		startActivity(i);
		finish();
	}

	/**
	 * Parameters are the login then the password, in the order loginPressed passes them.
	 */
	public class AuthenticateAsyncTask extends AsyncTask<String, Void, Integer> {

		// background thread
		@Override
		protected Integer doInBackground(String... params) {
			hideKeyboard();
			Integer response = HttpConnection.authenticate(params[0], params[1]);
			// Recorded only after authenticate returns, whatever the status.
			_username = params[0];
			return response;
		}

		@Override
		protected void onPreExecute() {
			Util.getProgressDialog(UserAccountBase.this);
			// Indeterminate and cancelable; stored in the shared field that onPostExecute and
			// onPause dismiss.
			progressDialog = ProgressDialog.show(UserAccountBase.this, "", "Authenticating...", true, true);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Any exception while handling the result is only logged, so a failure leaves the
			// screen as it was.
			try {
				if (progressDialog != null)
					progressDialog.dismiss();

				didReceiveResponse(result);
			} catch (Exception ex) {
				Log.d(TAG, "Error: " + ex.getMessage());
			}
		}
	}

	/**
	 * Every view is looked up and null-checked, so layouts may leave any of them out.
	 */
	protected void init() {

		login = (EditText) this.findViewById(R.string.loginId);
		password = (EditText) this.findViewById(R.string.passwordId);

		if (password != null) {
			password.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						loginPressed();
					}
					// Returning false lets the editor's default action handling run as well.
					return false;
				}
			});
		}

		okBtn = (Button) this.findViewById(R.string.userAccountOkId);
		if (okBtn != null) {
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loginPressed();
				}
			});
		}

		cancelBtn = (Button) this.findViewById(R.string.userAccountCancelId);
		if (cancelBtn != null) {
			
			if (this.hideCancelButton) {
				cancelBtn.setVisibility(View.GONE);
			}
			
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideKeyboard();
					UserAccountBase.this.finish();
				}
			});
		}

		btnGoToWebsite = (Button) this.findViewById(R.string.userAccount_btnIOPWebsiteID);
		if (btnGoToWebsite != null) {
			btnGoToWebsite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(VarsBase.subscriptionServiceSignupUrl));
					startActivity(Intent.createChooser(intent, "Select browser"));
				}
			});
		}

		btnMembershipServices = (Button) this.findViewById(R.string.userAccount_btnMembershipServicesID);
		if (btnMembershipServices != null) {
			btnMembershipServices.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					contactMembershipServices();
				}
			});
		}

		btnForgotID = (Button) this.findViewById(R.string.userAccount_btnForgotID);
		if (btnForgotID != null) {
			btnForgotID.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(VarsBase.subscriptionServicePasswordUrl));
					startActivity(Intent.createChooser(intent, "Select browser"));
				}
			});
		}

		WebView webView = (WebView) this.findViewById(R.string.userAccount_InfoWebViewId);
		if (webView != null) {
			webView.loadUrl("file:///android_asset/userAccountInfo.html");
		}

	}

	protected void contactMembershipServices() {

		// Only the recipient of the resource's mailto string is used; the mail intent itself comes
		// from the application object.
		MailTo mailto = MailTo.parse(this.getString(R.string.userAccount_btnMembershipServicesMaito));
		try {
			Intent emailIntent = this.readerLibApplication.createEmailIntent();
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailto.getTo() });
			startActivity(this.readerLibApplication.createEmailChooserIntent(emailIntent));

		} catch (ActivityNotFoundException ex) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Please configure your email.").setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (login != null)
			imm.hideSoftInputFromWindow(login.getWindowToken(), 0);
		if (password != null)
			imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
	}

	protected void loginPressed() {
		// Both fields are required; the toast is built from their hints, e.g. "Email" and
		// "Password" give "Email and Password required!".
		if (login.getText().length() == 0 || password.getText().length() == 0) {
			Toast toast = Toast.makeText(this.getApplicationContext(), login.getHint() + " and " + password.getHint() + " required!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			new AuthenticateAsyncTask().execute(new String[] { login.getText().toString(), password.getText().toString() });
		}
	}

	private void didReceiveResponse(Integer responseCode) throws IOException {

		try {
			AlertDialog.Builder response = new AlertDialog.Builder(this);
			response.setTitle("Authentication Error");

			// The Integer is unboxed here; a null code throws, and the generic catch below logs
			// it.
			switch (responseCode) {
			case 200:
				// Set before finishing so the next screen knows to start caching an issue.
				readerLibApplication.shouldStartCachingIssue = true;
				this.finishWithSuccess();
				break;

			case 401:
				this.invalidUserNameOrPass();
				break;
			default:
				Toast toast = Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.authentication_error), Toast.LENGTH_SHORT);
		        toast.setGravity(Gravity.CENTER, 0, 0);
		        toast.show();
				break;
			}
		} catch (IllegalStateException e) {
			Log.d(TAG, "Error: " + e.getMessage());
			e.printStackTrace();
		} catch (Exception ex) {
			Log.d(TAG, "Error: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	@Override
	public void selectItem(Content c) {
		super.selectItem(c);

		this.readerLibApplication.currentSelectedFeed = null;
		this.readerLibApplication.currentSelectedArticle = null;
		startActivity(new Intent(getBaseContext(), this.readerLibApplication.getArticleListClass()));
		finish();
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	public int getLayoutResId() {
		return R.layout.useraccount;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(this.getLayoutResId());
		
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(UserAccountBase.CLASS_NAME_PARAM)) {
			this.activityToCreateOnSuccess = (Class<?>) getIntent().getExtras().get(UserAccountBase.CLASS_NAME_PARAM);
		}
		
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(UserAccountBase.HIDE_CANCEL_BUTTON)) {
			this.hideCancelButton = getIntent().getExtras().getBoolean(UserAccountBase.HIDE_CANCEL_BUTTON);
		}
		
		this.init();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Closes any authentication progress dialog left open when the screen pauses.
		this.dismissProgressDialog();
	}

}
