/*
 * Shows one social-media comment as a list row: the text view gets "UserName: CommentText" and the
 * icon is chosen from the network name. onFinishInflate must have run before
 * decorateWithSocialMediaComment is called, because that method writes into the child views that
 * onFinishInflate looks up.
 */
package com.bramelin.reader.pageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.lib.model.ContentArticle;

public class PageViewArticleListCellCommentElement extends LinearLayout{
	public TextView commentTextView;
	public ImageView iconImageView;
	
	public PageViewArticleListCellCommentElement(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void decorateWithSocialMediaComment(ContentArticle.SocialMediaComment socialMediaComment)
	{		
		commentTextView.setText(socialMediaComment.UserName + ": " + socialMediaComment.CommentText);
		
		Resources resources = this.getResources();
		// The icon is touched only when resources are available; the text has already been set
		// either way.
		if(resources != null)
		{
			updateSocialIcon(socialMediaComment, resources);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		commentTextView = (TextView)(findViewById(R.id.commentTextView));
		iconImageView = (ImageView)(findViewById(R.id.iconImageView));
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	protected void updateSocialIcon(ContentArticle.SocialMediaComment comment, Resources resources){
		// Matching ignores case, so "Twitter" and "TWITTER" pick the same logo. Any other name,
		// including an empty one, leaves whatever icon the view already shows. SocialMediaName is
		// dereferenced here, so it must not be null.
		if(comment.SocialMediaName.equalsIgnoreCase("twitter"))
        {
        	// Resources.getDrawable(int, Theme) exists from API 21 with a null theme passed here,
        	// while older devices fall back to the deprecated single-argument form.
        	if(android.os.Build.VERSION.SDK_INT >= 21)
        		iconImageView.setImageDrawable(resources.getDrawable(R.drawable.twitter_logo_small, null));
        	else
        		iconImageView.setImageDrawable(resources.getDrawable(R.drawable.twitter_logo_small));
        }
        else if(comment.SocialMediaName.equalsIgnoreCase("facebook"))
        {
        	if(android.os.Build.VERSION.SDK_INT >= 21)
        		iconImageView.setImageDrawable(resources.getDrawable(R.drawable.facebook_logo_small, null));
        	else
        		iconImageView.setImageDrawable(resources.getDrawable(R.drawable.facebook_logo_small));
        }
        else if(comment.SocialMediaName.equalsIgnoreCase("linkedin"))
        {
        	if(android.os.Build.VERSION.SDK_INT >= 21)
        		iconImageView.setImageDrawable(resources.getDrawable(R.drawable.linkedin_logo_small, null));
        	else
        		iconImageView.setImageDrawable(resources.getDrawable(R.drawable.linkedin_logo_small));
        }
	}
}
