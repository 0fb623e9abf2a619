/*
 * Runs a LinkedIn comment screen on top of CommentsActivityBase. On each resume it resets the
 * retry counter and starts shortening the article URL on a background thread. It then either
 * reuses a valid stored LinkedIn session to load the member's name, id and picture, or starts the
 * SDK login once. Submitting always sends the comment to the CMS with the stored picture URL, and
 * can also post a share to LinkedIn. Fields shared across these callbacks are profileImage,
 * externalArticleUrlShortened, shortenUrlAttemptCnt and triedLogin.
 */
package com.bramelin.reader.socialMedia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.bramelin.reader.application.R;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.HttpConnection;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISession;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAppErrorCode;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkedInActivityBase extends CommentsActivityBase {
	private static final String TAG = LinkedInActivityBase.class.getSimpleName();
	private static final String host = "api.linkedin.com";
	
	// URLs 
	private static final String shareUrl = "https://" + host + "/v1/people/~/shares"; 
	
	/**
	 * Basic profile of the signed-in member; initUser reads firstName, lastName and id from the
	 * JSON response.
	 */
	private String url = "https://api.linkedin.com/v1/people/~";
	/**
	 * Field selector request whose response is read only for pictureUrl in getPicture.
	 */
	private String profilePicture = "https://api.linkedin.com/v1/people/~:(id,public-profile-url,picture-url,picture-urls::(original))";
	private String FIRST_NAME = "firstName";
	private String LAST_NAME = "lastName";
	private String ID = "id";
	private static final String PICTURE_URL = "pictureUrl";
	/**
	 * Stays empty until getPicture succeeds, so a comment submitted before then is sent to the CMS
	 * with an empty image value.
	 */
	private String profileImage = "";
	
	public static final String PACKAGE_MOBILE_SDK_SAMPLE_APP = "com.bramelin.zinegenie";
	
	// build the scope used for authorization
	private static Scope buildScope() {
		// Authorization Scopes
		return Scope.build(Scope.R_BASICPROFILE, Scope.W_SHARE);
	}
	
	
	/**
	 * Asynchronous GET; on success it stores pictureUrl, and if that key is absent the
	 * JSONException is logged and profileImage keeps its old value.
	 */
	private void getPicture(APIHelper apiHelper) {
		apiHelper.getRequest(this, profilePicture, new ApiListener() {
	        @Override
	        public void onApiSuccess(ApiResponse result) {
	            // Success!
	        	try {
		        	JSONObject objectJ = result.getResponseDataAsJson();
		            profileImage = objectJ.getString(PICTURE_URL);
		            Log.d(TAG, "api response: " + result);
	        	} catch (JSONException e) {
	        		e.printStackTrace();
	        		Log.e(TAG, "Error: " + e.getMessage());
	        	}
	        }

	        @Override
	        public void onApiError(LIApiError error) {
	            // Error making GET request!
	        	Log.d(TAG, "Error: " + error.toString());
	        }
		});
	}
	
	/**
	 * Null until a shortening succeeds while an article is set; getExternalArticleUrl falls back
	 * to the regular URL until then.
	 */
	private String externalArticleUrlShortened = null;
	/**
	 * Reset to 0 by isLogged and raised by every shortenUrl thread; onUrlShortenError retries
	 * automatically only while it is below 2.
	 */
	int shortenUrlAttemptCnt = 0;
	
	/**
	 * Loads the profile, joins first and last name with a space and stores currentUserId. It
	 * chains the picture request and writes the name through View.post, so the text views are
	 * updated on their UI thread.
	 */
	private void initUser() {
		final APIHelper apiHelper = APIHelper.getInstance(getApplicationContext());
		
		apiHelper.getRequest(this, url, new ApiListener() {
	        @Override
	        public void onApiSuccess(ApiResponse result) {
	            // Success!
	        	Log.d(TAG, "Success");
	        	try {
		        	JSONObject objectJ = result.getResponseDataAsJson();
		            String name = objectJ.getString(FIRST_NAME) + " " + objectJ.getString(LAST_NAME);
		            currentUserId = objectJ.getString(ID);
		            // Runs on its own; showing the name does not wait for the picture response.
		            getPicture(apiHelper);
		            if ((name != null) && (loggedInAsTxt != null) && (myNameEditTxt != null)) {
						final String userName = name;
		            	loggedInAsTxt.post(new Runnable() {
							@Override
							public void run() {
								loggedInAsTxt.setText("Logged in as " + userName);
								myNameEditTxt.setText(userName);
							}
						});
			        }
	        	} catch (JSONException e) {
	        		Log.e(TAG, "Error: " + e.getMessage());
	        		e.printStackTrace();
	        	}
	        }

	        @Override
	        public void onApiError(LIApiError error) {
	            // Error making GET request!
	        	Log.d(TAG, "OnAuthError: " + error.toString());
	        	// A failed profile request is reported like a failed post, through the base class
	        	// error hook.
	        	onSocialMediaRequestError(new Exception(error.toString()));
	        }
		});
	}
	
	/**
	 * Every call restarts URL shortening with a fresh counter. It returns true only when the
	 * stored session is valid, after handing its token to the session manager and loading the
	 * user.
	 */
	private boolean isLogged() {
		LISession session = LISessionManager.getInstance(getApplicationContext()).getSession();
		boolean isValid = session.isValid(); 
		
		shortenUrlAttemptCnt = 0;
		shortenUrl(getExternalArticleUrl_Regular());
		
		if (isValid) {
			Log.d(TAG, "Is logged");
			// Re-initialises the manager with the stored token so later APIHelper requests run
			// under this session.
			LISessionManager.getInstance(getApplicationContext()).init(session.getAccessToken());
			initUser();
			return true;
		} else {
			// Starts login at most once until onDestroy clears the flag, so later resumes or a
			// logout do not reopen it.
			if (triedLogin == false) {
				// show login dialog
				triedLogin = true;
				login();
			}
		}
		
		return false;
	}
	
	boolean triedLogin = false;
	
	/**
	 * Requests basic-profile read and share write scopes. Success loads the user. Any error is
	 * reported, and a user cancel also closes the activity.
	 */
	private void login() {
		LISessionManager.getInstance(getApplicationContext()).init(LinkedInActivityBase.this, buildScope(), new AuthListener() {
	        @Override
	        public void onAuthSuccess() {
	            // Authentication was successful.  You can now do
	            // other calls with the SDK.
	        	Log.d(TAG, "OnAuthSuccess");
	        	onSocialMediaEngineReady();
	        	initUser();
	        }

	        @Override
	        public void onAuthError(LIAuthError error) {
	            // Handle authentication errors
	        	Log.d(TAG, "OnAuthError: " + error.toString());
	        	onSocialMediaRequestError(new Exception(error.toString()));
	        	if (error.getErrorCode() == LIAppErrorCode.USER_CANCELLED) {
	        		//Finish this Activity. Means the user has cancelled the login
	        		finish();
	        	}
	        }
	    }, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		// Passes every activity result to the SDK, which is how the login started in login()
		// reaches its AuthListener.
		LISessionManager.getInstance(getApplicationContext()).onActivityResult(this, requestCode, responseCode, data);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only logs signature hashes; it has no effect on the screen.
		generatePackageHash();
	}

	@Override
	public int getLayoutResId() {
		return R.layout.comments;
	}
	
	@Override
	protected String getSocialMediaName() {
		return "LinkedIn";
	}

	@Override
	protected int getLogoImgRes() {
		return R.drawable.linkedin_logo_small;
	}
	
	@Override
	protected String getPostToSocialMediaLabel() {
		return "Post to LinkedIn";
	}
	
	@Override
	protected void initSocialMediaEngine() {
		// Do Nothing
	}

	@Override
	protected void onLogoutClicked() {
		// After clearing the session, isLogged sees it as invalid and reopens login only if
		// triedLogin is still false.
		LISessionManager.getInstance(getApplicationContext()).clearSession();
		loggedInAsTxt.post(new Runnable() {
			@Override
			public void run() {
				loggedInAsTxt.setText("Logged in as ");
				myNameEditTxt.setText("");
			}
		});
		isLogged();
		showReLoginInformationDialog();
	}

	@Override
	protected void onCancelClicked() {
		finish();
	}

	@Override
	protected void onSubmitClicked() {
		// Clears all four done/failed flags so this submission's CMS and LinkedIn results start
		// from a clean state.
		cmsRequestDone = false;
		cmsRequestFailed = false;
		socialMediaRequestDone = false;
		socialMediaRequestFailed = false;
		showProgressDialog("", "Sending...");
		
		// The CMS request is always sent; getPostToCms is passed along as an argument instead of
		// gating the call.
		sendCommentToCms(getArticleGuid(), getSocialMediaName(), getCmsDisplayUserName(), getPictureId(),
		                                          getLocation(), getCommentText(),
		                                          getPostToCms(), profileImage);
		// The LinkedIn share is made only when the user chose to post to social media.
		if (getPostToSocialMedia()) {
			postToLinkedIn();
		}
	}

	@Override
	protected void onSocialMediaEngineReady() {
	//Not relevant in LI case
	}
	
	/**
	 * Builds the share body and POSTs it to the shares endpoint. With no article nothing is sent
	 * and neither completion nor error is reported.
	 */
	private void postToLinkedIn() {
		if (article != null) {
		    // free text is quoted so that quotes or line breaks keep the JSON valid
		    final String jsonStrV2 = "{ \n" +
				"   \"comment\":" + JSONObject.quote(getCommentText()) + "," +
				"   \"visibility\":{" +
				"       \"code\":\"anyone\"" +
				"   }," +
				"   \"content\":{" +
				"       \"title\":" + JSONObject.quote(getArticleLinkText()) + "," +
				"      \"description\":\"\"," +
 				"      \"submitted-url\":\"" + getExternalArticleUrl() + "\"," +
				"      \"submitted-image-url\":\"" + Uri.parse(getArticleImageUrl()) + "\"" +
				"   }" +
		    	"}";
		    Log.d(TAG, "Article link: " + getExternalArticleUrl());
		    Log.d(TAG, "Image link: " + Uri.parse(getArticleImageUrl()));
			APIHelper apiHelper = APIHelper.getInstance(getApplicationContext());
			apiHelper.postRequest(this, shareUrl, jsonStrV2, new ApiListener() {
		        @Override
		        public void onApiSuccess(ApiResponse result) {
		            // Success!
		        	Log.d(TAG, "OnApiSuccess: " + result.toString());
		        	onSocialMediaRequestComplete();
		        }

		        @Override
		        public void onApiError(LIApiError error) {
		            // Error making POST request!
		        	Log.d(TAG, "Error: " + error.toString());
		        	onSocialMediaRequestError(new Exception(error.toString()));
		        }
			});
		}
	}
	
	/**
	 * Without an article the text ends in "article - " with no title.
	 */
	@Override
	protected String getArticleLinkText() {
		if (article != null)
			return VarsBase.socialMedia_PublisherName + " article - " + article.getTitle();
		else
			return VarsBase.socialMedia_PublisherName + " article - ";
	}
	
	@Override
	protected String getExternalArticleUrl() {
		// An empty shortened string counts as missing, so the regular URL is used.
		if ((externalArticleUrlShortened != null) && 
			(externalArticleUrlShortened.length() > 0)) {
			return externalArticleUrlShortened;
		} else {
			return getExternalArticleUrl_Regular();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-checks the session on every resume, which also restarts URL shortening each time.
		isLogged();
	}
	
	/**
	 * For each signing certificate of the package named by VarsBase.consumerName, it logs the
	 * package name and the Base64 SHA digest. A missing package or algorithm is only logged.
	 */
	void generatePackageHash() {
		try {
            PackageInfo info = getPackageManager().getPackageInfo(
            		VarsBase.consumerName,
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG, "Package name: " + info.packageName);
                Log.d(TAG, "Package hash: " + 
                		Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (PackageManager.NameNotFoundException e) {
        	Log.d(TAG, e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
        	Log.d(TAG, e.getMessage(), e);
        }
	}

	@Override
    protected void onDestroy() {
		// Lets a newly created activity try login again.
		triedLogin = false;
		super.onDestroy();
	}

	/**
	 * Keeps the short URL only while an article is set, but dismisses the progress dialog in both
	 * cases.
	 */
	protected void onUrlShortenComplete(String shortUrl) {
		if (article != null) {
			externalArticleUrlShortened = shortUrl;
		}
		dismissProgressDialog();
	}

	/**
	 * Retries automatically while fewer than two attempts have been made. For example, attempt 1
	 * sets the count to 1 and fails, the retry sets it to 2 and fails, and the dialog appears.
	 * Retry from the dialog does not reset the count, so each further failure shows the dialog
	 * again.
	 */
	protected void onUrlShortenError() {
		if (shortenUrlAttemptCnt < 2) {
			shortenUrl(getExternalArticleUrl_Regular());
		} else {
			new AlertDialog.Builder(LinkedInActivityBase.this)
				.setTitle(getSocialMediaName())
				.setMessage("Can't to connect to " + getSocialMediaName() + ".")
				.setIcon(android.R.drawable.ic_dialog_alert)
				 .setPositiveButton("Retry",
						 new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						shortenUrl(getExternalArticleUrl_Regular());
						showProgressDialog("", "Loading...");
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel clears flags, opens the current issue and closes this screen.
						clearFlags();
						openCurrentIssue();
						finish();
					}
				})
				.setCancelable(false)
				.show();
			// Hides the progress dialog, including the one shown by an earlier Retry.
			dismissProgressDialog();
		}
	}

	/**
	 * The network call runs on a new thread, and its result is handed back to the UI thread. An
	 * empty reply counts as failure.
	 */
	protected void shortenUrl(final String longUrl) {
		Thread loginThread = new Thread(new Runnable() {
			public void run() {
				// Counted before the request, so the retry check sees this attempt even if it
				// fails.
				shortenUrlAttemptCnt++;
				String requestUrl = getResources().getString(R.string.short_url_api) + longUrl;
				try {
					// If encoding fails, the raw URL set on the line above is used.
					requestUrl = getResources().getString(R.string.short_url_api) + URLEncoder.encode(longUrl, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Log.e(TAG, "Error: " + e.getMessage());
				}
				final String shortUrl = HttpConnection.shortUrl(requestUrl).toString();
				
				if (shortUrl.isEmpty()) {
					// Error
					runOnUiThread(new Runnable() {
						public void run() {
							onUrlShortenError();
						}
					});
				} else {
					// OK
					runOnUiThread(new Runnable() {
						public void run() {
							onUrlShortenComplete(shortUrl);
							}
					});
				}
			}
		}
		);
		loginThread.start();
	}
}
