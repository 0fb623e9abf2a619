package com.bramelin.reader.lib.helper;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bramelin.reader.pageview.PDFView;

/**
 * Puts a rendered page Bitmap (message data "image") into a PDFView on the handler's looper; a null
 * bitmap is ignored.
 */
public class ImageHandler extends Handler {

	private PDFView imageView;

	public ImageHandler(Looper looper) {
		super(looper);
	}

	public void initPath(PDFView imageView) {
		this.imageView = imageView;
	}

	@Override
	public void handleMessage(Message msg) {
		Bitmap bitmap = msg.getData() == null ? null : (Bitmap) msg.getData().getParcelable("image");
		if (bitmap != null && imageView != null) imageView.setImageBitmap(bitmap);
	}
}
