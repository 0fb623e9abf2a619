/*
 * Runs a paged keyword search against a remote endpoint and lists the hits with cover thumbnails.
 * Submitting a query resets the paging state and sends the first request. The shared JSON handler
 * parses each page into searchResults and refreshes the adapter. onScroll asks for the next page
 * when the user nears the end of the list and fewer results are held than the server's total.
 * Thumbnails come from ImageThreadLoader, are cached as soft references and are pushed into the
 * visible row at the reported position. Tapping a hit resolves its issue, feed and article from
 * the application's root feed and opens the article view.
 */
package com.bramelin.reader.application;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.bramelin.reader.lib.helper.HttpClient;
import com.bramelin.reader.lib.helper.ImageThreadLoader;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.SearchResult;
import com.bramelin.reader.lib.model.VarsBase;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivityBase extends ReaderActivityBase 
	implements View.OnClickListener, AbsListView.OnScrollListener, SearchView.OnQueryTextListener,
		AdapterView.OnItemClickListener, ImageThreadLoader.ImageLoadedListener 
{
	/**
	 * Query from the latest submission; each later page request reuses it.
	 */
	private String keyword;
	
	private SearchView searchView;
	private TextView tvFound;
	private FrameLayout progressBar;
	private ListView lvFound;
	/**
	 * Holds every parsed hit across pages in server order. Adapter positions index straight into
	 * it, and its size is compared with count to decide whether more pages exist.
	 */
	private ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();
	private SearchResultsAdapter adapter;
	/**
	 * Number of pages the list has grown by. requestSearch asks for currentPage + 1, so 0 means
	 * page 1 is next.
	 */
	private int currentPage;
	/**
	 * Server-reported totalCount from the most recent response.
	 */
	private int count;
	
	// Where we track the total number of items and where we are
    // so we know when the app is loading and after what index we need to 
    // load more.
	private int previousTotal = 0;  
    /**
     * Starts true so an early onScroll on the empty list cannot request a page before the first
     * response arrives.
     */
    private boolean loading = true; 
	
	/**
	 * One handler serves every page request, so each response appends to the same list.
	 */
	private JsonHttpResponseHandler handler;
    private ImageThreadLoader loader;
    /**
     * getView looks bitmaps up here by cover image id. Soft references let the VM reclaim them
     * under memory pressure, and a cleared entry triggers a reload.
     */
    private final HashMap<String,SoftReference<Bitmap>> cache = new HashMap<String,SoftReference<Bitmap>>();
    
    @Override
    public int getLayoutResId() {
		return R.layout.search;
	}
    
    private void hideKeyboard() {
    	InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }
    
    private void showKeyboard() {
    	InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.showSoftInput(searchView, 0);
    }
    
    @Override
    public void imageLoaded(int i, String filePath, Bitmap bitmap) {
    	// Stored before the visibility check so a row that has scrolled away still finds the
    	// bitmap later in getView.
    	cache.put(filePath, new SoftReference<Bitmap>(bitmap));
        int start = lvFound.getFirstVisiblePosition();
        // Child views are indexed from the first visible position: for example, i = 7 with first
        // visible 5 gives child 2.
        int offs = i - start;
        if (offs >= 0 && i <= lvFound.getLastVisiblePosition()) {
            View v = lvFound.getChildAt(offs);
            // A child without a holder tag, such as the progress footer, is skipped.
            SearchResultViewHolder holder = (SearchResultViewHolder) v.getTag();
            if (holder == null)
                return;
            holder.image.setImageBitmap(bitmap);
        }
    }
    
    @Override
    public void onClick(View v) {
		// The done button is the only view registered with this listener, so any click closes the
		// screen.
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		
		findViewById(R.id.btn_done).setOnClickListener(this);
		
		searchView = (SearchView) findViewById(R.id.et_search);
		searchView.requestFocus();
	    searchView.setOnQueryTextListener(this);
	    
	    tvFound = (TextView) findViewById(R.id.tv_found);
	    
		// The spinner is centred and wrapped in a FrameLayout that serves as the list footer while
		// more pages are pending.
		FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		progressParams.gravity = Gravity.CENTER_HORIZONTAL;
		
		ProgressBar pb = new ProgressBar(this);
		pb.setLayoutParams(progressParams);
		
	    progressBar = new FrameLayout(this);
	    progressBar.addView(pb);
	    
	    adapter = new SearchResultsAdapter();
	    
	    lvFound = (ListView) findViewById(R.id.lv_found);
	    // The footer is added before setAdapter and removed right after, so the list accepts
	    // footers later; older ListView versions need a footer present when the adapter is set.
	    lvFound.addFooterView(progressBar);
	    lvFound.setAdapter(adapter);
	    lvFound.setOnScrollListener(this);
	    lvFound.setOnItemClickListener(this);
	    lvFound.removeFooterView(progressBar);
	    
	    handler = new JsonHttpResponseHandler() {
	    	@Override
	    	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	    		// On failure the spinner is removed and the status text shows the server error.
	    		lvFound.removeFooterView(progressBar);
	    		tvFound.setText(R.string.search_msg_server_error);
	    		
	    		new AlertDialog.Builder(SearchActivityBase.this).setCancelable(true)
					.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// nop
						}
					})
					.setNegativeButton("Exit search", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setMessage(R.string.search_msg_server_error)
					.show();
	    	}
	    	
	    	@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// parse appends the page and may drop the footer; notifyDataSetChanged then
				// redraws the rows.
				parse(response);
		  		adapter.notifyDataSetChanged();
			}
		};
	    
	    // 72px icon scaled from the 160 dpi baseline
	    int size = Math.round(getResources().getDisplayMetrics().xdpi / 160.0F * 72.0F);
	    // Thumbnail size in pixels: an xdpi of 320 gives round(320 / 160 × 72) = 144.
	    loader = new ImageThreadLoader(size);
	}
	
	/**
	 * Rows with no issue or article id do nothing, and a print-page hit carries the all-zero
	 * article id. Only the first feed entry whose URL contains the issue id is opened.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// A position past the results, such as the footer row, is ignored.
		if (i >= searchResults.size())
			return;
		SearchResult result = searchResults.get(i);
		if (TextUtils.isEmpty(result.issueId))
			return;
		
		if (TextUtils.isEmpty(result.articleId) || result.articleId.equals("00000000-0000-0000-0000-000000000000"))
			return;
		
		// The issue is the first root-feed entry whose URL contains the issue id.
		for (IContent c : readerLibApplication.rootFeed.getAtomArrayWithPaidOnly()) {
			if (c.getUrl().contains(result.issueId)) {
				readerLibApplication.currentSelectedIssue = (ContentFeed) c;
				// The feed and article are resolved through the issue's getDcsm() by appending
				// parentId and articleId to the base URLs.
				readerLibApplication.currentSelectedFeed = 
					c.getDcsm().getContentFeed(VarsBase.getFeedURL() + result.parentId);
				readerLibApplication.currentSelectedArticle =
					c.getDcsm().getContentArticle(VarsBase.getArticleURL() + result.articleId);
				
				Intent intent = new Intent();
		    	intent.setClass(this, readerLibApplication.getArticleWebViewClass());
				startActivity(intent);
		  
		    	// The search screen closes once the article is launched, and the break stops at
		    	// the first match.
		    	finish();
				
				break;
			}
		}
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		// Typing runs no search; only a submit does.
		return false;
	}
	
	@Override
	public boolean onQueryTextSubmit(String newText) {
		// A new query clears the results and paging state so it starts at page 1. loading stays
		// true so onScroll cannot request page 2 before page 1 arrives.
		this.loading = true;
		this.previousTotal = 0;
		this.searchResults.clear();
		this.currentPage = 0;
		this.count = 0;
		
		this.keyword = newText;
		if (!TextUtils.isEmpty(this.keyword)) {
			// Removing before adding keeps exactly one footer, even if one is left over from a
			// previous search.
			lvFound.removeFooterView(progressBar);
			lvFound.addFooterView(progressBar);
			tvFound.setText(R.string.search_msg_searching);
			
			hideKeyboard();
			 
			Log.d(TAG, "Search onQuery");
			requestSearch();
		}
		
		return true;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// For example, when page 1 arrives, totalItemCount grows from 0 to 6 (five rows plus the
		// footer). loading is cleared, previousTotal becomes 6 and currentPage becomes 1.
		if (loading) {
			if (totalItemCount > previousTotal) {
				loading = false;
				previousTotal = totalItemCount;
				currentPage++;
			}
		}
	    
		// The next page is requested when the end is within three rows of the first visible one:
		// with 6 total, 4 visible and first 0, 6 − 4 = 2 ≤ 3. loading is then set again to block
		// repeats until the total grows.
		if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 3) && searchResults.size() < count) {
			Log.d(TAG, "Search on scroll");
			requestSearch();
		    
			loading = true;
	    }
	  }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

    private void parse(JSONObject src) {
		try {
			// When totalCount is 0, no results are read, but the found message is still shown.
			count = src.getInt("totalCount");
			if (count > 0) {
				JSONArray jsonResults = src.getJSONArray("results");
				if (jsonResults != null) {
					for (int i = 0; i < jsonResults.length(); i++) {
						JSONObject jsonResult = jsonResults.getJSONObject(i);
						SearchResult result = new SearchResult();
						
						result.teaser = jsonResult.getString("Teaser");
						result.title = jsonResult.getString("Title");
						result.content = jsonResult.getString("Content");
						result.context = jsonResult.getString("Context");
						result.parentId = jsonResult.getString("ParentId");
						result.issueId = jsonResult.getString("IssueId");
						result.articleId = jsonResult.getString("ArticleId");
						result.printPageId = jsonResult.getString("PrintPageId");
						result.coverImageId = jsonResult.getString("CoverImageId");
						
						// Splits on semicolons and trims the spaces around them, so "a ; b" gives
						// {a, b}; an empty string gives an empty set.
						String permissions = jsonResult.getString("Permissions");
						if (TextUtils.isEmpty(permissions))
							result.permissions = new HashSet<String>();
						else
							result.permissions = new HashSet<String>(Arrays.asList(permissions.split("\\s*;\\s*")));
						
						result.createdOn = jsonResult.getString("CreatedOn");
						result.indexedOn = jsonResult.getString("IndexedOn");
						result.endpointId = jsonResult.getString("EndpointId");
						result.score = jsonResult.getString("Score");
						// Only the exact string "true" sets hideIssue.
						result.hideIssue = jsonResult.getString("HideIssue").equals("true");
						
						// The index passed is the position this result is about to take, so
						// imageLoaded can find its row.
						loader.loadImage(result.coverImageId, searchResults.size(), this);
						
			    		searchResults.add(result);
					}
				}
			}
			
			tvFound.setText(Integer.toString(count) + " " + getString(R.string.search_msg_found));
			
			// The footer stays until the held results reach the total, so the spinner keeps
			// showing at the end of the list.
			if (searchResults.size() >= count)
	    		lvFound.removeFooterView(progressBar);
		} catch (JSONException e) {
			// Results parsed before the error stay in the list; the rest of the page is dropped
			// and the status shows a parse error.
			e.printStackTrace();
			tvFound.setText(R.string.search_msg_parsing_error);
		}
	}
	
    public void requestSearch() {
    	// Five hits per page: a total of 12 takes pages 1 to 3.
    	final int PAGE_SIZE = 5;
    	
    	RequestParams params = new RequestParams("count", Integer.valueOf(PAGE_SIZE));
		// The page parameter is 1-based.
		params.put("page", Integer.toString(currentPage + 1));
    	params.put("query", keyword);
    	params.put("device-id", ReaderLibApplicationBase.getDeviceID());
    	params.put("returnPrintPages", Boolean.valueOf(true));
    	
    	HttpClient.get(VarsBase.getSearchURL(), params, handler);
    }
    
    @Override
	public void selectItem(Content content) {
		super.selectItem(content);
		
		// Clearing feed and article makes the article list start from the chosen content alone;
		// the search screen then closes.
		readerLibApplication.currentSelectedFeed = null;
		readerLibApplication.currentSelectedArticle = null;
		
		Intent i = new Intent(getBaseContext(), readerLibApplication.getArticleListClass());
		startActivity(i);
		
		finish();
	}
	
	/**
	 * Caches the row's subviews and attaches itself as the row tag, so recycled rows and
	 * imageLoaded skip the lookups.
	 */
	private class SearchResultViewHolder
	{
		TextView issue, title, text;
		ImageView image;
		
		private SearchResultViewHolder(View v) {
			issue = (TextView) v.findViewById(R.id.item_issue);
			title = (TextView) v.findViewById(R.id.item_title);
			text = (TextView) v.findViewById(R.id.item_text);
			image = (ImageView) v.findViewById(R.id.item_image);
	
			// Text ellipsizing is applied only on API 11 and above.
			if (Build.VERSION.SDK_INT >= 11) {
				text.setEllipsize(TextUtils.TruncateAt.END);
			}

			v.setTag(this);
		}
	}
	
	private class SearchResultsAdapter  extends BaseAdapter
	{
		@Override
		public int getCount() {
			return searchResults.size();
		}
		
		@Override
		public SearchResult getItem(int i) {
			return searchResults.get(i);
		}
		
		@Override
		public long getItemId(int i) {
			// The item id is simply the position.
			return i;
		}
		
		@Override
		public View getView(int i, View v, ViewGroup p) {
			Bitmap bitmap = null;
			SearchResultViewHolder holder = null;
			
			// A new row and holder are inflated only when there is no recycled view to reuse.
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.item_search, null);
				holder = new SearchResultViewHolder(v);
	        }
			else
				holder = (SearchResultViewHolder) v.getTag();

			SearchResult result = getItem(i);
			
			// Empty fields are set to "" so a recycled row does not show the previous result's
			// text.
			if (!TextUtils.isEmpty(result.title))
				holder.title.setText(result.title);
			else
				holder.title.setText("");
			
			if (!TextUtils.isEmpty(result.context))
				holder.text.setText(result.context);
			else
				holder.text.setText("");
			
			if (!TextUtils.isEmpty(result.coverImageId)) {
				// A missing or reclaimed bitmap starts a load; the placeholder shows until
				// imageLoaded fills the row.
				SoftReference<Bitmap> ref = cache.get(result.coverImageId);
				if (ref != null) {
					bitmap = ref.get();
					if (bitmap == null)
						loader.loadImage(result.coverImageId, i, SearchActivityBase.this);
				}
				else
					loader.loadImage(result.coverImageId, i, SearchActivityBase.this);
			}
			
			if (bitmap == null)
				holder.image.setImageResource(R.drawable.ic_action_picture);
			else
				holder.image.setImageBitmap(bitmap);
			
			return v;
		}
	}
}
