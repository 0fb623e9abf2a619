/*
 * Login screen extended with a purchase panel for the selected issue, offering a single-issue buy
 * and an annual subscription. onCreate shows or hides parts of the panel from an intent extra and
 * from which product kinds the current feed has. A buy click checks the network, then
 * buyProductWithId checks billing and records the product as currentProductId before handing it to
 * the products manager. When the manager later reports a state change through
 * OnProductStateChanged, the product is queued for invalidation, and a match with the pending id
 * ends the screen through finishWithSuccess if the product became active.
 */
package com.bramelin.reader.application;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bramelin.reader.billing.APIv3.core.BillingService;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.VarsBase;

import java.util.ArrayList;

public class UserAccountAndProductBuyBase extends UserAccountBase {
	
	/**
	 * Id of the purchase started here and not yet reported back; null when none is pending.
	 */
	private String currentProductId;
	
	/**
	 * Walks the tree depth-first and never tests root itself; a child group's matches are added
	 * before the child. Example: a child group G tagged T holding a button B tagged T gives [B,
	 * G].
	 */
	private static ArrayList<View> getViewsByTag(ViewGroup root, String tag) {
		ArrayList<View> views = new ArrayList<View>();

		final int childCount = root.getChildCount();

		for (int i = 0; i < childCount; i++) {
			final View child = root.getChildAt(i);
			if (child instanceof ViewGroup) {
				views.addAll(getViewsByTag((ViewGroup) child, tag));
			}

			final Object tagObj = child.getTag();
			if (tagObj != null && tagObj.equals(tag)) {
				views.add(child);
			}
		}

		return views;
	}
	
	/**
	 * Every reported product is queued for issue invalidation, not only the one bought here.
	 */
	@Override
	public void OnProductStateChanged(String productId, boolean active) {
		Log.e("ProductObserver", "OnProductStateChanged " + productId+": "+active);
		// The lock is the set itself, so additions are serialised with any other code that locks
		// the same set.
		synchronized (readerLibApplication.getProductIdsToInvalidate()) {
			readerLibApplication.getProductIdsToInvalidate().add(productId);
		}
		readerLibApplication.invalidateIssuesWithInvalidProductIds();
		// The id is cleared before finishing, so a repeated callback for the same product does
		// nothing; an inactive state also clears it but leaves the screen open.
		if (currentProductId != null && productId.equalsIgnoreCase(currentProductId)) {
			currentProductId = null;
			if (active) {
				finishWithSuccess();
				readerLibApplication.analyticsManager.trackTransaction(productId);
			}
		}
	}
	
	/**
	 * The button's empty listener leaves closing the dialog to the default button behaviour.
	 */
	protected void ShowAlert(Context context, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle("Billing Service");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(message);
		builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.create().show();

	}
	
	/**
	 * The checks run in order: missing id, no billing, then subscription support, which is tested
	 * only for subscription ids; each failure shows an alert and stops before analytics or the
	 * purchase.
	 */
	protected void buyProductWithId(String productId) {

		if (productId == null) {

			ShowAlert(this, "Requested product is not defined for current issue!");
			return;
		}
		if (!getProductsManager().isBillingSupported()) {

			ShowAlert(this, "Billing Service not available!");
			return;
		}

		if (BillingService.isSubscriptionProductId(productId) && !getProductsManager().areSubscriptionProductsSupported()) {

			ShowAlert(this, "Subscriptions not supported!");
			return;
		}

		readerLibApplication.analyticsManager.trackPurchaseInitiated();

		// Set before buyProduct so that a state callback for this product can be matched to it.
		currentProductId = productId;
		getProductsManager().buyProduct(this, productId);

	}
	
	/**
	 * May return null; onCreate treats a null feed as having no title and no products.
	 */
	protected ContentFeed getCurrentContentFeed() {
		return readerLibApplication.currentSelectedIssue;
	}
	
	@Override
	public int getLayoutResId() {
		return R.layout.useraccountandproductbuy;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "Activity result");

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read once here and captured by the click handlers below.
		final ContentFeed feed = getCurrentContentFeed();

		Button cancelButton = (Button) this.findViewById(R.string.subscribeCancelId);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserAccountAndProductBuyBase.this.finish();
				}
			});
		}

		TextView issueNameTextView = (TextView) this.findViewById(R.string.subscriptionIssueNameTextViewId);
		issueNameTextView.setText(feed != null ? feed.getTitle() : "");

		Button singleIssueButton = (Button) this.findViewById(R.string.singleIssueButtonId);
		// Prices are shown with two decimals, e.g. 4.5 becomes "£4.50".
		singleIssueButton.setText(String.format("£%.2f", VarsBase.singleIssuePrice));
		singleIssueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBuySingleIssueClick(v);
			}
		});

		Button annualSubscriptionButton = (Button) this.findViewById(R.string.annualSubscriptionButtonId);
		annualSubscriptionButton.setText(String.format("£%.2f", VarsBase.annualSubscriptionPrice));
		annualSubscriptionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBuyAnnualSubscriptionClick(v);
			}
		});

		ViewGroup productBuyContainer = (ViewGroup) this.findViewById(R.string.subscriptionBuyContainerViewId);
		ViewGroup loginFormContainer = (ViewGroup) this.findViewById(R.string.loginFormContainerViewId);
		View cancelSubscriptionViewContainer = (View) this.findViewById(R.string.cancelSubscriptionContainerViewId);

		Intent i = getIntent();
		boolean ignoreCurrentIssue = i.getBooleanExtra(UserAccountAndProductBuyBase.IGNORE_CURRENT_ISSUE, false);

		// With this extra the buy panel is made INVISIBLE, so it keeps its layout space, and the
		// cancel-subscription panel is removed.
		if (ignoreCurrentIssue == true) {
			if (productBuyContainer != null) {
				productBuyContainer.setVisibility(View.INVISIBLE);
			}
			if (cancelSubscriptionViewContainer != null) {
				cancelSubscriptionViewContainer.setVisibility(View.GONE);
			}
		} else {
			boolean hasSubscriptionFeed = false;
			boolean hasNonSubscriptionFeed = false;
			boolean showLoginFormContainer = false;

			if (feed != null) {
				hasSubscriptionFeed = this.readerLibApplication.hasContentFeedSubscriptionProduct(feed);
				hasNonSubscriptionFeed = this.readerLibApplication.hasContentFeedNonSubscriptionProduct(feed);

				// A feed without permissions hides the login form and sets the flag that shows the
				// cancel-subscription panel below.
				if (feed.hasNoPermissions()) {
					loginFormContainer.setVisibility(View.GONE);
					showLoginFormContainer = true;
				}
			}

			if (cancelSubscriptionViewContainer != null) {
				cancelSubscriptionViewContainer.setVisibility(showLoginFormContainer == true ? View.VISIBLE : View.GONE);
			} 

			// Neither product kind means the whole buy panel is hidden; otherwise views tagged for
			// subscriptions and for single issues are shown or removed separately by the two
			// flags.
			if (!hasSubscriptionFeed && !hasNonSubscriptionFeed) {
				productBuyContainer.setVisibility(View.INVISIBLE);
			} else {
				for (View v : getViewsByTag(productBuyContainer, this.getResources().getString(R.string.subscribeViewsTag))) {
					v.setVisibility(hasSubscriptionFeed == true ? View.VISIBLE : View.GONE);
				}

				for (View v : getViewsByTag(productBuyContainer, this.getResources().getString(R.string.buyIssueViewsTag))) {
					v.setVisibility(hasNonSubscriptionFeed == true ? View.VISIBLE : View.GONE);
				}

			}
		}

	}
	
	public void onBuySingleIssueClick(View v) {
		if (readerLibApplication.isNetworkAvailable() == true) {
			buyProductWithId(this.getCurrentContentFeed().getSingleIssueProductId());
		} else {
			this.showPurchaseNetworkUnavailableDialog();
		}
	}

	public void onBuyAnnualSubscriptionClick(View v) {
		if (readerLibApplication.isNetworkAvailable() == true) {
			buyProductWithId(this.getCurrentContentFeed().get1YearSubProductId());
		} else {
			this.showPurchaseNetworkUnavailableDialog();
		}

	}
	
	@Override
	protected void onDestroy() {
		// Clears the helper held by the application object before the activity is torn down.
		this.readerLibApplication.transitionHelper = null;
		super.onDestroy();
	}
	
}
