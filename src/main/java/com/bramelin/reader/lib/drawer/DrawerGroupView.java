/*
 * Tracks the header row of one sidebar drawer group and restyles it as selected or unselected. The
 * constructor looks up the title, indicator, background and free-badge views inside the header and
 * sets the group font. The owner then supplies colors, badge images and the CMS flag through the
 * setters and the package or public fields. isExpended picks a state from the expanded flag and,
 * when collapsed, from whether the header's tag matches the group id in the application's click
 * holder. It then passes colors through the two private color helpers and shows or hides the free
 * badge.
 */
package com.bramelin.reader.lib.drawer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.DynamicImage;

/*
 * Class is created for information of group view in a sidebar menu.
 */

class DrawerGroupView
{
    private ReaderLibApplicationBase app;
    public View container, header;
    SliderLayout.LayoutParams containerParams;
    SliderLayout.LayoutParams headerParams;
    int containerHeight, containerMaxHeight;
    public ImageView indicator;
    public boolean priority;
    /**
     * isExpended shows the free badge only while this is true; it starts false, so the owner has
     * to turn it on.
     */
    Boolean isFreeBagesShown = false;
    public ImageView free;
    /**
     * Must be set through setTakeGroupColorFromCMS before isExpended runs, because the color
     * helpers unbox it and a null value throws NullPointerException. When true, the fields color,
     * selectedBgColor, selectedFontColor and unSelectedFontColor replace the values passed to the
     * helpers.
     */
    private Boolean takeGroupColorFromCMS;
    private View headerBackground;
    private TextView headerTitle;
    private int textGroupColorSelected;
    private int backgroundGroupColorSelected;
    private int backgroundGroupColorUnselected;
    private int textGroupColorUnselected;
    /**Free issue badge images from the CMS config*/
    private DynamicImage freeIssueBadgeSelected;
    private DynamicImage freeIssueBadgeUnselected;
    /**
     * Background of the unselected state, read only when takeGroupColorFromCMS is true;
     * selectedBgColor covers the selected state.
     */
    public int color;
    int selectedFontColor, unSelectedFontColor;
    int selectedBgColor;


    DrawerGroupView(View header)
    {
        this.app = ReaderLibApplicationBase.getInstance();
        this.header = header;
        Util.setFontsForGroup((TextView) this.header.findViewById(R.id.title_header_sidebar));
        this.indicator = (ImageView) this.header.findViewById(R.id.header_navigation_image);
        this.headerBackground = this.header.findViewById(R.id.drawer_header_for_event);
        this.headerTitle = (TextView) this.header.findViewById(R.id.title_header_sidebar);
        this.free = (ImageView) this.header.findViewById(R.id.drawer_group_free);
    }


    /**
     * With CMS colors on, the argument is ignored and val picks selectedBgColor (true) or color
     * (false). Otherwise the argument is painted as given, so the caller chooses between the
     * selected and unselected configured colors.
     */
    private void setBackgroundGroupColor(int backgroundGroupColorSelected, boolean val)
    {
        if(takeGroupColorFromCMS)
        {
            if(val)
            {
                headerBackground.setBackgroundColor(selectedBgColor);
            }
            else
            {
                headerBackground.setBackgroundColor(color);
            }

            return;
        }
        headerBackground.setBackgroundColor(backgroundGroupColorSelected);
    }


    /**
     * Same split as the background helper: with CMS colors on, val picks selectedFontColor or
     * unSelectedFontColor; otherwise the passed color is used.
     */
    private void setTextGroupColor(int textGroupColorSelected, boolean val)
    {
        if(takeGroupColorFromCMS)
        {
            if(val)
            {
                headerTitle.setTextColor(selectedFontColor);
            }
            else
            {
                headerTitle.setTextColor(unSelectedFontColor);
            }
            return;
        }
        headerTitle.setTextColor(textGroupColorSelected);
    }



    /**
     * val true means the group is expanded, and that always gets the selected styling. A collapsed
     * group still looks selected when its header tag equals the click holder's group id. For
     * example, a tag of "3" with the click holder on group "3" keeps the highlight after
     * collapsing.
     */
    void isExpended(final boolean val)
    {
        if(!val)
        {
            // The header tag must hold the group id as a String or be null. A null tag never
            // matches, and a tag of any other type fails the cast.
            String i = (String) header.getTag();
            //when app is opened or issue is selected then highlighted selected item.
            if ((app.clickHolder != null && app.clickHolder.getGroupId().equals(i)))
            {
                setBackgroundGroupColor(backgroundGroupColorSelected, true);
                setTextGroupColor(textGroupColorSelected, true);
                // The badge appears only when the view exists and badges are enabled. The CMS
                // image is preferred, and the bundled free drawable is used when none was
                // configured.
                if (free != null && isFreeBagesShown)
                {
                    if(freeIssueBadgeSelected != null)
                    {
                        freeIssueBadgeSelected.loadImage(free);
                    } else
                    {
                        free.setImageResource(R.drawable.free);
                    }
                    free.setVisibility(View.VISIBLE);
                }
                else
                {
                    if(free != null)
                    {
                        free.setVisibility(View.INVISIBLE);
                    }
                }
            }
            else
            {
                setBackgroundGroupColor(backgroundGroupColorUnselected, false);
                setTextGroupColor(textGroupColorUnselected, false);
                if(free != null && isFreeBagesShown)
                {
                    if(freeIssueBadgeUnselected != null)
                    {
                        freeIssueBadgeUnselected.loadImage(free);
                    } else
                    {
                        free.setImageResource(R.drawable.free);
                    }
                    free.setVisibility(View.VISIBLE);
                }
                else
                {
                    if(free != null)
                    {
                        free.setVisibility(View.INVISIBLE);
                    }
                }
            }

        }
        else
        {
            setBackgroundGroupColor(backgroundGroupColorSelected, true);
            setTextGroupColor(textGroupColorSelected, true);
            // This expanded branch sets no fallback drawable, so without a CMS selected badge the
            // view keeps whichever image it last showed.
            if (free != null && isFreeBagesShown)
            {
                if(freeIssueBadgeSelected != null)
                {
                    freeIssueBadgeSelected.loadImage(free);
                }
                free.setVisibility(View.VISIBLE);
            }
            else
            {
                if(free != null)
                {
                    free.setVisibility(View.INVISIBLE);
                }
            }
        }

        // postInvalidate queues a redraw and, unlike invalidate, may be called off the UI thread.
        header.postInvalidate();
    }

    void setBackgroundGroupColorSelected(int backgroundGroupColorSelected)
    {
        this.backgroundGroupColorSelected = backgroundGroupColorSelected;
    }

    void setBackgroundGroupColorUnselected(int backgroundGroupColorUnselected)
    {
        this.backgroundGroupColorUnselected = backgroundGroupColorUnselected;
    }

    void setFreeIssueBadgeSelected(DynamicImage freeIssueBadgeSelected)
    {
        this.freeIssueBadgeSelected = freeIssueBadgeSelected;
    }

    void setFreeIssueBadgeUnselected(DynamicImage freeIssueBadgeUnselected)
    {
        this.freeIssueBadgeUnselected = freeIssueBadgeUnselected;
    }

    /**
     * Must be called before the first isExpended call; see the field for what true and false
     * select.
     */
    void setTakeGroupColorFromCMS(Boolean takeGroupColorFromCMS)
    {
        this.takeGroupColorFromCMS = takeGroupColorFromCMS;
    }

    void setTextGroupColorSelected(int textGroupColorSelected)
    {
        this.textGroupColorSelected = textGroupColorSelected;
    }

    void setTextGroupColorUnselected(int textGroupColorUnselected) {
        this.textGroupColorUnselected = textGroupColorUnselected;
    }

}
