/*
 * Lays out a vertical accordion drawer whose children come in header/container pairs, with an
 * optional trailing filler view. initGroups must run first: it wraps each pair in a
 * DrawerGroupView, applies colours and badges, and attaches a tap listener to every header.
 * updateMaxHeight records each container's target height and sets the shared dirty flag. onMeasure
 * then gives heights top to bottom from the space that remains, and onLayout stacks the children
 * in the same order. expand moves height from neighbouring groups to one group, and ExpandAnimator
 * eases containerHeight toward the new values, asking for a layout on every tick.
 */
package com.bramelin.reader.lib.drawer;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.DynamicImage;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.VarsBase;

public class SliderLayout extends ViewGroup {
	
	static final String TAG = "SliderLayout";
	private int previousHeight = 0;
	private int previousWidth = 0;
	
	/**
	 * Set only when the child count is odd, as the last child; it is measured into whatever height
	 * the groups leave and laid out below them.
	 */
	private View filler;
	private LayoutParams fillerParams;
	private DrawerGroupView[] groups;
	/**
	 * Set by updateMaxHeight and by a change in measure specs; while it is set, the next onMeasure
	 * recomputes every container height from its maximum and clears it, otherwise onMeasure reuses
	 * the current heights written by the animator.
	 */
	private boolean dirty;
	int backgroundGroupColorSelected;
	int backgroundGroupColorUnselected;	
	int textGroupColorSelected;
	int textGroupColorUnselected;
	ReaderLibApplicationBase readerLibApplication;
	
	boolean takeGroupColorFromCMS=false;
	/**
	 * Both badges stay null unless the dynamic config flag is on, the config file exists and is
	 * valid, and it holds an image under the matching key.
	 */
	DynamicImage freeIssueBadgeSelected =null;
	DynamicImage freeIssueBadgeUnselected=null;
	Context context ;
	public SliderLayout(Context context) {
		this(context, null);
	}

	public SliderLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SliderLayout(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		this.context=context;
		readerLibApplication = ReaderLibApplicationBase
				.getInstance();
		textGroupColorSelected = Util.getTextGroupColor(true);
		textGroupColorUnselected = Util.getTextGroupColor(false);		
		backgroundGroupColorSelected = Util.getBackgroundGroupColor(true);
		backgroundGroupColorUnselected = Util.getBackgroundGroupColor(false);
		takeGroupColorFromCMS = Util.isGroupColorFromCMS();
		if(VarsBase.useDynamicConfigFile)
		{
			if(readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid())
			{
				if(readerLibApplication.dynamicConfigFile.getImages().containsKey("leftsideMenuFreeGroupBadgeSelected"))
				{
					freeIssueBadgeSelected=readerLibApplication.dynamicConfigFile.getImages().get("leftsideMenuFreeGroupBadgeSelected");
				}				
				if(readerLibApplication.dynamicConfigFile.getImages().containsKey("leftsideMenuFreeGroupBadgeUnselected"))
				{
					freeIssueBadgeUnselected=readerLibApplication.dynamicConfigFile.getImages().get("leftsideMenuFreeGroupBadgeUnselected");
				}
			}
		}

	}

	private int mTouchSlop;
	private int mActivePointerId;
	public class Group {
		public View header;
		public View container;
		public ImageView free;
	}
	ReaderActivityBase readerActivityBase;
	/**
	 * Children must be ordered header, container, header, container, and so on; child 2i is group
	 * i's header and child 2i+1 its container. Every container must be a ListViewDrawer, because
	 * the GroupItem cast is unconditional.
	 */
	public void initGroups(ReaderActivityBase readerActivityBase) {
		this.readerActivityBase = readerActivityBase;
		int cnum = getChildCount();
		// With 7 children, child 6 becomes the filler and 7 / 2 = 3 groups are built; with an even
		// count there is no filler.
		if (cnum % 2 != 0) {
			filler = getChildAt(cnum - 1);
			fillerParams = (LayoutParams) filler.getLayoutParams();

		}
		groups = new DrawerGroupView[cnum / 2];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = new DrawerGroupView(getChildAt(i * 2));
			groups[i].setBackgroundGroupColorSelected(backgroundGroupColorSelected);
			groups[i].setBackgroundGroupColorUnselected(backgroundGroupColorUnselected);
			groups[i].setFreeIssueBadgeSelected(freeIssueBadgeSelected);
			groups[i].setFreeIssueBadgeUnselected(freeIssueBadgeUnselected);
			groups[i].setTextGroupColorSelected(textGroupColorSelected);
			groups[i].setTextGroupColorUnselected(textGroupColorUnselected);
			groups[i].setTakeGroupColorFromCMS(takeGroupColorFromCMS);
			// Both views start hidden, and only updateMaxHeight makes them visible again, so
			// nothing shows until a height has been set for a group.
			groups[i].header.setVisibility(View.GONE);
			groups[i].headerParams = (LayoutParams) groups[i].header
					.getLayoutParams();
			groups[i].header.setOnTouchListener(new HeaderTouchListener(
					readerActivityBase, i));

			groups[i].container = getChildAt(i * 2 + 1);
			 // A container inflated as visible becomes a priority group; onMeasure gives priority
			 // containers their height before any other container.
			 groups[i].priority = groups[i].container.getVisibility() ==
			 View.VISIBLE;
			groups[i].container.setVisibility(View.GONE);
			groups[i].containerParams = (LayoutParams) groups[i].container
					.getLayoutParams();
			
			GroupItem gitem=((ListViewDrawer) groups[i].container)
					.getGroupItem();
			
			if(Util.isFreeIssueBadgesShown())
			{
				// Free badges are taken from the GroupItem only when the app-wide badge setting is
				// on; otherwise isFreeBagesShown keeps its default.
				if(gitem!=null)
					groups[i].isFreeBagesShown=gitem.getShowFreeBadge();	
			}
			if(takeGroupColorFromCMS)
			{
				if (groups[i].container instanceof ListViewDrawer) 
				{
					if(gitem!=null)
					{
						// A colour of 0 from the GroupItem means unset, so the matching Util
						// default is used instead.
						groups[i].color=gitem.getColor()==0?Util.
								getBackgroundItemColor(false):gitem.getColor();
						groups[i].selectedBgColor=gitem.getSelectedBgColor()==0?Util.
								getBackgroundGroupColor(true):gitem.getSelectedBgColor();
					 
						groups[i].selectedFontColor=gitem.getSelectedFontColor()==0?Util.getTextGroupColor(true):gitem.getSelectedFontColor();
						groups[i].unSelectedFontColor=gitem.getUnSelectedFontColor()==0?Util.getTextGroupColor(false):gitem.getUnSelectedFontColor();
					}
				}
			}
			groups[i].isExpended(isExpendable(i));
		}
	}

	/**
	 * True only when the GroupItem allows expanding and its rows give a non-zero height. That
	 * height is the adapter item count times drawer_list_item_height.
	 */
	private Boolean isExpendable(int i) {
		String tag = (String) groups[i].header
				.getTag();
		boolean  isTagsGroup =   Util.IsTagsGroup(readerLibApplication, tag);
		GroupItem gitem = ((ListViewDrawer) groups[i].container)
				.getGroupItem();
		boolean  isExpendable = gitem
				.isExpendable();		
		
		if(isExpendable)
		{
			float height = ((ListViewDrawer) groups[i].container)
				.getAdapter().getItemCount() *
				readerActivityBase.getResources()
				.getDimension(R.dimen.drawer_list_item_height);	
			
			// A manageable tags group with no items still gets one row of height, so it stays
			// expandable and its header can show that it is empty.
			if(isTagsGroup && height == 0 && gitem.isManageable()) {
				height = readerActivityBase.getResources()
						.getDimension(R.dimen.drawer_list_item_height);
			}
			return height == 0 ? false : true ;
		}
		return false;
	}

	/**
	 * Compares header tags without regard to case; an unmatched tag, or having no groups, gives 0,
	 * so the first group is used.
	 */
	public int getGroupID(String tag) {
		if (groups != null && groups.length > 0) {
			for (int i = 0; i < groups.length; i++) {
				if (((String) groups[i].header
						.getTag()).equalsIgnoreCase(tag))
					return i;
			}
		}

		return 0;
	}

	/**
	 * Turns a tap on the header of group `position` into a Util.openGroup call; each header gets
	 * its own instance.
	 */
	private class HeaderTouchListener implements OnTouchListener {

		private float start;

		private boolean mAlwaysInTapRegion;

		private int position;
		private float mLastMotionX;
		private float mLastMotionY;
		private int previous;
		private ReaderActivityBase readerActivityBase;

		private HeaderTouchListener(ReaderActivityBase readerActivityBase,
				int position) {
			this.position = position;
			this.readerActivityBase = readerActivityBase;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {

				mLastMotionX = event.getX();
				mLastMotionY = event.getY();
				mActivePointerId = event.getPointerId(0);
				mIsDragging = false;
				mAlwaysInTapRegion=true;
				// Returning true on the down event lets this listener receive the move and up
				// events of the same gesture.
				return true;
			}
			case MotionEvent.ACTION_MOVE: {
			 
				if (mIsDragging)
					break;
				break;
			}

			case MotionEvent.ACTION_POINTER_UP:
				// onPointerUp works on the outer layout's pointer id, so the listener's id is
				// copied out, updated, and copied back; the last point is then read from whichever
				// pointer is now active.
				SliderLayout.this.mActivePointerId = mActivePointerId;
				onPointerUp(event);
				mActivePointerId = SliderLayout.this.mActivePointerId;
				mLastMotionX = event.getX(event.findPointerIndex(mActivePointerId));
				mLastMotionY = event.getY(event.findPointerIndex(mActivePointerId));

				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// ACTION_CANCEL falls into this branch only to reset state; a group is opened only
				// on ACTION_UP.
				if (mAlwaysInTapRegion) 
				{
					if (action == MotionEvent.ACTION_UP)
					{	 
						if (groups != null) {

							String tag = (String) groups[position].header
									.getTag();
							// The count passed to openGroup is the number of rows excluding a
							// footer; for example, 5 adapter items whose last is a footer give 4.
							// A container that is not a ListViewDrawer keeps the default of 2.
							int count=2;
							if (groups[position].container instanceof ListViewDrawer) 
							{
								count=((ListViewDrawer) groups[position].container)
										.getAdapter().getItemCount();
								// a trailing row of view type TYPE_FOOTER is not counted
								if(((ListViewDrawer) groups[position].container)
										.getAdapter().getItemViewType((count - 1)) == DrawerListAdapter.TYPE_FOOTER) {
									count--;
								}
							}
	
							Util.openGroup(readerActivityBase, count, tag);			
						}
						
					} 
				}
				// Clears gesture state and gives touch interception back to the parent for the
				// next gesture.
				mActivePointerId = INVALID_POINTER;
				mIsDragging = false;
				requestDisallowInterceptTouchEvent(false);
				break;
			case MotionEvent.ACTION_POINTER_DOWN: {
				break;
			}
			}

			// mIsDragging is false here, so after the down event only ACTION_DOWN reports the
			// event as consumed.
			return mIsDragging;
		}

		private static final int INVALID_POINTER = -1;

		private boolean mIsDragging = false;
		private int mActivePointerId;
	}

	/**
	 * Grows group i from containerHeight to containerMaxHeight by taking height first from the
	 * groups below and then from those above, then animates the change. A group that cannot expand
	 * collapses all groups instead.
	 */
	private void expand(int i) {
		if (groups != null && groups.length > 0) {
			GroupItem gitem = ((ListViewDrawer) groups[i].container)
					.getGroupItem();
			if(gitem.isExpendable())
			{
				int maxchange = groups[i].containerMaxHeight
						- groups[i].containerHeight;
				if (maxchange == 0)
					return;
	
				// The animator records the starting heights when it is built, so it must be
				// created before any containerHeight changes; start() turns the difference into
				// deltas.
				ExpandAnimator animator = new ExpandAnimator();
	
				int shrinkLimit = getShrinkLimitBelow(i + 1);
				// Example: a maximum of 300 and a current height of 100 give a change of 200; if
				// the groups below hold 250, they lose 200 and group i reaches 300.
				if (shrinkLimit >= maxchange) {
					groups[i].containerHeight = groups[i].containerMaxHeight;
					shrinkBelow(i + 1, maxchange);
				} else {
					shrinkBelow(i + 1, shrinkLimit);
					maxchange -= shrinkLimit;
					int shrinkLimitBelow = shrinkLimit;
					shrinkLimit = getShrinkLimitAbove(i);
					if (shrinkLimit >= maxchange) {
						groups[i].containerHeight = groups[i].containerMaxHeight;
						shrinkAbove(i, maxchange);
					} else {
						// Example: change 200, below 150, above 30; the groups below lose 150,
						// those above lose 30, and group i grows by 180 only, short of its
						// maximum.
						groups[i].containerHeight += shrinkLimitBelow;
						groups[i].containerHeight += shrinkLimit;
						shrinkAbove(i, shrinkLimit);
					}
				}
	
				animator.start();
			}
			else
				closeAllViews();
		}
	}

	/**
	 * Sums the current container heights of the visible groups before pos, which is the most that
	 * shrinkAbove can take from them.
	 */
	private int getShrinkLimitAbove(int pos) {
		int height = 0;
		for (int i = 0; i < pos; i++) {
			if (groups[i].header
					.getVisibility() != View.GONE)
				height += groups[i].containerHeight;
		}
		return height;
	}

	private int getShrinkLimitBelow(int pos) {
		int height = 0;
		for (int i = pos; i < groups.length; i++) {
			if (groups[i].header
					.getVisibility() != View.GONE)
				height += groups[i].containerHeight;
		}
		return height;
	}

	/**
	 * Takes height from the nearest group upward. Example: heights {50, 30} and a change of 60 at
	 * pos 2 leave group 1 at 0 and group 0 at 20. Any change beyond the total is dropped.
	 */
	private void shrinkAbove(int pos, int change) {
		for (int i = pos - 1; i >= 0; i--) {
			if (groups[i].containerHeight >= change) {
				groups[i].containerHeight -= change;
				break;
			} else {
				change -= groups[i].containerHeight;
				groups[i].containerHeight = 0;
			}
		}
	}

	/**
	 * Same as shrinkAbove but walks downward from pos, so the group right below the one that grows
	 * loses height first.
	 */
	private void shrinkBelow(int pos, int change) {
		for (int i = pos; i < groups.length; i++) {
			if (groups[i].containerHeight >= change) {
				groups[i].containerHeight -= change;
				break;
			} else {
				change -= groups[i].containerHeight;
				groups[i].containerHeight = 0;
			}
		}
	}

	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	/**
	 * Requires clickHolder to be non-null. Each container's maximum is set to zero, which also
	 * makes every header visible with an empty container under it.
	 */
	public void closeAllViews() {
		selectCurrentPositionInDrawer();
		for (DrawerGroupView g : groups) {
			GroupItem gitem = ((ListViewDrawer) g.container)
					.getGroupItem();
			Util.setProperIndicatorSrc(g.indicator, gitem, false,null);
			updateMaxHeight(g.container, 0);
		}
	}

	/**
	 * Collapses only the group named by clickHolder; if the id matches no tag, the first group
	 * collapses.
	 */
	public void closeSelectedGroup() {
		if (readerLibApplication.clickHolder != null) {
			int index = getGroupID(readerLibApplication.clickHolder
				.getGroupId());
					updateMaxHeight(groups[index].container, 0);
					groups[index].isExpended(false);
		}
	}

	/**
	 * Marks the clicked group as selected and gives it a white header. It sets that group's
	 * maximum to its rows' height and every other group's maximum to zero, then calls expand on
	 * it.
	 */
	public void expandView() {
		if (readerLibApplication.clickHolder != null && groups != null && groups.length!=0) {
			int index = getGroupID(readerLibApplication.clickHolder
					.getGroupId());
			selectCurrentPositionInDrawer(index);
			groups[index].header.setBackgroundColor(getResources().getColor(
					android.R.color.white));
			for (int i = 0; i < groups.length; i++) 
			{
				String tag = (String) groups[i].header.getTag();
				boolean isTagsGroup = Util.IsTagsGroup(readerLibApplication,tag);
				ListViewDrawer drawerContainer = ( ListViewDrawer)groups[i].container;
				GroupItem gitem = drawerContainer.getGroupItem();
				if (i == index && gitem.isExpendable()) {
					float height = drawerContainer.getAdapter().getItemCount()
							* readerActivityBase.getResources()
									.getDimension(R.dimen.drawer_list_item_height);

					if(isTagsGroup && height == 0 && gitem.isManageable()) {
						height = readerActivityBase.getResources()
								.getDimension(R.dimen.drawer_list_item_height);
					}
					updateMaxHeight(groups[i].container, (int) height);
					
					if(height == 0)
						groups[i].isExpended(false);
					else
						groups[i].isExpended(true);

				} else {
					updateMaxHeight(groups[i].container, 0);
					groups[i].isExpended(false);
				}
				// With only one group the indicator is set with a null GroupItem instead of the
				// group's own item.
				if (groups.length == 1)
					Util.setProperIndicatorSrc(groups[i].indicator,
							null, false,null);
				else
					Util.setProperIndicatorSrc(groups[i].indicator,
							gitem, false,null);
			}

			expand(index);
		}
	}

	/**
	 * Dereferences clickHolder without a null check, so callers must have one set.
	 */
	private void selectCurrentPositionInDrawer() {

		selectCurrentPositionInDrawer(getGroupID(readerLibApplication.clickHolder
				.getGroupId()));

	}

	/**
	 * Pushes clickHolder's position into the shared slide adapter and into the list adapter of the
	 * group at index. Nothing happens when the shared adapter is missing or there are no groups.
	 */
	public void selectCurrentPositionInDrawer(int index) {
		if (readerLibApplication.slideLayoutAdapter != null && groups != null && groups.length > 0) {
			readerLibApplication.slideLayoutAdapter
					.setCurrentSelected(readerLibApplication.clickHolder
							.getPosition());
			if (groups[index].container != null
					&& groups[index].container instanceof ListViewDrawer) 				
			{
				ListViewDrawer listViewDrawer =(ListViewDrawer) groups[index].container;
			
				if (listViewDrawer.getAdapter() instanceof DrawerListAdapter)
				{
					((DrawerListAdapter) listViewDrawer.getAdapter())
							.setCurrentSelected(readerLibApplication.clickHolder
									.getPosition());
				}
			}
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		Log.e(TAG, "OnLayout!");
		long nanoTime=System.nanoTime();
		// Stacks each visible header and its container from the top padding down, adding top and
		// bottom margins around each one; the filler goes below the last group.
		int top = getPaddingTop();

		if (groups != null) {

			for (DrawerGroupView g : groups) {
				if (g.header
						.getVisibility() != View.GONE) {
					// heightHeader in the application object collects header heights on each
					// layout until it becomes non-zero; hHeaderSum then stops further additions.
					if(!ReaderLibApplicationBase.getInstance().hHeaderSum)
						ReaderLibApplicationBase.getInstance().heightHeader+=g.header.getMeasuredHeight();

					top += g.headerParams.topMargin;
					int left = getPaddingLeft() + +g.headerParams.leftMargin;
					int headerHeight = g.header.getMeasuredHeight();
					g.header.layout(left, top, left
							+ g.header
									.getMeasuredWidth(),
							top
									+ headerHeight);

					top += headerHeight + g.headerParams.bottomMargin;
					left = getPaddingLeft() + g.containerParams.leftMargin;

					// A container shorter than its own vertical margins is laid out with zero
					// height, so it takes no margin space and later views still stack directly
					// below.
					if (g.containerHeight < g.containerParams.topMargin
							+ g.containerParams.bottomMargin) {
						top += g.containerHeight;
						g.container.layout(left, top, left + g.container
								.getMeasuredWidth(), top);
					} else {
						top += g.containerParams.topMargin;
						int containerHeight = g.container
								.getMeasuredHeight();
						g.container.layout(left, top, left + g.container
								.getMeasuredWidth(), top + containerHeight);
						top += containerHeight + g.containerParams.bottomMargin;
					}
				}
			}
			if(ReaderLibApplicationBase.getInstance().heightHeader!=0)
				ReaderLibApplicationBase.getInstance().hHeaderSum=true;	
			if (filler != null) {
				int left = getPaddingLeft() + fillerParams.leftMargin;
				top += fillerParams.topMargin;
				filler.layout(left, top, left + filler.getMeasuredWidth(), top
						+ filler.getMeasuredHeight());
			}

		}
		
		nanoTime=System.nanoTime()-nanoTime;
		   double  seconds = (double)nanoTime / 1000000000.0;
		Log.d(TAG,String.format("Time in seconds: %.6f on layout in slider", seconds));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		 
		Log.e(TAG, "Measure!!");
		long nanoTime=System.nanoTime();
		  
		try {
		
			double seconds=0;
			// Java's && binds tighter than ||, so a change in height always sets dirty, while a
			// change in width sets it only when dirty is clear.
			if (!dirty && previousWidth != widthMeasureSpec
					|| previousHeight != heightMeasureSpec) {
				dirty = true;
				previousWidth = widthMeasureSpec;
				previousHeight = heightMeasureSpec;
			}
	
			int wsize = MeasureSpec.getSize(widthMeasureSpec);
			int hsize = MeasureSpec.getSize(heightMeasureSpec);
			int h = hsize - getPaddingTop() - getPaddingBottom();
			int w = wsize - getPaddingLeft() - getPaddingRight();
			setMeasuredDimension(wsize, hsize);
			for (DrawerGroupView g : groups) {
				if (g.header
						.getVisibility() != View.GONE) {
					int mHeight = h
							- (g.headerParams.topMargin + g.headerParams.bottomMargin);
					// When a header's margins use up all remaining height, measuring stops here
					// and leaves the containers, the filler and the timing log unmeasured and
					// unrun.
					if (mHeight <= 0)
						return;
					int cHeight = mHeight;
					// A positive layout height that fits is used exactly; wrap or match values,
					// and heights too large, become AT_MOST the remaining space.
					if (g.headerParams.height > 0
							&& g.headerParams.height <= cHeight)
						cHeight = g.headerParams.height;
					int heightSpec = MeasureSpec.makeMeasureSpec(cHeight,
							MeasureSpec.EXACTLY);
					if (g.headerParams.height <= 0
							|| g.headerParams.height > mHeight)
						heightSpec = MeasureSpec.makeMeasureSpec(cHeight,
								MeasureSpec.AT_MOST);
					int widthSpec = MeasureSpec.makeMeasureSpec(w
							- g.headerParams.leftMargin
							- g.headerParams.rightMargin, MeasureSpec.EXACTLY);
	
					long one=System.nanoTime();
					g.header.measure(widthSpec, heightSpec);
					long two=System.nanoTime();
					seconds=(double) (two-one) / 1000000000.0;	 	
					Log.d(TAG,String.format("Time in seconds: %.6f", seconds));
					// Header margins were already removed in mHeight, so h now excludes both the
					// margins and the measured header height.
					h = mHeight - g.header.getMeasuredHeight();
				}
			}
			if (groups != null) {
				// While clean, each container is measured at the containerHeight that expand or
				// the animator set, minus its margins and clamped at zero.
				if (!dirty) {
					for (DrawerGroupView g : groups) {
						if (g.container.getVisibility() != View.GONE) {
							int cHeight = g.containerHeight
									- g.containerParams.topMargin
									- g.containerParams.bottomMargin;
							if (cHeight < 0)
								cHeight = 0;
							int heightSpec = MeasureSpec.makeMeasureSpec(cHeight,
									MeasureSpec.EXACTLY);
							int widthSpec = MeasureSpec.makeMeasureSpec(w
									- g.containerParams.leftMargin
									- g.containerParams.rightMargin,
									MeasureSpec.EXACTLY);
	
							g.container.measure(widthSpec, heightSpec);
							h -= g.containerHeight;
						}
					}
				} else {
					dirty = false;
	
					// priority containers take their height first
					for (DrawerGroupView g : groups) {
						if (g.priority
								&& g.container.getVisibility() != View.GONE) {
							int cHeight;
							// Each container gets the smaller of its maximum and the remaining h.
							// Example: h 500, a priority maximum of 300 leaves 200, and a
							// non-priority maximum of 400 is then cut to 200.
							if (g.containerMaxHeight > h) {
								cHeight = h
										- g.containerParams.topMargin
										- g.containerParams.bottomMargin;
								g.containerHeight = h;
								if (cHeight < 0)
									cHeight = 0;
							} else {
								cHeight = g.containerMaxHeight
										- g.containerParams.topMargin
										- g.containerParams.bottomMargin;
								g.containerHeight = g.containerMaxHeight;
							}
							int heightSpec = MeasureSpec.makeMeasureSpec(cHeight,
									MeasureSpec.EXACTLY);
							int widthSpec = MeasureSpec.makeMeasureSpec(w
									- g.containerParams.leftMargin
									- g.containerParams.rightMargin,
									MeasureSpec.EXACTLY);
	
							g.container.measure(widthSpec, heightSpec);
							h -= g.containerHeight;
						}
					}
					for (DrawerGroupView g : groups) {
						if (!g.priority
								&& g.container.getVisibility() != View.GONE) {
							int cHeight;
							if (g.containerMaxHeight > h) {
								cHeight = h
										- g.containerParams.topMargin
										- g.containerParams.bottomMargin;
								g.containerHeight = h;
								if (cHeight < 0)
									cHeight = 0;
							} else {
								cHeight = g.containerMaxHeight
										- g.containerParams.topMargin
										- g.containerParams.bottomMargin;
								g.containerHeight = g.containerMaxHeight;
							}
							int heightSpec = MeasureSpec.makeMeasureSpec(cHeight,
									MeasureSpec.EXACTLY);
							int widthSpec = MeasureSpec.makeMeasureSpec(w
									- g.containerParams.leftMargin
									- g.containerParams.rightMargin,
									MeasureSpec.EXACTLY);
	
							g.container.measure(widthSpec, heightSpec);
							h -= g.containerHeight;
						}
					}
				}
			}
			if (filler != null) {
				// The filler takes all height left after the groups, less its margins, and never
				// goes below zero.
				int cHeight = h
						- (fillerParams.topMargin + fillerParams.bottomMargin);
				if (cHeight < 0)
					cHeight = 0;
				int heightSpec = MeasureSpec.makeMeasureSpec(cHeight,
						MeasureSpec.EXACTLY);
				int widthSpec = MeasureSpec.makeMeasureSpec(w
						- fillerParams.leftMargin - fillerParams.rightMargin,
						MeasureSpec.EXACTLY);
	
				filler.measure(widthSpec, heightSpec);
			}
		}catch (Exception ex) {
			Log.d(TAG, "Error: " + ex.getMessage());
		}		
		
		nanoTime=System.nanoTime()-nanoTime;
		   double  seconds = (double)nanoTime / 1000000000.0;
		Log.d(TAG,String.format("Time in seconds: %.6f on measure in slider", seconds));
	}

	/**
	 * Eases every changed container from its recorded start height to its new height over 240 ms,
	 * ticking about every 4 ms; each tick writes containerHeight and requests a layout.
	 */
	private class ExpandAnimator {
		final private static long TIME = 240;

		final private static long TICK = 4;
		/**
		 * size is fixed from groups.length when the animator is built, so the groups array must
		 * not be replaced while it runs.
		 */
		int size = groups.length;
		private int start[];
		private int delta[];
		private boolean changed[];
		private AccelerateDecelerateInterpolator interpolator;
		int lastChanged;

		private ExpandAnimator() {
			start = new int[size];
			delta = new int[size];
			changed = new boolean[size];
			for (int i = 0; i < size; i++) {
				start[i] = groups[i].containerHeight;
			}
		}

		void start() {
			for (int i = 0; i < size; i++) {
				// Only groups whose height differs from the snapshot are marked changed; the
				// others are left untouched on each tick.
				delta[i] = groups[i].containerHeight - start[i];
				if (delta[i] != 0) {
					changed[i] = true;
					lastChanged = i;
				}
			}
			interpolator = new AccelerateDecelerateInterpolator();
			new CountDownTimer(TIME, TICK) {
				@Override
				public void onFinish() {
					// Writes the exact end heights, because the last tick may stop short of a
					// ratio of 1.
					for (int i = 0; i < size; i++) {
						if (changed[i])
							groups[i].containerHeight = start[i] + delta[i];
					}
					requestLayout();

				}

				@Override
				public void onTick(long millisUntilfinished) {
					// Elapsed time over TIME gives the fraction; for example, 120 ms left gives
					// 0.5, the interpolator also returns 0.5, and a delta of 200 gives start plus
					// 100.
					float ratio = interpolator
							.getInterpolation((float) (TIME - millisUntilfinished)
									/ (float) TIME);
					for (int i = 0; i < size; i++) {
						if (changed[i])
							groups[i].containerHeight = start[i]
									+ (int) ((float) delta[i] * ratio);
					}
					requestLayout();
				}
			}.start();

		}
	}

	public static class LayoutParams extends MarginLayoutParams {
		public LayoutParams(Context c, AttributeSet attributeSet) {
			super(c, attributeSet);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	public void clear() {
		for (DrawerGroupView g : groups) {
			g.header.setVisibility(View.GONE);
			g.container.setVisibility(View.GONE);
		}
		requestLayout();
	}

	/**
	 * The target height is matched to a group by comparing container references; with no match,
	 * only dirty is set. Negative heights are clamped to zero.
	 */
	public void updateMaxHeight(View v, int productHeight) {
		dirty = true;
		if (productHeight < 0)
			productHeight = 0;
		if (groups != null && groups.length > 0)
			for (DrawerGroupView g : groups) {
				if (g.container == v) {
					// Maximum and current height both include the container's padding and margins.
					// Example: 240 of content, 8 and 8 padding, 4 and 4 margins give 264.
					g.containerMaxHeight = g.containerHeight = productHeight
							+ g.container.getPaddingTop()
							+ g.container.getPaddingBottom()
							+ g.containerParams.topMargin
							+ g.containerParams.bottomMargin;
					g.header.setVisibility(View.VISIBLE);
					g.container.setVisibility(View.VISIBLE);
					requestLayout();
					break;
				}
			}
	}

	/**
	 * When the active pointer lifts, the other of the first two pointers becomes active: index 0
	 * hands over to index 1, and any other index hands over to index 0.
	 */
	private void onPointerUp(MotionEvent ev) {
		final int pointerIndex = ev.getActionIndex();
		final int pointerId = ev.getPointerId(pointerIndex);
		if (pointerId == mActivePointerId) {
			// This was our active pointer going up. Choose a new
			// active pointer.
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			mActivePointerId = ev.getPointerId(newPointerIndex);
		}
	}

}
