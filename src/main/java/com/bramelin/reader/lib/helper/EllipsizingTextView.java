package com.bramelin.reader.lib.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for search results: ellipsizes at maxLines and shows the search keyword in bold. When the
 * keyword lies in the part cut off by the ellipsis, the text is shown from shortly before the keyword,
 * with a leading ellipsis.
 */
public class EllipsizingTextView extends TextView {
	static final String TAG = "EllipsizingTextView";
	static final String ELLIPSIS = "\u2026";
	static final int CONTEXT_CHARS = 30;

	// No initializers: TextView's constructor already calls setText.
	private String fullText;
	private String keyword;
	private boolean applying;

	public EllipsizingTextView(Context context) {
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Search snippets may carry HTML markup (e.g. "<b>word</b>"); it is shown as plain text, and the
	 * keyword is bolded by setKeyword.
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		if (!applying) {
			fullText = text == null ? "" : text.toString();
			if (fullText.indexOf('<') >= 0 || fullText.indexOf('&') >= 0) fullText = Html.fromHtml(fullText).toString();
			text = fullText;
		}
		super.setText(text, type);
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
		apply();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		post(new Runnable() {
			@Override
			public void run() {
				apply();
			}
		});
	}

	private void apply() {
		String text = fullText == null ? "" : fullText;
		int maxLines = getMaxLines();
		String word = keyword == null ? "" : keyword.toLowerCase();
		Layout layout = getLayout();
		int lines = layout == null ? 0 : Math.min(maxLines, layout.getLineCount());
		if (!TextUtils.isEmpty(word) && lines > 0) {
			// Number of characters shown before the ellipsis (of the text now displayed).
			int last = lines - 1;
			int visible = layout.getEllipsisCount(last) > 0 ? layout.getLineStart(last) + layout.getEllipsisStart(last) : layout.getLineEnd(last);
			visible = Math.min(visible, text.length());
			int idx = text.toLowerCase().indexOf(word);
			if (idx >= 0 && idx + word.length() > visible && Util.searchWordExistInEllipsizedText(text.substring(0, visible), text, word)) {
				// Starts at the word that begins CONTEXT_CHARS before the keyword.
				text = ELLIPSIS + text.substring(text.lastIndexOf(' ', Math.max(0, idx - CONTEXT_CHARS)) + 1);
			}
		}
		SpannableString s = new SpannableString(text);
		if (!TextUtils.isEmpty(word)) {
			String lower = text.toLowerCase();
			for (int i = lower.indexOf(word); i >= 0; i = lower.indexOf(word, i + word.length())) {
				s.setSpan(new StyleSpan(Typeface.BOLD), i, i + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		applying = true;
		setText(s);
		applying = false;
	}
}
