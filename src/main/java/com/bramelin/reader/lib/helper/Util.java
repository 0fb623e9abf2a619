/*
 * Static helpers shared across the reader app that style and drive the navigation drawer and
 * convert screen units. They also resolve content to its owning issue, build dialogs, price lists
 * and support emails, and read screen sizes. Most styling getters share one fallback chain: when
 * VarsBase.useDynamicConfigFile is set and the config exists and is valid, a keyed colour, font,
 * image or flag from it wins, otherwise a built-in resource or default is used. groupTheIssue
 * builds GroupItem lists from a feed's publication groups, and the drawer helpers search rla.items
 * for groups. openGroup dispatches to openFirstIssueOrMyTags or openAllIssueOrMyTags, which
 * compare each tap with the shared rla.clickHolder (the last clicked group and its expanded
 * state), update it and then ask the navigation drawer to open content. setCurrentEndpoint swaps
 * the global VarsBase endpoint fields and reloads an already loaded config.
 */
package com.bramelin.reader.lib.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.MailTo;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.reader.application.ContentWebViewBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.billing.APIv3.core.BillingService;
import com.bramelin.reader.billing.APIv3.util.IabHelper;
import com.bramelin.reader.billing.ProductsManager;
import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.drawer.SliderLayout;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.ContentTagArticle;
import com.bramelin.reader.lib.model.ContentTagFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.DynamicConfigFile;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.Tag;
import com.bramelin.reader.lib.model.Title;
import com.bramelin.reader.lib.model.TitleSegment;
import com.bramelin.reader.lib.model.VarsBase;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for common functions
 */
public class Util {
    /**
     * Log tag for the messages written by removeUnprintableAscii, moveDrawer,
     * getProductsListInJson and groupTheIssue.
     */
    static final String TAG = "Util";

    /**
     * True only when groupId equals the ID of the first tag-type group in rla.items; a later tag
     * group is never consulted, and a list with no tag group gives false. The comparison is
     * case-sensitive, unlike the matching in openGroup.
     */
    public static boolean IsTagsGroup(ReaderLibApplicationBase rla,String groupId){
        GroupItem tagsGroup = getTagsGroupFromGroups(rla.items);
        if(tagsGroup != null){
            if(tagsGroup.getGroupId().equals(groupId)){
                return true;
            }
        }

        return false;
    }

    /**
     * True only when the dynamic config is enabled, present and valid and its
     * open-single-issue-group-as-issue flag is off; every other case gives false. openGroup uses
     * it to decide whether a small position still lists the group instead of opening one issue
     * directly.
     */
    public static boolean allowExpendViewWithOneIssue(){

        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        if(VarsBase.useDynamicConfigFile) {
            if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {
                return !rla.dynamicConfigFile.getOpenSingleIssueGroupAsIssue();
            }
        }

        return false;
    }


    /**
     * Copies the collection into a new ArrayList before sorting by natural order, so the caller's
     * collection keeps its order; getProductsListInJson uses it to order product IDs. Example:
     * {"b","a","c"} becomes [a, b, c].
     */
    public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
        List<T> list = new ArrayList<T>(c);
        java.util.Collections.sort(list);
        return list;
    }

    /**
     * Check info about closing dynamic manu when click on group
     * @param rla - ReaderLibApplicationBase, main application instance
     * @param gi - current group for closing
     */
    private static void canCloseDrawer(ReaderLibApplicationBase rla,GroupItem gi){
        // Defaults to closing. With a valid config the hide-menu-after-group-selection flag
        // decides, but a group holding exactly one publication or one tag that the config opens
        // directly as an issue always closes the drawer. Example: hide flag false, one-item
        // publication group, open-single-issue flag true gives closeDrawer true.
        boolean closeDrawer = true;
        if(VarsBase.useDynamicConfigFile) {
            if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {
                closeDrawer = rla.dynamicConfigFile.getHideMenuAfterGroupSelection();
                if (gi.getType() == GroupItem.GroupTypePublication
                        && gi.getItems().size() == 1
                        && rla.dynamicConfigFile.getOpenSingleIssueGroupAsIssue()) {
                    closeDrawer = true;
                }
                if (gi.getType() == GroupItem.GroupTypeTag
                        && gi.getItems().size() == 1
                        && rla.dynamicConfigFile.getOpenSingleTagGroupAsIssue()) {
                    closeDrawer = true;
                }
            }
        }
        if (closeDrawer) {
            rla.mDrawerLayout.closeDrawer(rla.drawer);
        }
    }

    /**
     * Keeps only feeds the user may open; entries that are neither ContentFeed nor ContentTagFeed
     * are dropped. A feed with no required permissions is always kept; otherwise the feed's and
     * the user's permissions are split on ";" and the feed is kept when any non-empty token
     * appears in both. Example: required "gold;silver" and user "bronze;silver" keeps it, while an
     * empty or null user string drops every restricted feed.
     */
    @SuppressLint("NewApi")
    public static List<IContent> checkPermissionOnIssueList(String userPermissions, List<IContent> groupContent) {

        List<IContent> allowedContent = new ArrayList<IContent>();

        for(IContent c : groupContent){
            if(c instanceof ContentFeed || c instanceof ContentTagFeed) {

                // The cast also holds for ContentTagFeed, which is a ContentFeed subtype, as
                // openFirstIssueOrMyTags shows by assigning one to a ContentFeed variable.
                ContentFeed tempContent = (ContentFeed)c;

                if (TextUtils.isEmpty(tempContent.getRequiredPermissions())) {

                    allowedContent.add(c);

                } else {

                    if(!TextUtils.isEmpty(userPermissions)){

                        String issuePermissions[] = tempContent.getRequiredPermissions().split(";");

                        String userPermissionsArray[] = userPermissions.split(";");

                        for (String c2 : issuePermissions) {

                            for (String c3 : userPermissionsArray) {

                                // Empty tokens from a leading or doubled ";" are skipped so they
                                // never match each other. The contains check adds a feed once even
                                // when several token pairs match, as "a;b" against "a;b" would.
                                if (!TextUtils.isEmpty(c2) && !TextUtils.isEmpty(c3)) {
                                    if (c2.equals(c3) && !allowedContent.contains(c)) {
                                        allowedContent.add(c);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return allowedContent;
    }

    /**
     * Resolves the content to its owning issue through foundIssue and returns that issue's
     * print-pages flag; null content, or content with no reachable issue, gives false.
     */
    public static boolean checkPrintPagesExist(IContent content) {
        if(content != null){
            ContentFeed issue = foundIssue(content);
            if(issue != null){
                return issue.isPrintPagesAvailable();
            }
        }

        return false;
    }

    /**
     * Function to calculate real Y distance when move finger
     * @param res - Resources
     * @param y1 - first Y
     * @param y2 - second Y
     * @return distance in DP
     */
    public static float distanceY(Resources res, float y1,float y2){
        // The square root of the square is the absolute difference, so argument order does not
        // matter. Example: y1 = 40, y2 = 100 gives 60 px, which at density 2.0 becomes 30 dp.
        float deltaY = y1 - y2;
        float xA = deltaY * deltaY;
        float distance = (float)Math.sqrt(xA);

        return pxToDp(res,distance);
    }

    /**
     * Function to convert from pixels to DP.
     * @param pixel value to convert
     * @param res - Resources
     * @return DP value
     */
    public static float pxToDp(Resources res,final float pixel){
        // density is the px-per-dp scale (1.0 at 160 dpi), so 300 px at density 2.0 gives 150 dp.
        return pixel / res.getDisplayMetrics().density;
    }

    /**
     * Function to divide pixels by the screen density DPI.
     * @param pixel value to convert
     * @param res - Resources
     * @return DPI value
     */
    public static float pxToDip(Resources res, final float pixel){
        // densityDpi is dots per inch rather than the dp scale, so the result is a length in
        // inches, not dp: 640 px at 320 dpi gives 2.0.
        return pixel / res.getDisplayMetrics().densityDpi;
    }

    /**
     * Function to convert from dp to pixels.
     * @param dp value to convert
     * @param res - Resources
     * @return pixel value
     */
    public static float dp2px(Resources res, float dp){
        final float scale = res.getDisplayMetrics().density;
        // The 0.5 offset makes a later int cast round to the nearest pixel instead of truncating;
        // the returned float still carries it. Example: 10 dp at density 1.75 gives 17.5 + 0.5 =
        // 18.0, which casts to 18.
        return  dp * scale + 0.5f;
    }

    /**
     * Function to convert from sp to pixels.
     * @param sp value to convert
     * @param res - Resources
     * @return pixel value
     */
    public static float sp2px(Resources res, float sp){
        final float scale = res.getDisplayMetrics().scaledDensity;
        // scaledDensity includes the user's font size setting, so the same sp value grows when the
        // system font is enlarged; unlike dp2px there is no rounding offset. Example: 14 sp at
        // scaledDensity 2.0 gives 28.0.
        return sp * scale;
    }

    public static GroupItem findIndexGroupForContent(IContent currentContent){

        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        if(currentContent != null){

            // Non-issue content is first mapped up to its owning issue, because the groups in
            // rla.items are matched against issues; when no issue can be reached the method
            // returns null.
            if(currentContent.getContentType() != ContentType.issue){
                currentContent = foundIssue(currentContent);
            }

            if(currentContent != null) {

                // A my-tags feed carries the group bound to it with setGroupItem, as
                // openAllIssueOrMyTags and openFirstIssueOrMyTags do, so no search is needed.
                if (currentContent instanceof ContentMyTagFeed) {
                    return ((ContentMyTagFeed) currentContent).getGroupItem();
                }

                // Scans groups in list order and matches by ID rather than by object, so an
                // equal-ID copy of the issue still finds its group; when an issue sits in several
                // groups the first one wins.
                for (int i = 0; i < rla.items.size(); i++) {

                    for (IContent fc : rla.items.get(i).getItems()) {

                        if (currentContent.getID().equals(fc.getID())) {

                            return rla.items.get(i);
                        }
                    }
                }
            }
        }

        return null;
    }

    public static int findPositionInGroupForContent(IContent currentContent){

        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        if(currentContent != null) {

            if(currentContent.getContentType() != ContentType.issue){
                currentContent = foundIssue(currentContent);
            }

            if(currentContent != null) {

                // A my-tags feed has no position inside a group and gives -1, even though
                // findIndexGroupForContent returns its group.
                if (currentContent instanceof ContentMyTagFeed) {
                    return -1;
                }

                for (int i = 0; i < rla.items.size(); i++) {

                    for (int j = 0; j < rla.items.get(i).getItems().size(); j++) {

                        // Unlike findIndexGroupForContent this compares with equals, and it
                        // returns the index inside the first group containing the issue, not a
                        // group index. Example: an issue second in group 0 and first in group 2
                        // gives 1.
                        if (currentContent.equals(rla.items.get(i).getItems().get(j))) {

                            return j;
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Walks up the parent chain until it reaches content whose type is issue, looking each parent
     * up in the content's getDcsm() store. Content without a parent URL ends the walk with null.
     * The first argument must be non-null; the callers in this class test it before calling.
     */
    public static ContentFeed foundIssue(IContent content){

        if(content.getContentType() == ContentType.issue){

            return (ContentFeed)content;

        }else {
            if(TextUtils.isEmpty(content.getParentUrl())){
                return null;
            }

            // Tag articles are resolved by parent ID through getContentTagFeedById, every other
            // type by parent URL; the empty-URL check above applies to both.
            if (content instanceof ContentTagArticle) {
                return foundIssue(content.getDcsm().getContentTagFeedById(((ContentTagArticle) content).getParentId()));
            } else {
                return foundIssue(content.getDcsm().getContentFeed(content.getParentUrl()));
            }
        }
    }

    /**
     * With config enabled, present and valid and a colour list, the selected or unselected key is
     * parsed with Color.parseColor; any missing piece falls back to getNativeBackgroundGroupColor.
     * A stored value that Color.parseColor cannot read throws IllegalArgumentException instead of
     * falling back.
     */
    public static int getBackgroundGroupColor(Boolean clickedItem){
        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        if(VarsBase.useDynamicConfigFile) {
            if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {
                if (rla.dynamicConfigFile.getColorsList() != null) {
                    if (clickedItem) {
                        if (rla.dynamicConfigFile.getColorsList().containsKey("leftSideMenuGroupBackgroundSelected")) {
                            return Color.parseColor(rla.dynamicConfigFile.getColorsList().get("leftSideMenuGroupBackgroundSelected"));
                        } else {
                            return getNativeBackgroundGroupColor(rla.getResources(),clickedItem);
                        }
                    } else {
                        if (rla.dynamicConfigFile.getColorsList().containsKey("leftSideMenuGroupBackgroundUnselected")) {
                            return Color.parseColor(rla.dynamicConfigFile.getColorsList().get("leftSideMenuGroupBackgroundUnselected"));
                        } else {
                            return getNativeBackgroundGroupColor(rla.getResources(),clickedItem);
                        }
                    }
                } else {
                    return getNativeBackgroundGroupColor(rla.getResources(),clickedItem);
                }
            } else {
                return getNativeBackgroundGroupColor(rla.getResources(),clickedItem);
            }
        }else{
            return getNativeBackgroundGroupColor(rla.getResources(),clickedItem);
        }
    }

    /**
     * Same fallback chain as getBackgroundGroupColor, but for single drawer items, with its own
     * pair of config keys and getNativeBackgroundItemColor as the fallback.
     */
    public static int getBackgroundItemColor(Boolean clickedItem){
        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        if(VarsBase.useDynamicConfigFile) {
            if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {
                if (rla.dynamicConfigFile.getColorsList() != null) {
                    if (clickedItem) {
                        if (rla.dynamicConfigFile.getColorsList().containsKey("leftSideMenuItemBackgroundSelected")) {
                            return Color.parseColor(rla.dynamicConfigFile.getColorsList().get("leftSideMenuItemBackgroundSelected"));
                        } else {
                            return getNativeBackgroundItemColor(rla.getResources(),clickedItem);
                        }
                    } else {
                        if (rla.dynamicConfigFile.getColorsList().containsKey("leftSideMenuItemBackgroundUnselected")) {
                            return Color.parseColor(rla.dynamicConfigFile.getColorsList().get("leftSideMenuItemBackgroundUnselected"));
                        } else {
                            return getNativeBackgroundItemColor(rla.getResources(),clickedItem);
                        }
                    }
                } else {
                    return getNativeBackgroundItemColor(rla.getResources(),clickedItem);
                }
            } else {
                return getNativeBackgroundItemColor(rla.getResources(),clickedItem);
            }
        }else{
            return getNativeBackgroundItemColor(rla.getResources(),clickedItem);
        }
    }

    /**
     * Built-in group background: the selected drawer colour when clicked, the header background
     * otherwise.
     */
    private static int getNativeBackgroundGroupColor(Resources res, Boolean clickedItem){
        if (clickedItem) {
            return res.getColor(R.color.drawer_item_selected);
        } else {
            return res.getColor(R.color.drawer_item_header_background);
        }
    }

    /**
     * Issue table text has no selected state, so with config enabled every fallback is the
     * unselected native item colour (black), while with config disabled the unselected breadcrumb
     * colour is returned.
     */
    public static int getTextTableIssueColor(){
        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        if(VarsBase.useDynamicConfigFile) {
            if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {
                if (rla.dynamicConfigFile.getColorsList() != null) {
                    if (rla.dynamicConfigFile.getColorsList().containsKey("issueTableItemTextColor")) {

                        return Color.parseColor(rla.dynamicConfigFile.getColorsList().get("issueTableItemTextColor"));

                    } else {

                        return getNativeTextItemColor(rla.getResources(),false);
                    }
                } else {

                    return getNativeTextItemColor(rla.getResources(),false);
                }
            } else {

                return getNativeTextItemColor(rla.getResources(),false);
            }

        }else{
            return getNativeTextBreadcrumbColor(rla.getResources(),false);
        }
    }

    /**
     * Built-in item background: the issue-selected colour when clicked, white otherwise.
     */
    private static int getNativeBackgroundItemColor(Resources res,Boolean clickedItem){
        if (clickedItem) {
            return res.getColor(R.color.drawer_item_issue_selected);
        } else {
            return res.getColor(R.color.white);
        }
    }

    /**
     * Group title colour through the same config-then-resource chain; every fallback uses
     * getNativeTextColor, whose highlight and black resources match getNativeTextItemColor.
     */
    public static int getTextGroupColor(Boolean clickedItem){
        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        if(VarsBase.useDynamicConfigFile) {
            if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {
                if (rla.dynamicConfigFile.getColorsList() != null) {
                    if (clickedItem) {
                        if (rla.dynamicConfigFile.getColorsList().containsKey("leftSideMenuGroupTextColorSelected")) {

                            return Color.parseColor(rla.dynamicConfigFile.getColorsList().get("leftSideMenuGroupTextColorSelected"));

                        } else {

                            return getNativeTextColor(rla.getResources(),clickedItem);
                        }
                    } else {
                        if (rla.dynamicConfigFile.getColorsList().containsKey("leftSideMenuGroupTextColorUnselected")) {

                            return Color.parseColor(rla.dynamicConfigFile.getColorsList().get("leftSideMenuGroupTextColorUnselected"));

                        } else {

                            return getNativeTextColor(rla.getResources(),clickedItem);
                        }
                    }
                } else {

                    return getNativeTextColor(rla.getResources(),clickedItem);
                }
            } else {

                return getNativeTextColor(rla.getResources(),clickedItem);
            }
        }else{
            return getNativeTextColor(rla.getResources(),clickedItem);
        }
    }

    private static int getNativeTextColor(Resources res, Boolean clickedItem){
        if (clickedItem) {
            return res.getColor(R.color.drawer_title_highlight);
        } else {
            return  res.getColor(R.color.black);
        }
    }

    /**
     * With config enabled the fallback is getNativeTextItemColor, but with config disabled it is
     * getNativeTextBreadcrumbColor, so an unselected item is then drawn in the breadcrumb colour
     * rather than black.
     */
    public static int getTextItemColor(Boolean clickedItem){
        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        if(VarsBase.useDynamicConfigFile) {
            if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {
                if (rla.dynamicConfigFile.getColorsList() != null) {
                    if (clickedItem) {
                        if (rla.dynamicConfigFile.getColorsList().containsKey("leftSideMenuItemTextColorSelected")) {

                            return Color.parseColor(rla.dynamicConfigFile.getColorsList().get("leftSideMenuItemTextColorSelected"));

                        } else {

                            return getNativeTextItemColor(rla.getResources(),clickedItem);
                        }
                    } else {
                        if (rla.dynamicConfigFile.getColorsList().containsKey("leftSideMenuItemTextColorUnselected")) {

                            return Color.parseColor(rla.dynamicConfigFile.getColorsList().get("leftSideMenuItemTextColorUnselected"));

                        } else {

                            return getNativeTextItemColor(rla.getResources(),clickedItem);
                        }
                    }
                } else {

                    return getNativeTextItemColor(rla.getResources(),clickedItem);
                }
            } else {

                return getNativeTextItemColor(rla.getResources(),clickedItem);
            }



        }else{
            return getNativeTextBreadcrumbColor(rla.getResources(),clickedItem);
        }
    }

    /**
     * Accepts every char from space up to, but not including, U+FFFF, except the line and
     * paragraph separators U+2028 and U+2029; accented and other non-ASCII letters are kept.
     * Control characters below space, such as tab and newline, are rejected.
     */
    private static boolean isAsciiPrintable(char ch) {
        return ch >= ' ' && ch < '\uffff' && ch != '\u2029' && ch != '\u2028';
    }

    public static String removeUnprintableAscii(String s){
        if(s == null) return "";

        int stringLength = s.length();
        String result = "";
        for (int i = 0; i < stringLength; ++i)
            if (isAsciiPrintable(s.charAt(i))) {
                result += s.charAt(i);
            }
            else {
                Log.e(TAG, "Bad Char: " + s.charAt(i));
            }

        return result;
    }

    /**
     * Built-in breadcrumb text: highlight colour when clicked, breadcrumb colour otherwise; it is
     * also the config-disabled fallback of getTextItemColor and getTextTableIssueColor.
     */
    private static int getNativeTextBreadcrumbColor(Resources res, Boolean clickedItem){
        if (clickedItem) {
            return res.getColor(R.color.drawer_title_highlight);
        } else {
            return  res.getColor(R.color.drawer_title_breadcrumb_color);
        }
    }

    /**
     * Built-in item text: highlight colour when clicked, black otherwise.
     */
    private static int getNativeTextItemColor(Resources res, Boolean clickedItem){
        if (clickedItem) {
            return res.getColor(R.color.drawer_title_highlight);
        } else {
            return  res.getColor(R.color.black);
        }
    }

    /**
     * Toolbar breadcrumb text colour through the usual chain; every fallback path uses
     * getNativeTextBreadcrumbColor.
     */
    public static int getTextBreadcrumbColor(Boolean clickedItem){
        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        if(VarsBase.useDynamicConfigFile) {
            if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {
                if (rla.dynamicConfigFile.getColorsList() != null) {
                    if (clickedItem) {
                        if (rla.dynamicConfigFile.getColorsList().containsKey("toolbarBreadcrumbTextColorSelected")) {

                            return Color.parseColor(rla.dynamicConfigFile.getColorsList().get("toolbarBreadcrumbTextColorSelected"));

                        } else {

                            return getNativeTextBreadcrumbColor(rla.getResources(),clickedItem);
                        }
                    } else {
                        if (rla.dynamicConfigFile.getColorsList().containsKey("toolbarBreadcrumbTextColorUnselected")) {

                            return Color.parseColor(rla.dynamicConfigFile.getColorsList().get("toolbarBreadcrumbTextColorUnselected"));

                        } else {

                            return getNativeTextBreadcrumbColor(rla.getResources(),clickedItem);
                        }
                    }
                } else {

                    return getNativeTextBreadcrumbColor(rla.getResources(),clickedItem);
                }
            } else {

                return getNativeTextBreadcrumbColor(rla.getResources(),clickedItem);
            }


        }else{
            return getNativeTextBreadcrumbColor(rla.getResources(),clickedItem);
        }
    }

    /**
     * With a valid config, one of four image keys is picked from the two flags: up arrows when
     * opened, down arrows otherwise, each in a selected and an unselected variant. A missing key
     * falls back to the built-in collapse icon (opened) or expand icon. Without a valid config the
     * next-item icon is shown whatever the flags are, and a null view is ignored.
     */
    public static void setIndicator(ImageView iv,Boolean clickedItem, Boolean isOpened){
        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        if(iv != null) {

            if(VarsBase.useDynamicConfigFile) {
                if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {
                    if (clickedItem) {
                        if (isOpened) {
                            if (rla.dynamicConfigFile.getImages().containsKey("leftsideMenuGroupUpArrowSelected")) {
                                rla.dynamicConfigFile.getImages().get("leftsideMenuGroupUpArrowSelected").loadImage(iv);
                            } else {
                                iv.setImageResource(R.drawable.ic_action_collapse);
                            }
                        } else {
                            if (rla.dynamicConfigFile.getImages().containsKey("leftsideMenuGroupDownArrowSelected")) {
                                rla.dynamicConfigFile.getImages().get("leftsideMenuGroupDownArrowSelected").loadImage(iv);
                            } else {
                                iv.setImageResource(R.drawable.ic_action_expand);
                            }
                        }
                    } else {
                        if (isOpened) {
                            if (rla.dynamicConfigFile.getImages().containsKey("leftsideMenuGroupUpArrowUnselected")) {
                                rla.dynamicConfigFile.getImages().get("leftsideMenuGroupUpArrowUnselected").loadImage(iv);
                            } else {
                                iv.setImageResource(R.drawable.ic_action_collapse);
                            }
                        } else {
                            if (rla.dynamicConfigFile.getImages().containsKey("leftsideMenuGroupDownArrowUnselected")) {
                                rla.dynamicConfigFile.getImages().get("leftsideMenuGroupDownArrowUnselected").loadImage(iv);
                            } else {
                                iv.setImageResource(R.drawable.ic_action_expand);
                            }
                        }
                    }
                } else {
                    iv.setImageResource(R.drawable.ic_action_next_item);
                }

            }else{
                iv.setImageResource(R.drawable.ic_action_next_item);
            }
        }
    }

    /**
     * Set the group arrow visibility and image.
     * @param iv - ImageView for the arrow
     * @param gi - group of the arrow
     * @param useDefaultIcons - first apply the built-in arrow images
     * @param forceToGroup - arrow state to use instead of the current click state
     */
    public static void setProperIndicatorSrc(ImageView iv, GroupItem gi, boolean useDefaultIcons, Boolean forceToGroup){
        // arrowStatus has three values: null hides the arrow, true and false pick the arrow state;
        // getGroupArrowStatus shows how each is reached.
        Boolean arrowStatus = getGroupArrowStatus(gi, ReaderLibApplicationBase.getInstance(), forceToGroup);

        // With useDefaultIcons the built-in collapse or expand icon is set first, but setIndicator
        // below still runs and may replace it with a config image or the next-item icon.
        if(useDefaultIcons){
            if(arrowStatus != null){
                iv.setVisibility(View.VISIBLE);
                if(arrowStatus){
                    iv.setImageResource(R.drawable.ic_action_collapse);
                }else {
                    iv.setImageResource(R.drawable.ic_action_expand);
                }
            }else {
                iv.setVisibility(View.INVISIBLE);
            }
        }

        if(arrowStatus != null){
            iv.setVisibility(View.VISIBLE);
            // The same status is passed as both the selected and the opened flag, so true shows
            // the selected up arrow and false the unselected down arrow.
            setIndicator(iv, arrowStatus, arrowStatus);
        }else {
            iv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set fonts for current class.
     * @param tv - TextView component
     */
    public static void setFontsForGroup(TextView tv) {
        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        if(VarsBase.useDynamicConfigFile) {
            if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {
                // Fonts are found in two steps: getFonts maps the role key to a font name, and
                // getFontsFiles maps that name to a loadable font file; a miss at either step uses
                // the bundled bold font.
                if (rla.dynamicConfigFile.getFonts() != null && rla.dynamicConfigFile.getFontsFiles() != null) {

                    if (rla.dynamicConfigFile.getFonts().containsKey("leftSideMenuGroupText")) {
                        if (rla.dynamicConfigFile.getFontsFiles().containsKey(rla.dynamicConfigFile.getFonts().get("leftSideMenuGroupText"))) {
                            rla.dynamicConfigFile.getFontsFiles().get(rla.dynamicConfigFile.getFonts().get("leftSideMenuGroupText")).loadFont(tv);
                        } else {
                            setDefaultFontsForGroup(tv,rla.getResources());
                        }
                    } else {
                        setDefaultFontsForGroup(tv,rla.getResources());
                    }
                } else {
                    setDefaultFontsForGroup(tv,rla.getResources());
                }
            } else {
                setDefaultFontsForGroup(tv,rla.getResources());
            }
        }else{
            setDefaultFontsForGroup(tv,rla.getResources());
        }
    }

    /**
     * The bold Typeface is created from the asset path held in string resources on every call; the
     * view is only touched when non-null.
     */
    private static void setDefaultFontsForGroup(TextView tv, Resources res){
        Typeface typeface = Typeface.createFromAsset(res.getAssets(), res.getString(R.string.fonts_bold_path));
        if(tv != null) {
            tv.setTypeface(typeface);
        }
    }

    /**
     * Set fonts for current class.
     * @param tv - TextView component
     */
    public static void setFontsForItem(TextView tv) {
        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        if(VarsBase.useDynamicConfigFile) {
            if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {
                // Same two-step lookup as setFontsForGroup, with the item text role and the
                // bundled regular font as the fallback.
                if (rla.dynamicConfigFile.getFonts() != null && rla.dynamicConfigFile.getFontsFiles() != null) {

                    if (rla.dynamicConfigFile.getFonts().containsKey("leftSideMenuItemText")) {
                        if (rla.dynamicConfigFile.getFontsFiles().containsKey(rla.dynamicConfigFile.getFonts().get("leftSideMenuItemText"))) {
                            rla.dynamicConfigFile.getFontsFiles().get(rla.dynamicConfigFile.getFonts().get("leftSideMenuItemText")).loadFont(tv);
                        } else {
                            setDefaultFontsForItem(tv,rla.getResources());
                        }
                    } else {
                        setDefaultFontsForItem(tv,rla.getResources());
                    }

                } else {
                    setDefaultFontsForItem(tv,rla.getResources());
                }
            } else {
                setDefaultFontsForItem(tv,rla.getResources());
            }
        }else{
            setDefaultFontsForItem(tv,rla.getResources());
        }
    }

    /**
     * Regular-weight counterpart of setDefaultFontsForGroup; setFontsForTableIssueItem uses it
     * too.
     */
    private static void setDefaultFontsForItem(TextView tv,Resources res){
        Typeface typeface = Typeface.createFromAsset(res.getAssets(), res.getString(R.string.fonts_regular_path));
        if(tv != null) {
            tv.setTypeface(typeface);
        }
    }

    /**
     * Set fonts for table item issue.
     * @param tv - TextView component
     */
    public static void setFontsForTableIssueItem(TextView tv) {
        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        if(VarsBase.useDynamicConfigFile) {
            if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {
                if (rla.dynamicConfigFile.getFonts() != null && rla.dynamicConfigFile.getFontsFiles() != null) {

                    // Uses the issue table role key but shares the regular item font as its
                    // fallback.
                    if (rla.dynamicConfigFile.getFonts().containsKey("issueTableItemText")) {
                        if (rla.dynamicConfigFile.getFontsFiles().containsKey(rla.dynamicConfigFile.getFonts().get("issueTableItemText"))) {
                            rla.dynamicConfigFile.getFontsFiles().get(rla.dynamicConfigFile.getFonts().get("issueTableItemText")).loadFont(tv);
                        } else {
                            setDefaultFontsForItem(tv,rla.getResources());
                        }
                    } else {
                        setDefaultFontsForItem(tv,rla.getResources());
                    }

                } else {
                    setDefaultFontsForItem(tv,rla.getResources());
                }
            } else {
                setDefaultFontsForItem(tv,rla.getResources());
            }
        }else{
            setDefaultFontsForItem(tv,rla.getResources());
        }
    }

    /**
     * Expanded state of the last clicked group; true when no dynamic config or click is known.
     */
    private static boolean groupIsExpanded(ReaderLibApplicationBase rla) {
        // A false result implies rla.clickHolder is non-null, which initSelectionInDrawer depends
        // on when it reads the holder's group ID in that branch.
        if(VarsBase.useDynamicConfigFile) {
            if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {
                if(rla.clickHolder != null){
                    return rla.clickHolder.isExpanded();
                }
            }
        }

        return true;
    }


    /**
     * If a second tap on an opened group should close it.
     */
    private static Boolean secondTapCloseGroup(ReaderLibApplicationBase rla) {
        // Tests only that a config object exists, not VarsBase.useDynamicConfigFile or isValid, so
        // a loaded config supplies this flag even when not enabled.
        return rla.dynamicConfigFile != null && rla.dynamicConfigFile.getCloseGroupOnSecondTap();
    }

    /**
     * Returns the first tag-type group; null for a null or empty list or when no group is a tag
     * group.
     */
    public static GroupItem getTagsGroupFromGroups(List<GroupItem> groups){
        if(groups != null){
            if(groups.size() > 0){
                for(GroupItem gi : groups){
                    if(gi.getType() == GroupItem.GroupTypeTag){
                        return gi;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Linear, case-sensitive search returning the first group with the ID, or null; the list must
     * not be null.
     */
    public static GroupItem getGroupByID(String id,List<GroupItem> groups){
        for(GroupItem g : groups){
            if(g.getGroupId().equals(id)){
                return g;
            }
        }
        return null;
    }

    /**
     * Returns the first group flagged expand-on-start, or null. The default group built by
     * groupTheIssue always has this flag but is appended last, so it is returned only when no
     * earlier group has the flag.
     */
    public static GroupItem getExpandedGroupOnStart(List<GroupItem> groups){
        if(groups != null){
            if(groups.size() > 0){
                for(GroupItem gi : groups) {
                    if (gi.isExpandOnStart()) {
                        return gi;
                    }
                }
            }
        }

        return null;
    }

    public static void openGroup(ReaderActivityBase rab,int position,String id){

        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        // The direct-open path needs a position of 1 or below and allowExpendViewWithOneIssue
        // returning false. IDs match case-insensitively and the loop does not stop at the first
        // hit, so every matching group is opened in turn.
        if((position <= 1) && !allowExpendViewWithOneIssue()){
            for (GroupItem gi : rla.items) {
                if (gi.getGroupId().equalsIgnoreCase(id)) {
                    if (VarsBase.useDynamicConfigFile) {
                        // Because allowExpendViewWithOneIssue was false, a valid config here has
                        // openSingleIssueGroupAsIssue set, so publication groups take
                        // openFirstIssueOrMyTags, while tag groups depend on
                        // openSingleTagGroupAsIssue. Without a usable config the first entry is
                        // opened directly.
                        if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {
                            if (gi.getType() == GroupItem.GroupTypeTag) {
                                if (rla.dynamicConfigFile.getOpenSingleTagGroupAsIssue()) {
                                    openFirstIssueOrMyTags(rla, rab, gi);
                                } else {
                                    openAllIssueOrMyTags(rla, rab, gi,false);
                                }
                            } else {
                                if (rla.dynamicConfigFile.getOpenSingleIssueGroupAsIssue()) {
                                    openFirstIssueOrMyTags(rla, rab, gi);
                                } else {
                                    openAllIssueOrMyTags(rla, rab, gi,false);
                                }
                            }
                        } else {

                            openFirstIssueOrMyTags(rla, rab, gi);
                        }
                    } else
                        openFirstIssueOrMyTags(rla, rab, gi);
                }
            }
        }else{
            // Larger positions, or configs that allow expanding one-issue groups, always list the
            // group's contents.
            for (GroupItem gi: rla.items) {
                if (gi.getGroupId().equalsIgnoreCase(id)) {
                    openAllIssueOrMyTags(rla, rab, gi,false);
                }
            }
        }
    }

    public static void openAllIssueOrMyTags(ReaderLibApplicationBase rla, ReaderActivityBase rab, GroupItem gi,boolean clickedOnGroup){
        // A fresh ClickHolder describes this tap; it is compared with the shared rla.clickHolder
        // to detect a second tap on the same group, and replaces it only when the two differ.
        ClickHolder ch = rab.getClickHolderInstance(-1, 0, gi.getGroupId(),0,0);

        if(gi.getType() == GroupItem.GroupTypeTag){

            // Tag groups open the aggregated my-tags feed stored under the group ID, bound back to
            // its group so findIndexGroupForContent can return it. With a valid config that opens
            // single-tag groups as issues, a group holding exactly one tag opens that tag feed at
            // position 0 instead.
            ContentMyTagFeed mtf = rla.tagsFeed.getDcsm().getContentTagsFeed(gi.getGroupId());
            mtf.setGroupItem(gi);
            if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {

                if(gi.getItems().size() == 1){
                    if(rla.dynamicConfigFile.getOpenSingleTagGroupAsIssue()){
                        ch.setOpenOperation((ContentTagFeed)gi.getItems().get(0), ClickHolder.OPEN_DIFFERENT_CONTENT);
                        ch.setPosition(0);
                    }else {
                        ch.setOpenOperation(mtf, ClickHolder.OPEN_DIFFERENT_CONTENT);
                    }
                }else {
                    ch.setOpenOperation(mtf, ClickHolder.OPEN_DIFFERENT_CONTENT);
                }
            } else {
                ch.setOpenOperation(mtf, ClickHolder.OPEN_DIFFERENT_CONTENT);
            }

            // A second tap on the same tag group flips the expand state stored on the existing
            // holder.
            if(ch.isThisSameGroup(rla.clickHolder)){
                rla.clickHolder.changeExpandState();
            }
        } else {

            // Publication groups request the all-issues view rather than a single content item.
            ch.setOpenOperation(ClickHolder.OPEN_ALL_ISSUE);

            // A repeated tap on the same publication group flips the expand state of the existing
            // holder.
            if(ch.isThisSameGroup(rla.clickHolder)){

                if(groupIsExpanded(rla) && secondTapCloseGroup(rla)){
                    rla.clickHolder.changeExpandState();
                }else {
                    rla.clickHolder.changeExpandState();
                }
            }

        }

        // The shared holder is replaced only when absent or describing a different tap; when
        // isThisSame holds, the existing holder, with any toggled expand state, stays in place.
        if(rla.clickHolder == null){
            rla.clickHolder = ch;
        }else if(!ch.isThisSame(rla.clickHolder)){
            rla.clickHolder = ch;
        }
        // The drawer decision and the open request run last, after rla.clickHolder reflects this
        // tap.
        canCloseDrawer(rla,gi);

        rab.getNavigationDrawer().runOpenContent();
    }

    public static void openFirstIssueOrMyTags(ReaderLibApplicationBase rla, ReaderActivityBase rab, GroupItem gi){
        ContentFeed openContent = null;
        ClickHolder ch = rab.getClickHolderInstance(-1, 0, gi.getGroupId(),0,0);

        // Tag groups open the my-tags feed by default, or the lone tag feed when a valid config
        // opens single-tag groups as issues; position 0 is recorded only in that case.
        if(gi.getType() == GroupItem.GroupTypeTag){

            ContentMyTagFeed mtf = rla.tagsFeed.getDcsm().getContentTagsFeed(gi.getGroupId());
            mtf.setGroupItem(gi);
            openContent = mtf;

            if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {

                if (gi.getItems().size() == 1) {
                    if (rla.dynamicConfigFile.getOpenSingleTagGroupAsIssue()) {
                        openContent = (ContentTagFeed) gi.getItems().get(0);
                        ch.setPosition(0);
                    }
                }
            }

        } else {

            // Publication groups always record position 0 and open their first item; an empty
            // group leaves openContent null, so nothing opens although the holder below is still
            // updated.
            ch.setPosition(0);
            if(gi.getItems().size() > 0){
                openContent = (ContentFeed)gi.getItems().get(0);
            }
        }

        // The null test comes first because the existing holder is the receiver of isThisSameGroup
        // here.
        if(rla.clickHolder != null && rla.clickHolder.isThisSameGroup(ch)){
            rla.clickHolder.changeExpandState();
        }

        if(rla.clickHolder == null){
            rla.clickHolder = ch;
        }else if(!ch.isThisSame(rla.clickHolder)){
            rla.clickHolder = ch;
        }

        // openSelectedIssue gets the holder built for this tap, even when rla.clickHolder kept its
        // earlier instance because both describe the same tap.
        if(openContent != null) {
            rab.getNavigationDrawer().openSelectedIssue(openContent,ch);
        }
    }

    /**
     * Invokes moveDrawerToOffset on the drawer through reflection with access checks turned off,
     * placing drawerView at offset 0.5. getDeclaredMethod searches only the runtime class, so an
     * instance of a subclass throws NoSuchMethodException; every reflection failure is printed and
     * ignored, leaving the drawer where it was.
     */
    public static void moveDrawer(DrawerLayout drawerLayout, View drawerView) {
        try {
            Log.d(TAG, "Looking method");
            Method mthdMoveDrawerTo = drawerLayout.getClass().getDeclaredMethod("moveDrawerToOffset",View.class,float.class);
            mthdMoveDrawerTo.setAccessible(true);
            mthdMoveDrawerTo.invoke(drawerLayout, drawerView, 0.5f);
            Log.d(TAG, "Method invoke");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Highlights case insensitive every occurrence of a substring.
     * @param context - Context for the highlight color.
     * @param text - String, The text to search for.
     * @param html - TextView to search in.
     * @param searchAll - also highlight the last three characters.
     */
    public static void searchFor(Context context,String text, TextView html, boolean searchAll) {

        // The shown text is copied into a SpannableString so its spans can be changed before being
        // set back at the end.
        Spannable totalText = new SpannableString(html.getText());

        // les spans précédentes
        BackgroundColorSpan[] spans = totalText.getSpans(0, totalText.length(),
                BackgroundColorSpan.class);
        for (BackgroundColorSpan span : spans) {
            totalText.removeSpan(span);
        }

        // On cherche les 1ere occurrence
        int index = TextUtils.indexOf(totalText.toString().toLowerCase(), text.toLowerCase());
        // tant qu'elle est trouvée
        while (index >= 0 && text.length() > 0) {
            // Text and term are both lowercased, so matching ignores case; the next search starts
            // after this match, so overlapping hits are skipped, e.g. "aa" in "aaa" highlights
            // only 0 to 2. The length test in the loop stops an empty term, which would otherwise
            // match at the same index forever.
            totalText.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.drawer_item_selected)), index,
                    index + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // On cherche l'occurrence suivante
            index = TextUtils.indexOf(totalText.toString().toLowerCase(), text.toLowerCase(),
                    index + text.length());
        }

        // searchAll also highlights the last three characters of the text, whatever they are, so
        // the text must then be at least three characters long.
        if(searchAll){
            // on applique le bon style aussi sur ...
            totalText.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.drawer_item_selected)),
                    totalText.length() - 3,
                    totalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        html.setText(totalText);
    }

    /**
     * Run java script in current WebView.
     * @param webView - current WebView
     * @param javaScript - execute this string like javascript
     */
    @SuppressLint("NewApi")
	public static void runJavaScript(WebView webView,String javaScript) {
        // evaluateJavascript exists from API 19, the first level above JELLY_BEAN_MR2, and is
        // called with no result callback; older WebViews get the string through loadUrl, which
        // runs script only when given a javascript: URL.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){
            webView.evaluateJavascript(javaScript, null);
        }else {
            webView.loadUrl(javaScript);
        }
    }

    /**
     * Return the width of right side navigation bar (in pixels).
     * @param activity - Activity for calculation
     * @return the width of right side navigation bar
     */
    public static int getNavigationBarKindleRightSideWidth(Activity activity){
        DisplayMetrics dm = new DisplayMetrics();

        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);

        Rect rect = new Rect();
        Window window= activity.getWindow();

        window.getDecorView().getWindowVisibleDisplayFrame(rect);

        // The full display width minus the right edge of the window's visible frame gives the
        // width taken on the right, in pixels. Example: a 1280 px display with the visible frame
        // ending at 1200 gives 80; nothing on the right gives 0.
        return dm.widthPixels - rect.right;
    }

    /**
     * Check if device has a small or normal screen
     * @param context - Activuty context
     * @return if device screen is small or normal
     */
    public static boolean isNotLargeDevice(Context context){
        // The mask keeps only the size bits of screenLayout; small and normal give true, while
        // large, xlarge and undefined give false.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch(screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return true;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return true;
            default:
                return false;
        }
    }

    public static boolean hasHoneycomb() {
        // True on API 11 and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isSomeContentDownloaded(ReaderLibApplicationBase rla){
        // True when the root feed's available-only list is non-null and non-empty.
        return rla.rootFeed.getAtomArray_AvailableOnly() != null
                && rla.rootFeed.getAtomArray_AvailableOnly().size() > 0;
    }

    /**
     * Check if text is too long for TextView
     * @param text - Text for checking
     * @param textView - TextView used for text
     * @return - if text is too long for TextView
     */
    public static boolean isTooLarge(TextView textView, String text) {
        // Compares the paint width of the whole string with the view's measured width; before the
        // view is measured that width is 0, so any text, even an empty one, counts as too large.
        float textWidth = textView.getPaint().measureText(text);
        return (textWidth >= textView.getMeasuredWidth());
    }

    /**
     * Measures the remaining after two ellipsizes words from right side.
     * Check if exist the wanted word in last ellipsized text.
     * @param truncatedText - Truncated text.
     * @param fullText - The real text.
     * @param word - The word to search.
     * @return - if exist the wanted word in last ellipsized text
     */
    public static boolean searchWordExistInEllipsizedText(String truncatedText, String fullText, String word){
        // Searches only the part of fullText after the truncated prefix, so fullText must be at
        // least as long as truncatedText or substring throws. Only that remainder is lowercased,
        // so word must already be lowercase to match. Example: truncated "Hello wo" and full
        // "Hello World" leave "rld", so "ld" gives true and "wor" gives false.
        int endOfLastLongWord = truncatedText.length() > 0 ? truncatedText.length() : 0;
        String lastText = fullText.substring(endOfLastLongWord);
        if(TextUtils.isEmpty(lastText)){
            return false;
        }

        return lastText.toLowerCase().indexOf(word) != -1;
    }

    /**
     * Function to set drawer left edge for swipe gesture
     * @param activity
     * @param drawerLayout
     * @param displayWidthPercentage
     */
    public static void setDrawerLeftEdgeSize(Activity activity, DrawerLayout drawerLayout, float displayWidthPercentage) {
        // Null arguments leave the drawer's edge size unchanged.
        if (activity == null || drawerLayout == null) return;
        try {
            // find ViewDragHelper and set it accessible
            Field leftDraggerField = drawerLayout.getClass().getSuperclass().getDeclaredField("mLeftDragger");
            leftDraggerField.setAccessible(true);
            ViewDragHelper leftDragger = (ViewDragHelper) leftDraggerField.get(drawerLayout);
            // find edgesize and set is accessible
            Field edgeSizeField = leftDragger.getClass().getDeclaredField("mEdgeSize");
            edgeSizeField.setAccessible(true);
            edgeSizeField.getInt(leftDragger);
            // set new edgesize
            Point displaySize = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
            // The new edge width is the display width times the fraction, truncated: 1080 px at
            // 0.3 gives 324 px, so drags starting within 324 px of the left edge count as edge
            // drags.
            edgeSizeField.setInt(leftDragger, (int) (displaySize.x * displayWidthPercentage));
        } catch (NoSuchFieldException e) {
            // drawer internals not available, keep the default edge size
        } catch (IllegalArgumentException e) {
            // drawer internals not available, keep the default edge size
        } catch (IllegalAccessException e) {
            // drawer internals not available, keep the default edge size
        }
    }

    /**
     * Return json object created from availableProducts list
     * @param current - ContentFeed for checking.
     * @return json JSONArray object.
     */
    public static JSONArray getProductsListInJson(ContentFeed current){

        // A null feed or a feed without products gives an empty array. Product IDs are sorted
        // first, and the products manager is created on the application the first time it is
        // needed.
        if(current != null) {
            if (current.getIssueProducts() != null) {
                try {
                    JSONObject productJSON;
                    JSONArray productList = new JSONArray();
                    String price = "";

                    List<String> issueProducts = asSortedList(current.getIssueProducts());

                    if(ReaderLibApplicationBase.getInstance().productsManager == null){
                        ReaderLibApplicationBase.getInstance().productsManager = new ProductsManager(ReaderLibApplicationBase.getInstance());
                    }

                    BillingService mBillingService = ReaderLibApplicationBase.getInstance().productsManager.getBillingService();

                    // Prices are only fetched when billing reports support and the device
                    // manufacturer differs from the string compared here; otherwise the array
                    // stays empty.
                    if(mBillingService != null && mBillingService.checkBillingSupported() && !(Build.MANUFACTURER.equals("Amazon"))) {
                        IabHelper mHelper = mBillingService.getmHelper();

                        for (String availableProduct : issueProducts) {
                            productJSON = new JSONObject();
                            productJSON.put("productId", availableProduct);

                            price = "";
                            if (mHelper != null) {
                                try {
                                    // Subscription IDs are priced with the "subs" type and all
                                    // others with "inapp"; a RemoteException is logged and leaves
                                    // the price empty.
                                    if(BillingService.isSubscriptionProductId(availableProduct)) {
                                        price = mHelper.getPricesDev(availableProduct, "subs");
                                    }else {
                                        price = mHelper.getPricesDev(availableProduct, "inapp");
                                    }

                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "Error: " + e.getMessage());
                                }
                            }

                            // Products without a price, whether from a missing helper, an error or
                            // no listing, are left out, so the array can be shorter than the
                            // product list. Each entry has the form {"productId": id, "price":
                            // price}.
                            if (!TextUtils.isEmpty(price)) {

                                productJSON.put("price", price);

                                productList.put(productJSON);
                            }
                        }
                    }

                    return productList;

                } catch (JSONException e) {
                    // A JSONException drops the partly built array and falls through to the empty
                    // array below.
                    Log.e(TAG, "Error: " + e.getMessage());
                }
            }
        }

        return new JSONArray();
    }

    /**
     * Open email activity to send email to some email address.
     * @param activity - current activity.
     * @param to - email address to send email.
     * @throws android.content.pm.PackageManager.NameNotFoundException
     */
    public static void sentEmail(Activity activity, String to) throws PackageManager.NameNotFoundException {
        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        // Adds the mailto: scheme unless it is already there in any letter case, so a bare address
        // and a "MAILTO:" one both parse; only the parsed recipient is used later.
        MailTo mt = MailTo.parse(to.toLowerCase().startsWith("mailto:") ? to : "mailto:" + to);

        // The version name comes from the app's own package info; NameNotFoundException propagates
        // to the caller.
        PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        String version = pInfo.versionName;

        String subject = activity.getResources().getString(R.string.app_name) + " " + "app support";
        // The body starts with blank lines for the user's message, then app name and version,
        // Android release, device brand and model, and the install ID from getDeviceID.
        String text = "\n\n\n----------------------\n" +
                "(Please leave the following information in order to help us assist you)\n" +
                "Application: " +
                activity.getResources().getString(R.string.app_name) +
                " ver:" +
                version +
                "\n";

        text += "OS: " +
                "Android " +
                Build.VERSION.RELEASE +
                "\n";

        text += "Device: " +
                Build.BRAND +
                " " +
                Build.MODEL +
                "\n";

        text += "App Install ID: " +
                ReaderLibApplicationBase.getDeviceID() +
                "\n";

        // Both the email intent and the chooser wrapping it come from the application instance;
        // the recipient goes in a one-element array because EXTRA_EMAIL takes a String array.
        final Intent emailIntent = rla.createEmailIntent();

        /* Fill it with Data */
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);

        activity.startActivity(rla.createEmailChooserIntent(emailIntent));
    }

    /**
     * Method to open class to initializing drawer
     * @param activity - parent instance.
     */
    public static void initSelectionInDrawer(ReaderActivityBase activity,ContentFeed selectedIssue){
        // Does nothing unless the navigation drawer is in use and has room for groups. A missing
        // or empty slider is built from scratch with initMainDrawer(true); otherwise the shared
        // click state decides between collapsing and re-expanding.
        if(VarsBase.useNavigationDrawer){
            if (activity.getNavigationDrawer().isNotEnoughSpaceForGroups()) {
                return;
            }

            ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

            SliderLayout mSliderLayout = rla.mSliderLayout;

            if (mSliderLayout == null || mSliderLayout.getChildCount() == 0) {
                activity.getNavigationDrawer().initMainDrawer(true);
            } else {
                // An expanded group closes every view only when the config closes groups on a
                // second tap; a collapsed one is expanded again and the clicked group's row
                // selected. groupIsExpanded returns false only with a non-null rla.clickHolder, so
                // the holder exists when its group ID is read here.
                if (groupIsExpanded(rla)) {
                    if (secondTapCloseGroup(rla)) {
                        mSliderLayout.closeAllViews();
                    }
                } else {
                    mSliderLayout.expandView();
                    String tempTag = rla.clickHolder.getGroupId();
                    int position = mSliderLayout.getGroupID(tempTag);
                    mSliderLayout.selectCurrentPositionInDrawer(position);
                }
            }
        }
    }

    public static void openCurrentContent(ReaderActivityBase activity,Content currentContent){
        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        // Only ContentWebViewBase activities are handled; the content type decides which
        // current-selection fields of the application change. Example: an issue sets
        // currentSelectedIssue and clears the selected feed and article, while an article only
        // replaces currentSelectedArticle.
        if(activity instanceof ContentWebViewBase) {
            switch (currentContent.getContentType()) {
                case article:
                    rla.currentSelectedArticle = (ContentArticle)currentContent;
                    break;
                case tocIndex:
                case feed:
                    rla.currentSelectedArticle = null;
                    rla.currentSelectedFeed = currentContent;
                    break;
                case issue:
                    rla.currentSelectedIssue = (ContentFeed)currentContent;
                    rla.currentSelectedFeed = null;
                    rla.currentSelectedArticle = null;
                    break;
                case rootfeed:
                    rla.currentSelectedArticle = null;
                    rla.currentSelectedFeed = currentContent;
                    break;
                // Any other type finishes the activity, yet the page lookup and display below
                // still run afterwards.
                default:
                    activity.finish();
                    break;
            }

            ((ContentWebViewBase)activity).findCurrentContent();

            ((ContentWebViewBase)activity).showCurrentPage();

            // Only issues refresh the drawer selection, after the page has been shown.
            if(currentContent.getContentType().equals(ContentType.issue)){
                Util.initSelectionInDrawer(activity, (ContentFeed) currentContent);
            }
        }
    }

    /**
     * Adds a segment for content, then recurses to its parent feed, found by parent URL, while
     * that parent exists and has a non-empty title, so segments run from the current item outward.
     * Example: an article in a feed in an issue gives segments article, feed, issue, stopping at
     * the first untitled or missing parent. A null content returns title unchanged.
     */
    public static Title getPathForCurrentContent(Content content, Title title){
        if(content == null){
            return title;
        }

        title.addSegment(new TitleSegment(content));

        Content parentFeed = content.getDcsm().getContentFeed(content.getParentUrl());
        if(parentFeed != null && !TextUtils.isEmpty(parentFeed.getTitle())){
            return getPathForCurrentContent(parentFeed, title);
        }

        return title;
    }

    public static ProgressDialog getProgressDialog(final Context context){
        // Returns a horizontal-bar progress dialog left at its defaults and not shown; the caller
        // sets it up and shows it.
        ProgressDialog mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        return mProgressDialog;
    }

    public static AlertDialog showDialogMessage(ReaderActivityBase activity,String title, String message,
                                         DialogInterface.OnClickListener retryListener,
                                         DialogInterface.OnClickListener cancelListener) {
        // A finishing activity gets no dialog and null, so callers must handle null. The dialog
        // cannot be dismissed with back or an outside tap, leaving only Retry and Cancel, and
        // either button closes it after its listener runs, even a null one.
        if(!activity.isFinishing()){
            AlertDialog a = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNeutralButton("Retry", retryListener)	// empty listener is enough
                    .setNegativeButton("Cancel", cancelListener).create();
            a.show();
            return a;
        }else
        return null;
    }

    public static AlertDialog missingInternetConnectionDialog(ReaderActivityBase activity,
                                                              DialogInterface.OnClickListener retryListener,
                                                              DialogInterface.OnClickListener cancelListener){

        // Titled "No connection" with the message from resources; it returns null under the same
        // finishing-activity rule as showDialogMessage.
        return showDialogMessage(activity,"No connection", activity.getResources().getString(R.string.no_network_connection_toast), retryListener, cancelListener);
    }

    public static String safeString(String s){
        // Maps null to "" and returns any other string as it is.
        if(s == null) return  "";
        return s;
    }

    /**
     * Thumbnails are shown by default; only a valid, enabled config can turn them off.
     */
    public static Boolean getShowIssueThumbnails(){
        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        if(VarsBase.useDynamicConfigFile) {
            if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {
                return rla.dynamicConfigFile.getShowIssueThumbnails();
            }
        }

        return true;
    }

    public static Boolean getGroupArrowStatus(GroupItem gi, ReaderLibApplicationBase rla, Boolean forceToGroup){
        // Returns null for no arrow, or true or false for the arrow state. Without a valid,
        // enabled config the defaults are: publication groups with at most one issue open
        // directly, single-tag groups do not, and a second tap does not close a group.
        Boolean groupNeedExpendArrow = true;

        boolean openIfOneIssueThumb = true,openIfOneTagThumb = false, secondTap = false;


        if(VarsBase.useDynamicConfigFile) {
            if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {

                openIfOneIssueThumb = rla.dynamicConfigFile.getOpenSingleIssueGroupAsIssue();
                openIfOneTagThumb = rla.dynamicConfigFile.getOpenSingleTagGroupAsIssue();
                secondTap = rla.dynamicConfigFile.getCloseGroupOnSecondTap();
            }
        }

        if(gi != null ){
            // Check if group can be opened
            if(!gi.isExpendable() || gi.getType() == GroupItem.GroupTypeVotes)
            {
                // Non-expandable groups and vote groups never show an arrow.
                groupNeedExpendArrow = null;
            } else
            // If can be opened check if we have only one issue and we need to open gme (to open view of issues)
            if (openIfOneIssueThumb && gi.getType() == GroupItem.GroupTypePublication && gi.getItems().size() <= 1) {

                // A publication group with zero or one item that opens as an issue gets no arrow,
                // since tapping it opens content; with default settings one issue gives null.
                groupNeedExpendArrow = null;
            } else
            // If can be opened check if we have only one tag and we need to open it (to open list of issues)
            if (openIfOneTagThumb && gi.getType() == GroupItem.GroupTypeTag && gi.getItems().size() <= 1) {

                groupNeedExpendArrow = null;
            } else {

                // forceToGroup replaces the click state and skips the second-tap rule below, so
                // true still shows an arrow when second taps cannot close the group.
                if(forceToGroup != null){
                    groupNeedExpendArrow = forceToGroup;
                }else {
                    // For the last clicked group, matched by case-sensitive ID, the value is the
                    // inverse of its expanded state; any other group gets false. Example: the
                    // clicked group expanded gives false, collapsed gives true.
                    if (rla.clickHolder != null && rla.clickHolder.getGroupId().equals(gi.getGroupId())) {
                        groupNeedExpendArrow = !rla.clickHolder.isExpanded();
                    } else {
                        groupNeedExpendArrow = false;
                    }

                    // without closing on second tap there is no arrow for this state
                    if (groupNeedExpendArrow) {
                        if(!secondTap){
                            groupNeedExpendArrow = null;
                        }
                    }
                }
            }

        } else {
            // A null group has no arrow.
            groupNeedExpendArrow = null;
        }

        return groupNeedExpendArrow;
    }

    /**
     * Free-issue badges stay hidden unless a valid, enabled config turns them on.
     */
    public static Boolean isFreeIssueBadgesShown(){
        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        if(VarsBase.useDynamicConfigFile) {
            if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {
                return rla.dynamicConfigFile.getIsFreeIssueBadgesShown();
            }
        }

        return false;
    }

    /**
     * Group colours come from the config's takeGroupColorFromCMS flag only with a valid, enabled
     * config; false otherwise.
     */
    public static boolean isGroupColorFromCMS(){
        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        if(VarsBase.useDynamicConfigFile) {
            if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {
                return rla.dynamicConfigFile.takeGroupColorFromCMS();
            }
        }

        return false;
    }

    public static List<IContent> groupHavePermissions(GroupItem gi){
        // Filters the group's items through checkPermissionOnIssueList with the user permissions
        // kept in shared preferences; the group itself is left unchanged.
        return checkPermissionOnIssueList(SharedPreferencesManager.getSharedInstance().getUserPermissions(), gi.getItems());
    }

    /**
     * Build the drawer groups from the publication groups of the feed.
     * @param rootFeed - feed with publication groups
     * @return list of groups to show
     */
    public static List<GroupItem> groupTheIssue(ContentFeed rootFeed){
        List<GroupItem> groups = new ArrayList<GroupItem>();
        ReaderLibApplicationBase rla = ReaderLibApplicationBase.getInstance();

        // Each publication group of the feed becomes a GroupItem; allFree starts true and turns
        // false once one item checked does not show the issue badge, and sets the group's free
        // badge.
        for(ContentFeed.PublicationGroup pg : rootFeed.getPublicationGroups()){
            Boolean allFree = true;
            GroupItem gi = new GroupItem(pg);
            // The my-tags feed is looked up for every group but only read for tag groups.
            ContentMyTagFeed mtf = rla.tagsFeed.getDcsm().getContentTagsFeed(gi.getGroupId());

            if(gi.getType() == GroupItem.GroupTypePublication){
                // A publication group collects each available issue whose semicolon-separated
                // issue groups contain this group's ID exactly. Example: an issue with groups
                // "news;sport" lands in both the news and the sport group.
                for(IContent c : rootFeed.getAtomArray_AvailableOnly()){
                    for(String groupId : c.getIssueGroups().split(";")){
                        if(!TextUtils.isEmpty(groupId) && groupId.equals(pg.groupId)){
                            if(!rla.showIssueBadges((ContentFeed) c)){
                                allFree = false;
                            }
                            gi.getItems().add(c);
                        }
                    }
                }
            }else {
                // Tag groups are filled when a valid config shows tags, or with no valid config
                // when VarsBase.useTags is set. For each stored tag, every tag-feed entry with a
                // tag ID and a URL other than the tags feed URL counts toward allFree, but only
                // entries whose tag ID matches are added, so allFree also reflects entries of
                // other tags.
                try {
                    if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {
                        if (rla.dynamicConfigFile.getShowTags()) {
                            for (Tag tag : SharedPreferencesManager.getSharedInstance().getTagsList(gi.getGroupId())) {
                                for (IContent c : mtf.getAtomArrayWithTags()) {
                                    if (c != null && c.getTagID() != null
                                            && !c.getUrl().equals(VarsBase.getTagsFeedUrl())) {
                                        if (!rla.showIssueBadges((ContentFeed) c)) {
                                            allFree = false;
                                        }
                                        if (c.getTagID().equals(tag.getId())) {
                                            gi.getItems().add(c);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (VarsBase.useTags) {
                        for (Tag tag : SharedPreferencesManager.getSharedInstance().getTagsList(gi.getGroupId())) {
                            for (IContent c : mtf.getAtomArrayWithTags()) {
                                if (c != null && c.getTagID() != null
                                        && !c.getUrl().equals(VarsBase.getTagsFeedUrl())) {
                                    if (!rla.showIssueBadges((ContentFeed) c)) {
                                        allFree = false;
                                    }
                                    if (c.getTagID().equals(tag.getId())) {
                                        gi.getItems().add(c);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // The exception is logged and the group keeps whatever items were added before
                    // it.
                    Log.e(TAG, "Error: " + e.getMessage());
                }
            }

            // With a valid config only tag and publication groups are kept; when tags are shown,
            // groups with the IDs leadership, teacher and trainee are left out.
            if (rla.dynamicConfigFile != null && rla.dynamicConfigFile.isValid()) {
                if (gi.getType() != GroupItem.GroupTypeTag && gi.getType() != GroupItem.GroupTypePublication) {
                    continue;
                }
                gi.setShowFreeBadge(allFree);
                if (rla.dynamicConfigFile.getShowTags()) {
                    if (!gi.getGroupId().equals("leadership") && !gi.getGroupId().equals("teacher")
                            && !gi.getGroupId().equals("trainee")) {
                        groups.add(gi);
                    }
                    continue;
                }
                groups.add(gi);
                continue;
            }

            // Without a valid config && binds before ||, so publication groups are always kept and
            // tag groups only when VarsBase.useTags is set; when VarsBase.isTagsExist is set the
            // same three IDs are left out.
            if (VarsBase.useTags && gi.getType() == GroupItem.GroupTypeTag
                    || gi.getType() == GroupItem.GroupTypePublication) {
                gi.setShowFreeBadge(allFree);
                if (VarsBase.isTagsExist) {
                    if (!gi.getGroupId().equals("leadership") && !gi.getGroupId().equals("teacher")
                            && !gi.getGroupId().equals("trainee")) {
                        groups.add(gi);
                    }
                    continue;
                }
                groups.add(gi);
            }
        }

        // group with the issues of the root feed
        if (VarsBase.useDynamicConfigFile && rla.dynamicConfigFile != null
                && rla.dynamicConfigFile.isValid()
                && rla.dynamicConfigFile.getStringList().containsKey("defaultGroup")) {
            // The default group needs an enabled, valid config with a defaultGroup string, which
            // becomes its title. It is a publication group with ID "default", empty colour
            // strings, expandability from the config and expand-on-start set.
            ContentFeed.PublicationGroup pg = rootFeed.new PublicationGroup();
            pg.colorString = "";
            pg.groupId = "default";
            pg.title = rla.dynamicConfigFile.getStringList().get("defaultGroup");
            pg.type = GroupItem.GroupTypePublication;
            pg.selectedFontColor = "";
            pg.selectedBgColor = "";
            pg.unSelectedFontColor = "";
            pg.expandable = rla.dynamicConfigFile.getDefaultGroupExpandable();
            pg.expandOnStart = true;

            GroupItem defaultGroup = new GroupItem(pg);
            Boolean allFree = true;
            // Its free badge uses isIssueFreeForCurrentUser over every available issue of
            // rla.rootFeed, rather than the rootFeed argument and rather than showIssueBadges as
            // the other groups do.
            for (IContent c : rla.rootFeed.getAtomArray_AvailableOnly()) {
                if (!rla.isIssueFreeForCurrentUser((ContentFeed) c)) {
                    allFree = false;
                }
            }
            defaultGroup.setShowFreeBadge(allFree);

            // The group is added when the config always shows it or when no other group survived.
            // Alone it holds every available issue, otherwise only issues with no issue groups.
            // Example: two issues, one grouped, give a default group holding the ungrouped one.
            if (rla.dynamicConfigFile.getAlwaysShowDefaultGroup() || groups.size() == 0) {
                if (groups.size() == 0) {
                    defaultGroup.setItems(rla.rootFeed.getAtomArray_AvailableOnly());
                } else {
                    List<IContent> ungrouped = new ArrayList<IContent>();
                    for (IContent c : rla.rootFeed.getAtomArray_AvailableOnly()) {
                        if (TextUtils.isEmpty(c.getIssueGroups())) {
                            ungrouped.add(c);
                        }
                    }
                    defaultGroup.setItems(ungrouped);
                }
                groups.add(defaultGroup);
            }
        }

        return groups;
    }

    /**
     * Counts groups that have items, plus tag groups even when empty.
     */
    public static int getNumberOfVisibleGroups(List<GroupItem> items){
        List<GroupItem> itemsWithContent = new ArrayList<GroupItem>();
        for(GroupItem gi : items){
            if(gi.getItems().size() > 0 || gi.getType() == GroupItem.GroupTypeTag){
                itemsWithContent.add(gi);
            }
        }
        return itemsWithContent.size();
    }

    /**
     * Returns the index within that same filtered list, or -1 when absent or filtered out.
     * Example: [empty publication A, publication B with items, empty tag T] gives B 0, T 1 and A
     * -1.
     */
    public static int getGroupIndexByIdWithoutEmptyGroup(String id,List<GroupItem> items){
        List<GroupItem> itemsWithContent = new ArrayList<GroupItem>();
        for(GroupItem gi : items){
            if(gi.getItems().size() > 0 || gi.getType() == GroupItem.GroupTypeTag){
                itemsWithContent.add(gi);
            }
        }
        for(int i=0;i<itemsWithContent.size();i++){
            if(itemsWithContent.get(i).getGroupId().equals(id))
                return i;
        }
        return -1;
    }


    /**
     * Copies either the first or the second set of endpoint values into the active VarsBase
     * fields; all five switch together.
     */
    public static void setCurrentEndpoint(boolean firstEndpoint){

        if(firstEndpoint){
            VarsBase.container = VarsBase.firstContainer;
            VarsBase.rootFeedUUID = VarsBase.firstRootFeedUUID;
            VarsBase.subscriptionServiceName = VarsBase.firstsubscriptionServiceName;
            VarsBase.domain = VarsBase.firstDomain;
            VarsBase.googleAnalyticsID = VarsBase.firstGoogleAnalyticsID;
        }else{
            VarsBase.container = VarsBase.secondContainer;
            VarsBase.rootFeedUUID = VarsBase.secondRootFeedUUID;
            VarsBase.subscriptionServiceName = VarsBase.secondsubscriptionServiceName;
            VarsBase.domain = VarsBase.secondDomain;
            VarsBase.googleAnalyticsID = VarsBase.secondGoogleAnalyticsID;
        }

        // Only an already loaded config is replaced: it is cleared, a new one is built for the
        // data directory and tablet flag, and its download started. With no config loaded, none is
        // created here.
        if(ReaderLibApplicationBase.getInstance().dynamicConfigFile != null) {
            ReaderLibApplicationBase.getInstance().dynamicConfigFile.clearEverything();
            ReaderLibApplicationBase.getInstance().dynamicConfigFile = null;

            ReaderLibApplicationBase.getInstance().dynamicConfigFile = new DynamicConfigFile(ReaderLibApplicationBase.getInstance().getDataDirectory(),ReaderLibApplicationBase.getInstance().isTabletDevice());
            ReaderLibApplicationBase.getInstance().dynamicConfigFile.download();
        }
    }

    public static boolean isNavigationBarOnRightSide(DisplayMetrics metrics, Size realScreenSize){

        // Any difference between the metrics width and the real width gives true, whichever is
        // larger. Example: 1184 against 1280 gives true; equal widths give false.
        if(metrics.widthPixels != realScreenSize.width){
           return true;
        }else {
            return false;
        }
    }

    public static Size getRealScreenSize(Context context){
        int rotation = context.getResources().getConfiguration().orientation;

        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();

        int realWidth;
        int realHeight;

        // API 17 and later use getRealSize, which includes the system bars; API 13 to 16 use
        // getSize, which excludes them; older levels use getWidth and getHeight. All sizes are in
        // pixels.
        if (android.os.Build.VERSION.SDK_INT >= 13) {
            Point realSize = new Point();

            if (Build.VERSION.SDK_INT >= 17) {
                //newer device
                d.getRealSize(realSize);
                realWidth = realSize.x;
                realHeight= realSize.y;

            } else {
                d.getSize(realSize);
                realWidth = realSize.x;
                realHeight = realSize.y;
            }

        }else{

            realWidth = d.getWidth();
            realHeight = d.getHeight();
        }

        return new Size(realWidth,realHeight);
    }

    public static int getStatusBarHeight(Activity activity){
        // A null activity gives 0.
        if(activity != null){
            // Instance Rect object in order to store the window visible display frame
            Rect frame = new Rect();

            // Get window object in order to use it to retrieve the top left coordinate.
            // This coordinate is used to calculate the height.
            Window win  = activity.getWindow();

            // Get frame that contains the content from top to bottom
            win.getDecorView().getWindowVisibleDisplayFrame(frame);

            // Retrieve top coordinate value, the height of the status bar of the phone.
            return frame.top;
        }

        return 0;
    }

}
