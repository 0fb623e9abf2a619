/*
 * Keeps one named PNG image on local storage under the given directory plus "images/", fetches it
 * from its URL when the file is absent, decodes it off the main thread and shows it in an
 * ImageView or ImageButton. A loadImage call records the target view, then either decodes the
 * existing file through loadAsync and loadBitmapAsync, or starts a GetImageAsyncTask whose
 * completion runs that same decode path. Decoding goes through getBitmap, which downsamples to
 * stored bounds only after the three-argument loadImage has set the huge-image flag and positive
 * bounds. Results reach the view through a BitmapLoader callback, and are put in a memory cache
 * when one is passed.
 */
package com.bramelin.reader.lib.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DynamicImage {

	private static final String TAG = "DynamicImage";

	/**
	 * Built by the constructor from the documents directory; together with fileName it locates the
	 * local copy that isDownloaded, delete, getAbsolutePath and getBitmap all check.
	 */
	private String directoryPath;
	private String fileName;
	private String url;

	private Boolean isImageButton = false;
	private ImageView resultImageView;
	private ImageButton resultImageButton;
	/**
	 * Passed to loadBitmapAsync by both loadAsync overloads; while it is null, decoded bitmaps are
	 * not cached.
	 */
	private LruCache<DynamicImage, Bitmap> bmpMemoryCache = null;
    /**
     * Set only by the three-argument loadImage; when true and sizeOfTheScreen has positive x and
     * y, getBitmap downsamples instead of decoding at full size.
     */
    private Boolean isHugeImage = false;
    /**
     * Target bounds in pixels for downsampling, read as width from x and height from y.
     */
    private Point sizeOfTheScreen;

    public final static String LIST_VIEW_AUDIO_IMAGE = "listViewAudioImage";
	public final static String LIST_VIEW_VIDEO_IMAGE = "listViewVideoImage";
	public final static String LIST_VIEW_ARTICLE_IMAGE = "listViewArticleImage";
	public final static String LIST_VIEW_GALLERY_IMAGE = "listViewGaleryImage";
	public final static String LIST_VIEW_SHARE_IMAGE = "listViewShareImage";
	public final static String ARTICLE_GALLERY_ICON = "articleGalleryIcon";

	public final static String NEXT_PRINTPAGE_BUTTON = "nextPrintPageButton";
	public final static String PREV_PRINTPAGE_BUTTON = "prevPrintPageButton";
	public final static String DONE_BUTTON_IMG = "doneButton";
	public final static String HELP_BUTTON_IMG = "helpButton";
	public final static String DRAWER_BUTTON_IMG = "drawerButton";
	public final static String SETTINGS_BUTTON_IMG = "settingsButton";
	public final static String SEARCH_BUTTON_IMG = "searchButton";
	public final static String GO_TO_ARTICLE_BUTTON_IMG = "goToArticleButton";
	public final static String SHARE_BUTTON_IMG = "shareButton";
	public final static String SIZE_TEXT_IN_ARTICLE_BUTTON_IMG = "sizeTextInArticleButton";
	public static final String LARGE_LOGO = "largeLogo";
	public static final String LARGE_LOGO_ALTERNATIVE = "largeLogoAlternative";
	public static final String ISSUE_TABLE_BACKGROUND = "issueTableBackground";
	public final static String GO_TO_PRINTPAGE_BUTTON_IMG = "goToPrintPageButton";
	public static final String	LEFT_SIDE_MENU_GROUP_UP_ARROW_SELECTED = "leftsideMenuGroupUpArrowSelected";
	public static final String	LEFT_SIDE_MENU_GROUP_UP_ARROW_UNSELECTED = "leftsideMenuGroupUpArrowUnselected";
	public static final String	LEFT_SIDE_MENU_GROUP_DOWN_ARROW_SELECTED = "leftsideMenuGroupDownArrowSelected";
	public static final String	LEFT_SIDE_MENU_GROUP_DOWN_ARROW_UNSELECTED = "leftsideMenuGroupDownArrowUnselected";
	public static final String	LEFT_SIDE_MENU_GROUP_RIGHT_ARROW_SELECTED = "leftsideMenuGroupRightArrowSelected";
	public static final String	LEFT_SIDE_MENU_GROUP_RIGHT_ARROW_UNSELECTED = "leftsideMenuGroupRightArrowUnselected";
	public static final String	LEFT_SIDE_MENU_FREE_ISSUE_BADGE_SELECTED = "leftsideMenuFreeIssueBadgeSelected";
	public static final String	LEFT_SIDE_MENU_FREE_ISSUE_BADGE_UNSELECTED = "leftsideMenuFreeIssueBadgeUnselected";
	public static final String	LEFT_SIDE_MENU_FREE_GROUP_BADGE_SELECTED = "leftsideMenuFreeGroupBadgeSelected";
	public static final String	LEFT_SIDE_MENU_FREE_GROUP_BADGE_UNSELECTED = "leftsideMenuFreeGroupBadgeUnselected";

    /**
     * Paths are concatenated directly, so documentsDirectory needs a trailing separator; for
     * example "/docs/" and "drawerButton" give /docs/images/drawerButton.png.
     */
    public DynamicImage(String documentsDirectory, String name, String url) {
		this.directoryPath = documentsDirectory + "images/";
		this.fileName = name+".png";
		this.url = url;
	}

	/**
	 * Doubles the sample size while both halved dimensions, divided by it, stay above the request,
	 * so the result is a power of two and an image already within the request gives 1. Example: a
	 * 4000 wide, 6000 high image with a 1080 by 1920 request has halves 2000 and 3000; at 1 both
	 * exceed, so it becomes 2; at 2, 1500 is not above 1920, so 2 is returned and the decode is
	 * 2000 by 3000.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Two-pass decode: the first pass with inJustDecodeBounds only fills outWidth and outHeight
	 * without allocating pixels, then the real decode runs with the computed sample size. It needs
	 * sizeOfTheScreen to be non-null, which getBitmap checks before calling, and it reads the file
	 * by path rather than through getBitmap's stream.
	 */
	private Bitmap getBitmapForHugeImage(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        int reqWidth = sizeOfTheScreen.x, reqHeight = sizeOfTheScreen.y;
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

	/**
	 * Each loadAsync overload wraps its view in a BitmapLoader that posts the update to the view,
	 * so setImageBitmap runs on the view's UI thread; a null bitmap leaves the view unchanged.
	 */
	private void loadAsync(final ImageButton resultImageButton) {
		BitmapLoader bitmapLoader = new BitmapLoader() {

			@Override
			public void bitmapLoaded(final Bitmap bmp) {
				if (bmp != null && resultImageButton != null) {
					// DO OUR WORK ON MAIN THREAD
					resultImageButton.post(new Runnable() {

						@Override
						public void run() {
							resultImageButton.setImageBitmap(bmp);
							resultImageButton.invalidate();
						}
					});
				}
			}
		};
		this.loadBitmapAsync(bitmapLoader, this.bmpMemoryCache);
	}

	private void loadAsync(final ImageView resultImageView) {
		BitmapLoader bitmapLoader = new BitmapLoader() {

			@Override
			public void bitmapLoaded(final Bitmap bmp) {
				if (bmp != null && resultImageView != null) {
					// DO OUR WORK ON MAIN THREAD
					resultImageView.post(new Runnable() {

						@Override
						public void run() {
							resultImageView.setImageBitmap(bmp);
							resultImageView.invalidate();
						}
					});
				}
			}
		};
		this.loadBitmapAsync(bitmapLoader, this.bmpMemoryCache);
	}

	/**
	 * Removes the local copy; once it is gone, isDownloaded is false and the next loadImage
	 * downloads again.
	 */
	public void delete() {
		File file = new File(this.directoryPath, this.fileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Downloads with no view to update: the cast selects the ImageButton overload, and with both
	 * task view fields null the completion handler decodes nothing.
	 */
	public void download() {
		this.download((ImageButton) null);
	}

	/**
	 * Does nothing if the file already exists; the task receives the URL, directory and file name
	 * in that order, matching doInBackground's urls[0], urls[1] and urls[2].
	 */
	public void download(ImageButton result) {
		if (!isDownloaded()) {
			Log.e(TAG, "Start downloading image: " + this.getUrl());
			new GetImageAsyncTask(result).execute(getUrl(), directoryPath, getFileName());
		}
	}

	public void download(ImageView result) {
		if (!isDownloaded()) {
			Log.e(TAG, "Start downloading image: " + this.getUrl());
			new GetImageAsyncTask(result).execute(getUrl(), directoryPath, getFileName());
		}
	}

	public String getAbsolutePath() {
		File file = new File(this.directoryPath, this.fileName);
		return file.getAbsolutePath();
	}

	/**
	 * This method decodes the locally stored image file into a Bitmap. Huge
	 * images are downsampled to the screen size. If the file is not present
	 * this method returns null. This method is <b>blocking</b> until the
	 * image has been converted into a Bitmap.
	 * 
	 * @throws OutOfMemoryError
	 */
	public Bitmap getBitmap() throws OutOfMemoryError {
		File file = new File(this.getDirectoryPath(), this.getFileName());
		Bitmap result = null;
		FileInputStream is = null;
		// Opening the stream first makes a missing file end in the FileNotFoundException branch
		// with a null result, on both decode paths.
		try {
			is = new FileInputStream(file);

            // Downsampling needs non-null bounds with positive x and y; otherwise even a huge
            // image is decoded at full size.
            if (isHugeImage && sizeOfTheScreen != null && sizeOfTheScreen.x > 0 && sizeOfTheScreen.y > 0)  {
                result = getBitmapForHugeImage(file);
            } else {
                result = getBitmapWithoutResize(is);
            }

            ReaderLibApplicationBase.LogMemory();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "Error: " + e.getMessage());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Log.d(TAG, "Error: " + e.getMessage());
            // Rethrown after logging so the caller decides how to recover; the finally block still
            // closes the stream.
            throw e;
        } finally {
            // is stays null when the constructor threw, so only a stream that was opened is
            // closed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.d(TAG, "Error: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

		return result;
	}

    @NonNull
    public Bitmap getBitmapWithoutResize(FileInputStream is) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inPurgeable is set only from API level Donut up to before Lollipop; from Lollipop on
        // BitmapFactory ignores it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            opts.inPurgeable = true;
        }
        return BitmapFactory.decodeStream(is, null, opts);
    }

	public String getDirectoryPath() {
		return directoryPath;
	}

	public String getFileName() {
		return fileName;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Existence of the local file is the only test, and loadImage and both download overloads
	 * branch on it.
	 */
	public boolean isDownloaded() {
		File file = new File(this.directoryPath, this.fileName);
		return file.exists();
	}

	/**
	 * Decodes through getBitmap on a background thread, turning an OutOfMemoryError into a null
	 * result. onPostExecute then runs on the main thread: it puts a non-null bitmap into
	 * memoryCache keyed by this object, which has no equals override, so lookups need this same
	 * instance, and then calls bitmapLoaded, with null when the file was missing or decoding
	 * failed.
	 */
	public void loadBitmapAsync(final BitmapLoader bitmapLoader, final LruCache<DynamicImage, Bitmap> memoryCache) {
		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bmp = null;
				try {
					bmp = getBitmap();
				} catch (OutOfMemoryError e) {
					// cannot handle major fail
					bmp = null;
					Log.d(TAG, "Load bitmap error:" + e);
				}
				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				super.onPostExecute(bitmap);
				if (memoryCache != null && bitmap != null) {
					memoryCache.put(DynamicImage.this, bitmap);
				}
				bitmapLoader.bitmapLoaded(bitmap);
			}
		};
		task.execute();
	}

	/**
	 * Remembers the target, then either decodes the existing file now or downloads first, in which
	 * case the download task's completion starts the decode for the same view.
	 */
	public void loadImage(ImageButton parm) {
		this.resultImageButton = parm;
		this.isImageButton = true;
		if (isDownloaded()) {
			this.loadAsync(this.resultImageButton);
		} else {
			this.download(parm);
		}

	}

	public void loadImage(ImageView parm) {
		this.resultImageView = parm;
		this.isImageButton = false;
		if (isDownloaded()) {
			this.loadAsync(this.resultImageView);
		} else {
			this.download(parm);
		}
	}

    /**
     * Unlike the other overloads this one sets the huge-image flag and bounds, and they stay on
     * this object for later getBitmap calls made through any overload.
     */
    public void loadImage(ImageView parm, Boolean isHugeImage, Point bounds) {
        this.resultImageView = parm;
        this.isImageButton = false;
        this.isHugeImage = isHugeImage;
        this.sizeOfTheScreen = bounds;
        if (isDownloaded()) {
            this.loadAsync(this.resultImageView);
        } else {
            this.download(parm);
        }
    }

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Downloads with HttpConnection.getFile on a background thread and, on the main thread, starts
	 * the decode only when getFile reported success and the file now exists. Each constructor sets
	 * at most one view field, and the ImageView field is checked first.
	 */
	public class GetImageAsyncTask extends AsyncTask<String, Void, Boolean> {

		private ImageView resultImageView;
		private ImageButton resultImageButton;

		public GetImageAsyncTask(ImageButton resultImageButton) {
			this.resultImageButton = resultImageButton;
		}

		public GetImageAsyncTask(ImageView resultImageView) {
			this.resultImageView = resultImageView;
		}

		protected Boolean doInBackground(String... urls) {
			return HttpConnection.getFile(urls[0], urls[1], urls[2]);
		}

		protected void onPostExecute(Boolean result) {
			Log.e(TAG, "finished downloading image " + DynamicImage.this.getUrl());
			if (result && DynamicImage.this.isDownloaded()) {
				if (this.resultImageView != null) {
					DynamicImage.this.loadAsync(this.resultImageView);
				} else if (this.resultImageButton != null) {
					DynamicImage.this.loadAsync(this.resultImageButton);
				}
			}
		}
	}

	/**
	 * Callback from loadBitmapAsync, called from onPostExecute with the decoded bitmap or null.
	 */
	public interface BitmapLoader {
		public void bitmapLoaded(Bitmap aBitmap);
	}

}
