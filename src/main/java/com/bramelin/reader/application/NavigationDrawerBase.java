/*
 * Builds and runs the side navigation drawer of the reader's activities, keeping nearly all state
 * in fields of the ReaderLibApplicationBase singleton so each new activity's drawer continues from
 * where the last one stopped. initializeData posts downloadThreads to the application's download
 * handler; the root feed answers through onContentLoaded, which regroups issues, rebuilds the
 * drawer via initMainDrawer and picks what to open. The choice travels as the shared ClickHolder,
 * whose open operation runOpenContent and openContent turn into an activity start or an in-place
 * reload. The layout is chosen by screen height and styled from the dynamic config file when it is
 * valid. View work is moved onto the UI thread with runOnUiThread or View.post.
 */
package com.bramelin.reader.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.drawer.DrawerListAdapter;
import com.bramelin.reader.lib.drawer.GroupListAdapter;
import com.bramelin.reader.lib.drawer.ListViewDrawer;
import com.bramelin.reader.lib.drawer.SliderLayout;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.ContentTagArticle;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.DynamicConfigFile;
import com.bramelin.reader.lib.model.DynamicFont;
import com.bramelin.reader.lib.model.DynamicImage;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Title;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.CacheIssueManager;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.lib.repository.TransitionTarget;
import com.bramelin.reader.ui.parts.PopoverMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves one Activity and registers itself as the display target of the root feed, so
 * loading results arrive in onContentLoaded and onDownloadError. Most paths cast the activity to
 * ReaderActivityBase without checking, so the hosting activity must extend it.
 */
public class NavigationDrawerBase implements IDownloadedContentLoader {
    private static final String TAG = "NavigationDrawerBase";

    /**
     * Child indexes of the small-screen ViewFlipper: index 0 shows the list of groups and index 1
     * shows the items of one group. groupItemPerformClick receives one of them as its viewNumber.
     */
    private static final int GROUP_LIST_VIEW = 0;
    static final int ITEM_LIST_VIEW = 1;

    /**
     * Swipe thresholds used by the gesture listeners. onScroll treats a step as a swipe only when
     * its horizontal part exceeds MIN_SWIPE_DISTANCE and its vertical part stays under
     * MAX_CLICK_DISTANCE. For example, a step with dx of -8 and dy of 1 qualifies, while a step
     * with dx of -4 does not.
     */
    private static final int MIN_SWIPE_DISTANCE = 5;
    private static final int MAX_CLICK_DISTANCE = 2;

    private Activity activity;

    private ReaderLibApplicationBase readerLibApplication;
    /**
     * Set by each gesture listener to say whether the content sits at its start, such as page 0 or
     * an accepted checkSwipe. The drawer is opened by a swipe only while this is true.
     */
    private boolean isBlocked = true;
    /**
     * Start X of the next TranslateAnimation on platforms below API 11, so each slide step
     * animates from where the previous step ended instead of jumping back to 0.
     */
    private float lastTranslate = 0;
    private GestureDetector gestureDetector;
    /**
     * Feed being loaded, taken from rootFeed in initializeIssueData. onContentLoaded compares the
     * loaded object with it by identity to know the callback concerns the current load.
     */
    private ContentFeed currentAtomFeed;
    /**
     * Recomputed at each initializeData call. When true, the root feed is rebuilt and reloaded
     * with force, lastCheckTime is refreshed and, with billing on, issue access is refreshed too.
     */
    private boolean forceLoadIssue = false;
    /**
     * Checked together with the feed identity in onContentLoaded. While it is false, every
     * completed load of currentAtomFeed runs the full content setup again.
     */
    private boolean contentAdded = false;
    /**
     * Timer whose task polls the cache manager's progress every 500 ms. startCacheTimer cancels
     * and replaces it.
     */
    private Timer timerCacheIssueStatus;
    /**
     * Posted to the application's download thread handler so the feed load runs off the UI thread.
     * It reads forceLoadIssue and currentAtomFeed at run time, so initializeIssueData sets both
     * before posting it.
     */
    private Runnable downloadThreads = new Runnable() {
        @Override
        public void run() {
            // Recording the time of a forced load restarts the one-hour window that initializeData
            // checks before forcing the next reload.
            if (forceLoadIssue) {
                readerLibApplication.lastCheckTime = Calendar.getInstance();
            }
            ContentFeed rootFeed = currentAtomFeed;
            // Passing this as the display target routes completion to onContentLoaded and failures
            // to onDownloadError.
            rootFeed.startLoadingWithDisplayTarget(NavigationDrawerBase.this, forceLoadIssue, 0);
            // Issue access is re-queried from the billing service only on forced loads, and only
            // when in-app billing is enabled.
            if (forceLoadIssue && VarsBase.isInAppBillingEnabled) {
                readerLibApplication.productsManager.getBillingService().refreshAccessToIssues();
            }
        }
    };
    /**
     * Guarded by synchronizing on the list itself, both where listeners are attached and where the
     * timer thread iterates over them, so an attach cannot change the list during a notification
     * pass.
     */
    private ArrayList<IssueListBase.CacheIssueStatusListener> cacheIssueStatusListeners = new ArrayList<>();

    /**
     * Package-private constructor. It binds the activity, fetches the application singleton and
     * records the activity's current orientation in shared state for other code to compare
     * against.
     */
    NavigationDrawerBase(Activity activity) {
        this.activity = activity;
        readerLibApplication = ReaderLibApplicationBase.getInstance();
        readerLibApplication.CurrentOrientation = activity.getResources().getConfiguration().orientation;
    }

    /**
     * Recursive scan that returns the first control, from index i onward, whose adapter holds more
     * than one item. It returns null for a null or empty list, or when no control qualifies. For
     * example, with item counts [1, 0, 3] and i = 0, the call recurses to i = 1, then to i = 2,
     * and returns the third control. The recursion depth grows with the number of groups.
     */
    private ListViewDrawer getControlWithMoreThanOne(List<ListViewDrawer> controls, int i) {
        if (controls == null || controls.size() == 0) {
            return null;
        }

        // Stops the recursion once the index passes the last control.
        if (i >= controls.size()) {
            return null;
        }

        if (controls.get(i).getAdapter().getItemCount() > 1) {
            return controls.get(i);
        } else {
            return getControlWithMoreThanOne(controls, i + 1);
        }
    }

    /**
     * These lookups run findViewById on every call and return null when the current drawer layout
     * (small or big) does not contain the view, so callers check the result.
     */
    private ListView getListGroupSmallView() {
        return (ListView) activity.findViewById(R.id.drawer_group_list);
    }

    private ViewGroup getNavigationContainer() {
        return (ViewGroup) activity.findViewById(R.id.drawer_navigation_container);
    }

    private ViewFlipper getSmallFlipper() {
        return (ViewFlipper) activity.findViewById(R.id.drawer_smallScreen_flipper);
    }

    /**
     * * INIT METHODS
     */

    private void initButtons() {
        //settings button
        readerLibApplication.btnSettings = readerLibApplication.mDrawerLayout.findViewById(R.id.drawer_settings);
        // The settings and help buttons are looked up inside the drawer layout and kept on the
        // shared application object. Each may be absent from the layout, in which case no listener
        // is attached.
        if (readerLibApplication.btnSettings != null) {
            readerLibApplication.btnSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent settings = new Intent(activity.getApplicationContext(), readerLibApplication.getSettingsClass());
                    activity.startActivity(settings);
                    // Finishing right after starting the settings screen removes this activity, so
                    // leaving settings does not return to it through the back stack.
                    activity.finish();
                }
            });
        }

        //help button
        readerLibApplication.btnHelp = readerLibApplication.mDrawerLayout.findViewById(R.id.drawer_help);
        if (readerLibApplication.btnHelp != null) {
            readerLibApplication.btnHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent settings = new Intent(activity.getApplicationContext(), readerLibApplication.getHelpActivityClass());
                    activity.startActivity(settings);
                    activity.finish();
                }
            });
        }
    }

    /**
     * With a valid dynamic config, the share button is shown only if at least one social network
     * is enabled and the caller did not ask to hide it. Without a valid config, hideShareButton
     * alone decides. For example, a valid config with every network disabled hides the button even
     * when hideShareButton is false.
     */
    private void initCheckShareVisibility(View shareButton, boolean hideShareButton) {
        if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
            // Any one of the three social network switches is enough to allow sharing.
            if (readerLibApplication.dynamicConfigFile.getSocialMediaFacebookEnable() || readerLibApplication.dynamicConfigFile.getSocialMediaTwitterEnable() || readerLibApplication.dynamicConfigFile.getSocialMediaLinkedinEnable()) {
                if (hideShareButton) {
                    shareButton.setVisibility(View.GONE);
                } else {
                    shareButton.setVisibility(View.VISIBLE);
                }
            } else {
                shareButton.setVisibility(View.GONE);
            }
        } else {
            if (hideShareButton) {
                shareButton.setVisibility(View.GONE);
            } else {
                shareButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the shared ClickHolder for the group that contains currentSelectedIssue. If the
     * issue belongs to no group, the holder is left unchanged. The first argument of
     * getClickHolderInstance is the row position, and -1 means no row is highlighted.
     */
    private void initClickHolder() {
        GroupItem group = Util.findIndexGroupForContent(readerLibApplication.currentSelectedIssue);
        if (group != null) {
            if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                // With issue-list startup, tag groups are delegated to setupTagsToShow, which may
                // also replace currentSelectedIssue. Other groups get position -1, so the drawer
                // selects the group but no row.
                if (readerLibApplication.dynamicConfigFile.getStartupType() == DynamicConfigFile.StartupType.issueList) {
                    if (group.getType() == GroupItem.GroupTypeTag) {
                        setupTagsToShow(group);
                    } else {
                        readerLibApplication.clickHolder = ((ReaderActivityBase) activity).getClickHolderInstance(-1, 0, group.getGroupId(), 0, 0);
                    }
                } else {
                    // With other startup types, or without a valid config, the holder carries the
                    // issue's position inside its group so that row is highlighted in the drawer.
                    readerLibApplication.clickHolder = ((ReaderActivityBase) activity).getClickHolderInstance(Util.findPositionInGroupForContent(readerLibApplication.currentSelectedIssue), 0, group.getGroupId(), 0, 0);
                }
            } else {
                readerLibApplication.clickHolder = ((ReaderActivityBase) activity).getClickHolderInstance(Util.findPositionInGroupForContent(readerLibApplication.currentSelectedIssue), 0, group.getGroupId(), 0, 0);
            }
        }
    }

    /**
     * Chooses the starting content after a load. A group marked to expand on start decides only
     * when no ClickHolder exists yet. A tag group is handled by setupTagsToShow alone; any other
     * group selects its first issue and then continues through setupContentToShow.
     */
    private void initContentToOpen() {
        GroupItem g = Util.getExpandedGroupOnStart(readerLibApplication.items);
        // An existing ClickHolder takes priority over the expand-on-start group, so a selection
        // made earlier survives a reload.
        if (g != null && readerLibApplication.clickHolder == null) {
            if (g.getType() == GroupItem.GroupTypeTag) {
                setupTagsToShow(g);
            } else {
                setupIssueToShow(g);
                setupContentToShow();
            }
        } else {
            // verifyClickHolder reads clickHolder's group id whenever the selected issue is found
            // in a group, so on this path a non-null holder is expected in that case.
            verifyClickHolder();
            setupContentToShow();
        }
    }

    /**
     * Order matters here. The gesture detector is chosen from the clickHolder state at this
     * moment, and the drawer view is stored before initDynamicConfiguration, because the colour
     * step sets the border background on readerLibApplication.drawer and only falls back to a
     * lookup when it is null.
     */
    private void initDrawer() {
        initGestureDetector();

        //sidebar view
        readerLibApplication.drawer = readerLibApplication.mDrawerLayout.findViewById(R.id.drawer);

        // Runs through runOnUiThread. On the UI thread it executes at once, before the toggle
        // below is created.
        initDynamicConfiguration();

        // The toggle's overrides keep the shared isDrawerOpened flag current and move the content
        // and toolbar along with the drawer as it slides.
        readerLibApplication.mDrawerToggle = new ActionBarDrawerToggle(
                activity,                  /* host Activity */
                readerLibApplication.mDrawerLayout,         /* DrawerLayout object */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                // Other code reads isDrawerOpened from the shared application object instead of
                // asking the DrawerLayout.
                readerLibApplication.isDrawerOpened = false;
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                readerLibApplication.isDrawerOpened = true;
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The content shift is the drawer width times slideOffset (0 when closed, 1 when
                // fully open). For example, a 300 px drawer at offset 0.5 shifts the content and
                // toolbar by 150 px.
                float moveFactor = (drawerView.getWidth() * slideOffset);
                ViewGroup content = readerLibApplication.actContent;
                Toolbar header = readerLibApplication.toolBar;
                if (Build.VERSION.SDK_INT >= 11) {
                    if (content != null) {
                        if (activity instanceof PageViewBase) {
                            PageViewBase pageViewBase = (PageViewBase) activity;
                            // A page view is scrolled instead of translated. Its new x is its
                            // current scroll position minus the shift.
                            int position = (int) (pageViewBase.getPageView().getCurrentScrollPosition() - moveFactor);
                            pageViewBase.getPageView().scrollTo(position, 0);
                        } else {
                            content.setTranslationX(moveFactor);
                        }
                    }
                    if (header != null) {
                        header.setTranslationX(moveFactor);
                    }
                } else {
                    // Below API 11 setTranslationX is unavailable, so a 50 ms TranslateAnimation
                    // from the previous shift to the new one is used instead.
                    TranslateAnimation ta = new TranslateAnimation(lastTranslate, moveFactor, 0, 0);
                    ta.setDuration(50);
                    // fillAfter keeps the view at the end position after the animation, and
                    // lastTranslate stores that position as the next animation's start.
                    ta.setFillAfter(true);
                    if (content != null)
                        content.startAnimation(ta);
                    if (header != null)
                        header.startAnimation(ta);
                    lastTranslate = moveFactor;
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                // When the drawer starts settling while it is not reported as open, any video
                // overlay in the current screen is either moved to 0,0 or cleared, depending on
                // which activity type hosts it.
                if (DrawerLayout.STATE_SETTLING == newState) {
                    if (!readerLibApplication.mDrawerLayout.isDrawerOpen(readerLibApplication.drawer)) {
                        if (activity instanceof ContentWebViewBase) {
                            if (((ContentWebViewBase) activity).pdfViewBaseWithoutActivity != null && ((ContentWebViewBase) activity).pdfViewBaseWithoutActivity.getPdfHelper() != null) {
                                ((ContentWebViewBase) activity).pdfViewBaseWithoutActivity.getPdfHelper().moveVideoPosition(0, 0);
                            }
                        } else if (activity instanceof PDFViewBase) {
                            if (((PDFViewBase) activity).getPdfHelper() != null) {
                                ((PDFViewBase) activity).getPdfHelper().moveVideoPosition(0, 0);
                            }
                        } else if (activity instanceof PageViewBase) {
                            if (((PageViewBase) activity).getPageView() != null) {
                                ((PageViewBase) activity).getPageView().clearVideoPlayer();
                            }
                        }
                    }
                }
            }
        };

        // setDrawerListener replaces any listener set earlier on this DrawerLayout, so only the
        // most recently created toggle receives drawer events.
        readerLibApplication.mDrawerLayout.setDrawerListener(readerLibApplication.mDrawerToggle);
    }

    /**
     * The DrawerLayout is looked up first because every later init step reads mDrawerLayout from
     * shared state.
     */
    private void initDrawerDesign() {
        readerLibApplication.mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        // The remaining steps each look up their own views, and several of them go through
        // runOnUiThread.
        initDrawer();

        initToolBar();
        initButtons();
        initTestDevice();
        initFlipper();
        initSearch();
        initShare();
    }

    /**
     * Every button gets an image from the config's image map under a fixed key, or a bundled
     * drawable when the key is missing. These checks need only a non-null config, not a valid one.
     * Views absent from the current layout are skipped.
     */
    private void initDynamicButtonImages() {
        ImageView logo = (ImageView) activity.findViewById(R.id.logoSideBar);
        if (logo != null) {
            // The logo uses a different image key and fallback drawable when the stored current
            // endpoint equals this particular name.
            if (SharedPreferencesManager.getSharedInstance().getCurrentEndpoint().equals("scotland_endpoint")) {
                if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("largeLogoAlternative")) {
                    DynamicImage img = readerLibApplication.dynamicConfigFile.getImages().get("largeLogoAlternative");
                    img.loadImage(logo);
                } else {
                    logo.setImageResource(R.drawable.logo_scot);
                }
            } else {
                if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("largeLogo")) {
                    DynamicImage img = readerLibApplication.dynamicConfigFile.getImages().get("largeLogo");
                    img.loadImage(logo);
                } else {
                    logo.setImageResource(R.drawable.logo);
                }
            }
        }

        // img is reset before each button so the previous button's image is not reused.
        ImageButton button = (ImageButton) activity.findViewById(R.id.burger);
        DynamicImage img = null;
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("drawerButton")) {
            img = readerLibApplication.dynamicConfigFile.getImages().get("drawerButton");
            if (button != null) {
                img.loadImage(button);
            }
        } else {
            if (button != null) {
                button.setImageResource(R.drawable.drawer_open_close);
            }
        }

        button = (ImageButton) activity.findViewById(R.id.drawer_help);
        img = null;
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("helpButton")) {
            img = readerLibApplication.dynamicConfigFile.getImages().get("helpButton");
            if (button != null) {
                img.loadImage(button);
            }
        } else {
            if (button != null) {
                button.setImageResource(R.drawable.drawer_help);
            }
        }
        button = (ImageButton) activity.findViewById(R.id.drawer_search);
        img = null;
        // The config can hide the search button outright. In that case no image is loaded for it
        // at all.
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getHideSearchButton()) {
            if (button != null) {
                button.setVisibility(View.GONE);
            }
        } else {
            if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("searchButton")) {
                img = readerLibApplication.dynamicConfigFile.getImages().get("searchButton");
                if (button != null) {
                    img.loadImage(button);
                }
            } else {
                if (button != null) {
                    button.setImageResource(R.drawable.drawer_search);
                }
            }
        }

        button = (ImageButton) activity.findViewById(R.id.drawer_settings);
        img = null;
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("settingsButton")) {
            img = readerLibApplication.dynamicConfigFile.getImages().get("settingsButton");
            if (button != null) {
                img.loadImage(button);
            }
        } else {
            if (button != null) {
                button.setImageResource(R.drawable.drawer_settings);
            }
        }

        button = (ImageButton) activity.findViewById(R.id.print_page);
        img = null;
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("goToPrintPageButton")) {
            img = readerLibApplication.dynamicConfigFile.getImages().get("goToPrintPageButton");
            if (button != null) {
                img.loadImage(button);
            }
        } else {
            if (button != null) {
                button.setImageResource(R.drawable.drawer_printpage);
            }
        }

        button = (ImageButton) activity.findViewById(R.id.article);
        img = null;
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("goToArticleButton")) {
            img = readerLibApplication.dynamicConfigFile.getImages().get("goToArticleButton");
            if (button != null) {
                img.loadImage(button);
            }
        } else {
            if (button != null) {
                button.setImageResource(R.drawable.drawer_article);
            }
        }

        button = (ImageButton) activity.findViewById(R.id.font_size);
        img = null;
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("sizeTextInArticleButton")) {
            img = readerLibApplication.dynamicConfigFile.getImages().get("sizeTextInArticleButton");
            if (button != null) {
                img.loadImage(button);
            }
        } else {
            if (button != null) {
                button.setImageResource(R.drawable.drawer_font);
            }
        }

        button = (ImageButton) activity.findViewById(R.id.share);
        img = null;
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("shareButton")) {
            img = readerLibApplication.dynamicConfigFile.getImages().get("shareButton");
            if (button != null) {
                img.loadImage(button);
            }
        } else {
            if (button != null) {
                button.setImageResource(R.drawable.drawer_share);
            }
        }

        // Done, previous and next images are applied to both the print-page controls and their
        // gallery counterparts, so one key styles two views.
        button = (ImageButton) activity.findViewById(R.id.done);
        ImageButton button2 = (ImageButton) activity.findViewById(R.id.gallery_done);
        img = null;
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("doneButton")) {
            img = readerLibApplication.dynamicConfigFile.getImages().get("doneButton");
            if (button != null) {
                img.loadImage(button);
            }
            if (button2 != null) {
                img.loadImage(button2);
            }
        } else {
            if (button != null) {
                button.setImageResource(R.drawable.drawer_done);
            }
            if (button2 != null) {
                button2.setImageResource(R.drawable.drawer_done);
            }
        }

        // The print-page prev/next keys also style the gallery arrows, falling back to the same
        // left and right drawables.
        button = (ImageButton) activity.findViewById(R.id.print_page_prev);
        button2 = (ImageButton) activity.findViewById(R.id.gallery_prev);
        img = null;
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("prevPrintPageButton")) {
            img = readerLibApplication.dynamicConfigFile.getImages().get("prevPrintPageButton");
            if (button != null) {
                img.loadImage(button);
            }
            if (button2 != null) {
                img.loadImage(button2);
            }
        } else {
            if (button != null) {
                button.setImageResource(R.drawable.drawer_left);
            }
            if (button2 != null) {
                button2.setImageResource(R.drawable.drawer_left);
            }
        }

        button = (ImageButton) activity.findViewById(R.id.print_page_next);
        button2 = (ImageButton) activity.findViewById(R.id.gallery_next);
        img = null;
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("nextPrintPageButton")) {
            img = readerLibApplication.dynamicConfigFile.getImages().get("nextPrintPageButton");
            if (button != null) {
                img.loadImage(button);
            }
            if (button2 != null) {
                img.loadImage(button2);
            }
        } else {
            if (button != null) {
                button.setImageResource(R.drawable.drawer_right);
            }
            if (button2 != null) {
                button2.setImageResource(R.drawable.drawer_right);
            }
        }
    }

    /**
     * Callers reach this only with a non-null, valid config. Each colour is a string for
     * Color.parseColor; a malformed string makes parseColor throw IllegalArgumentException, which
     * is not caught here.
     */
    private void initDynamicColors() {
        if (readerLibApplication.dynamicConfigFile.getColorsList() != null) {
            if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("overlayRGBA")) {
                String overlayRGBA = readerLibApplication.dynamicConfigFile.getColorsList().get("overlayRGBA");
                // The scrim is the shade drawn over the content while the drawer is open. Without
                // an overlay colour it stays transparent, so the content is not dimmed.
                readerLibApplication.mDrawerLayout.setScrimColor(Color.parseColor(overlayRGBA));
            } else {
                readerLibApplication.mDrawerLayout.setScrimColor(Color.TRANSPARENT);
            }

            if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("leftSideMenuHeaderBackground")) {
                String colorLeftSideMenuHeaderBackground = readerLibApplication.dynamicConfigFile.getColorsList().get("leftSideMenuHeaderBackground");
                // An empty colour string is skipped, so the layout's own background remains.
                if (!TextUtils.isEmpty(colorLeftSideMenuHeaderBackground)) {
                    ViewGroup drawer_panel = (ViewGroup) activity.findViewById(R.id.drawer_header_panel);
                    if (drawer_panel != null) {
                        drawer_panel.setBackgroundColor(Color.parseColor(colorLeftSideMenuHeaderBackground));
                    }
                }
            }

            if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("toolbarBackground")) {
                String colorToolbarBackground = readerLibApplication.dynamicConfigFile.getColorsList().get("toolbarBackground");
                if (!TextUtils.isEmpty(colorToolbarBackground)) {
                    Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                    if (toolbar != null) {
                        toolbar.setBackgroundColor(Color.parseColor(colorToolbarBackground));
                    }
                }
            }

            if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("toolbarBreadcrumbTextColorUnselected")) {
                String colorToolbarBreadcrumbTextColorUnselected = readerLibApplication.dynamicConfigFile.getColorsList().get("toolbarBreadcrumbTextColorUnselected");
                if (!TextUtils.isEmpty(colorToolbarBreadcrumbTextColorUnselected)) {
                    TextView pathView = (TextView) activity.findViewById(R.id.drawer_manage_title);
                    if (pathView != null) {
                        pathView.setTextColor(Color.parseColor(colorToolbarBreadcrumbTextColorUnselected));
                    }
                }
            }

            // The same unselected breadcrumb text colour is also applied to the print-page and
            // gallery page counters.
            if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("toolbarBreadcrumbTextColorUnselected")) {
                String colorToolbarBreadcrumbTextColorUnselected = readerLibApplication.dynamicConfigFile.getColorsList().get("toolbarBreadcrumbTextColorUnselected");
                if (!TextUtils.isEmpty(colorToolbarBreadcrumbTextColorUnselected)) {
                    TextView printPageText = (TextView) activity.findViewById(R.id.print_page_counter);
                    TextView galleryText = (TextView) activity.findViewById(R.id.gallery_counter);
                    if (printPageText != null) {
                        printPageText.setTextColor(Color.parseColor(colorToolbarBreadcrumbTextColorUnselected));
                    }
                    if (galleryText != null) {
                        galleryText.setTextColor(Color.parseColor(colorToolbarBreadcrumbTextColorUnselected));
                    }
                }
            }

            if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("leftSideMenuBottomBackground")) {
                String colorLeftSideMenuBottomBackground = readerLibApplication.dynamicConfigFile.getColorsList().get("leftSideMenuBottomBackground");
                if (!TextUtils.isEmpty(colorLeftSideMenuBottomBackground)) {
                    ViewGroup drawer_bottom = (ViewGroup) activity.findViewById(R.id.drawer_bottom_panel);
                    if (drawer_bottom != null) {
                        drawer_bottom.setBackgroundColor(Color.parseColor(colorLeftSideMenuBottomBackground));
                    }
                }
            }

            // Recolours only the border layer of the layered drawer background and installs the
            // drawable on the drawer. It falls back to a fresh lookup when the shared drawer view
            // is not set yet.
            if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("menuRightBorder")) {
                String colorMenuRightBorder = readerLibApplication.dynamicConfigFile.getColorsList().get("menuRightBorder");
                if (!TextUtils.isEmpty(colorMenuRightBorder)) {
                    LayerDrawable shape = null;
                    // The two-argument getDrawable with a theme exists only from API 21, so older
                    // devices use the one-argument form.
                    if (Build.VERSION.SDK_INT >= 21) {
                        shape = (LayerDrawable) activity.getResources().getDrawable(R.drawable.drawer_background, null);
                    } else {
                        shape = (LayerDrawable) activity.getResources().getDrawable(R.drawable.drawer_background);
                    }
                    if (shape != null) {
                        // The layer with id drawer_background_border must be a GradientDrawable
                        // for the cast and setColor to work.
                        GradientDrawable rightBorder = (GradientDrawable) shape.findDrawableByLayerId(R.id.drawer_background_border);
                        rightBorder.setColor(Color.parseColor(colorMenuRightBorder));
                        if (readerLibApplication.drawer != null) {
                            readerLibApplication.drawer.setBackground(shape);
                        } else {
                            ViewGroup drawer = (ViewGroup) activity.findViewById(R.id.drawer);
                            if (drawer != null) {
                                drawer.setBackground(shape);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Button images are applied in every case, with their fallbacks. Colours and fonts need a
     * valid config that is enabled through VarsBase.
     */
    private void initDynamicConfiguration() {
        //dynamic configuration
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initDynamicButtonImages();
                if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                    initDynamicColors();
                    initDynamicFonts();
                } else {
                    // Without a valid config the scrim is forced to transparent, so opening the
                    // drawer never dims the content.
                    readerLibApplication.mDrawerLayout.setScrimColor(Color.TRANSPARENT);
                }
            }
        });
    }

    /**
     * Font lookup has two steps: the fonts map turns a role key into a font name, and fontsFiles
     * turns that name into a DynamicFont. Both maps and both keys must exist, or nothing is
     * changed.
     */
    private void initDynamicFonts() {
        if (readerLibApplication.dynamicConfigFile.getFonts() != null && readerLibApplication.dynamicConfigFile.getFontsFiles() != null && readerLibApplication.dynamicConfigFile.getFonts().containsKey("toolbarBreadcrumbTextFont") && readerLibApplication.dynamicConfigFile.getFontsFiles().containsKey(readerLibApplication.dynamicConfigFile.getFonts().get("toolbarBreadcrumbTextFont"))) {
            // The cast expects the fontsFiles value to be a DynamicFont.
            DynamicFont font = (DynamicFont) readerLibApplication.dynamicConfigFile.getFontsFiles().get(readerLibApplication.dynamicConfigFile.getFonts().get("toolbarBreadcrumbTextFont"));
            TextView printPageText = (TextView) activity.findViewById(R.id.print_page_counter);
            TextView galleryText = (TextView) activity.findViewById(R.id.gallery_counter);
            if (printPageText != null) {
                font.loadFont(printPageText);
            }
            if (galleryText != null) {
                font.loadFont(galleryText);
            }
        }
    }

    /**
     * drawer_flipper holds two children, the group navigation and the search panel. The shared
     * isSearchOpen flag records which one is showing, so a rebuilt drawer can restore it.
     */
    private void initFlipper() {
        final boolean[] isClick = {false};

        final ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.drawer_flipper);
        if (flipper != null) {
            final Animation slide_prev_up_enter = AnimationUtils.loadAnimation(activity, R.anim.slide_prev_up_enter);
            final Animation slide_prev_up_exit = AnimationUtils.loadAnimation(activity, R.anim.slide_prev_up_exit);
            final Animation slide_next_down_enter = AnimationUtils.loadAnimation(activity, R.anim.slide_next_down_enter);
            final Animation slide_next_down_exit = AnimationUtils.loadAnimation(activity, R.anim.slide_next_down_exit);

            // Index 1 is the search panel. It is shown without animation when search was already
            // open.
            if (readerLibApplication.isSearchOpen)
                flipper.setDisplayedChild(1);

            ImageButton searchBnt = (ImageButton) activity.findViewById(R.id.drawer_search);
            if (searchBnt != null) {
                searchBnt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (!readerLibApplication.isSearchOpen) {
                            readerLibApplication.isSearchOpen = true;

                            flipper.setInAnimation(slide_next_down_enter);
                            flipper.setOutAnimation(slide_next_down_exit);
                            // With exactly two children, showPrevious and showNext both reach the
                            // other child; the two calls differ only in the animations set before
                            // them.
                            flipper.showPrevious();
                            isClick[0] = false;
                        } else {
                            readerLibApplication.isSearchOpen = false;

                            flipper.setInAnimation(slide_prev_up_enter);
                            flipper.setOutAnimation(slide_prev_up_exit);
                            // Tapping the search button again closes search with the upward
                            // animations.
                            flipper.showNext();
                            isClick[0] = true;
                        }
                    }
                });
            }

            View search_close = activity.findViewById(R.id.drawer_search_close);
            if (search_close != null) {
                search_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The close control only closes. It sets the flag to false and flips to
                        // the other child with the closing animations.
                        readerLibApplication.isSearchOpen = false;
                        flipper.setInAnimation(slide_prev_up_enter);
                        flipper.setOutAnimation(slide_prev_up_exit);
                        flipper.showNext();
                        isClick[0] = false;
                    }
                });

            }
        }
    }


    /**
     * Picks a gesture listener by activity type. In each, a left-to-right motion with little
     * vertical movement opens the drawer, and for article, PDF and page views only at the start of
     * the content. The article branch applies only when clickHolder is opening an article at this
     * moment; otherwise gestureDetector is left as it was.
     */
    private void initGestureDetector() {
        // The later handlers check clickHolder again on every event, because the open operation
        // may change after the detector is built.
        if (activity instanceof ContentWebViewBase && readerLibApplication.clickHolder != null && readerLibApplication.clickHolder.getOpenOperation() == ClickHolder.OPEN_ARTICLE) {
            final ContentWebViewBase dispatcher = (ContentWebViewBase) activity;

            gestureDetector = new GestureDetector(activity,
                    new GestureDetector.SimpleOnGestureListener() {
                        //onFling = on release
                        //Horizontal left to right
                        //onScroll before onFling
                        @Override
                        public boolean onFling(MotionEvent e1,
                                               MotionEvent e2, float velocityX,
                                               float velocityY) {
                            if (e1 != null && e2 != null) {
                                if (readerLibApplication.clickHolder != null && readerLibApplication.clickHolder.getOpenOperation() == ClickHolder.OPEN_ARTICLE) {
                                    // The distance is the start x minus the end x, so it is
                                    // negative for a left-to-right fling. For example, 100 to 400
                                    // gives -300, which checkSwipe evaluates.
                                    int distance = (int) (e1.getRawX() - e2.getRawX());
                                    // Proceeds only when the gesture ends to the right of where it
                                    // started.
                                    if (e1.getX() < e2.getRawX()) {
                                        // Util.distanceY measures the vertical travel from the
                                        // resources and both y values, and it must stay under
                                        // MAX_CLICK_DISTANCE for the fling to count as horizontal.
                                        if (Util.distanceY(activity.getResources(), e1.getY(), e2.getY()) < MAX_CLICK_DISTANCE) {
                                            isBlocked = dispatcher.checkSwipe(distance);
                                            if (isBlocked) {
                                                readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                                            }
                                        }
                                    }
                                }
                            }
                            return super.onFling(e1, e2, velocityX, velocityY);
                        }

                        //on swipe
                        @Override
                        public boolean onScroll(MotionEvent e1,
                                                MotionEvent e2, float distanceX,
                                                float distanceY) {
                            if (e1 != null && e2 != null) {
                                if (e1.getX() < e2.getRawX()) {
                                    // onScroll gives distanceX and distanceY as the step since the
                                    // previous scroll event, last position minus current, so a
                                    // rightward step is negative and abs is needed.
                                    if (Math.abs(distanceY) < MAX_CLICK_DISTANCE && Math.abs(distanceX) > MIN_SWIPE_DISTANCE) {
                                        if (readerLibApplication.clickHolder != null && readerLibApplication.clickHolder.getOpenOperation() == ClickHolder.OPEN_ARTICLE) {
                                            // The per-step distance, not the total travel, goes to
                                            // checkSwipe, which decides whether the article is at
                                            // a point where the drawer may open.
                                            isBlocked = dispatcher.checkSwipe((int) distanceX);
                                            if (isBlocked) {
                                                // Scroll events repeat during one drag, so the
                                                // drawer is opened only if it is not already open.
                                                if (!readerLibApplication.mDrawerLayout.isDrawerOpen(readerLibApplication.drawer)) {
                                                    readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            return super.onScroll(e1, e2, distanceX, distanceY);
                        }
                    });
        } else if (activity instanceof PDFViewBase) {
            // For PDFs, the start of content means page 0. On any other page the swipe is left to
            // the PDF view.
            final PDFViewBase dispatcher = (PDFViewBase) activity;

            gestureDetector = new GestureDetector(activity,
                    new GestureDetector.SimpleOnGestureListener() {
                        //onFling = on release
                        //Horizontal left to right
                        //onScroll before onFling
                        @Override
                        public boolean onFling(MotionEvent e1,
                                               MotionEvent e2, float velocityX,
                                               float velocityY) {
                            if (e1 != null && e2 != null) {
                                if (e1.getX() < e2.getRawX()) {
                                    if (Util.distanceY(activity.getResources(), e1.getY(), e2.getY()) < MAX_CLICK_DISTANCE) {
                                        isBlocked = dispatcher.getPdfHelper().getCurrentPage() == 0;
                                        if (isBlocked) {
                                            readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                                        }
                                    }
                                }
                            }
                            return super.onFling(e1, e2, velocityX, velocityY);
                        }

                        //on swipe
                        @Override
                        public boolean onScroll(MotionEvent e1,
                                                MotionEvent e2, float distanceX,
                                                float distanceY) {
                            if (e1 != null && e2 != null) {
                                if (e1.getX() < e2.getRawX()) {
                                    if (Math.abs(distanceY) < MAX_CLICK_DISTANCE && Math.abs(distanceX) > MIN_SWIPE_DISTANCE) {
                                        isBlocked = dispatcher.getPdfHelper().getCurrentPage() == 0;
                                        if (isBlocked) {
                                            if (!readerLibApplication.mDrawerLayout.isDrawerOpen(readerLibApplication.drawer)) {
                                                readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                                            }
                                        }
                                    }
                                }
                            }
                            return super.onScroll(e1, e2, distanceX, distanceY);
                        }
                    });
        } else if (activity instanceof PageViewBase) {
            // For page views, the start of content means page index 0.
            final PageViewBase dispatcher = (PageViewBase) activity;

            gestureDetector = new GestureDetector(activity,
                    new GestureDetector.SimpleOnGestureListener() {
                        //onFling = on release
                        //Horizontal left to right
                        //onScroll before onFling
                        @Override
                        public boolean onFling(MotionEvent e1,
                                               MotionEvent e2, float velocityX,
                                               float velocityY) {
                            Log.e(TAG, "Dispatcher on fling!!");
                            if (e1 != null && e2 != null) {
                                if (e1.getX() < e2.getRawX()) {
                                    if (Util.distanceY(activity.getResources(), e1.getY(), e2.getY()) < MAX_CLICK_DISTANCE) {
                                        isBlocked = dispatcher.getPageView().getCurrentPageIndex() == 0;
                                        if (isBlocked) {
                                            readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                                        }
                                    }
                                }
                            }
                            return super.onFling(e1, e2, velocityX, velocityY);
                        }

                        //on swipe
                        @Override
                        public boolean onScroll(MotionEvent e1,
                                                MotionEvent e2, float distanceX,
                                                float distanceY) {
                            Log.e(TAG, "Dispatcher on scroll!!");
                            if (e1 != null && e2 != null) {
                                if (e1.getX() < e2.getRawX()) {
                                    if (Math.abs(distanceY) < MAX_CLICK_DISTANCE && Math.abs(distanceX) > MIN_SWIPE_DISTANCE) {
                                        isBlocked = dispatcher.getPageView().getCurrentPageIndex() == 0;
                                        if (isBlocked) {
                                            if (!readerLibApplication.mDrawerLayout.isDrawerOpen(readerLibApplication.drawer)) {
                                                readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                                            }
                                        }
                                    }
                                }
                            }
                            return super.onScroll(e1, e2, distanceX, distanceY);
                        }
                    });
        } else if (activity instanceof IssueListTableBase) {
            // In the issue table there is no start-of-content test, so any qualifying rightward
            // gesture opens the drawer.
            gestureDetector = new GestureDetector(activity,
                    new GestureDetector.SimpleOnGestureListener() {
                        //onFling = on release
                        //Horizontal left to right
                        //onScroll before onFling
                        @Override
                        public boolean onFling(MotionEvent e1,
                                               MotionEvent e2, float velocityX,
                                               float velocityY) {
                            if (e1 != null && e2 != null) {
                                if (e1.getX() < e2.getRawX()) {
                                    // The fling here uses a vertical limit of 1 instead of
                                    // MAX_CLICK_DISTANCE, so it accepts less vertical drift than
                                    // the other screens.
                                    if (Util.distanceY(activity.getResources(), e1.getY(), e2.getY()) < 1) {
                                        readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                                    }
                                }
                            }
                            return super.onFling(e1, e2, velocityX, velocityY);
                        }

                        //on swipe
                        @Override
                        public boolean onScroll(MotionEvent e1,
                                                MotionEvent e2, float distanceX,
                                                float distanceY) {
                            if (e1 != null && e2 != null) {
                                // The scroll test here compares view-relative x values of both
                                // events and also skips opening when the drawer is already open.
                                if (e1.getX() < e2.getX()) {
                                    if (Math.abs(distanceY) < MAX_CLICK_DISTANCE && Math.abs(distanceX) > MIN_SWIPE_DISTANCE && !readerLibApplication.mDrawerLayout.isDrawerOpen(readerLibApplication.drawer)) {
                                        readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                                    }
                                }
                            }
                            return super.onScroll(e1, e2, distanceX, distanceY);
                        }
                    });
        }
    }


    /**
     * Builds the item list for one group in the small-screen layout. It creates a header and a
     * list, stores the adapter and list in shared slideLayoutAdapter and listViewDrawer so later
     * group taps can swap items in place, and replaces whatever drawer_items held.
     */
    private void initIssueListInSmallView(final GroupItem group) {
        //init header
        final LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // true requests the small header variant, whose arrow always uses the indicator.
        View header = setupDrawerHeader(inflater, group, true);
        // Colours the header as the selected group and rewires its tag and click handling for this
        // view.
        TextView tvTitle = initSelectedHeaderSmallView(group, header);

        //init issues
        ListViewDrawer listView = new ListViewDrawer(activity, readerLibApplication.mSliderLayout, group);
        listView.setLayoutManager(new LinearLayoutManager(activity));
        listView.setItemAnimator(null);

        // The adapter is created over the group's own item list, and the header is attached to the
        // adapter.
        readerLibApplication.slideLayoutAdapter = new DrawerListAdapter(activity, group.getItems());
        readerLibApplication.slideLayoutAdapter.setHeader(header);
        readerLibApplication.listViewDrawer = listView;

        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only manageable tag groups get the extra footer row.
        if (group.getType() == GroupItem.GroupTypeTag && group.isManageable()) {
            readerLibApplication.slideLayoutAdapter.addFooter(group);
        }
        listView.setAdapter(readerLibApplication.slideLayoutAdapter);
        selectCurrentItemSmallView(tvTitle, group);

        // Clearing drawer_items before adding prevents headers and lists from earlier calls from
        // stacking up.
        ViewGroup group_small = (ViewGroup) activity.findViewById(R.id.drawer_items);
        if (group_small != null) {
            group_small.removeAllViews();
            group_small.addView(header);
            group_small.addView(listView);
            if (getSmallFlipper() != null) {
                getSmallFlipper().setDisplayedChild(GROUP_LIST_VIEW);
            }
        }
    }

    /**
     * Builds the big-screen drawer. Each group with permitted content, and every tag group, gets a
     * header and a list inside the SliderLayout. The group matching clickHolder becomes visible
     * and expanded, and the others start collapsed.
     */
    private void initListWithGroups(final boolean resume) {
        final List<ListViewDrawer> controls = new ArrayList<>();
        readerLibApplication.mSliderLayout = (SliderLayout) activity.findViewById(R.id.slider_layout);
        if (readerLibApplication.mSliderLayout != null) {
            // Posting to the slider defers the rebuild to a later pass of the UI thread's message
            // queue.
            readerLibApplication.mSliderLayout.post(new Runnable() {
                @Override
                public void run() {
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Removing all children first makes repeated calls rebuild the drawer instead
                    // of appending to it.
                    readerLibApplication.mSliderLayout.removeAllViews();
                    ListViewDrawer currentSelect = null;
                    // Stays true only while no group matches clickHolder. In that case the first
                    // group with more than one item is revealed after the loop.
                    boolean needToSelectFirst = true;
                    if (readerLibApplication.items != null) {
                        for (GroupItem group : readerLibApplication.items) {
                            // Groups whose permitted content is empty are skipped, except tag
                            // groups, which are kept even when empty so their section and manage
                            // footer stay reachable.
                            List<IContent> contents = Util.groupHavePermissions(group);
                            if ((contents != null && contents.size() > 0) || group.getType() == GroupItem.GroupTypeTag) {
                                ListViewDrawer listView = new ListViewDrawer(activity, readerLibApplication.mSliderLayout, group);
                                listView.setLayoutManager(new LinearLayoutManager(activity));
                                DrawerListAdapter adapter = new DrawerListAdapter(activity, group.getItems());
                                listView.setAdapter(adapter);
                                if (group.getType() == GroupItem.GroupTypeTag && group.isManageable()) {
                                    adapter.addFooter(group);
                                }

                                // The matching group's adapter becomes the shared
                                // slideLayoutAdapter, which the later setCurrentSelected call
                                // depends on.
                                if (readerLibApplication.clickHolder != null && group.getGroupId().equals(readerLibApplication.clickHolder.getGroupId())) {
                                    needToSelectFirst = false;
                                    readerLibApplication.slideLayoutAdapter = adapter;
                                    listView.setVisibility(View.VISIBLE);
                                    currentSelect = listView;
                                } else {
                                    listView.setVisibility(View.INVISIBLE);
                                }

                                // false requests the big header, whose arrow reflects the group's
                                // expand state.
                                View header = setupDrawerHeader(inflater, group, false);
                                readerLibApplication.mSliderLayout.addView(header);
                                // Header and list are added in pairs, so the slider's children
                                // alternate header, list, header, list.
                                readerLibApplication.mSliderLayout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                controls.add(listView);
                            }
                        }
                    }
                    //Select first group with size > 1;
                    if (needToSelectFirst) {
                        // Without a matching group, the first list holding more than one item is
                        // made visible. For example, counts [1, 4] reveal the second list.
                        ListViewDrawer control = getControlWithMoreThanOne(controls, 0);
                        if (control != null) {
                            control.setVisibility(View.VISIBLE);
                        }
                    }
                    //change visibility
                    readerLibApplication.mSliderLayout.initGroups((ReaderActivityBase) activity);
                    // Sets each list's maximum height. A list is expanded to item count times row
                    // height and collapsed to 0.
                    for (ListViewDrawer control : controls) {
                        GroupItem group = control.getGroupItem();
                        String groupId = control.getGroupId();
                        boolean isTagGroup = Util.IsTagsGroup(readerLibApplication, groupId);
                        // With a holder, only the holder's group expands, and only when it is a
                        // tag group or marked expandable.
                        if (readerLibApplication.clickHolder != null) {
                            if (isTagGroup || group.isExpendable()) {
                                if (readerLibApplication.clickHolder.getGroupId().equals(groupId)) {
                                    // For example, 4 items with a row dimension of 48 px give a
                                    // height of 192 px. An empty tag group still gets one row, 48
                                    // px, so its single row stays visible.
                                    float size = control.getAdapter().getItemCount() * activity.getResources().getDimension(R.dimen.drawer_list_item_height);
                                    if (isTagGroup && size == 0) {
                                        size = activity.getResources().getDimension(R.dimen.drawer_list_item_height);
                                    }
                                    readerLibApplication.mSliderLayout.updateMaxHeight(control, (int) size);
                                } else {
                                    readerLibApplication.mSliderLayout.updateMaxHeight(control, 0);
                                }
                            } else {
                                readerLibApplication.mSliderLayout.updateMaxHeight(control, 0);
                            }
                        } else {
                            // Without a holder, only the first list in build order is expanded.
                            if (controls.indexOf(control) == 0) {
                                float size = control.getAdapter().getItemCount() * activity.getResources().getDimension(R.dimen.drawer_list_item_height);
                                if (isTagGroup && size == 0) {
                                    size = activity.getResources().getDimension(R.dimen.drawer_list_item_height);
                                }
                                readerLibApplication.mSliderLayout.updateMaxHeight(control, (int) size);
                            } else {
                                readerLibApplication.mSliderLayout.updateMaxHeight(control, 0);
                            }
                        }
                    }

                    // Position -1 means no row to highlight, so nothing is selected.
                    if (currentSelect != null && readerLibApplication.clickHolder != null && readerLibApplication.clickHolder.getPosition() != -1) {
                        if (readerLibApplication.slideLayoutAdapter != null) {
                            readerLibApplication.slideLayoutAdapter.setCurrentSelected(readerLibApplication.clickHolder.getPosition());
                        }
                    }
                    // expandView runs after all maximum heights are set, so it works from the
                    // final sizes.
                    readerLibApplication.mSliderLayout.expandView();

                    // When resuming, a holder marked as expanded makes the slider close the
                    // selected group.
                    if (resume && readerLibApplication.clickHolder != null && readerLibApplication.clickHolder.isExpanded()) {
                        readerLibApplication.mSliderLayout.closeSelectedGroup();
                    }
                }
            });
        }
    }

    /**
     * Filters groups on a worker thread with the same permission rule as the big layout, logs the
     * timings, and then builds the adapter and lists on the UI thread.
     */
    private void initListWithGroupsForSmallScreen() {

        // The thread has no reference kept and runs until its UI work is queued.
        Thread second = new Thread(new Runnable() {
            @Override
            public void run() {

                long start = System.nanoTime();
                final List<GroupItem> groupItemsAfterFiltered = new ArrayList<>();
                // The small group list view is checked only to skip the filtering when the small
                // layout is not present.
                if (readerLibApplication.items != null && getListGroupSmallView() != null) {
                    for (GroupItem group : readerLibApplication.items) {
                        List<IContent> contents = Util.groupHavePermissions(group);
                        if ((contents != null && contents.size() > 0) || group.getType() == GroupItem.GroupTypeTag) {
                            groupItemsAfterFiltered.add(group);
                        }
                    }
                }
                // The elapsed time is converted from nanoseconds to seconds. For example,
                // 2,500,000 ns logs 0.0025.
                long end = System.nanoTime();
                long elapsedTime = end - start;
                double seconds = (double) elapsedTime / 1000000000.0;
                Log.d(TAG, "Time in seconds:" + seconds + " filtered method");

                start = System.nanoTime();

                // runOnUiThread from this worker thread only queues the Runnable, so the adapter
                // work happens later on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty filtered list leaves the small view untouched.
                        if (getListGroupSmallView() != null && groupItemsAfterFiltered.size() > 0) {
                            GroupListAdapter adapter = new GroupListAdapter(activity, groupItemsAfterFiltered);
                            getListGroupSmallView().setAdapter(adapter);
                            getListGroupSmallView().setDivider(null);
                            getListGroupSmallView().setDividerHeight(0);
                            int position = -1;
                            GroupItem currentGroup = null;
                            if (readerLibApplication.clickHolder != null) {
                                // The loop does not break, so if two groups shared an id the last
                                // one would win.
                                for (GroupItem groupItem : groupItemsAfterFiltered) {
                                    if (groupItem.getGroupId().equals(readerLibApplication.clickHolder.getGroupId())) {
                                        position = groupItemsAfterFiltered.indexOf(groupItem);
                                        adapter.setSelectedGroup(groupItem.getGroupId());
                                        currentGroup = groupItem;
                                    }
                                }
                            } else {
                                // With no holder, the executed flag is cleared so initializeData
                                // performs a fresh load instead of returning early.
                                readerLibApplication.alreadyInitializeExecuted = false;
                                initializeData();
                            }
                            // position stays -1 when no group matches, so neither the adapter nor
                            // the list marks a selection.
                            adapter.setSelectedPosition(position);
                            getListGroupSmallView().setSelection(position);
                            getListGroupSmallView().setOnItemClickListener(onClickGroup);

                            // The filtered list is non-empty here, so falling back to its first
                            // group is valid.
                            initIssueListInSmallView(currentGroup != null ? currentGroup : groupItemsAfterFiltered.get(0));
                            // A holder that is not expanded flips the view straight to its group's
                            // items instead of leaving the group list showing.
                            if (readerLibApplication.clickHolder != null && !readerLibApplication.clickHolder.isExpanded() && currentGroup != null) {
                                groupItemPerformClick(currentGroup, ITEM_LIST_VIEW);
                            }
                        }

                    }
                });

                // This second timing measures only the queuing of the UI Runnable, not the UI work
                // itself.
                end = System.nanoTime();
                elapsedTime = end - start;
                seconds = (double) elapsedTime / 1000000000.0;
                Log.d(TAG, "Time in seconds:" + seconds + " second thing method");
            }
        });
        second.start();

    }

    /**
     * Wires the drawer's SearchView on the UI thread. One SearchDrawerBase instance acts as the
     * query, close, scroll and item-click listener, and also keeps the result list, counter and
     * progress footer.
     */
    private void initSearch() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new SearchDrawerBase is created on each call, so listeners set earlier are
                // replaced.
                final SearchDrawerBase mSearchView = new SearchDrawerBase(activity, readerLibApplication);
                TextView tViewCount = (TextView) activity.findViewById(R.id.drawer_search_result_count);
                mSearchView.setTVFound(tViewCount);

                final SearchView searchView = (SearchView) activity.findViewById(R.id.drawer_search_view);
                if (searchView != null) {
                    searchView.setFocusable(true);
                    searchView.setIconifiedByDefault(false);
                    searchView.setOnQueryTextListener(mSearchView);

                    // The close button is a platform-internal view, found by resolving
                    // "android:id/search_close_btn" to an id at run time.
                    ImageView close_btn = (ImageView) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null));
                    close_btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "Close");
                            searchView.setQuery("", false);
                            mSearchView.clearText();
                        }
                    });
                    // Restyling happens after the close listener is set and reuses the same
                    // internal ids.
                    setSearchViewLook(mSearchView, searchView);

                    searchView.setOnCloseListener(mSearchView);

                    // The progress bar is centred in a FrameLayout, which becomes a footer the
                    // search code can show while results load.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER;

                    ProgressBar progressBar = new ProgressBar(activity);
                    progressBar.setLayoutParams(layoutParams);
                    FrameLayout progressLayout = new FrameLayout(activity);
                    progressLayout.addView(progressBar);
                    mSearchView.setProgressBar(progressLayout);

                    ListView lvFound = (ListView) activity.findViewById(R.id.drawer_search_result_list);
                    // Adding the footer before setAdapter and removing it right afterwards makes
                    // the ListView wrap its adapter for footers, so the search code can add the
                    // progress footer again later.
                    lvFound.addFooterView(progressLayout);
                    lvFound.setAdapter(mSearchView.getAdapter());
                    lvFound.setOnScrollListener(mSearchView);
                    lvFound.setOnItemClickListener(mSearchView);
                    lvFound.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                    lvFound.removeFooterView(progressLayout);
                    mSearchView.setLvFound(lvFound);
                    mSearchView.setSearchView(searchView);


                    // Restores a search that was running before: the stored query is placed back
                    // without submitting it, and either the checked row or the first visible row
                    // is restored.
                    if (!readerLibApplication.searchText.isEmpty() && readerLibApplication.clickHolderSearch != null) {
                        searchView.setQuery(readerLibApplication.searchText, false);
                        if (readerLibApplication.clickHolderSearch.getPosition() > -1) {
                            lvFound.setItemChecked(readerLibApplication.clickHolderSearch.getPosition(), true);
                            lvFound.setSelection(readerLibApplication.clickHolderSearch.getPosition());
                        } else {
                            lvFound.setSelection(readerLibApplication.clickHolderSearch.getFirstVisiblePosition());
                        }
                    }
                }
            }
        });
    }

    /**
     * Styles a small-screen header as the selected group and makes tapping it go back to the group
     * list after running the group's open behaviour. It returns the title view so the caller can
     * recolour it.
     */
    private TextView initSelectedHeaderSmallView(final GroupItem group, View header) {
        // The tag is replaced with the GroupItem itself, overwriting the id string that
        // setupDrawerHeader stored, because the click handler below casts the tag to GroupItem.
        header.setTag(group);
        TextView tvTitle = (TextView) header.findViewById(R.id.title_header_sidebar);
        ViewGroup eventPanel = (ViewGroup) header.findViewById(R.id.drawer_header_for_event);
        if (eventPanel != null) {
            // With CMS group colours, a non-zero selected colour from the group wins, and 0 falls
            // back to the default selected background.
            if (Util.isGroupColorFromCMS()) {
                if (group.getSelectedBgColor() != 0) {
                    eventPanel.setBackgroundColor(group.getSelectedBgColor());
                } else {
                    eventPanel.setBackgroundColor(Util.getBackgroundGroupColor(true));
                }
            } else {
                eventPanel.setBackgroundColor(Util.getBackgroundGroupColor(true));
            }
        }
        final ImageView araowImage = (ImageView) header.findViewById(R.id.header_navigation_image);
        if (araowImage != null) {
            Util.setIndicator(araowImage, true, true);
        }
        //back button
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group is read from the tag at click time, so a later groupItemPerformClick
                // that retags the header changes which group this click opens.
                GroupItem group = (GroupItem) v.getTag();
                if (getListGroupSmallView().getAdapter() instanceof GroupListAdapter) {
                    ((GroupListAdapter) getListGroupSmallView().getAdapter()).setSelectedGroup(group.getGroupId());
                    ((GroupListAdapter) getListGroupSmallView().getAdapter()).notifyDataSetChanged();
                }
                if (getSmallFlipper() != null && group != null) {
                    // The group's content is opened before the flipper returns to the group list.
                    runGroupBehavior(group);
                    getSmallFlipper().setDisplayedChild(GROUP_LIST_VIEW);
                }
            }
        });
        return tvTitle;
    }

    /**
     * The share popover opens only in article web views. With a valid config, it also needs at
     * least one enabled social network.
     */
    private void initShare() {
        View shareBtn = activity.findViewById(R.id.share);
        shareBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This repeats the social-network test of initCheckShareVisibility, so a button
                // shown by other means still does nothing when every network is off.
                if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                    if (readerLibApplication.dynamicConfigFile.getSocialMediaFacebookEnable() || readerLibApplication.dynamicConfigFile.getSocialMediaTwitterEnable() || readerLibApplication.dynamicConfigFile.getSocialMediaLinkedinEnable()) {
                        if (activity instanceof ContentWebViewBase) {
                            PopoverMenu popover = new PopoverMenu(activity);
                            View anchor = activity.findViewById(R.id.share);
                            popover.show(anchor);
                        }
                    }
                } else {
                    if (activity instanceof ContentWebViewBase) {
                        PopoverMenu popover = new PopoverMenu(activity);
                        View anchor = activity.findViewById(R.id.share);
                        popover.show(anchor);
                    }
                }
            }
        });
    }

    /**
     * Shows the test-device label only when the shared isTestDevice flag is set, and removes it
     * from the layout otherwise.
     */
    private void initTestDevice() {
        //add test device string
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tvTestDevice = (TextView) activity.findViewById(R.id.drawer_testDevice);
                if (tvTestDevice != null) {
                    tvTestDevice.setVisibility(readerLibApplication.isTestDevice ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Prepares and starts the feed load. It stops shared audio, resets state on forced loads,
     * points currentAtomFeed at the root feed, clears the selected feed and article, and posts
     * downloadThreads.
     */
    private void initializeIssueData() {
        if (readerLibApplication.sharedAudioPlayerView != null) {
            readerLibApplication.sharedAudioPlayerView.Clear();
        }
        // A forced load drops the selected issue and rebuilds the root feed, so setupContentToShow
        // later chooses an issue again from the fresh feed.
        if (forceLoadIssue) {
            readerLibApplication.currentSelectedIssue = null;

            ((ReaderActivityBase) activity).dismissProgressDialog();

            // setupRootFeed runs before currentAtomFeed is assigned below, so the load targets the
            // rebuilt feed.
            readerLibApplication.setupRootFeed();
            ((ReaderActivityBase) activity).currentIssueURL = "";
            ((ReaderActivityBase) activity).prevIndex = -1;
        }

        // onContentLoaded compares the loaded object with this reference by identity.
        currentAtomFeed = readerLibApplication.rootFeed;


        readerLibApplication.currentSelectedFeed = null;
        readerLibApplication.currentSelectedArticle = null;

        boolean forceRefresh = forceLoadIssue;

        // The calling thread sleeps in 50 ms steps until the application has created its download
        // handler. Interruptions are swallowed and the wait continues.
        while (this.readerLibApplication.downloadThreadHandler == null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        this.readerLibApplication.downloadThreadHandler.post(downloadThreads);
    }

    /**
     * * END AREA INIT METHODS
     */

    /**
     * LOGICS METHODS
     */

    void closeExtendedWindow() {
        ((ReaderActivityBase) activity).clearFlags();
        // Clearing the executed flag makes the next initializeData in the reopened issue perform a
        // load.
        readerLibApplication.alreadyInitializeExecuted = false;
        ((ReaderActivityBase) activity).openCurrentIssue();
        activity.finish();
    }

    /**
     * DrawerLayout treats a child with no gravity as the main content; drawers carry a start or
     * end gravity.
     */
    private boolean isContentView(View v) {
        return ((DrawerLayout.LayoutParams) v.getLayoutParams()).gravity == Gravity.NO_GRAVITY;
    }

    /**
     * Hit-tests the touch using DrawerLayout's left drag helper and returns false only when the
     * topmost child under the touch is the content view. A touch on the drawer, or any reflection
     * failure, counts as inside the menu.
     */
    private boolean isTouchInMenu(MotionEvent event) {
        //find touch in dragger
        try {
            // mLeftDragger is a private DrawerLayout field, reached by reflection and made
            // accessible.
            Field mLeftDraggerField = readerLibApplication.mDrawerLayout.getClass().getDeclaredField("mLeftDragger");
            mLeftDraggerField.setAccessible(true);
            ViewDragHelper helper = (ViewDragHelper) mLeftDraggerField.get(readerLibApplication.mDrawerLayout);
            View find = helper.findTopChildUnder((int) event.getX(), (int) event.getY());
            // findTopChildUnder returns null when no child is under the point, which also counts
            // as inside the menu.
            if (find != null && isContentView(find)) {
                return false;
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Returning true makes the caller keep the drawer open.
        return true;
    }

    /**
     * Shows the issue table. If the activity is already the article-list class it reinitialises in
     * place and restarts caching for the selected issue; otherwise it starts that class with the
     * holder's group id and finishes.
     */
    private void openAllIssuesTable() {
        if (activity.getClass() == readerLibApplication.getArticleListClass()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initToolBar();
                    ((ContentWebViewBase) activity).init();

                    // indexOf returns -1 when the selected issue is not among the available
                    // issues, and that value is passed on as the position.
                    int position = readerLibApplication.rootFeed.getAtomArray_AvailableOnly().indexOf(readerLibApplication.currentSelectedIssue);
                    ((ReaderActivityBase) activity).startCacheTimerr();
                    ((ReaderActivityBase) activity).startCachingIssuee(position, false);
                }
            });

        } else {
            // This branch reads clickHolder's group id, so a holder must be set.
            Intent intent = new Intent(activity, readerLibApplication.getArticleListClass());
            intent.putExtra("drawer_all_issues_current_open", readerLibApplication.clickHolder.getGroupId());
            activity.startActivity(intent);

            // Zero animation ids right after startActivity suppress the transition animation.
            activity.overridePendingTransition(0, 0);
            activity.finish();
        }
    }

    /**
     * Dispatches the shared ClickHolder's open operation. It is called from runOpenContent's
     * worker thread, which is why the article and search branches move onto the UI thread.
     * Operations not listed only refresh the toolbar.
     */
    private void openContent() {
        switch (readerLibApplication.clickHolder.getOpenOperation()) {
            case ClickHolder.OPEN_ALL_ISSUE:
                // The isIssueList and isPrintPage flags are read later by
                // setToolBarButtonsVisibility and setBreadcrumbTitle to pick the toolbar panels.
                readerLibApplication.isIssueList = true;
                readerLibApplication.isPrintPage = false;
                openAllIssuesTable();
                break;
            case ClickHolder.OPEN_TAGS_MANAGER:
                openTagsManager(readerLibApplication.clickHolder.isTagsManager());
                break;
            case ClickHolder.OPEN_ARTICLE:
                // selectItem receives the holder's content, read when the Runnable runs on the UI
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ReaderActivityBase) activity).selectItem(readerLibApplication.clickHolder.getContentToOpen());
                    }
                });
                break;
            case ClickHolder.OPEN_SEARCH_CONTENT:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openSearchContent();
                    }
                });
                break;
            case ClickHolder.OPEN_PRINTPAGES:
                readerLibApplication.isIssueList = false;
                readerLibApplication.isPrintPage = true;
                openAllIssuesTable();
                break;
            case ClickHolder.OPEN_PRINTPAGE_SEARCH_CONTENT:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openPrintPageSearchContent();
                    }
                });
                break;
            case ClickHolder.OPEN_PRINTPAGE_IMAGE_SEARCH_CONTENT:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openPrintPageImageSearchContent();
                    }
                });
                break;
        }
        // Rewires the toolbar after each operation, since the flags set above change which buttons
        // apply.
        initToolBar();
    }

    /**
     * Decides, after the feed loads, whether to show print pages, an article or the issue table.
     * The decision depends on the config's startup type and the selected issue's kind. Nothing
     * happens when no issue is selected.
     */
    private void openPageOrArticle() {
        if (readerLibApplication.currentSelectedIssue != null) {
            if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                // Issue startup: an issue that is neither text-only nor regular opens as print
                // pages, and any other opens as an article with the drawer possibly auto-opened.
                if (readerLibApplication.dynamicConfigFile.getStartupType() == DynamicConfigFile.StartupType.issue) {
                    // Not text-only and not regular means the issue has page images only, so it
                    // goes to print pages.
                    if (!readerLibApplication.currentSelectedIssue.isTextOnlyIssue() && !readerLibApplication.currentSelectedIssue.isRegularIssue()) {
                        openPrintPages();
                    } else {
                        if (readerLibApplication.clickHolder != null) {
                            readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_ARTICLE);
                        }
                        if (activity instanceof ContentWebViewBase) {
                            ((ContentWebViewBase) activity).init();
                            autoOpenDrawer();
                        }
                    }
                } else {
                    // Other startup types set an open operation. A tag feed opens as an article,
                    // and an unset operation is resolved from the group's size.
                    if (readerLibApplication.clickHolder != null) {
                        if (readerLibApplication.currentSelectedIssue instanceof ContentMyTagFeed) {
                            readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_ARTICLE);
                        } else {
                            // Only OPEN_NOTHING is overwritten, so an operation chosen earlier,
                            // for example by a search, is kept.
                            if (readerLibApplication.clickHolder.getOpenOperation() == ClickHolder.OPEN_NOTHING) {
                                //check if this group has only one issue
                                GroupItem thisGroup = Util.getGroupByID(readerLibApplication.clickHolder.getGroupId(), readerLibApplication.items);
                                // With the single-issue option on, a group of 1 item opens as an
                                // article, while a group of 2 or more opens the issue table.
                                if (readerLibApplication.dynamicConfigFile.getOpenSingleIssueGroupAsIssue() && thisGroup != null && thisGroup.getItems().size() < 2) {
                                    readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_ARTICLE);
                                } else {
                                    readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_ALL_ISSUE);
                                }
                            }
                        }
                    } else {
                        // Without a holder, one is built for the first group, and the same
                        // group-size rule picks its operation.
                        if (readerLibApplication.items != null && readerLibApplication.items.size() > 0) {
                            ClickHolder holder = ((ReaderActivityBase) activity).getClickHolderInstance(-1, 0, readerLibApplication.items.get(0).getGroupId(), 0, 0);
                            GroupItem thisGroup = Util.getGroupByID(holder.getGroupId(), readerLibApplication.items);
                            if (readerLibApplication.clickHolder != null) {
                                thisGroup = Util.getGroupByID(readerLibApplication.clickHolder.getGroupId(), readerLibApplication.items);
                                GroupItem group = Util.getGroupByID(readerLibApplication.clickHolder.getGroupId(), readerLibApplication.items);
                            }
                            if (readerLibApplication.dynamicConfigFile.getOpenSingleIssueGroupAsIssue() && thisGroup != null && thisGroup.getItems().size() < 2) {
                                holder.setOpenOperation(ClickHolder.OPEN_ARTICLE);
                            } else {
                                holder.setOpenOperation(ClickHolder.OPEN_ALL_ISSUE);
                            }
                            readerLibApplication.clickHolder = holder;
                        } else {
                            // With no groups at all, an empty group id is used and the issue table
                            // is opened.
                            ClickHolder holder = ((ReaderActivityBase) activity).getClickHolderInstance(-1, 0, "", 0, 0);
                            holder.setOpenOperation(ClickHolder.OPEN_ALL_ISSUE);
                            readerLibApplication.clickHolder = holder;
                        }
                    }
                    ((ReaderActivityBase) activity).getNavigationDrawer().runOpenContent();
                    if (activity instanceof ContentWebViewBase) {
                        ((ContentWebViewBase) activity).init();
                    }
                    autoOpenDrawer();
                }
            } else {
                // Without a valid config, the issue's kind alone decides, and no drawer auto-open
                // happens.
                if (!readerLibApplication.currentSelectedIssue.isTextOnlyIssue() && !readerLibApplication.currentSelectedIssue.isRegularIssue()) {
                    openPrintPages();
                } else {
                    if (activity instanceof ContentWebViewBase) {
                        ((ContentWebViewBase) activity).init();
                    }
                }
            }
        } else {
            Log.d(TAG, "Error: current selected issue is null!!!!!!!!!!!!!!!!!!!!!!");
        }

    }

    /**
     * Opens an image-search hit. The holder's content becomes the selected issue; the article web
     * view reloads into print-page mode, while the page view reinitialises its data. Other
     * activities only get the shared state updated.
     */
    private void openPrintPageImageSearchContent() {
        readerLibApplication.currentSelectedIssue = ((ContentFeed) readerLibApplication.clickHolder.getContentToOpen());
        readerLibApplication.currentSelectedFeed = null;
        if (activity.getClass() == readerLibApplication.getArticleWebViewClass()) {
            readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_PRINTPAGE_IMAGE_SEARCH_CONTENT);
            ((ContentWebViewBase) activity).findCurrentContent();
            ((ContentWebViewBase) activity).openPrintPage();
        } else if (activity.getClass() == readerLibApplication.getPageViewClass()) {
            ((PageViewBase) activity).initializeData();
        }
    }

    /**
     * Opens a print-page search hit in the article web view. updatePrintPageCurrentPage asks later
     * code to move the print page to the hit.
     */
    private void openPrintPageSearchContent() {
        readerLibApplication.currentSelectedIssue = ((ContentFeed) readerLibApplication.clickHolder.getContentToOpen());
        readerLibApplication.currentSelectedFeed = null;
        if (activity.getClass() == readerLibApplication.getArticleWebViewClass()) {
            readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_PRINTPAGE_SEARCH_CONTENT);
            ((ContentWebViewBase) activity).clearFlags();
            ((ContentWebViewBase) activity).init();
            // This flag is set only after init, so the reload is already under way when it is
            // read.
            readerLibApplication.updatePrintPageCurrentPage = true;
        }
    }

    /**
     * Uses the in-activity PDF control on API 21 and later when enabled, routing through
     * runOpenContent with OPEN_PRINTPAGES. Otherwise it starts the separate page view.
     */
    private void openPrintPages() {
        if (VarsBase.usePDFControlIfCan && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((ReaderActivityBase) activity).trackAccessToIssue(readerLibApplication.currentSelectedIssue);
            readerLibApplication.cacheIssueManager.ClearQueue();
            if (readerLibApplication.clickHolder != null) {
                readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_PRINTPAGES);
            }
            ((ReaderActivityBase) activity).getNavigationDrawer().runOpenContent();
        } else {
            ((ReaderActivityBase) activity).startPageView();
        }
    }

    /**
     * Opens a text-search hit. The selected article and issue come from the holder; the article
     * web view reloads in place, and other activities transition to the web view through
     * TransitionHelper.
     */
    private void openSearchContent() {
        readerLibApplication.currentSelectedArticle = readerLibApplication.clickHolder.getArticleToOpen();
        readerLibApplication.currentSelectedIssue = ((ContentFeed) readerLibApplication.clickHolder.getContentToOpen());
        readerLibApplication.currentSelectedFeed = null;
        if (activity.getClass() == readerLibApplication.getArticleWebViewClass()) {
            readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_SEARCH_CONTENT);
            ((ContentWebViewBase) activity).clearFlags();
            ((ContentWebViewBase) activity).init();
            ((ContentWebViewBase) activity).showCurrentPage();
        } else {
            Intent intent = new Intent();
            intent.setClass(activity, readerLibApplication.getArticleWebViewClass());
            TransitionTarget tt = new TransitionTarget(readerLibApplication.clickHolder.getContentToOpen(), intent);
            TransitionHelper thelper = new TransitionHelper((ReaderActivityBase) activity, tt, true);

            // Right before the target opens, the previous status timer is stopped, and caching
            // restarts or stops depending on the cache-issues setting.
            thelper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                @Override
                public void onWillOpenTarget() {
                    ((ReaderActivityBase) activity).destroyTimer(timerCacheIssueStatus);
                    if (readerLibApplication.getCacheIssues()) {
                        timerCacheIssueStatus = new Timer("IssueList_timerCacheIssueStatus");
                        startCacheTimer();
                    } else {
                        readerLibApplication.cacheIssueManager.stopCachingIssue("onContentLoaded");
                    }
                }

                @Override
                public void onWillCancel() {

                }
            });
            thelper.go();
        }
    }

    /**
     * withSettings chooses between two tag manager screens. Either way this activity is finished
     * after the start.
     */
    private void openTagsManager(boolean withSettings) {
        Intent intent = null;
        if (withSettings) {
            intent = new Intent(activity.getApplicationContext(), readerLibApplication.getTagsManagerClass());
        } else {
            intent = new Intent(activity, readerLibApplication.getTagsManagerScreenClass());
        }
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Opens the group's content: the issue table or my-tags view for a group of several items, or
     * the first item for a single-item group. A null group or a null item list does nothing.
     */
    private void runGroupBehavior(GroupItem group) {
        if (group != null && group.getItems() != null) {
            // For example, a group of 3 issues opens the table and a group of 1 opens that issue.
            if (group.getItems().size() > 1) {
                Util.openAllIssueOrMyTags(readerLibApplication, ((ReaderActivityBase) activity), group, true);
            } else {
                // A valid config can turn off opening single-item groups directly, and then even
                // one issue shows the table.
                if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                    if (readerLibApplication.dynamicConfigFile.getOpenSingleIssueGroupAsIssue()) {
                        Util.openFirstIssueOrMyTags(readerLibApplication, ((ReaderActivityBase) activity), group);
                    } else {
                        Util.openAllIssueOrMyTags(readerLibApplication, ((ReaderActivityBase) activity), group, true);
                    }
                } else {
                    Util.openFirstIssueOrMyTags(readerLibApplication, ((ReaderActivityBase) activity), group);
                }
            }
        }
    }

    /**
     * With a highlighted row (position above -1), the header title takes the unselected colour
     * because the row carries the selection; otherwise the header itself is coloured as selected.
     */
    private void selectCurrentItemSmallView(TextView tvTitle, GroupItem group) {
        // setCurrentSelected is applied only when the shared adapter already exists.
        if (readerLibApplication.clickHolder != null && readerLibApplication.clickHolder.getPosition() > -1) {
            if (readerLibApplication.slideLayoutAdapter != null) {
                readerLibApplication.slideLayoutAdapter.setCurrentSelected(readerLibApplication.clickHolder.getPosition());
            }
            if (tvTitle != null) {
                if (Util.isGroupColorFromCMS()) {
                    if (group.getUnSelectedFontColor() != 0) {
                        tvTitle.setTextColor(group.getUnSelectedFontColor());
                    } else {
                        tvTitle.setTextColor(Util.getTextGroupColor(false));
                    }
                } else {
                    tvTitle.setTextColor(Util.getTextGroupColor(false));
                }
            }
        } else {
            if (tvTitle != null) {
                if (Util.isGroupColorFromCMS()) {
                    if (group.getSelectedFontColor() != 0) {
                        tvTitle.setTextColor(group.getSelectedFontColor());
                    } else {
                        tvTitle.setTextColor(Util.getTextGroupColor(true));
                    }
                } else {
                    tvTitle.setTextColor(Util.getTextGroupColor(true));
                }
            }
        }
    }

    /**
     * Restyles SearchView internals found through platform ids resolved by name. Each lookup is
     * null-checked, since these ids belong to the platform's layout.
     */
    private void setSearchViewLook(SearchDrawerBase mSearchView, SearchView searchView) {
        LinearLayout ll_searchplate = (LinearLayout) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_bar", null, null));
        if (ll_searchplate != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Ten dp of horizontal margin is converted to pixels through Util.dp2px.
            layoutParams.setMargins((int) Util.dp2px(activity.getResources(), 10), 0,
                    (int) Util.dp2px(activity.getResources(), 10), 0);
            ll_searchplate.setLayoutParams(layoutParams);
            ll_searchplate.setBackground(AppCompatResources.getDrawable(activity, R.drawable.drawer_search_field));
        }
        View search_plate = searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null));
        if (search_plate != null) {
            search_plate.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
        }

        EditText search_text = (EditText) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        if (search_text != null) {
            search_text.setTextColor(activity.getResources().getColor(R.color.search_edittext_color));
            search_text.setHintTextColor(activity.getResources().getColor(R.color.search_edittext_hint_color));
            Util.setFontsForGroup(search_text);
        }

        ImageView search_mag_icon = (ImageView) searchView.findViewById(activity.getResources().getIdentifier("android:id/search_mag_icon", null, null));
        if (search_mag_icon != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) search_mag_icon
                    .getLayoutParams();
            layoutParams.leftMargin = 0;
            search_mag_icon.setLayoutParams(layoutParams);
            search_mag_icon.setPadding(0, (int) Util.dp2px(activity.getResources(), 5),
                    (int) Util.dp2px(activity.getResources(), 5), (int) Util.dp2px(activity.getResources(), 5));
            search_mag_icon.setImageResource(R.drawable.searchicon);
        }

        ImageView search_close_btn = (ImageView) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null));
        if (search_close_btn != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) search_close_btn
                    .getLayoutParams();
            // The negative right margin and right padding of -10 px pull the close button towards
            // the field's edge.
            layoutParams.rightMargin = -10;
            search_close_btn.setLayoutParams(layoutParams);
            search_close_btn.setPadding((int) Util.dp2px(activity.getResources(), 10),
                    (int) Util.dp2px(activity.getResources(), 10), -10, (int) Util.dp2px(activity.getResources(), 10));
            search_close_btn.setImageResource(R.drawable.drawer_search_close);
            // The SearchDrawerBase receives the close button so it can control it.
            mSearchView.setCloseBtn(search_close_btn);
        }
    }

    /**
     * Ensures an issue is selected once the feed exists. It prefers the first issue of the first
     * group, then the feed's first available issue, then null; a null feed triggers a new load.
     */
    private void setupContentToShow() {

        // Runs only when no issue is selected but a feed is present.
        if ((readerLibApplication.currentSelectedIssue == null && currentAtomFeed != null)) {
            if (currentAtomFeed.getAtomArray_AvailableOnly() != null && currentAtomFeed.getAtomArray_AvailableOnly().size() > 0) {
                // Every check on the first group is needed because items or its list may be
                // missing or empty.
                if (readerLibApplication.items != null && readerLibApplication.items.size() > 0 && readerLibApplication.items.get(0).getItems() != null && readerLibApplication.items.get(0).getItems().size() > 0) {
                    readerLibApplication.currentSelectedIssue = ((ContentFeed) readerLibApplication.items.get(0).getItems().get(0));
                } else {
                    readerLibApplication.currentSelectedIssue = ((ContentFeed) currentAtomFeed.getAtomArray_AvailableOnly().get(0));
                }
                initClickHolder();
            } else {
                readerLibApplication.currentSelectedIssue = null;
            }
        } else if (readerLibApplication.currentSelectedIssue != null) {
            initClickHolder();
        }

        // Clearing the executed flag lets initializeData run the load.
        if (currentAtomFeed == null) {
            readerLibApplication.alreadyInitializeExecuted = false;
            initializeData();
        }
    }

    /**
     * Inflates one group header. Its tag holds the group id, and its arrow shows the expand state
     * in the big layout or a fixed indicator in the small layout.
     */
    private View setupDrawerHeader(LayoutInflater inflater, final GroupItem group, boolean isSmall) {
        // With a null root, the inflated header's own layout params are not applied, so containers
        // give it theirs.
        View header = inflater.inflate(R.layout.drawer_list_header, null, false);
        // The tag is a String here; initSelectedHeaderSmallView and groupItemPerformClick later
        // replace it with the GroupItem.
        header.setTag(group.getGroupId());
        TextView tvTitle = (TextView) header.findViewById(R.id.title_header_sidebar);

        tvTitle.setText(group.getTitle());

        Util.setFontsForGroup(tvTitle);
        final ImageView araowImage = (ImageView) header.findViewById(R.id.header_navigation_image);
        // isExpand stays null for the small layout, so Util.getGroupArrowStatus works without the
        // expand-on-start hint.
        Boolean isExpand = null;
        if (!isSmall) {
            isExpand = group.isExpandOnStart();
        }
        Boolean currentStatusOfArrow = Util.getGroupArrowStatus(group, readerLibApplication, isExpand);

        if (isSmall) {
            Util.setIndicator(araowImage, true, true);
        } else {
            // A null status hides the arrow but keeps its space; true shows the collapse icon and
            // false shows the expand icon.
            if (currentStatusOfArrow == null) {
                araowImage.setVisibility(View.INVISIBLE);
            } else if (currentStatusOfArrow) {
                araowImage.setImageResource(R.drawable.ic_action_collapse);
            } else {
                araowImage.setImageResource(R.drawable.ic_action_expand);
            }
        }

        return header;
    }

    /**
     * Selects the group's first item as the issue and builds a holder with position -1 for the
     * group. An empty group changes nothing.
     */
    private void setupIssueToShow(GroupItem group) {
        if (group != null && group.getItems().size() > 0) {
            readerLibApplication.currentSelectedIssue = ((ContentFeed) group.getItems().get(0));
            readerLibApplication.clickHolder = ((ReaderActivityBase) activity).getClickHolderInstance(-1, 0, group.getGroupId(), 0, 0);
        }
    }

    /**
     * Selects content for a tag group. A single-item group opens that item directly when the
     * config allows it (holder position 0); otherwise the group's combined tags feed is selected
     * with position -1.
     */
    private void setupTagsToShow(GroupItem group) {
        // A group of exactly 1 item qualifies. Groups of 0 or 2 or more items take the combined
        // feed.
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid() && group.getItems().size() == 1 && readerLibApplication.dynamicConfigFile.getOpenSingleTagGroupAsIssue()) {
            readerLibApplication.currentSelectedIssue = (ContentFeed) group.getItems().get(0);
            readerLibApplication.clickHolder = ((ReaderActivityBase) activity).getClickHolderInstance(0, 0, group.getGroupId(), 0, 0);
        } else {
            // The tags feed's data manager builds the feed for the group id.
            readerLibApplication.currentSelectedIssue = readerLibApplication.tagsFeed.getDcsm().getContentTagsFeed(group.getGroupId());
            readerLibApplication.clickHolder = ((ReaderActivityBase) activity).getClickHolderInstance(-1, 0, group.getGroupId(), 0, 0);
        }
    }

    /**
     * Sleeps the calling thread; an interruption prints its stack trace and ends the sleep early.
     */
    private void sleepThread(int interval) {
        try {
            Thread.sleep(interval);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the polling of issue cache progress. After a 500 ms delay, a task runs every 500 ms
     * and turns the cache manager's status into text for the attached listeners.
     */
    private void startCacheTimer() {
        if (timerCacheIssueStatus != null) {
            timerCacheIssueStatus.cancel();
            timerCacheIssueStatus.purge();
        }
        timerCacheIssueStatus = new Timer("IssueListBase");

        // The counter lives in the task, so the dot animation restarts with each new timer.
        timerCacheIssueStatus.schedule(new TimerTask() {
            private int counter = 0;

            @SuppressLint("DefaultLocale")
            @Override
            public void run() {
                if (cacheIssueStatusListeners.size() > 0) {
                    CacheIssueManager.CacheIssueManagerStatus status = readerLibApplication.cacheIssueManager.getProgress();
                    // Progress for any issue other than the selected one is ignored, and so is
                    // every tick while no issue is selected.
                    if (readerLibApplication.currentSelectedIssue == null || !status.issueUrl.equals(readerLibApplication.currentSelectedIssue.getUrl())) {
                        return;
                    }
                    status.statusStr = "";
                    // Status codes: 1 is downloaded, -1 analysing, -2 shows nothing, -3 stopping,
                    // and any other value is a fraction of completion.
                    if (status.percent == 1) {
                        status.statusStr = "downloaded";
                    } else if (status.percent == -1) {
                        status.statusStr = "analysing";
                        // The analysing text cycles through four frames of padded dots, one per
                        // tick. Each frame is three characters wide, so the text length stays
                        // steady.
                        if (counter == 0) {
                            status.statusStr += "   ";
                        } else if (counter == 1) {
                            status.statusStr += ".  ";
                        } else if (counter == 2) {
                            status.statusStr += ".. ";
                        } else if (counter == 3) {
                            status.statusStr += "...";
                            // Setting -1 before the increment below brings the cycle back to frame
                            // 0.
                            counter = -1;
                        }
                        counter++;
                    } else if (status.percent == -2) {
                        status.statusStr = "";
                    } else if (status.percent == -3) {
                        status.statusStr = "stopping";
                    } else {
                        // For example, 0.4567 becomes "downloading : 45.67%". String.format uses
                        // the default locale, so the decimal separator may be a comma.
                        status.statusStr = "downloading : " + String.format("%.2f", status.percent * 100.0f) + "%";
                    }
                    // Listeners run on the timer's thread, so any view updates they make must be
                    // moved to the UI thread by them.
                    synchronized (cacheIssueStatusListeners) {
                        for (IssueListBase.CacheIssueStatusListener listener : cacheIssueStatusListeners) {
                            listener.onStatusUpdate(status);
                        }
                    }
                }
            }
        }, 500, 500);
    }

    /**
     * When the selected issue lies in a different group than the holder's, the holder's group
     * wins. Its tag setup or first issue replaces the selection, and an empty group leaves it as
     * is.
     */
    private void verifyClickHolder() {//if user selected another issue we must verify this
        GroupItem group = Util.findIndexGroupForContent(readerLibApplication.currentSelectedIssue);
        if (group != null)
            if (!readerLibApplication.clickHolder.getGroupId().equals(group.getGroupId())) {
                GroupItem currentGroup = Util.getGroupByID(readerLibApplication.clickHolder.getGroupId(), readerLibApplication.items);
                if (currentGroup != null) {
                    if (currentGroup.getType() == GroupItem.GroupTypeTag) {
                        setupTagsToShow(currentGroup);
                    } else {
                        // An empty or missing item list returns without changing the selection.
                        if (currentGroup.getItems() == null || currentGroup.getItems().isEmpty()) return;
                        readerLibApplication.currentSelectedIssue = ((ContentFeed) currentGroup.getItems().get(0));
                    }
                }
            }
    }

    /**
     * END AREA LOGICS METHODS
     */


    void handleOpenDrawerBySwipeOnFirstScreen(MotionEvent event) {
        // Only touch-down events are handled. A touch outside the open menu closes it, and for the
        // four supported activity types the event is also fed to the gesture detector.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // isTouchInMenu counts failures as inside the menu, so the drawer stays open in that
            // case.
            if (readerLibApplication.mDrawerLayout.isDrawerOpen(readerLibApplication.drawer) && !isTouchInMenu(event)) {
                Log.e(TAG, "Dispatcher close drawer!!!");
                readerLibApplication.mDrawerLayout.closeDrawer(readerLibApplication.drawer);
            }
            // Other activity types do not feed the gesture detector here.
            if (activity instanceof ContentWebViewBase || activity instanceof PDFViewBase || activity instanceof PageViewBase || activity instanceof IssueListTableBase) {
                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                }
            }
        }
    }

    /**
     * Inflates the navigation_drawer layout without a parent and keeps the full layout, content
     * frame and toolbar in shared state. onDrawerSlide later shifts the stored content frame and
     * toolbar.
     */
    void initDrawerLayout() {
        readerLibApplication.fullLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.navigation_drawer, null);
        readerLibApplication.actContent = (FrameLayout) readerLibApplication.fullLayout.findViewById(R.id.content_frame);
        readerLibApplication.toolBar = (Toolbar) readerLibApplication.fullLayout.findViewById(R.id.toolbar);
    }

    /**
     * Entry point for building the drawer. The issues are regrouped from the root feed when
     * present; then either only the toolbar and design are set up, or a small or big group layout
     * is built before them.
     */
    public void initMainDrawer(final boolean resume) {
        if (readerLibApplication.rootFeed != null) {
            readerLibApplication.items = Util.groupTheIssue(readerLibApplication.rootFeed);
        }

        // Settings, help, tag manager and extended web view screens skip the group lists and get
        // only the design setup.
        if (readerLibApplication.isSettings || readerLibApplication.isHelp || readerLibApplication.isTagsManager || readerLibApplication.isExtendedWebView) {
            initDrawerDesign();
        } else {
            // Posting to the navigation container runs the measurement after the container is
            // attached, so the screen height read in isNotEnoughSpaceForGroups is available.
            getNavigationContainer().post(new Runnable() {
                @Override
                public void run() {
                    if (readerLibApplication.items != null && activity != null && readerLibApplication.items.size() > 0) {
                        getNavigationContainer().removeAllViews();
                        // Too little height for all groups switches to the flipper-based small
                        // layout; otherwise the expandable big layout is used.
                        if (isNotEnoughSpaceForGroups()) {
                            ViewGroup navigation_container = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.navigation_drawer_small_screen, null);
                            getNavigationContainer().addView(navigation_container);
                            initListWithGroupsForSmallScreen();
                        } else {
                            ViewGroup navigation_container = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.navigation_drawer_big_screen, null);
                            getNavigationContainer().addView(navigation_container);
                            initListWithGroups(resume);
                        }
                    }
                    // The design setup runs even when there are no items, so the toolbar and
                    // buttons still work.
                    initDrawerDesign();
                }
            });
        }
    }

    /**
     * Wires the toolbar buttons according to the shared screen flags. It is called again after
     * each open so the listeners and visibility follow the current mode.
     */
    void initToolBar() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The burger toggles the drawer based on its current open state.
            toolbar.findViewById(R.id.burger).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (readerLibApplication.mDrawerLayout.isDrawerOpen(readerLibApplication.drawer)) {
                        readerLibApplication.mDrawerLayout.closeDrawer(readerLibApplication.drawer);
                    } else {
                        readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                    }
                }
            });
            setToolBarButtonsVisibility(toolbar);
            // Gallery, social media, share and extended web view screens return to the current
            // issue and finish when done is pressed.
            if (readerLibApplication.isGallery) {
                toolbar.findViewById(R.id.gallery_done).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ReaderActivityBase) activity).clearFlags();
                        ((ReaderActivityBase) activity).openCurrentIssue();
                        activity.finish();
                    }
                });
            }

            if (readerLibApplication.isSocialMedia || readerLibApplication.isShareActivity) {
                toolbar.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ReaderActivityBase) activity).clearFlags();
                        ((ReaderActivityBase) activity).openCurrentIssue();
                        activity.finish();
                    }
                });
            }

            if (readerLibApplication.isExtendedWebView) {
                toolbar.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ReaderActivityBase) activity).clearFlags();
                        ((ReaderActivityBase) activity).openCurrentIssue();
                        activity.finish();
                    }
                });
            }

            // Reading screens get page, article, font and paging controls, while settings, help
            // and tag manager get a done button that closes the extended window.
            if (!readerLibApplication.isSettings && !readerLibApplication.isHelp && !readerLibApplication.isTagsManager) {
                toolbar.findViewById(R.id.print_page).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ReaderActivityBase) activity).openPrintPage();
                    }
                });
                toolbar.findViewById(R.id.article).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ReaderActivityBase) activity).openPrintPage();
                    }
                });
                toolbar.findViewById(R.id.font_size).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ReaderActivityBase) activity).changeFonts();
                    }
                });
                toolbar.findViewById(R.id.print_page_prev).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ReaderActivityBase) activity).prevPage();
                    }
                });
                toolbar.findViewById(R.id.print_page_next).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ReaderActivityBase) activity).nextPage();
                    }
                });

            } else {
                // Settings, help and tag manager screens use closeExtendedWindow, which also
                // clears the executed flag before reopening.
                toolbar.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeExtendedWindow();
                    }
                });
            }
        }
    }

    /**
     * Decides whether a load is needed. A load is forced when the last check is more than an hour
     * old or the cache was cleared, and an unforced load happens only once until the executed flag
     * is cleared.
     */
    public void initializeData() {
        forceLoadIssue = false;

        // For example, a last check at 10:00 compared with 11:30 gives a cutoff of 10:30; 10:00 is
        // earlier, so the load is forced.
        if (readerLibApplication.lastCheckTime != null) {
            Calendar cu_reload = Calendar.getInstance();
            cu_reload.add(Calendar.HOUR, -1);
            if (readerLibApplication.lastCheckTime.compareTo(cu_reload) < 0) {
                //more than 1 hour
                forceLoadIssue = true;
            }
        }

        // A cleared cache also forces a load. onContentLoaded resets that flag after a successful
        // load.
        if (readerLibApplication.isCacheCleared()) {
            forceLoadIssue = true;
        }

        // The executed flag is set only after initializeIssueData returns, which includes its wait
        // for the download handler.
        if (!readerLibApplication.alreadyInitializeExecuted || forceLoadIssue) {
            initializeIssueData();
            readerLibApplication.alreadyInitializeExecuted = true;
        }
    }

    /**
     * Returns true when the screen cannot fit all visible groups. Items and activity must exist,
     * or the result is false.
     */
    public boolean isNotEnoughSpaceForGroups() {
        if (readerLibApplication.items != null && activity != null) {
            //get height screen
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int heightScreen = point.y;
            int statusbar = Util.getStatusBarHeight(activity);
            // Two toolbar heights are reserved.
            float toolbar = 2 * activity.getResources().getDimension(R.dimen.drawer_toolbar_height);
            // Three rows beyond the visible groups are reserved. For example, with a 1280 px
            // screen, a 50 px status bar, 56 px toolbars and 64 px rows, 15 groups need 1152 px,
            // leaving 1280 - 50 - 112 - 1152 = -34, so the small layout is chosen.
            float summaryHeightOfGroups = (Util.getNumberOfVisibleGroups(readerLibApplication.items) + 3) * activity.getResources().getDimension(R.dimen.drawer_list_item_height);
            float space = heightScreen - statusbar - summaryHeightOfGroups - toolbar;
            return space < 0;
        }
        return false;
    }

    /**
     * After layout, shifts the content and toolbar by the full drawer width when the content still
     * sits at x = 0 while the drawer is shown, so they line up with a drawer that is already open.
     */
    void moveContent() {
        final ViewGroup content = (ViewGroup) activity.findViewById(R.id.content_frame);
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        if (content != null) {
            content.post(new Runnable() {
                @Override
                public void run() {
                    float moveFactor = readerLibApplication.drawer.getWidth();
                    int[] location = new int[2];
                    content.getLocationOnScreen(location);
                    // getLocationOnScreen fills x into index 0. A value of 0 means the content has
                    // not been shifted yet.
                    if (location.length > 0 && location[0] == 0 && readerLibApplication.drawer.isShown()) {
                        if (Build.VERSION.SDK_INT >= 11) {
                            if (activity instanceof PageViewBase) {
                                PageViewBase pageViewBase = (PageViewBase) activity;
                                int position = (int) (pageViewBase.getPageView().getCurrentScrollPosition() - moveFactor);
                                pageViewBase.getPageView().scrollTo(position, 0);
                            } else {
                                content.setTranslationX(moveFactor);
                            }
                            if (toolbar != null) {
                                toolbar.setTranslationX(moveFactor);
                            }
                        } else {
                            TranslateAnimation ta = new TranslateAnimation(lastTranslate, moveFactor, 0, 0);
                            ta.setDuration(50);
                            ta.setFillAfter(true);
                            if (content != null)
                                content.startAnimation(ta);
                            if (toolbar != null)
                                toolbar.startAnimation(ta);
                            lastTranslate = moveFactor;
                        }
                        content.invalidate();
                    }
                }
            });
        }

    }

    /**
     * Called back by a feed when loading finishes, possibly on the download thread. A root feed
     * rebuilds the drawer; the current feed additionally selects and opens content on the UI
     * thread.
     */
    @Override
    public void onContentLoaded(final IContent content) {
        // Root feed loads are tracked in analytics before the drawer is rebuilt without resume
        // handling.
        if (content.getContentType() == ContentType.rootfeed) {
            ReaderLibApplicationBase.getInstance().analyticsManager.trackSelectIssueViewPageView();
            initMainDrawer(false);
        }

        // The same test is repeated inside the Runnable, because currentAtomFeed may change
        // between queuing and running.
        if (content == currentAtomFeed && !contentAdded) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (content == currentAtomFeed && !contentAdded) {
                        readerLibApplication.setCacheCleared(false);
                        // Marking the feed updated with its download time and syncing it to the
                        // database keeps the stored copy in step with what was loaded.
                        currentAtomFeed.setUpdated(currentAtomFeed.getDownloaded());
                        currentAtomFeed.syncContentObjectWithDatabase();
                        readerLibApplication.currentSelectedFeed = null;
                        readerLibApplication.currentSelectedArticle = null;
                        readerLibApplication.items = Util.groupTheIssue(readerLibApplication.rootFeed);
                        // initContentToOpen sets the selected issue and holder that
                        // openPageOrArticle reads next, so this order is required.
                        initContentToOpen();
                        openPageOrArticle();
                        ((ReaderActivityBase) activity).dismissProgressDialog();
                    }
                }
            });
        }
    }

    /**
     * Download failures are passed to the activity's own handler.
     */
    @Override
    public void onDownloadError(IContent content, Exception ex) {
        ((ReaderActivityBase) activity).onDownloadError(content, ex);
    }

    public void onResume() {
    }

    /**
     * Requests the tag manager through the shared holder, creating one for the group when none
     * exists. isOpened is reset so runOpenContent acts on it.
     */
    public void openManageTags(String groupId) {
        // An existing holder keeps its group and position; only its operation and flags change.
        if (readerLibApplication.clickHolder != null) {
            readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_TAGS_MANAGER);
            readerLibApplication.clickHolder.setIsTagsManager(true);
            readerLibApplication.clickHolder.setIsOpened(false);
        } else {
            readerLibApplication.clickHolder = ((ReaderActivityBase) activity).getClickHolderInstance(-1, 0, groupId, 0, 0);
            readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_TAGS_MANAGER);
            readerLibApplication.clickHolder.setIsTagsManager(true);
            readerLibApplication.clickHolder.setIsOpened(false);
        }
        runOpenContent();
    }

    /**
     * Opens an issue picked in the drawer. The holder's operation is set from the issue's kind and
     * the config, then the drawer may close and the content opens; without access, the user
     * account screen opens instead.
     */
    public void openSelectedIssue(ContentFeed selectedFeed, ClickHolder clickHolderOfIssue) {
        // The issue is stored first because shouldOpenPrintPageByDefault reads it.
        readerLibApplication.currentSelectedIssue = selectedFeed;
        // Print pages need API 21 or later here. Page-only issues, or the config's print-page
        // default, choose them, starting at page 0.
        if ((selectedFeed.isPageOnlyIssue() || shouldOpenPrintPageByDefault()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clickHolderOfIssue.setOpenOperation(selectedFeed, ClickHolder.OPEN_PRINTPAGES);
            readerLibApplication.currentPage = 0;
        } else {
            clickHolderOfIssue.setOpenOperation(selectedFeed, ClickHolder.OPEN_ARTICLE);
        }
        // The shared holder is replaced only when the new one differs, so an equal holder keeps
        // its existing state.
        if (!clickHolderOfIssue.isThisSame(readerLibApplication.clickHolder)) {
            readerLibApplication.clickHolder = clickHolderOfIssue;
        }
        // Opening also requires a root feed; otherwise an accessible issue is only recorded as
        // selected.
        if (readerLibApplication.hasUserAccessToIssue(selectedFeed)) {
            if (readerLibApplication.rootFeed != null) {
                if (readerLibApplication.mDrawerLayout != null) {
                    if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                        if (readerLibApplication.dynamicConfigFile.getHideMenuAfterIssueSelection()) {
                            readerLibApplication.mDrawerLayout.closeDrawer(readerLibApplication.drawer);
                        }
                    } else {
                        readerLibApplication.mDrawerLayout.closeDrawer(readerLibApplication.drawer);
                    }
                }
                runOpenContent();
            }
        } else {
            // The account screen receives the calling activity's class so it can return to it
            // after login.
            Intent intentSettings = new Intent(activity, readerLibApplication.getUserAccountClass());
            intentSettings.putExtra("login_from_app", true);
            intentSettings.putExtra("UserAccountBase_className", activity.getClass());
            activity.startActivity(intentSettings);
            activity.finish();
        }
    }

    /**
     * Opens the holder's content on a worker thread, then refreshes the drawer selection on the UI
     * thread. A holder opens once, tracked by isOpened, except for the tag manager, which can open
     * repeatedly.
     */
    public void runOpenContent() {
        Thread second = new Thread(new Runnable() {
            @Override
            public void run() {
                // isOpened is set before opening, so a second call during the pause below does not
                // open the same content twice.
                if (readerLibApplication.clickHolder != null && (!readerLibApplication.clickHolder.isOpened() || readerLibApplication.clickHolder.getOpenOperation() == ClickHolder.OPEN_TAGS_MANAGER)) {
                    readerLibApplication.clickHolder.setIsOpened(true);
                    // The 330 ms pause applies when the menu is set to close after selection, or
                    // when there is no valid config, so openContent starts after that delay.
                    if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                        if (readerLibApplication.dynamicConfigFile.getHideMenuAfterIssueSelection()) {
                            sleepThread(330);
                        }
                    } else {
                        sleepThread(330);
                    }
                    openContent();
                }

                // Only the big layout has a SliderLayout, so only it gets its selection refreshed.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (readerLibApplication.mSliderLayout != null) {
                            Util.initSelectionInDrawer((ReaderActivityBase) activity, readerLibApplication.currentSelectedIssue);
                        }
                    }
                });
            }
        });
        second.start();
    }

    /**
     * Fills the toolbar breadcrumb on the UI thread. Extended screens show the plain path, the
     * issue list shows its table view, and reading screens show the path plus an optional
     * original-issue button on tablets.
     */
    void setBreadcrumbTitle(final Title title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean showBreadcrumb = true;
                // Without a valid config the breadcrumb is shown.
                if(readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()){
                    showBreadcrumb = readerLibApplication.dynamicConfigFile.getShowPathHeader();
                }
                // Settings, help, tag manager and extended web view screens write the path text
                // into the manage title instead of using the breadcrumb panel.
                if (readerLibApplication.isSettings || readerLibApplication.isHelp || readerLibApplication.isTagsManager || readerLibApplication.isExtendedWebView) {
                    TextView tvTitle = (TextView) activity.findViewById(R.id.drawer_manage_title);
                    if (tvTitle != null) {
                        title.setDynamicTypeFace(tvTitle);
                        tvTitle.setText(title.getPath());
                    }
                } else if (readerLibApplication.isIssueList) {
                    // The issue list adds a view only when the title has at least one segment;
                    // otherwise the panel stays empty but visible.
                    ViewGroup breadcrumbPanel = (ViewGroup) activity.findViewById(R.id.drawer_panel_title);
                    if (breadcrumbPanel != null) {
                        if (showBreadcrumb) {
                            breadcrumbPanel.setVisibility(View.VISIBLE);
                            breadcrumbPanel.removeAllViews();
                            if (title != null) {
                                if (title != null && title.getSegments() != null && title.getSegments().size() > 0) {
                                    breadcrumbPanel.addView(title.getViewForTableIssues());
                                }
                            }
                        } else {
                            // INVISIBLE keeps the panel's space, so the toolbar layout does not
                            // shift when the breadcrumb is turned off.
                            breadcrumbPanel.setVisibility(View.INVISIBLE);
                        }
                    }

                } else {
                    ViewGroup breadcrumb = (ViewGroup) activity.findViewById(R.id.drawer_panel_title);
                    if (breadcrumb != null) {
                        if (showBreadcrumb) {
                            breadcrumb.setVisibility(View.VISIBLE);
                            breadcrumb.removeAllViews();
                            if (title != null) {
                                // When the last of two or more segments is a tag article, the
                                // parent view for my tags is shown; for example, a path of tag
                                // then article qualifies.
                                if ((title != null && title.getSegments() != null && title.getSegments().size() > 1) && (title.getSegments().get(title.getSegments().size() - 1).getContent() instanceof ContentTagArticle)) {
                                    breadcrumb.addView(title.getViewForMyTagsParent());
                                } else {
                                    breadcrumb.addView(title.getView());
                                }
                                // The length check runs after the view is added, so it works on
                                // the attached breadcrumb.
                                title.validateTitleLength(breadcrumb);
                            }
                        } else {
                            breadcrumb.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Without a valid config the original-issue button is allowed.
                    boolean showIssueButton = true;
                    if(readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()){
                        showIssueButton = readerLibApplication.dynamicConfigFile.getShowOriginalIssueButtonInHeader();
                    }
                    ViewGroup breadcrumbIssue = (ViewGroup) activity.findViewById(R.id.drawer_panel_title_issue);
                    if(breadcrumbIssue != null){
                        if(showBreadcrumb && showIssueButton){
                            breadcrumbIssue.setVisibility(View.VISIBLE);
                            // Only tablets show the button, and only for a tag article whose
                            // source issue belongs to a drawer group.
                            if(readerLibApplication.isTabletDevice()){

                                if ((title != null && title.getSegments() != null && title.getSegments().size() > 1) && (title.getSegments().get(title.getSegments().size() - 1).getContent() instanceof ContentTagArticle)) {
                                    ContentTagArticle tagArticle = (ContentTagArticle) title.getSegments().get(title.getSegments().size() - 1).getContent();
                                    // The source issue is looked up by id in the root feed's data
                                    // manager.
                                    ContentFeed relatedIssue = ReaderLibApplicationBase.getInstance().rootFeed.getDcsm().getContentFeedById(tagArticle.getOriginalSourceIssueId());
                                    GroupItem gItem = Util.findIndexGroupForContent(relatedIssue);
                                    if(gItem != null){
                                        breadcrumbIssue.removeAllViews();
                                        breadcrumbIssue.addView(title.getViewTitleOriginalSourceIssue());
                                        breadcrumbIssue.setVisibility(View.VISIBLE);
                                    }else{
                                        breadcrumbIssue.setVisibility(View.GONE);
                                    }
                                }else{
                                    breadcrumbIssue.setVisibility(View.GONE);
                                }

                            }else{
                                breadcrumbIssue.setVisibility(View.GONE);
                            }
                        }else{
                            // INVISIBLE here, GONE above: when the breadcrumb itself is off the
                            // button keeps its space, but when it does not apply it collapses.
                            breadcrumbIssue.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sets the page counter text and shows or hides the previous and next arrows, for example "3 /
     * 12" with both arrows, or with only the left arrow on the last page.
     */
    void setCounterPageInToolBar(final String text, final boolean isVisibleLeft, final boolean isVisibleRight) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView printPageText = (TextView) activity.findViewById(R.id.print_page_counter);
                if (printPageText != null) {
                    printPageText.setText(text);
                }
                View img = activity.findViewById(R.id.print_page_prev);
                if (img != null) {
                    // INVISIBLE keeps the counter in place when an arrow disappears.
                    img.setVisibility(isVisibleLeft ? View.VISIBLE : View.INVISIBLE);
                }
                img = activity.findViewById(R.id.print_page_next);
                if (img != null) {
                    img.setVisibility(isVisibleRight ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Picks the toolbar panel set from the shared screen flags, checked in priority order, and
     * locks the drawer closed on screens without navigation.
     */
    void setToolBarButtonsVisibility(final Toolbar toolbar) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (readerLibApplication.mDrawerLayout != null) {
                    // The drawer is unlocked first, so moving from a locked screen back to a
                    // reading screen restores swiping.
                    readerLibApplication.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    toolbar.findViewById(R.id.drawer_panel_title_issue).setVisibility(View.GONE);
                    // The issue list, and an all-issue open while in article mode, show the
                    // article panel without share, print page or font buttons.
                    if (readerLibApplication.isIssueList || (readerLibApplication.clickHolder != null && readerLibApplication.clickHolder.getOpenOperation() == ClickHolder.OPEN_ALL_ISSUE && readerLibApplication.isArticle)) {
                        toolbar.findViewById(R.id.drawer_panel_settings).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_panel_article).setVisibility(View.VISIBLE);
                        toolbar.findViewById(R.id.drawer_panel_print_page).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_panel_gallery).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.share).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.print_page).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.font_size).setVisibility(View.GONE);
                    } else if (readerLibApplication.isGallery) {
                        // The gallery shows its own panel, hides the burger and locks the drawer
                        // closed.
                        toolbar.findViewById(R.id.drawer_panel_settings).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_panel_gallery).setVisibility(View.VISIBLE);
                        toolbar.findViewById(R.id.drawer_panel_article).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_panel_print_page).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.burger).setVisibility(View.GONE);
                        // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and ignores swipes until
                        // it is unlocked again.
                        readerLibApplication.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else if (readerLibApplication.isSettings || readerLibApplication.isHelp || readerLibApplication.isSocialMedia || readerLibApplication.isShareActivity || readerLibApplication.isExtendedWebView) {
                        toolbar.findViewById(R.id.drawer_panel_settings).setVisibility(View.VISIBLE);
                        toolbar.findViewById(R.id.drawer_panel_article).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_panel_print_page).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.burger).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_panel_gallery).setVisibility(View.GONE);
                        readerLibApplication.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else if (readerLibApplication.isTagsManager) {
                        toolbar.findViewById(R.id.drawer_panel_settings).setVisibility(View.VISIBLE);
                        toolbar.findViewById(R.id.drawer_panel_article).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_panel_print_page).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.burger).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_panel_gallery).setVisibility(View.GONE);
                        readerLibApplication.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                        // Reading screens show either the print-page panel or the article panel,
                        // chosen by the shared isPrintPage flag.
                        toolbar.findViewById(R.id.drawer_panel_settings).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_panel_article).setVisibility(View.VISIBLE);
                        // isPrintPage is set by openContent for OPEN_PRINTPAGES and cleared for
                        // OPEN_ALL_ISSUE.
                        if (readerLibApplication.isPrintPage) {
                            toolbar.findViewById(R.id.drawer_panel_article).setVisibility(View.GONE);
                            toolbar.findViewById(R.id.drawer_panel_print_page).setVisibility(View.VISIBLE);
                        } else {
                            toolbar.findViewById(R.id.drawer_panel_article).setVisibility(View.VISIBLE);
                            toolbar.findViewById(R.id.drawer_panel_print_page).setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Updates the toolbar for the given content. The panels are refreshed first, then font and
     * share buttons follow the content type, and the print page button follows whether print pages
     * exist.
     */
    void setVisibilityButtonsInToolBar(final IContent content) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                if (toolbar != null) {
                    // This queues a further UI Runnable, so the panel changes land after the
                    // button changes below.
                    setToolBarButtonsVisibility(toolbar);
                }
                View printPage = activity.findViewById(R.id.print_page);
                boolean hideIt = true;
                // A null content leaves font and share as they are, with share still passed as
                // hidden.
                if (content != null) {
                    // Issues, feeds and table-of-contents entries hide the font and share buttons;
                    // other content types show them.
                    if (content.getContentType().equals(ContentType.issue)) {
                        activity.findViewById(R.id.font_size).setVisibility(View.GONE);
                        activity.findViewById(R.id.share).setVisibility(View.GONE);
                    } else if (content.getContentType().equals(ContentType.feed) || content.getContentType().equals(ContentType.tocIndex)) {
                        activity.findViewById(R.id.font_size).setVisibility(View.GONE);
                        activity.findViewById(R.id.share).setVisibility(View.GONE);
                    } else {
                        activity.findViewById(R.id.font_size).setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.share).setVisibility(View.VISIBLE);
                        hideIt = false;
                    }
                }

                // The config's social network switches can still hide share even when the content
                // type allows it.
                initCheckShareVisibility(activity.findViewById(R.id.share), hideIt);
                // Checked even for null content; the print page button itself is changed only when
                // content is present.
                boolean printPagesExist = Util.checkPrintPagesExist(content);
                if (printPage != null && content != null) {
                    ContentFeed feed = Util.foundIssue(content);
                    // A print page exists and the issue is not text-only, or no issue was found
                    // for the content.
                    if (printPagesExist && (feed == null || !feed.isTextOnlyIssue())) {
                        printPage.setVisibility(View.VISIBLE);
                    } else {
                        printPage.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Hides the article button for page-only issues, since they have no article view to switch to.
     */
    void setVisibilityWebViewBtn() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                View img = activity.findViewById(R.id.article);

                // With no selected issue the button is shown.
                if (readerLibApplication.currentSelectedIssue != null && readerLibApplication.currentSelectedIssue.isPageOnlyIssue()) {
                    img.setVisibility(View.GONE);
                } else {
                    img.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Adds a listener at most once; the same object attached twice is kept once.
     */
    public void attachCacheIssueStatusListener(IssueListBase.CacheIssueStatusListener listener) {
        synchronized (cacheIssueStatusListeners) {
            // contains uses equals, so duplicates are judged by the listener's equality.
            if (!cacheIssueStatusListeners.contains(listener)) {
                this.cacheIssueStatusListeners.add(listener);
            }
        }
    }


    /**
     * Returns the config's print-page default only for a valid, enabled config and a selected
     * issue that is not text-only; otherwise it returns false.
     */
    Boolean shouldOpenPrintPageByDefault(){
        if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.currentSelectedIssue != null && ! readerLibApplication.currentSelectedIssue.isTextOnlyIssue()) {
            return readerLibApplication.dynamicConfigFile.getDefaultToPrintPageView();
        }
        return false;
    }


    /**
     * Opens the drawer at startup at most once per application session, tracked by the shared
     * drawerIsOpenAtLeastOnce flag. The config must ask for the menu to be visible on startup.
     */
    void autoOpenDrawer(){
        if(readerLibApplication.mDrawerLayout != null && !readerLibApplication.drawerIsOpenAtLeastOnce){
            // The flag is set before the config is checked, so the first call uses up the chance
            // even when the config does not open the menu.
            readerLibApplication.drawerIsOpenAtLeastOnce = true;
            if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                if(readerLibApplication.dynamicConfigFile.getIsMenuVisibleOnStartup()){
                    // Tablets open the drawer directly; phones first check that it is not already
                    // open.
                    if(readerLibApplication.isTabletDevice()){
                        readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                    }else{
                        if(!readerLibApplication.mDrawerLayout.isDrawerOpen(readerLibApplication.drawer)){
                            readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                        }
                    }

                }
            }
        }
    }


    Runnable runnable = null;
    /**
     * Handles a tap in the small-screen group list. It clears and retargets the shared list, marks
     * the group selected, flips to its items and opens its content, then logs the elapsed time.
     */
    private AdapterView.OnItemClickListener onClickGroup = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            long start = System.nanoTime();
            final GroupItem group = (GroupItem) parent.getAdapter().getItem(position);
            if (readerLibApplication.slideLayoutAdapter != null) {
                // Clearing the items first keeps the previous group's rows from showing while the
                // new group loads.
                readerLibApplication.slideLayoutAdapter.clearItems();
            }
            if (readerLibApplication.listViewDrawer != null) {
                readerLibApplication.listViewDrawer.setGroup(group);
            }
            if (getListGroupSmallView().getAdapter() instanceof GroupListAdapter) {
                ((GroupListAdapter) getListGroupSmallView().getAdapter()).setSelectedGroup(group.getGroupId());
                ((GroupListAdapter) getListGroupSmallView().getAdapter()).notifyDataSetChanged();
            }
            // Flips to the item list before runGroupBehavior opens the group's content.
            groupItemPerformClick(group, ITEM_LIST_VIEW);
            // runGroupBehavior decides between the table and the first item from the group's size.
            runGroupBehavior(group);
            long end = System.nanoTime();
            long elapsedTime = end - start;
            double seconds = (double) elapsedTime / 1000000000.0;
            Log.d(TAG, "Time in seconds:" + seconds + " group click method");
        }
    };

    /**
     * Points the shared small-screen adapter and header at a group, then flips the view to
     * viewNumber when the group is expandable. slideLayoutAdapter must already exist, as
     * initIssueListInSmallView creates it.
     */
    void groupItemPerformClick(GroupItem group, int viewNumber) {
        // The header's tag becomes the GroupItem, which the header's back-click handler reads.
        readerLibApplication.slideLayoutAdapter.getHeader().setTag(group);
        ViewGroup eventPanel = (ViewGroup) readerLibApplication.slideLayoutAdapter.getHeader().findViewById(R.id.drawer_header_for_event);
        if (eventPanel != null) {
            if (Util.isGroupColorFromCMS()) {
                if (group.getSelectedBgColor() != 0) {
                    eventPanel.setBackgroundColor(group.getSelectedBgColor());
                } else {
                    eventPanel.setBackgroundColor(Util.getBackgroundGroupColor(true));
                }
            } else {
                eventPanel.setBackgroundColor(Util.getBackgroundGroupColor(true));
            }
        }
        TextView tvTitle = (TextView) readerLibApplication.slideLayoutAdapter.getHeader().findViewById(R.id.title_header_sidebar);
        if (tvTitle != null) {
            if (Util.isGroupColorFromCMS()) {
                if (group.getSelectedFontColor() != 0) {
                    tvTitle.setTextColor(group.getSelectedFontColor());
                } else {
                    tvTitle.setTextColor(Util.getTextGroupColor(true));
                }
            } else {
                tvTitle.setTextColor(Util.getTextGroupColor(true));
            }
            tvTitle.setText(group.getTitle());
        }

        // Item rows are replaced only for groups with items, or tag groups even when empty.
        if (group.getItems().size() > 0 || group.getType() == GroupItem.GroupTypeTag) {
            readerLibApplication.slideLayoutAdapter.setItems(group.getItems());
            if (group.getType() == GroupItem.GroupTypeTag && group.isManageable()) {
                readerLibApplication.slideLayoutAdapter.addFooter(group);
            }
            // Non-expandable groups stay on the current child of the flipper.
            if (getSmallFlipper() != null && group.isExpendable()) {
                getSmallFlipper().setDisplayedChild(viewNumber);
            }
            // Removing the footer for non-tag groups drops one left over from a tag group shown
            // earlier in the same adapter.
            if (group.getType() != GroupItem.GroupTypeTag) {
                readerLibApplication.slideLayoutAdapter.removeFooter(group);
            }
        }
    }


}
