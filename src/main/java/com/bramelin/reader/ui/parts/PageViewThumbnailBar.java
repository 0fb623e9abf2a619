/*
 * Draws a horizontal strip of page thumbnails centred on the current frame. On every onDraw pass
 * it pulls bitmaps from an IPageViewThumbnailBarDataSource, and where a bitmap is not yet loaded
 * it places a small spinner child view instead. setDataSource must be called first, because onDraw
 * draws nothing while the source is null. After that, currentFrameNoChanged stores the current and
 * maximum frame index and schedules a redraw. Orientation is read once in the constructor; it
 * decides how many slots are shown and whether each frame holds one page (portrait) or two facing
 * pages (landscape).
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bramelin.reader.application.PDFViewBaseWithoutActivity;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;

import java.io.IOException;
import java.util.ArrayList;

public  class PageViewThumbnailBar extends RelativeLayout
{
	private static final String TAG = "PageViewThumbnailBar";
	/**
	 * Index of the frame drawn in the middle slot; only currentFrameNoChanged sets it.
	 */
	private int currentFrameNo;
	private IPageViewThumbnailBarDataSource dataSource;

	/**
	 * Paint for the neighbouring frames; onDraw sets its alpha to 153 of 255, so they draw at 60%
	 * opacity.
	 */
	Paint smallThumbPaint = new Paint();
	/**
	 * Bitmap filtering smooths the scaling of the current frame's thumbnail.
	 */
	Paint midThumbPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Paint for pages flagged paid-only; onDraw gives it alpha 51, so such a thumbnail draws at
	 * about 20% opacity beneath its padlock.
	 */
	Paint paidOnlyPaint = new Paint();

	/**
	 * Loaded once in the constructor; if loading fails it stays null and no padlock is drawn.
	 */
	public Bitmap padlockIcon = null;

	/**
	 * One spinner holder per visible slot, indexed by slot position rather than by page number.
	 */
	ArrayList<ProgressBarThumb> progressBars = null;

	/**
	 * Highest frame index as last passed to currentFrameNoChanged; onDraw uses it to decide
	 * whether a spinner may show.
	 */
	private int max;

	/**
	 * Captured once at construction and not refreshed afterwards.
	 */
	private Boolean currentOrientationIsPortrait;

	private Context context;

	Paint paint = null;

	/**
	 * Reused for every padlock so onDraw does not allocate a rect per draw.
	 */
	Rect padLockDestRect = new Rect();


	/**
	 * Pairs a spinner with whether it is already a child of this layout, so showProgressBar calls
	 * addView only once per slot.
	 */
	public class ProgressBarThumb
	{
		ProgressBar progressBar = null;
		boolean isAdded = false;

		public ProgressBarThumb(ProgressBar progressBar)
		{
			this.progressBar = progressBar;
		}

		public ProgressBar getProgressBar() {
			return progressBar;
		}

		public boolean isAdded() {
			return isAdded;
		}

		public void setIsAdded(boolean isAdded) {
			this.isAdded = isAdded;
		}


		public void setProgressBar(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

	}


	public interface IPageViewThumbnailBarDataSource
	{
		// returns if new data has been received
		boolean getThumbsForFrame (int frameNo, boolean fitted, ImageTile[] thumbs);
	}

	// thumb size as declared in VarsBase declarations dpi converted to px
	private Size  midThumbSize = new Size(ConvertDpToPx( VarsBase.PageView_ThumbnailBar_ImageWidth), ConvertDpToPx( VarsBase.PageView_ThumbnailBar_ImageHeight) );
	/**
	 * Refers to the same Size object as midThumbSize, so the current frame and its neighbours get
	 * identical dimensions.
	 */
	private Size  smallThumbSize = midThumbSize;

	/**
	 * Converts dp to px with the application's display metrics; at density 2.0, 60 dp becomes 120
	 * px.
	 */
	public static float ConvertDpToPx(float dp){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ReaderLibApplicationBase.getInstance().getResources().getDisplayMetrics());
	}


	/**
	 * Integer halving followed by *2+1 forces an odd count, so one slot always sits in the middle:
	 * 4 becomes 5, and 5 stays 5.
	 */
	int noOfFramesLandscape = VarsBase.PageView_ThumbnailBar_NoOfFramesLandscape / 2 * 2 + 1;

	private int noOfFramesPortrait = VarsBase.PageView_ThumbnailBar_NoOfFramesPortrait / 2 * 2 + 1;

	int getNoOfFramesLandscape()
	{
		return noOfFramesLandscape;
	}

	int getNoOfFramesPortrait()
	{
		return noOfFramesPortrait;
	}

	public PageViewThumbnailBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.context = context;

		currentOrientationIsPortrait	= getIsPortrait();

		try {
			padlockIcon = ReaderLibApplicationBase.BitmapFromResources(getResources(), R.drawable.padlock);
		} catch (IOException e) {
			e.printStackTrace();
		}

		progressBars = new ArrayList<ProgressBarThumb>();

		int i = 0;
		int max;
		if (currentOrientationIsPortrait)
			max = noOfFramesPortrait;
		else
			max = noOfFramesLandscape;

		// Creates one spinner per slot for the orientation at construction; none is added to the
		// layout until showProgressBar first needs it.
		for (i = 0; i < max; i++)
		{
			ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			// The getDrawable overload that takes a theme exists only from Lollipop on.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
				progressBar.setIndeterminateDrawable( getResources().getDrawable(R.drawable.thumb_progressbar_color, null )  )  ;
			else
				progressBar.setIndeterminateDrawable( getResources().getDrawable(R.drawable.thumb_progressbar_color )  )  ;

			ProgressBarThumb    progressBarThumb = new ProgressBarThumb(  progressBar  ) ;
			progressBars.add(progressBarThumb);
		}
	}

	/**
	 * Any orientation other than ORIENTATION_LANDSCAPE, including an undefined one, counts as
	 * portrait.
	 */
	private  Boolean   getIsPortrait()
	{
		Boolean isPortrait = true;

		if  (  context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			isPortrait = false;
		}
		return isPortrait;
	}

	/**
	 * Does nothing for an index beyond the list or for a null spinner.
	 */
	private void hideProgressBar(int index)
	{
		if (progressBars != null  &&  progressBars.size() > index && progressBars.get(index).getProgressBar() != null)
		{
			progressBars.get(index).getProgressBar().setVisibility(INVISIBLE);
		}
	}

	/**
	 * The first call for a slot adds its spinner as a 50×50 px child centred on rect. Later calls
	 * only make it visible again, so the spinner keeps its first position even if rect changes.
	 */
	private void showProgressBar( Rect rect, int index)
	{
		if (progressBars != null && progressBars.size() > index )
		{
			ProgressBarThumb progressBarThumb = progressBars.get(index);
			if  (progressBarThumb != null)
			{
				if (progressBarThumb.isAdded())
					progressBars.get(index).getProgressBar().setVisibility(VISIBLE);
				else
				{
					progressBars.get(index).setIsAdded(true);
					progressBars.get(index).getProgressBar().setVisibility(VISIBLE);

					LayoutParams layoutParams = new LayoutParams(50, 50);


					// Subtracting half of 50 centres the spinner; a rect centred at (300, 120)
					// gives margins 275 and 95.
					layoutParams.leftMargin = rect.centerX()  -25;

					layoutParams.topMargin = rect.centerY()  - 25;




					this.addView(progressBars.get(index).getProgressBar(), layoutParams);
				}

			}
		}
	}

	/**
	 * When the source is a PDFViewBaseWithoutActivity, its PDF helper is told to update its
	 * current page first. postInvalidate then requests the redraw and may be called off the UI
	 * thread.
	 */
	public void currentFrameNoChanged(int currentFrameIndex, int maxFrameIndex)
	{
		if (dataSource instanceof PDFViewBaseWithoutActivity)
		{
			((PDFViewBaseWithoutActivity)dataSource).getPdfHelper().SetCurrentPage();
		}


		max = maxFrameIndex;
		currentFrameNo = currentFrameIndex;
		this.postInvalidate();
	}

	public Size getThumbSize()
	{
		return midThumbSize;
	}

	/**
	 * For each slot, asks the source for up to two tiles of frame firstFrameNo + i. Loaded bitmaps
	 * are drawn inside the slot; for missing ones the slot's spinner is shown or hidden.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (dataSource != null)
		{
			Rect targetRect = new Rect();

			//-- additional (next & prev) frames paint
			smallThumbPaint.setAlpha(153);
			paidOnlyPaint.setColor(Color.BLACK);
			paidOnlyPaint.setAlpha(51);

			// In landscape each frame spans two page widths.
			int portraitTwoPageModeFactor = currentOrientationIsPortrait?1:2;

			int noOfFrames = (currentOrientationIsPortrait?noOfFramesPortrait:noOfFramesLandscape);
			// Slots run symmetrically around the current frame; with 5 slots and current frame 10,
			// they cover frames 8 to 12.
			int firstFrameNo = currentFrameNo - noOfFrames/2;

			int width = ((noOfFrames-1)*smallThumbSize.width+midThumbSize.width)*portraitTwoPageModeFactor;

			// The leftover width is split into noOfFrames+1 gaps using integer division; a 1000 px
			// view holding 500 px of thumbnails in 5 slots gives 500/6 = 83.
			float freeSpace = (getWidth() - width)/(noOfFrames+1);

			int splitFactor = currentOrientationIsPortrait?1:2;

			// Reused for every frame; getThumbsForFrame fills index 0 and, for a two-page frame,
			// index 1.
			ImageTile[] thumbs = new ImageTile[2];


			for (int i=0; i<noOfFrames; i++)
			{
				dataSource.getThumbsForFrame(firstFrameNo + i, currentOrientationIsPortrait, thumbs);

				boolean isCurrentPage = (firstFrameNo + i == currentFrameNo);

				int maxPageHeight = (isCurrentPage?midThumbSize:smallThumbSize).height;
				int maxPageWidth = (isCurrentPage?midThumbSize:smallThumbSize).width;
				int top = (getHeight() - maxPageHeight)/2;

				for (int j=0; j<splitFactor; j++)
				{
					// frames after the current one are shifted by the wider current frame
					int frameOffset = (firstFrameNo + i > currentFrameNo) ? midThumbSize.width + (i-1)*smallThumbSize.width : i*smallThumbSize.width;
					// A slot starts after i+1 gaps plus the widths of the slots before it; with 83
					// px gaps and 100 px thumbs, slot 2 starts at 3*83 + 2*100 = 449.
					int left = (int) ((i + 1)*freeSpace) + frameOffset * portraitTwoPageModeFactor;

					if (!currentOrientationIsPortrait)
					{
						// A lone page in landscape shifts half a page so it sits centred in the
						// two-page slot; otherwise page j takes the left or the right half.
						if (thumbs[1] == null)
							left += maxPageWidth/2;
						else
							left += maxPageWidth*j;
					}

					if (thumbs.length > 0 && thumbs[j] != null && thumbs[j].IsBitmapLoaded())
					{
						Bitmap b = thumbs[j].getBitmap();

						{
							int bitmapWidth = b.getWidth();
							int bitmapHeight = b.getHeight();

							int vMargin = (maxPageHeight - bitmapHeight)/2;
							// In a two-page frame, the left page is pushed fully right and the
							// right page gets no margin, so the pair meets at the spine; a single
							// page is centred.
							int hMargin = (maxPageWidth - bitmapWidth);
							if (portraitTwoPageModeFactor == 1 || thumbs[1] == null)
							{
								hMargin /= 2;
							}
							else
							{
								if (j != 0)
									hMargin = 0;
							}

							targetRect.set(
									left + hMargin,
									top + vMargin,
									left + hMargin + bitmapWidth,
									top + vMargin + bitmapHeight );

							//-- check if a page is paid only
							if (thumbs[j].isForPaidOnlyPage())
								paint = paidOnlyPaint;
							else
								paint = isCurrentPage?midThumbPaint:smallThumbPaint;

							// A null source rect draws the whole bitmap scaled into targetRect.
							canvas.drawBitmap(b, null, targetRect, paint);

							//hide progress bar
							hideProgressBar(i);


							// The padlock is drawn at its natural size, centred over the
							// thumbnail.
							if (padlockIcon != null &&  thumbs[j].isForPaidOnlyPage())
							{
								padLockDestRect.top =  targetRect.top  + ( targetRect.height() - padlockIcon.getHeight())/2;
								padLockDestRect.bottom =  padLockDestRect.top  +  padlockIcon.getHeight();
								padLockDestRect.left = targetRect.left + (targetRect.width() - padlockIcon.getWidth())/2;
								padLockDestRect.right =  padLockDestRect.left + padlockIcon.getWidth();


								canvas.drawBitmap(

										padlockIcon,
										null,
										padLockDestRect,
										isCurrentPage?midThumbPaint:smallThumbPaint);
							}

						}
					}
					else
					{

						//-- SET TARGET RECT
						Resources r = getResources();
						// Without a bitmap, targetRect becomes a zero-height strip of thumbnail
						// width at the slot's vertical middle; it serves only to centre the
						// spinner.
						float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								VarsBase.PageView_ThumbnailBar_ImageWidth,
								r.getDisplayMetrics());

						float imageWidth = px;
						int initialTop = maxPageHeight/2;
						// Uses the same alignment as hMargin: right-aligned for the left page of a
						// pair, left-aligned for the right page, centred otherwise.
						int initialLeft = ( !currentOrientationIsPortrait && thumbs[1] != null ) ? ( j == 0 ? (int)    (maxPageWidth - imageWidth) : 0 ) : (int) ((float)   (  maxPageWidth - imageWidth) / 2   );
						initialLeft += left;
						initialTop += top;
						targetRect.set( initialLeft, initialTop, (int)(initialLeft + imageWidth)  , initialTop  );


						//-- ADD PROGRESS BAR
						if ( !currentOrientationIsPortrait  )
						{
							// In landscape, a spinner shows only when the current frame is above
							// 0, max is at least current+1, and this page has a tile object;
							// otherwise the slot's spinner is hidden.
							if (  max >=  this.currentFrameNo+ 1   && this.currentFrameNo > 0   &&  thumbs[j] != null )
							{
								showProgressBar(targetRect, i);

							}
							else
								hideProgressBar(i);
						}
						else
						{
							// Portrait uses stricter bounds: the current frame must be above 1 and
							// max at least current+2.
							if (  max >=  this.currentFrameNo+ 2   && this.currentFrameNo > 1   &&  thumbs[j] != null )
							{
								showProgressBar(targetRect, i);

							}
							else
								hideProgressBar(i);
						}


					}
				}


			}

		}
	}

	public void setDataSource(IPageViewThumbnailBarDataSource dataSource)
	{
		this.dataSource = dataSource;
	}
}
