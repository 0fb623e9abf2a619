/*
 * A list row for one article. It shows a title built from a template and an icon: a padlock when
 * the article is locked, otherwise a configured image or a default. Below the title it adds child
 * rows for audio, video, gallery, sharing and a limited number of comments, each row enabled by
 * the dynamic config. The host is either pageViewBase or pdfViewBase; the one that is non-null
 * gets showArticleList calls while a child row is touched and is the context for opening the
 * article web view. Tapping the row or a comment opens the article through TransitionHelper, and a
 * comment tap adds an anchor. As a content loader, the cell rebuilds itself on the UI thread when
 * its article finishes loading.
 */
package com.bramelin.reader.pageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.reader.application.PageViewBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.DynamicImage;
import com.bramelin.reader.lib.model.Gallery;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.pdf.PDFHelper;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.lib.repository.TransitionTarget;

import java.util.ArrayList;

public class PageViewArticleListCell extends RelativeLayout implements IDownloadedContentLoader
{
	final static String TAG = PageViewArticleListCell.class.getSimpleName();

	/**
	 * Every host check tests pageViewBase first and falls back to pdfViewBase, so one of them must
	 * be set before any touch, click or load callback.
	 */
	public PageViewBase pageViewBase;
	public PDFHelper pdfViewBase;
	public ContentArticle article;
	public ImageView iconImageView;
	/**
	 * Holds only the child rows this cell added, so a rebuild removes those and keeps the layout's
	 * own views.
	 */
	ArrayList<View> elementViews = new ArrayList<View>();
	private LinearLayout elementsLayout;
	private TextView articleTitleTextView;
	ReaderLibApplicationBase app;
	public View overlay;
	
	public PageViewArticleListCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		app = ReaderLibApplicationBase.getInstance();
		articleTitleTextView = (TextView) findViewById(R.id.articleTitle);
		elementsLayout = (LinearLayout) findViewById(R.id.articleCellElementsLinearLayout);
		iconImageView = (ImageView) findViewById(R.string.pageViewArticleListCell_iconImageViewId);
		overlay = findViewById(R.id.backgroundImage);

		// Config colours go through Color.parseColor, which throws IllegalArgumentException on a
		// malformed string; the background colour is applied to both the overlay and the cell.
		if(app.dynamicConfigFile != null && app.dynamicConfigFile.isValid()){
			
			//set configured list style
			if(app.dynamicConfigFile.getColorsList().containsKey("listViewArticleTextColor") && articleTitleTextView != null){			
				articleTitleTextView.setTextColor(Color.parseColor(app.dynamicConfigFile.getColorsList().get("listViewArticleTextColor")));
			}
			if(app.dynamicConfigFile.getColorsList().containsKey("listViewArticleBackground")){
				overlay.setBackgroundColor(Color.parseColor(app.dynamicConfigFile.getColorsList().get("listViewArticleBackground")));
				setBackgroundColor(Color.parseColor(app.dynamicConfigFile.getColorsList().get("listViewArticleBackground")));
		
			}
		}

		// A tap on the row itself opens the article with no anchor.
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PageViewArticleListCell.this.onClick(ChildCellType.Article);
			}
		});

	}

	@SuppressLint("ClickableViewAccessibility")
	private void addOnTouchListenerToListElement(View v)
	{
		v.setOnTouchListener(null);
		v.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent ev)
			{
				switch (ev.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					if(pageViewBase != null)
						pageViewBase.showArticleList(false);
					else
						pdfViewBase.showArticleList(false);
					break; 

				case MotionEvent.ACTION_UP:
					if(pageViewBase != null)
						pageViewBase.showArticleList(true);
					else
						pdfViewBase.showArticleList(true);
					break;
				}

				return false;
			}
		});
	}

	/**
	 * With a valid config and the config flag on, sharing is available if any of the three
	 * networks is enabled; otherwise the global flag decides.
	 */
	private boolean isShareAvailable(){
	
		ReaderLibApplicationBase readerApp = ReaderLibApplicationBase.getInstance();
		
		if(VarsBase.useDynamicConfigFile && readerApp.dynamicConfigFile != null && readerApp.dynamicConfigFile.isValid()){
			
			if(readerApp.dynamicConfigFile.getSocialMediaFacebookEnable()) return true;
			if(readerApp.dynamicConfigFile.getSocialMediaTwitterEnable()) return true;
			if(readerApp.dynamicConfigFile.getSocialMediaLinkedinEnable()) return true;
			
			return false;
			
		}else 
			return VarsBase.socialMedia_Enabled;
		
	}
	
	/**
	 * Called again from onContentLoaded, so it must rebuild all child rows from scratch each time.
	 */
	public void decorateWithArticle(ContentArticle article)
	{
		this.article = article;

		// Icon priority: padlock for a locked article, then the configured image, then the
		// built-in default.
		if(iconImageView != null){
			if(this.article.isLocked()){
				iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.padlock));
			}
			else if(app.dynamicConfigFile != null && app.dynamicConfigFile.isValid() && app.dynamicConfigFile.getImages().containsKey("listViewArticleImage")){
				
				DynamicImage image = app.dynamicConfigFile.getImages().get("listViewArticleImage");
				if(iconImageView != null){
					image.loadImage(iconImageView);
				}  

			}
			else{
				if(iconImageView != null){
					iconImageView.setImageResource(R.drawable.printpagearticlelistarticleicon);
				}  
			}
				
		}

		String title = Util.safeString(article.getTitle());
		String template = getContext().getString(R.string.articleListTitleCellLabel);
		// String.replace swaps every {{article}} in the template for the title.
		String st = template.replace("{{article}}", title);
		articleTitleTextView.setText(st);

		// Remove existing children
		for (View v : elementViews)
		{
			elementsLayout.removeView(v);
		}
		elementViews.clear();

		// Gather multimedia items
		ArrayList<Content> audios = new ArrayList<Content>();
		ArrayList<Content> videos = new ArrayList<Content>();
		if (article.hasMultimediaItems())
		{
			// Content of any other type is dropped; each item's type puts it into at most one of
			// the two lists.
			for (Content c : article.getMultimediaItems())
			{
				if (c.getContentType() == ContentType.externalAudio)
					audios.add(c);
				if (c.getContentType() == ContentType.externalVideo)
					videos.add(c);
			}
		}

		// Gather social media items
		ArrayList<ContentArticle.SocialMediaComment> comments = article.getSocialMediaComments();
		Gallery gallery = article.getGallery();

		// Create elements
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Only the multimedia rows are guarded; on an error the rows built so far stay and
		// building goes on with the gallery.
		try{
			//Add multimedia
			if (app.dynamicConfigFile != null && app.dynamicConfigFile.isValid() && app.dynamicConfigFile.getEnableMultimediaOnListView())
			{
				for (Content a : audios)
				{
					PageViewArticleListCellAudioElement element = (PageViewArticleListCellAudioElement) inflater.inflate(R.layout.printpagearticlelistcellaudioelement, elementsLayout, false);
					element.titleTextView.setText(a.getTitle());
					element.setOnClick(a);
					addOnTouchListenerToListElement(element);
					elementViews.add(element);
					elementsLayout.addView(element);
				}

				// Child row order is audio, video, gallery, share, then comments.
				for (Content v : videos)
				{
					PageViewArticleListCellVideoElement element = (PageViewArticleListCellVideoElement) inflater.inflate(R.layout.printpagearticlelistcellvideoelement, elementsLayout, false);
					element.titleTextView.setText(v.getTitle());
					element.setOnClick(v);
					addOnTouchListenerToListElement(element);
					elementViews.add(element);
					elementsLayout.addView(element);
				}
			}

		}catch(Exception ex){
			Log.e(TAG, "Error: "+ex.getMessage());
		}

		// A gallery row appears only when the gallery has items and the config enables it.
		if (gallery != null && !gallery.isEmpty())
		{
			if (app.dynamicConfigFile != null && app.dynamicConfigFile.isValid() && app.dynamicConfigFile.getEnableGalleryOnListView())
			{
				PageViewArticleListCellGalleryElement element = (PageViewArticleListCellGalleryElement) inflater.inflate(R.layout.printpagearticlelistcellgalleryelement, elementsLayout, false);
				element.titleTextView.setText(R.string.articleListGalleryCellLabel);
				element.setOnClick(article);
				addOnTouchListenerToListElement(element);
				elementViews.add(element);
				elementsLayout.addView(element);
			}
		}

		if (app.dynamicConfigFile != null && app.dynamicConfigFile.isValid() && 
				app.dynamicConfigFile.getEnableShareOnListView())
		{
				
			if(isShareAvailable()){
				
				PageViewArticleListCellShareElement element = (PageViewArticleListCellShareElement) inflater.inflate(R.layout.printpagearticlelistcellshareelement, elementsLayout, false);

				ArrayList<ContentArticle.SocialMediaComment> socialMediaComments = article.getSocialMediaComments();
				String template2;
				// Label choice: none or null gives the first-share text, one gives the
				// single-comment text, and more fills {{number}}, so 5 comments gives "5".
				if (socialMediaComments == null || socialMediaComments.size() == 0)
					template2 = getContext().getString(R.string.articleListShareFirstCellLabel);
				else if (socialMediaComments.size() == 1)
					template2 = getContext().getString(R.string.articleListShareOneCellLabel);
				else
				{
					template2 = getContext().getString(R.string.articleListShareCellLabel);
					template2 = template2.replace("{{number}}", String.valueOf(socialMediaComments.size()));
				}
				String st2 = template2.replace("{{article}}", title);
	
				element.titleTextView.setText(st2);
	
				element.setOnClick(article);
	
				addOnTouchListenerToListElement(element);
	
				elementViews.add(element);
				elementsLayout.addView(element);
				
			}

		}

		// Shows at most N comments, where N comes from the config. With N=2 and 5 comments, two
		// rows are added, then a row reading "... and 3 more comments"; with exactly 2 comments no
		// extra row is added.
		if (comments != null && app.dynamicConfigFile != null && app.dynamicConfigFile.isValid() && app.dynamicConfigFile.getCommentsCountOnListView() > 0)
		{
			Integer count = 0;
			for (final ContentArticle.SocialMediaComment comment : comments)
			{
				final PageViewArticleListCellCommentElement element = (PageViewArticleListCellCommentElement) inflater.inflate(R.layout.printpagearticlelistcellcommentelement, elementsLayout, false);
				element.decorateWithSocialMediaComment(comment);

				element.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						PageViewArticleListCell.this.onClick(ChildCellType.Comment);
					}
				});

				addOnTouchListenerToListElement(element);

				elementViews.add(element);
				elementsLayout.addView(element);

				count = count + 1;

				if (count >= app.dynamicConfigFile.getCommentsCountOnListView())
				{

					if (count < comments.size())
					{
						PageViewArticleListCellCommentElement last = (PageViewArticleListCellCommentElement) inflater.inflate(R.layout.printpagearticlelistcellcommentelement, this, false);
						last.commentTextView.setText("... and " + (comments.size() - count) + " more comments\n" + "Add your comment");
						last.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								PageViewArticleListCell.this.onClick(ChildCellType.Comment);
							}
						});

						elementViews.add(last);
						elementsLayout.addView(last);
					}
					break;
				}
			}
		}
		
	}

	/**
	 * Opens the configured article web view class through TransitionHelper, using the page host as
	 * the activity when it is set and the PDF host's context otherwise.
	 */
	public void onClick(ChildCellType type)
	{
		final Intent i = new Intent();

		TransitionHelper transitionHelper = null;
		if(pageViewBase != null){

			i.setClass(pageViewBase, ReaderLibApplicationBase.getInstance().getArticleWebViewClass());
			transitionHelper = new TransitionHelper(pageViewBase, new TransitionTarget(article, i), true);

		}else{

			i.setClass(pdfViewBase.getContext(), ReaderLibApplicationBase.getInstance().getArticleWebViewClass());
			// Casts the PDF host's context to ReaderActivityBase, so that context must be one or a
			// ClassCastException is thrown.
			transitionHelper = new TransitionHelper((ReaderActivityBase)pdfViewBase.getContext(), new TransitionTarget(article, i), true);

		}

		if (type == ChildCellType.Comment)
		{
			// A comment tap asks the web view to jump to the comments anchor.
			i.putExtra("AnchorName", "#comments");
		}

		transitionHelper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener()
		{
			@Override
			public void onWillOpenTarget()
			{
				// Marks the shared click holder as a different-content open, so HighlightView's
				// search-result check no longer matches afterwards.
				if(ReaderLibApplicationBase.getInstance().clickHolder != null){
					// open operation 3: article opened
					ReaderLibApplicationBase.getInstance().clickHolder.setOpenOperation(ClickHolder.OPEN_DIFFERENT_CONTENT);
				}

                // Records the selected article and its root feed on the application before the
                // target opens.
                ReaderLibApplicationBase.getInstance().currentSelectedArticle = article;
                ReaderLibApplicationBase.getInstance().currentSelectedFeed = article.getDcsm().getRootFeed();
			}

			@Override
			public void onWillCancel()
			{
			}
		});

		transitionHelper.go();
	}

	@Override
	public void onContentLoaded(final IContent content)
	{
		if (article == content)
		{
			if(pageViewBase != null){
				pageViewBase.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (article == content)
							decorateWithArticle(article);
					}
				});
			}
			else{

				((ReaderActivityBase)pdfViewBase.getContext()).runOnUiThread(new Runnable()
				{
					@Override
					public void run()

					{
						if (article == content)
							decorateWithArticle(article);
					}
				});

			}				
		}
	}

	@Override
	public void onDownloadError(IContent content, Exception ex)
	{
		// A failed load is only logged at debug level; the cell keeps its current contents.
		if (ex != null)
			Log.d(TAG, "Error: "+ex.getMessage());
	}
}
