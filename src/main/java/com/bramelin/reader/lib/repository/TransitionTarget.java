package com.bramelin.reader.lib.repository;

import android.content.Intent;

import com.bramelin.reader.lib.model.IContent;

/**
 * What a TransitionHelper opens: a content item and, when a new screen shows it, the Intent that starts
 * that screen. Page and PDF jumps inside the current screen have no Intent.
 */
public class TransitionTarget {

	private final IContent content;
	private final Intent intent;

	public TransitionTarget(IContent content, Intent intent) {
		this.content = content;
		this.intent = intent;
	}

	/**
	 * A print page (ContentImagePage) or PDF page that the caller's listener jumps to itself.
	 */
	public TransitionTarget(IContent page) {
		this(page, null);
	}

	public IContent getContent() {
		return content;
	}

	public Intent getIntent() {
		return intent;
	}
}
