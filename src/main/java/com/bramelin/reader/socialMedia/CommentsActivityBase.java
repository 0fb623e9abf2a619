/*
 * Base Android activity where a user writes a comment on the selected article and sends it to the
 * article's CMS, to a social network, or to both. onCreate binds the layout views. It wires the
 * comment field to a remaining-character counter and to the submit button's enabled state, and it
 * links the two destination checkboxes. Subclasses supply the network name, logo and layout. They
 * also run the login engine and the requests, and report results through the onCmsRequest… and
 * onSocialMediaRequest… callbacks. Four shared flags record which requests finished or failed, so
 * the success dialog waits for every chosen destination. The result dialogs clear flags, reopen
 * the current issue and finish the activity.
 */
package com.bramelin.reader.socialMedia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.HttpConnection;

public abstract class CommentsActivityBase extends ReaderActivityBase
{
  static final String TAG = CommentsActivityBase.class.getSimpleName();
  protected ScrollView mainScrollView = null;
  protected TextView articleTitleTxt = null;
  protected EditText commentEditTxt = null;
  protected Button submitBtn = null;
  protected Button cancelBtn = null;
  protected TextView postToSocialMediaTxt = null;
  protected CheckBox postToSocialMediaChB = null;
  protected CheckBox postToArticleChB = null;
  protected EditText myNameEditTxt = null;
  protected EditText myLocationEditTxt = null;
  protected ImageView socialMediaLogoImg = null;
  protected CheckBox showPictureChB = null;
  protected ContentArticle article;
  protected TextView loggedInAsTxt = null;
  protected TextView changeAccountTxt = null;
  /**
   * Completion and failure flags for the two requests, set only by the cmsRequest… and
   * socialMediaRequest… handlers; each handler reads the other request's flags to decide whether
   * to show a dialog.
   */
  protected boolean cmsRequestDone = false;
  protected boolean cmsRequestFailed = false;
  protected boolean socialMediaRequestDone = false;
  protected boolean socialMediaRequestFailed = false;
  /**
   * User id of the logged-in social account; getPictureId returns it when the picture checkbox is
   * checked.
   */
  protected String currentUserId;
  /**
   * Comment length limit read during onCreate, so a subclass must set it before onCreate reaches
   * the filter setup; 0 or below means no length filter and a hidden counter.
   */
  protected int maxCommentLenght = 0;
  protected TextView leftCharsCntTxt;
  protected RelativeLayout leftCharsRL;

  /**
   * Requires a non-null article. A non-empty image URL gets a 300x300 size query appended, e.g.
   * ".../a.jpg" becomes ".../a.jpg?w=300&h=300"; a null or empty URL yields the fixed placeholder
   * address.
   */
  protected String getArticleImageUrl()
  {
    if ( (article.getImageUrl() != null && article.getImageUrl().length() > 0) )
    {
      return article.getImageUrl() + "?w=300&h=300";
    }
    else
    {
      return "http://noimg12432434.com";
    }
  }

  @Override
  protected boolean useFullScreenMode()
  {
    return false;
  }

  protected abstract String getSocialMediaName();

  protected abstract int getLogoImgRes();

  private String getCMSPostPopupAlertMessage()
  {
    return "Your comment has been sent and is waiting to be approved.";
  }

  private String getNoCMSPostPopupAlertMessage()
  {
    return "Your comment has been sent!";
  }

  /**
   * Safe to call from any thread because it posts to the UI thread. The message is chosen from the
   * CMS checkbox as it stands when the dialog is built. The dialog can't be cancelled, so OK is
   * its only exit.
   */
  private void showSuccessAlertDialog()
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        String msg = "";
        if ( getPostToCms() )
        {
          msg = getCMSPostPopupAlertMessage();
        }
        else
        {
          msg = getNoCMSPostPopupAlertMessage();
        }

        AlertDialog alertDialog = new AlertDialog.Builder(CommentsActivityBase.this).setTitle("Comment sent")
            .setMessage(msg).setIcon(android.R.drawable.ic_dialog_info)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                CommentsActivityBase.this.clearFlags();
                CommentsActivityBase.this.openCurrentIssue();
                CommentsActivityBase.this.finish();
              }
            }).setCancelable(false).show();
      }
    });

  }

  /**
   * Builds the dialog directly without posting to the UI thread, so the caller must already be on
   * it; sendCommentToCms delivers its results there.
   */
  private void showFailedAlertDialog()
  {
    AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("Connection failed")
        .setMessage("Unable to post comment.").setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            CommentsActivityBase.this.clearFlags();
            CommentsActivityBase.this.openCurrentIssue();
            CommentsActivityBase.this.finish();
          }
        }).setCancelable(false).show();
  }

  /**
   * Unlike the result dialogs, back navigation reopens the issue without calling clearFlags.
   */
  @Override
  public void onBackPressed()
  {
    openCurrentIssue();
    this.finish();
  }

  protected abstract void onSubmitClicked();

  protected abstract void onCancelClicked();

  protected abstract String getPostToSocialMediaLabel();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Marks the shared application state as being in the social media flow, and takes the article
    // selected elsewhere in the app as the one being commented on.
    this.readerLibApplication.isSocialMedia = true;
    this.article = this.readerLibApplication.currentSelectedArticle;
    // The subclass layout must contain the comment field and the counter container, since both are
    // used below without a null check.
    this.setContentView(this.getLayoutResId());
    this.mainScrollView = (ScrollView) this.findViewById(R.id.comments_scrollView);

    this.articleTitleTxt = (TextView) this.findViewById(R.id.comments_articleTitleTxt);
    if ( this.articleTitleTxt != null && this.article != null )
    {
      this.articleTitleTxt.setText(article.getTitle());
    }

    this.commentEditTxt = (EditText) this.findViewById(R.id.comments_commentEditTxt);

    this.commentEditTxt.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void afterTextChanged(Editable s)
      {

        // Counter shows the characters left, e.g. a limit of 140 with 25 typed shows 115.
        if ( leftCharsCntTxt != null && maxCommentLenght > 0 && s != null )
        {
          int diff = maxCommentLenght - s.length();
          String msg = diff + "";
          leftCharsCntTxt.setText(msg);
        }
        if ( CommentsActivityBase.this.submitBtn != null && s != null )
        {
          // Submit is enabled only while the comment is non-empty.
          CommentsActivityBase.this.submitBtn.setEnabled(s.length() > 0);
        }
      }
    });

    // The length filter caps both typed and pasted text at the limit; it replaces any filters the
    // layout had set on the field.
    if ( maxCommentLenght > 0 )
    {
      InputFilter[] FilterArray = new InputFilter[1];
      FilterArray[0] = new InputFilter.LengthFilter(maxCommentLenght);
      this.commentEditTxt.setFilters(FilterArray);
    }

    this.socialMediaLogoImg = (ImageView) this.findViewById(R.id.comments_socialMediaLogoImg);
    if ( this.socialMediaLogoImg != null )
    {
      this.socialMediaLogoImg.setImageResource(this.getLogoImgRes());
    }

    this.submitBtn = (Button) this.findViewById(R.id.comments_submitBtn);
    if ( this.submitBtn != null )
    {

      this.submitBtn.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          onSubmitClicked();
        }
      });

      // The watcher fires only on later edits, so the initial enabled state is set here from the
      // current text.
      int length = 0;
      if ( this.commentEditTxt != null && this.commentEditTxt.getText() != null )
      {
        length = this.commentEditTxt.getText().length();
      }
      this.submitBtn.setEnabled(length > 0);
    }

    this.cancelBtn = (Button) this.findViewById(R.id.comments_cancelBtn);
    if ( this.cancelBtn != null )
    {
      this.cancelBtn.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          // Cancel reopens the current issue before handing control to the subclass.
          CommentsActivityBase.this.openCurrentIssue();
          CommentsActivityBase.this.onCancelClicked();
        }
      });
    }

    this.postToSocialMediaTxt = (TextView) this.findViewById(R.id.comments_postToSocialMediaTxt);
    if ( this.postToSocialMediaTxt != null )
    {
      this.postToSocialMediaTxt.setText(this.getPostToSocialMediaLabel());
    }

    this.postToSocialMediaChB = (CheckBox) this.findViewById(R.id.comments_postToSocialMediaChB);

    if ( this.postToSocialMediaChB != null )
    {
      // Unchecking the social destination forces the article destination on, so the user can't
      // clear both boxes; the article checkbox does the same in reverse.
      this.postToSocialMediaChB.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener()
      {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
          if ( !isChecked && CommentsActivityBase.this.postToArticleChB != null )
          {
            CommentsActivityBase.this.postToArticleChB.setChecked(true);
          }
        }
      });

    }

    this.postToArticleChB = (CheckBox) this.findViewById(R.id.comments_postToArticleChB);
    if ( this.postToArticleChB != null )
    {
      this.postToArticleChB.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener()
      {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
          if ( !isChecked && CommentsActivityBase.this.postToSocialMediaChB != null )
          {
            CommentsActivityBase.this.postToSocialMediaChB.setChecked(true);
          }
        }
      });
    }

    this.myNameEditTxt = (EditText) this.findViewById(R.id.comments_myNameEditTxt);
    this.myLocationEditTxt = (EditText) this.findViewById(R.id.comments_myLocationEditTxt);
    this.loggedInAsTxt = (TextView) this.findViewById(R.id.comments_loggedInAsTxt);
    this.changeAccountTxt = (TextView) this.findViewById(R.id.comments_changeAccountTxt);
    if ( this.changeAccountTxt != null )
    {
      this.changeAccountTxt.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          CommentsActivityBase.this.onLogoutClicked();
        }
      });
    }
    this.showPictureChB = (CheckBox) this.findViewById(R.id.comments_showPictureChB);

    this.leftCharsRL = (RelativeLayout) this.findViewById(R.id.comments_LeftRL);
    this.leftCharsCntTxt = (TextView) this.findViewById(R.id.comments_leftCharsCntTxt);
    // The character-counter row is hidden when no limit is set.
    leftCharsRL.setVisibility(maxCommentLenght <= 0 ? View.INVISIBLE : View.VISIBLE);

  }

  protected abstract void onSocialMediaEngineReady();

  protected abstract void onLogoutClicked();

  protected abstract void initSocialMediaEngine();

  /**
   * Shows a non-cancellable dialog on the UI thread and dismisses the progress dialog. Retry calls
   * initSocialMediaEngine again; Cancel finishes without clearing flags or reopening the issue.
   */
  protected void onInitSocialMediaEngineError()
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        String title = CommentsActivityBase.this.getSocialMediaName();
        String msg = "Can't connect to " + CommentsActivityBase.this.getSocialMediaName() + ".";


        AlertDialog alertDialog = new AlertDialog.Builder(CommentsActivityBase.this).setTitle(title).setMessage(msg)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton("Retry", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                CommentsActivityBase.this.initSocialMediaEngine();
              }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                CommentsActivityBase.this.finish();
              }
            }).setCancelable(false).show();

        CommentsActivityBase.this.dismissProgressDialog();
      }
    });

  }

  /**
   * Logs the exception, or an error line when it is null, then shows the same retry dialog as the
   * no-argument version.
   */
  protected void onInitSocialMediaEngineError(Exception ex)
  {
    if ( ex != null )
    {
      Log.d(TAG, "Error: " + ex.getMessage());
      ex.printStackTrace();
    }
    else
    {
      Log.e(TAG, "onInitSocialMediaEngineError with ex==null");
    }
    onInitSocialMediaEngineError();
  }

  /**
   * Not posted to the UI thread, so it must be called from there. Login restarts the engine;
   * Cancel clears flags and finishes.
   */
  protected void onInitSocialMediaEngineCancelled()
  {
    String title = "Login to " + getSocialMediaName();
    String msg = "You must log in to " + getSocialMediaName() + " to continue.";

    AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton("Login", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            CommentsActivityBase.this.initSocialMediaEngine();
          }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            CommentsActivityBase.this.clearFlags();
            CommentsActivityBase.this.finish();
          }
        }).setCancelable(false).show();

    this.dismissProgressDialog();
  }

  /**
   * The complete and error hooks below route to the state handlers; the exception passed to the
   * error hooks is not used there.
   */
  protected void onSocialMediaRequestComplete()
  {
    socialMediaRequestSucceeded();
  }

  protected void onSocialMediaRequestError(Exception ex)
  {
    socialMediaRequestFaild();
  }

  protected void onCmsRequestComplete()
  {
    cmsRequestSucceeded();
  }

  protected void onCmsRequestError(Exception ex)
  {
    cmsRequestFaild();
  }

  /**
   * The success dialog appears here only if the CMS was chosen and the social post was either not
   * chosen or has already succeeded. Otherwise socialMediaRequestSucceeded shows it when that
   * request finishes, so with both chosen whichever succeeds last shows the dialog.
   */
  protected void cmsRequestSucceeded()
  {
    this.cmsRequestDone = true;
    if ( this.getPostToCms() && (!this.getPostToSocialMedia() || (this.socialMediaRequestDone && !this.socialMediaRequestFailed)) )
    {
      this.dismissProgressDialog();
      this.showSuccessAlertDialog();
    }
  }

  protected void socialMediaRequestSucceeded()
  {
    this.socialMediaRequestDone = true;

    // The analytics action comes from the network name prefix; a name starting with none of the
    // three prefixes, or a null article, sends no event.
    String eventName = this.getSocialMediaName();
    String action = null;

    if ( null != eventName )
    {
      if ( eventName.startsWith("Facebook") )
      {
        action = "Facebook success";
      }
      else if ( eventName.startsWith("Twitter") )
      {
        action = "Twitter success";
      }
      else if ( eventName.startsWith("LinkedIn") )
      {
        action = "LinkedIn success";
      }
    }

    if ( (null != action) && (null != this.article) )
    {
      this.readerLibApplication.analyticsManager.trackEventLinkClickOnArticle(article, action, "");
    }

    // Shows success when the CMS was not chosen or its request has already succeeded. A CMS
    // failure sets only cmsRequestFailed, so no success dialog follows it.
    if ( (!this.getPostToCms() || (this.cmsRequestDone && !this.cmsRequestFailed)) )
    {
      this.dismissProgressDialog();
      this.showSuccessAlertDialog();
    }
  }

  /**
   * Shows the failure dialog unless the social request already failed and showed one, so two
   * failures yield a single dialog; socialMediaRequestFaild mirrors this.
   */
  protected void cmsRequestFaild()
  {
    cmsRequestFailed = true;
    if ( !socialMediaRequestFailed )
    {
      this.dismissProgressDialog();
      showFailedAlertDialog();
    }
  }

  protected void socialMediaRequestFaild()
  {
    this.socialMediaRequestFailed = true;
    if ( !cmsRequestFailed )
    {
      this.dismissProgressDialog();
      showFailedAlertDialog();
    }
  }

  /**
   * The three getters below dereference their views directly, so the layout must provide the
   * location, name and comment fields before they are called.
   */
  protected String getLocation()
  {
    return this.myLocationEditTxt.getText().toString();
  }

  protected String getCmsDisplayUserName()
  {
    return this.myNameEditTxt.getText().toString();
  }

  protected String getCommentText()
  {
    return this.commentEditTxt.getText().toString();
  }

  /**
   * A layout without this checkbox counts as not posting to the CMS; getPostToSocialMedia applies
   * the same rule to its own checkbox.
   */
  protected Boolean getPostToCms()
  {
    if ( this.postToArticleChB != null )
    {
      return this.postToArticleChB.isChecked();
    }
    else
    {
      return false;
    }
  }

  protected Boolean getPostToSocialMedia()
  {
    if ( this.postToSocialMediaChB != null )
    {
      return this.postToSocialMediaChB.isChecked();
    }
    else
    {
      return false;
    }
  }

  protected String getExternalArticleUrl()
  {
    return getExternalArticleUrl_Regular();
  }

  /**
   * Fills the shared URL template with the article guid and title in that order; without an
   * article the URL is empty.
   */
  protected String getExternalArticleUrl_Regular()
  {
    String url = "";
    if ( article != null )
    {
      url = String.format(VarsBase.socialMedia_ArticleUrlTemplate, getArticleGuid(), article.getTitle());
    }

    return url;
  }

  /**
   * Takes the last path segment of the article URL, e.g. ".../articles/abc123" gives "abc123".
   * String.split drops trailing empty strings, so ".../abc123/" gives the same result.
   */
  protected String getArticleGuid()
  {
    if ( article != null )
    {
      String[] parts = article.getUrl().split("/");
      return parts[parts.length - 1];
    }
    return "";
  }

  protected abstract String getArticleLinkText();

  /**
   * Returns currentUserId only when the picture checkbox exists and is checked and the id is set;
   * otherwise it returns an empty string.
   */
  protected String getPictureId()
  {
    String ret = "";
    if ( showPictureChB != null )
    {
      if ( showPictureChB.isChecked() && !(currentUserId == null) )
      {
        return currentUserId;
      }
    }
    return ret;
  }

  /**
   * Choosing other content clears the selected feed and article, opens the article list and closes
   * this screen.
   */
  @Override
  public void selectItem(Content content)
  {
    super.selectItem(content);
    this.readerLibApplication.currentSelectedFeed = null;
    this.readerLibApplication.currentSelectedArticle = null;
    Intent intent = new Intent(getBaseContext(), this.readerLibApplication.getArticleListClass());
    this.startActivity(intent);
    finish();
  }

  /**
   * Runs the HTTP post on a new background thread and reports the result back on the UI thread,
   * success through onCmsRequestComplete and a false result through onCmsRequestError(null). The
   * URL is the post-comment base plus "/" plus the article id. The picture id is sent only while
   * the picture checkbox is checked, otherwise an empty string is sent.
   */
  protected void sendCommentToCms(final String articleId, final String providerName, final String actualUserId,
                                  final String displayUserName, final String userLocation, final String userText,
                                  final Boolean postToSocials, final String picureId)
  {
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          final String sendCommentUrl = VarsBase.socialMedia_PostCommentUrl + "/" + articleId;
          boolean success = false;

          if ( (CommentsActivityBase.this.showPictureChB != null) && CommentsActivityBase.this.showPictureChB.isChecked() )
          {
            success = HttpConnection.sendCommentToCMS(sendCommentUrl, articleId, providerName, actualUserId, displayUserName, userLocation, userText, postToSocials, picureId);
          }
          else
          {
            success = HttpConnection.sendCommentToCMS(sendCommentUrl, articleId, providerName, actualUserId, displayUserName, userLocation, userText, postToSocials, "");
          }


          if ( success )
          {
            CommentsActivityBase.this.runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                CommentsActivityBase.this.onCmsRequestComplete();
              }
            });
          }
          else
          {
            CommentsActivityBase.this.runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                CommentsActivityBase.this.onCmsRequestError(null);
              }
            });
          }
        }
        catch (final Exception ex)
        {
          // If the call throws, the exception is logged and the error callback runs on the UI
          // thread.
          Log.e(TAG, "Error: " + ex.getMessage());
          CommentsActivityBase.this.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              CommentsActivityBase.this.onCmsRequestError(ex);
            }
          });
        }
      }
    }).start();
  }

  /**
   * Posts to the UI thread a dialog whose text is the change_account string formatted with the
   * network name; its OK button only dismisses it.
   */
  public void showReLoginInformationDialog()
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        String msgPart = getResources().getString(R.string.change_account, getSocialMediaName());

        AlertDialog reLoginDialog = new AlertDialog.Builder(CommentsActivityBase.this).create();
        reLoginDialog.setTitle("Information");
        reLoginDialog.setMessage(msgPart);
        reLoginDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        });

        reLoginDialog.show();
      }
    });
  }

}
