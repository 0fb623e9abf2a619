/*
 * Runs the reader's settings screen, wiring its buttons for done, clear cache, login, logout,
 * purchase restore, copying the device UUID, the cache-issues toggle and support email, plus one
 * contact row per support email from the dynamic config. onCreate restores isClearing, reads the
 * clear-cache extra, then calls init, setAccountPanelVisibility, setTitle and addMultipleEmails in
 * that order. Login and logout both run LogoutAsyncTask, which shows the shared progressDialog,
 * calls HttpConnection.logout in the background, wipes stored login data and on success fires the
 * clear-cache listener. Purchase restore goes through the products manager, observed from
 * onResume, whose callbacks dismiss progressDialog and show a result dialog.
 */
package com.bramelin.reader.application;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bramelin.reader.billing.ProductsManager;
import com.bramelin.reader.lib.helper.ClearCache;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.SupportEmail;
import com.bramelin.reader.lib.model.Title;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.HttpConnection;

/**
 * readerLibApplication, progressDialog, alertDialog and TAG are not declared here and come from
 * ReaderActivityBase.
 */
public class SettingsBase extends ReaderActivityBase implements ProductsManager.IProductsManagerObserver {
	/**
	 * onCreate only tests whether this key is present, so any value, even false, sets
	 * clearCacheAfterStart.
	 */
	public static final String ClearCacheAfterStart_Param = "ClearCacheAfterStart_Param";
	public static final String Authentication_Success_Param = "Authentication_Success_Param";
	/**
	 * Reset to false on every onCreate and set true only when the intent carries
	 * ClearCacheAfterStart_Param.
	 */
	public boolean clearCacheAfterStart = false;
	/**
	 * Written to the saved-state bundle and read back in onCreate, where a true value reopens the
	 * clearing progress dialog after recreation.
	 */
	private boolean isClearing = false;

	/**
	 * Built in init and also invoked with a null view by LogoutAsyncTask after a successful
	 * logout, so init must run before any logout can finish.
	 */
	private View.OnClickListener clearCacheOnClickListener;

	/**
	 * Replaces the container's children with one row per configured support email, but only when
	 * the dynamic config is valid and its list is non-empty; otherwise the layout's own contents
	 * stay.
	 */
	private void addMultipleEmails() {
		try {
			ViewGroup containerLayout = (ViewGroup) findViewById(R.id.drawer_settings_container);
			if (containerLayout != null) {
				
				if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
					if (readerLibApplication.dynamicConfigFile.getSuppportEmailList().size() > 0) {
						// Cleared only after the non-empty check, so an empty list keeps the
						// default layout instead of leaving a blank panel.
						containerLayout.removeAllViews();

						for (SupportEmail supportEmail : readerLibApplication.dynamicConfigFile.getSuppportEmailList()) {
							LinearLayout container = new LinearLayout(this);
							LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							container.setLayoutParams(containerParams);

							// 120dp is converted to pixels for a fixed-width button; weight 0
							// keeps it fixed while the label, with width 0 and weight 1, takes all
							// remaining row width.
							LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams((int) Util.dp2px(getResources(), 120f), LinearLayout.LayoutParams.WRAP_CONTENT);
							buttonParams.weight = 0f;
							Button supportButton = new Button(this);
							supportButton.setText(getResources().getString(R.string.contact));
							supportButton.setLayoutParams(buttonParams);
							// The address rides on the view's tag so the listener reads it from
							// the clicked button; a null or empty tag makes the click do nothing.
							supportButton.setTag(supportEmail.getEmail());

							supportButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String email = (String) v.getTag();
									if (!TextUtils.isEmpty(email)) {
										try {
											Util.sentEmail(SettingsBase.this, email);
										} catch (PackageManager.NameNotFoundException e) {
											Log.e(TAG, "Error: " + e.getMessage());
										} catch (Exception e) {
											Log.e(TAG, "Error: " + e.getMessage());
										}
									}
								}
							});

							TextView supportLabel = new TextView(this);
							LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
							textParams.weight = 1f;
							supportLabel.setLayoutParams(textParams);
							supportLabel.setGravity(Gravity.CENTER_VERTICAL);

							supportLabel.setMaxLines(3);
							supportLabel.setSingleLine(false);
							supportLabel.setTextColor(getResources().getColor(R.color.black));

							supportLabel.setText(supportEmail.getLabel());
							container.addView(supportLabel);
							container.addView(supportButton);

							containerLayout.addView(container);
						}
					}
				}
			}
		} catch (NoSuchFieldError e) {
			Log.e(TAG, "Error: " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}

	/**
	 * Static so it can be called without an activity; LogoutAsyncTask calls it whatever the server
	 * logout returned, so local credentials, endpoint and the login date (set to 0) are wiped even
	 * when the server call fails.
	 */
	public static void clearLoginData(ReaderLibApplicationBase readerLibApplication) {
		SharedPreferencesManager manager = SharedPreferencesManager.getSharedInstance();
		manager.setLastLoginName("");
		manager.clearUserPermissions();
		manager.clearUsername();
		manager.clearEndpoint();

		manager.setUserLoginDate(0L);

		readerLibApplication.currentSelectedIssue = null;
		readerLibApplication.currentSelectedFeed = null;
		readerLibApplication.currentSelectedArticle = null;
		// Clearing this flag along with the selected issue, feed and article leaves the
		// application as if it had not yet run its initialization.
		readerLibApplication.alreadyInitializeExecuted = false;
	}

	private void init() {
		// Created before any button is wired because the clear-cache button and LogoutAsyncTask
		// both use this one listener.
		clearCacheOnClickListener = new ClearCache(this, isClearing);

		ImageButton doneBtn = (ImageButton) findViewById(R.string.settingsDoneId);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button clearCacheBtn = (Button) findViewById(R.string.settingsClearCacheId);
		clearCacheBtn.setOnClickListener(clearCacheOnClickListener);

		Button loginBtn = (Button) findViewById(R.string.settingsLoginId);
		if (null != loginBtn) {
			loginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					login();
				}
			});
		}

		// The restore button gets a listener only when a products manager exists; otherwise it
		// stays inert.
		if (isProductsManagerAvailable()) {
			Button restoreTransactionsBtn = (Button) findViewById(R.string.settingsRestoreTransactionsButtonId);
			if (restoreTransactionsBtn != null) {
				restoreTransactionsBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						restoreTransactions();
					}
				});
			}
		}

		TextView uuidTextView = (TextView) findViewById(R.string.settingsUUIDTextView);
		if (null != uuidTextView) {
			uuidTextView.setText(readerLibApplication.getDeviceUuid(readerLibApplication));
		}

		Button copyUUIDButton = (Button) findViewById(R.string.settingsCopyUUIDButton);
		if (null != copyUUIDButton) {
			copyUUIDButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					// The clip has an empty label and no MIME types and carries only the device
					// UUID as text.
					ClipData clip = new ClipData("", new String[0], new ClipData.Item(readerLibApplication.getDeviceUuid(readerLibApplication)));
					clipboard.setPrimaryClip(clip);
					Toast.makeText(getApplicationContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
				}
			});
		}

		final Button logoutBtn = (Button) findViewById(R.string.settingsLogoutId);

		if (logoutBtn != null) {
			logoutBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logout(logoutBtn);
				}
			});
		}

		// The login check runs on a worker thread, and each result is posted back with
		// runOnUiThread because views may only change on the UI thread; the button is enabled if
		// the device is logged in or a username is stored.
		if (logoutBtn != null) {
			// The login state is checked off the UI thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					SharedPreferencesManager manager = SharedPreferencesManager.getSharedInstance();
					if (HttpConnection.isDeviceLogged() || !manager.getUsername().isEmpty()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								logoutBtn.setEnabled(true);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								logoutBtn.setEnabled(false);
							}
						});
					}
				}

			}).start();
		}

		CheckBox cacheIssueCheckBox = (CheckBox) findViewById(R.string.settingsCacheIssueCheckBoxId);
		if (cacheIssueCheckBox != null) {
			// The initial state is set before the listener is attached, so loading it does not
			// call setCacheIssues.
			cacheIssueCheckBox.setChecked(readerLibApplication.getCacheIssues());
			cacheIssueCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					readerLibApplication.setCacheIssues(isChecked);
				}
			});
		}
		
		Button contactSupportButton = (Button) findViewById(R.id.settings_contactSupportBtn);
		if (null != contactSupportButton) {
			contactSupportButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Starts from the built-in address and switches to the config's support
						// email only when the dynamic config is valid and that email is non-empty.
						String address = VarsBase.appSupportContactEmail;
						if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
							if (!TextUtils.isEmpty(readerLibApplication.dynamicConfigFile.getSupportEmail())) {
								address = readerLibApplication.dynamicConfigFile.getSupportEmail();
							}
						}
						
						Util.sentEmail(SettingsBase.this, address);
					} catch (PackageManager.NameNotFoundException e) {
						Log.e(TAG, "Error: " + e.getMessage());
					} catch (Exception e) {
						Log.e(TAG, "Error: " + e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Shows a progress dialog, then clears and restores the purchase database. Either
	 * transactionsRestoredWithResponseCode or OnCantConnectToBillingService dismisses it.
	 */
	private void restoreTransactions() {
		// With no products manager the call does nothing; clear runs before restoreDatabase so the
		// restore starts from an empty store, and without billing support an alert is shown
		// instead of the spinner.
		if (isProductsManagerAvailable()) {
			if (getProductsManager().isBillingSupported()) {
				Util.getProgressDialog(this);
				this.progressDialog = ProgressDialog.show(this, "", "Restoring transactions. Please wait...", true);
				readerLibApplication.productsManager.clear();
				readerLibApplication.productsManager.restoreDatabase();
			} else {
				showCannotConnectToBillingAlert();
			}
		}
	}

	/**
	 * Acts only with a valid dynamic config; without one both views keep the visibility set in the
	 * layout.
	 */
	private void setAccountPanelVisibility() {
		if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
			View label = findViewById(R.id.settings_account_label);
			ViewGroup buttonPanel = (ViewGroup) findViewById(R.id.settings_account_panel);

			if (readerLibApplication.dynamicConfigFile.getLoginExists()) {
				if (label != null)
					label.setVisibility(View.VISIBLE);
				if (buttonPanel != null)
					buttonPanel.setVisibility(View.VISIBLE);
			} else {
				if (label != null)
					label.setVisibility(View.GONE);
				if (buttonPanel != null)
					buttonPanel.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Code 10 gives the internet message, 9 the no-purchases message, 0 the success message and
	 * any other value the generic failure; if an alert is already showing, the new message is
	 * dropped rather than stacked.
	 */
	private void showRestoreTransactionResultDialogWithResponseCode(int responseCode) {
		String message;
		if (responseCode == 10) {
			message = "Internet not available.";
			Toast.makeText(this, "Internet not available.", Toast.LENGTH_LONG);
		} else if (responseCode == 9) {
			message = "No purchases found.";
			Toast.makeText(this, "No purchases found.", Toast.LENGTH_LONG);
		} else if (responseCode == 0) {
			message = "Your purchases were successfully restored.";
			Toast.makeText(this, "Your purchases were successfully restored.", Toast.LENGTH_LONG);
		} else {
			message = "Unable to restore purchases.";
		}

		try {
			if (alertDialog == null || !alertDialog.isShowing()) {
				alertDialog = getAlertDialogBuilderWithSimpleOk(message).create();
				alertDialog.show();
			}
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}

	@Override
	public void OnCantConnectToBillingService() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public int getLayoutResId() {
		return R.layout.settings;
	}

	/**
	 * Ends the current session first, clears the selection, then opens the account screen with
	 * extras telling it to ignore the current issue and which settings class to return to, and
	 * closes this screen.
	 */
	public void login() {
		Util.setCurrentEndpoint(true);
		new LogoutAsyncTask().execute();
		readerLibApplication.currentSelectedIssue = null;
		readerLibApplication.currentSelectedFeed = null;
		readerLibApplication.currentSelectedArticle = null;
		Intent intent1 = new Intent(getApplicationContext(), readerLibApplication.getUserAccountClass());
		intent1.putExtra("login_from_app", true);
		intent1.putExtra("UserAccountBase_ignoreCurrentIssue", true);
		intent1.putExtra("UserAccountBase_className", readerLibApplication.getSettingsClass());
		startActivity(intent1);
		finish();
	}

	/**
	 * Disables the button at once so repeated taps cannot start more logouts; every branch sets
	 * the endpoint and runs LogoutAsyncTask, and only when the config asks for the login screen on
	 * start does it also open the account screen and finish.
	 */
	public void logout(Button button) {
		button.setEnabled(false);
		if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
			if (readerLibApplication.dynamicConfigFile.getShowLoginScreenOnStart()) {
				Intent intent1 = new Intent(getApplicationContext(), readerLibApplication.getUserAccountClass());
				intent1.putExtra("login_from_app", true);
				intent1.putExtra("UserAccountBase_ignoreCurrentIssue", true);
				intent1.putExtra("UserAccountBase_className", readerLibApplication.getSettingsClass());
				startActivity(intent1);
				Util.setCurrentEndpoint(true);
				new LogoutAsyncTask().execute();
				finish();
			} else {
				Util.setCurrentEndpoint(true);
				new LogoutAsyncTask().execute();
			}
		} else {
			Util.setCurrentEndpoint(true);
			new LogoutAsyncTask().execute();
		}
	}

	private class LogoutAsyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.w("LogoutAsyncTask", "doInBackground (SettingsBase)");
			return HttpConnection.logout();
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			clearLoginData(readerLibApplication);
			Log.w("LogoutAsyncTask", "onPostExecute (SettingsBase) result: " + result);
			SettingsBase.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (result) {
						if (progressDialog != null) {
							progressDialog.setMessage("Clearing data. Please wait...");
						}

						SettingsBase.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								clearCacheOnClickListener.onClick(null);
							}
						});
					} else {
						showPurchaseNetworkUnavailableDialog();
					}
				}
			});

		}

		@Override
		protected void onPreExecute() {
			Log.w("LogoutAsyncTask", "onPreExecute (SettingsBase)");
			SettingsBase.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Util.getProgressDialog(SettingsBase.this);
						progressDialog = ProgressDialog.show(SettingsBase.this, "", "Logging out. Please wait...", true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey("isClearing")) {
			isClearing = savedInstanceState.getBoolean("isClearing");
			if (isClearing) {
				ClearCache.showClearingCacheProgressDialog(SettingsBase.this);
			}
		}

		readerLibApplication.isSettings = true;
		setContentView(getLayoutResId());
		clearCacheAfterStart = false;

		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey(ClearCacheAfterStart_Param)) {
				clearCacheAfterStart = true;
			}
		}

		init();
		setAccountPanelVisibility();
		setTitle(new Title(this, getResources().getString(R.string.settings_window_caption)));

		addMultipleEmails();
	}

	@Override
	protected void onPause() {
		super.onPause();
		readerLibApplication.cacheIssueManager.setOnCacheIssueManagerStopped(null);
		dismissProgressDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isProductsManagerAvailable()) {
			getProductsManager().registerProductsManagerObserver(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("isClearing", isClearing);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void selectItem(Content selectedItem) {
		if (readerLibApplication.isClearCacheBySettings()) {
			finish();
		} else {
			super.selectItem(selectedItem);
			readerLibApplication.currentSelectedFeed = null;
			readerLibApplication.currentSelectedArticle = null;
			Intent i = new Intent(getBaseContext(), readerLibApplication.getArticleListClass());
			startActivity(i);
			finish();
		}
	}

	@Override
	public void setTitle(Title title) {
		super.setTitle(title);
	}

	@Override
	public void transactionsRestoredWithResponseCode(int responseCode) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		showRestoreTransactionResultDialogWithResponseCode(responseCode);
	}
}
