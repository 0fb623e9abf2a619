/*
 * Drives a Facebook login and link-share flow on top of the comments screen from
 * CommentsActivityBase. onCreate picks the app id, initializes the SDK and a callback manager, and
 * then calls init. init registers login and share callbacks, a profile tracker and a token
 * tracker, and calls performPublish with no action, so a publish-permission login starts unless a
 * token with that permission already exists. A requested action waits in pendingAction until such
 * a token is present. handlePendingAction then clears it and, for a status update, shares the
 * article link, while onActivityResult must forward results to the callback manager for any of
 * these callbacks to fire.
 */
package com.bramelin.reader.socialMedia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.bramelin.reader.application.R;
import com.bramelin.reader.lib.model.VarsBase;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class FacebookActivityBase extends CommentsActivityBase {

    private static final String TAG = FacebookActivityBase.class.getSimpleName();
    /**
     * Compared in isAccessTokenValid as the text "facebookErrorCode:190" inside the error message,
     * after whitespace is stripped.
     */
    private static final int    FACEBOOK_UNAUTHORIZED = 190;
    /**
     * The only permission requested at login and the only one hasPublishPermission counts;
     * PERMISSION_PUBLIC is only logged.
     */
    private static final String PERMISSION = "publish_actions";
    private static final String PERMISSION_PUBLIC = "public_profile";

    /**
     * handlePendingAction treats POST_PHOTO like NONE, so only POST_STATUS_UPDATE leads to any
     * work.
     */
    private enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE
    }

    /**
     * Activity-private preferences: login success stores the token string and its expiry in epoch
     * milliseconds, and logout removes both keys.
     */
    private SharedPreferences   mPrefs;
    private CallbackManager             callbackManager;
    private ProfileTracker              profileTracker;
    private ShareDialog                 shareDialog;
    FacebookAccessTokenTracker tokenTracker;
    // This fields can't be final
    private boolean                     canPresentShareDialog;
    /**
     * Shared by the login callback, profile tracker and submit path: performPublish sets it,
     * handlePendingAction resets it before running, and postStatusUpdate sets it again when it
     * cannot share yet.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Stays empty until updateUI sees a profile; it is sent with every CMS comment either way.
     */
    private String        profileImage  = "";

    /**
     * Registered on the share dialog and also passed to ShareApi.share, so both share routes
     * report here.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d(TAG, "Canceled");
            clearFlags();
            finish();
        }

        @Override
        public void onError(FacebookException error) {
            Log.d(TAG, String.format("Error: %s", error.toString()));
            // For the unauthorized code, isAccessTokenValid shows the validation alert instead and
            // no failure is reported; that alert's OK button logs out.
            if (isAccessTokenValid(error)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        socialMediaRequestFaild();
                    }
                });
            }
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d(TAG, "Success!");
            socialMediaRequestSucceeded();
        }
    };

    /**
     * Reads and clears the action before dispatching, so a later call from the profile tracker
     * does not repeat it. Example: POST_STATUS_UPDATE with no share dialog and no profile yet
     * makes postStatusUpdate park the action again, and the next profile change retries it.
     */
    private void handlePendingAction() {
        final PendingAction previouslyPendingAction = pendingAction;
        // These actions may re-set pendingAction if they are still pending, but we assume they
        // will succeed.
        pendingAction = PendingAction.NONE;

        switch (previouslyPendingAction) {
            case NONE:
                break;
            case POST_PHOTO:
                break;
            case POST_STATUS_UPDATE:
                postStatusUpdate();
                break;
        }
    }

    private boolean hasPublishPermission() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Log.d(TAG, "AccessToken: " + accessToken);
        Log.d(TAG, "PERMISSION: " + (accessToken != null && accessToken.getPermissions().contains(PERMISSION)));
        Log.d(TAG, "PERMISSION PUBLIC: " + (accessToken != null && accessToken.getPermissions().contains(PERMISSION_PUBLIC)));
        // Only the publish permission counts, so a token holding only public_profile returns false. Both
        // checks return false when there is no current token.
        return accessToken != null && accessToken.getPermissions().contains(PERMISSION);
    }

    /**
     * Relies on callbackManager having been created in onCreate first; the initial performPublish
     * runs before the token tracker exists.
     */
    private void init() {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            private void showAlert() {
                new AlertDialog.Builder(FacebookActivityBase.this)
                        .setTitle(R.string.cancelled)
                        .setMessage(R.string.permission_not_granted)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "OnCancel");

                // A cancelled login keeps the screen open only if an older token survives;
                // otherwise the app goes to the current issue and closes this activity.
                if (AccessToken.getCurrentAccessToken() != null) {
                    updateUI();
                } else {
                    openCurrentIssue();
                    finish();
                }
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d(TAG, "OnError: " + exception.getMessage());
                // An authorization error while an action waits shows the permission alert and
                // drops the action; every other error shows a generic error dialog.
                if (pendingAction != PendingAction.NONE && exception instanceof FacebookAuthorizationException) {
                    showAlert();
                    pendingAction = PendingAction.NONE;
                } else {
                    showResult(getResources().getString(R.string.error), "Something went wrong!");
                }
            }

            @Override
            public void onSuccess(LoginResult loginResult) {

                Log.d(TAG, "OnSuccess login");

                // commit writes synchronously, so the token is stored before the pending action
                // runs.
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("access_token",
                        loginResult.getAccessToken().getToken());
                editor.putLong("access_expires",
                        loginResult.getAccessToken().getExpires().getTime());
                editor.commit();

                handlePendingAction();

            }
        });

        // Can we present the share dialog for regular links?
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(
                callbackManager,
                shareCallback);

        // Computed once here; postStatusUpdate uses it to choose between the dialog and a direct
        // API share.
        canPresentShareDialog = ShareDialog.canShow(
                ShareLinkContent.class);

        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(
                    Profile oldProfile,
                    Profile currentProfile) {

                Log.d(TAG, "OnCurrentProfileChanged");
                updateUI();
                // It's possible that we were waiting for Profile to be populated in order to
                // post a status update.
                handlePendingAction();
            }
        };

        Log.d(TAG, "Before publish");

        performPublish(PendingAction.NONE, canPresentShareDialog);

        tokenTracker = new FacebookAccessTokenTracker(this);
        tokenTracker.startTracking();
    }

    private boolean isAccessTokenValid(FacebookException error) {
        boolean isValid = true;

        // Removing whitespace lets "facebookErrorCode: 190" match as well as
        // "facebookErrorCode:190".
        if (StringUtils.deleteWhitespace(error.getMessage()).contains("facebookErrorCode:" + FACEBOOK_UNAUTHORIZED)) {
            isValid = false;

            showValidationAlert();
        }

        return isValid;
    }

    /**
     * Detects the native app by asking PackageManager for its application info; any exception is
     * logged and counts as not installed.
     */
    private boolean isFacebookInstalled() {

        try {
            getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }

        return false;
    }

    /**
     * Records the action, and updates the UI only when a token exists. Without one, a login asking
     * for publish permission always starts. The allowNoToken
     * argument is not read here.
     */
    private void performPublish(PendingAction action, boolean allowNoToken) {
        Log.d(TAG, "get current token");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Log.d(TAG, "get access token: " + accessToken);
        if (accessToken != null) {
            pendingAction = action;
            Log.d(TAG, "Before UI update");
            updateUI();
            Log.d(TAG, "Check permission");
            if (hasPublishPermission()) {
                // We can do the action right away.
                handlePendingAction();
                return;
            } else {
                // We need to get new permissions, then complete the action when we get called back.
                Log.d(TAG, "Login");
                LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList(PERMISSION));
            }
        } else {
            pendingAction = action;
            LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList(PERMISSION));
        }
    }

    /**
     * Does nothing without an article. The dialog is preferred, a direct API share needs both a
     * loaded profile and publish permission, and otherwise the action is parked for the profile
     * tracker.
     */
    private void postStatusUpdate() {
        if (article != null) {
            Profile profile = Profile.getCurrentProfile();
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(getArticleLinkText())
                    .setContentDescription(getCommentText())
                    .setContentUrl(Uri.parse(getExternalArticleUrl()))
                    .setImageUrl(Uri.parse(getArticleImageUrl()))
                    .build();

            if (canPresentShareDialog) {

                shareDialog.show(linkContent);
            } else if (profile != null && hasPublishPermission()) {

                ShareApi.share(linkContent, shareCallback);
            } else {

                pendingAction = PendingAction.POST_STATUS_UPDATE;
            }
        }
    }

    private void showResult(String title, String alertMessage) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(alertMessage)
                .setPositiveButton(R.string.ok, null)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearFlags();
                        finish();
                    }
                })
        .show();
    }

    private void showValidationAlert() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.access_token_validation)
                .setMessage(R.string.access_token_error)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onLogoutClicked();
                    }
                }).show();
    }

    /**
     * Without a current profile nothing changes. The name and views are set through post on
     * loggedInAsTxt, and only when the first name and both views are non-null, which is also the
     * only place onSocialMediaEngineReady is reached.
     */
    private void updateUI() {
        final Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            profileImage = profile.getProfilePictureUri(100, 100).toString();
            final String userName = profile.getFirstName();
            currentUserId = profile.getId();
            if (userName != null && loggedInAsTxt != null && myNameEditTxt != null) {
                loggedInAsTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        loggedInAsTxt.setText("Logged in as " + userName);
                        myNameEditTxt.setText(userName);
                        onSocialMediaEngineReady();
                    }
                });
            }
        }
    }

    @Override
    protected String getArticleLinkText() {
        // Without an article the title is just the publisher name followed by " article - ".
        if (article != null) {
            return VarsBase.socialMedia_PublisherName + " article - " + article.getTitle();
        } else {
            return VarsBase.socialMedia_PublisherName + " article - ";
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.comments;
    }

    @Override
    protected int getLogoImgRes() {
        return R.drawable.facebook_logo_small;
    }

    @Override
    protected String getPostToSocialMediaLabel() {
        return "Post to my Facebook wall";
    }

    @Override
    protected String getSocialMediaName() {
        return "Facebook";
    }

    @Override
    protected void initSocialMediaEngine() {
        Log.d(TAG, "MediaEngine");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "OnResult");
        // Without this call the login and share callbacks registered in init are never invoked.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCancelClicked() {
        Log.d(TAG, "CancelCliked");
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dynamic config id is used only when that config is enabled, valid, turned on for
        // Facebook and holds a non-empty id. Example: a valid, enabled config with an empty id
        // falls back to the static id.
        if(VarsBase.useDynamicConfigFile
                && readerLibApplication.dynamicConfigFile != null
                && readerLibApplication.dynamicConfigFile.isValid()) {
            if (readerLibApplication.dynamicConfigFile.getSocialMediaFacebookEnable()) {
                if (TextUtils.isEmpty(readerLibApplication.dynamicConfigFile.getSocialMediaFacebookAppId())) {
                    FacebookSdk.setApplicationId(VarsBase.socialMedia_FacebookAppId);
                } else {
                    FacebookSdk.setApplicationId(readerLibApplication.dynamicConfigFile.getSocialMediaFacebookAppId());
                }
            } else {
                FacebookSdk.setApplicationId(VarsBase.socialMedia_FacebookAppId);
            }
        } else {
            FacebookSdk.setApplicationId(VarsBase.socialMedia_FacebookAppId);
        }
        // The application id is set before sdkInitialize so the SDK starts with the chosen id.
        FacebookSdk.sdkInitialize(getApplicationContext());
        mPrefs = getPreferences(MODE_PRIVATE);
        callbackManager = CallbackManager.Factory.create();

        Log.d(TAG, "OnCreate");
        init();
    }

    @Override
    protected void onDestroy() {

        // The null checks cover trackers that were never created.
        if (tokenTracker != null) {
            tokenTracker.stopTracking();
        }

        if (profileTracker != null) {
            profileTracker.stopTracking();
        }

        super.onDestroy();
    }

    @Override
    protected void onLogoutClicked() {

        Log.d(TAG, "Logout");

        // Clears the stored token before logging out. The following performPublish then finds no
        // token and starts a fresh publish login, and the re-login information dialog is shown
        // only when the native app is installed.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove("access_token");
        editor.remove("access_expires");
        editor.commit();

        LoginManager.getInstance().logOut();
        performPublish(PendingAction.NONE, false);

        if(isFacebookInstalled()) {
            showReLoginInformationDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    protected void onSocialMediaEngineReady() {
        Log.d(TAG, "EngineReady");

    }

    @Override
    protected void onSubmitClicked() {
        // Resets all four request flags before a new round. The CMS comment is always sent, and
        // the Facebook share runs only when posting to social media is selected.
        cmsRequestDone = false;
        cmsRequestFailed = false;
        socialMediaRequestDone = false;
        socialMediaRequestFailed = false;

        sendCommentToCms(getArticleGuid(), getSocialMediaName(), getCmsDisplayUserName(), getPictureId(),
                getLocation(), getCommentText(), getPostToCms(), profileImage);
        if (getPostToSocialMedia()) {
            performPublish(PendingAction.POST_STATUS_UPDATE, canPresentShareDialog);
        }
    }
}
