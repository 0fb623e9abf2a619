/*
 * Holds fixed string values: analytics categories, actions and custom-variable names, application
 * lifecycle state names, and names for stored user account values. The class has only public
 * static final constants and no methods.
 */
package com.bramelin.reader.application;

public final class CommonStrings {
    /**
     * Name of the analytics component.
     */
    public final static String ANALYTICS_MANAGER = "Analytics Manager";
    /**
     * Event category labels; ANALYTICS_CATEGORY_ECOMMERCE is declared further down, next to the
     * ecommerce actions.
     */
    public final static String ANALYTICS_CATEGORY_APP = "App";
    public final static String ANALYTICS_CATEGORY_LINKS = "Links";
    public final static String ANALYTICS_CATEGORY_ADS = "Ads";
    public final static String ANALYTICS_CATEGORY_CONTENT = "Content";
    public final static String ANALYTICS_CATEGORY_READERS = "Readers";
    /**
     * Action labels for counting new, returning and total readers.
     */
    public final static String ANALYTICS_CONTENT_ACTION_NEW_READER = "New readers";
    public final static String ANALYTICS_CONTENT_ACTION_RETURNING_READER = "Returning readers";
    public final static String ANALYTICS_CONTENT_ACTION_TOTAL_READER = "Total readers";
    /**
     * Custom variable names; the login type label is LAST_LOGIN_TYPE, although the constant's name
     * says LOGIN_TYPE.
     */
    public final static String ANALYTICS_CUSTOM_VARIABLE_NAME_USERNAME = "USERNAME";
    public final static String ANALYTICS_CUSTOM_VARIABLE_NAME_AVAILABILITY_STATUS = "AVAILABILITY_STATUS";
    public final static String ANALYTICS_CUSTOM_VARIABLE_NAME_CATEGORY = "CATEGORY";
    public final static String ANALYTICS_CUSTOM_VARIABLE_NAME_UDID = "UDID";
    public final static String ANALYTICS_CUSTOM_VARIABLE_NAME_LOGIN_TYPE = "LAST_LOGIN_TYPE";
    /**
     * Ecommerce action labels for a completed or a canceled purchase.
     */
    public final static String ANALYTICS_ECOMMERCE_ACTION_PURCHASED = "Purchased";
    public final static String ANALYTICS_ECOMMERCE_ACTION_CANCELED = "Canceled";
    public final static String ANALYTICS_CATEGORY_ECOMMERCE = "Ecommerce";
    /**
     * Link action labels, one per link kind, including social success and comment labels, page
     * preview and print.
     */
    public final static String ANALYTICS_LINK_ACTION_CALL = "Call";
    public final static String ANALYTICS_LINK_ACTION_EMAIL = "Email";
    public final static String ANALYTICS_LINK_ACTION_GALLERY = "Gallery";
    public final static String ANALYTICS_LINK_ACTION_AUDIO = "Audio";
    public final static String ANALYTICS_LINK_ACTION_VIDEO = "Video";
    public final static String ANALYTICS_LINK_ACTION_LINK_NAVIGATION = "Navigation";
    public final static String ANALYTICS_LINK_ACTION_LINK = "Hyperlink";
    public final static String ANALYTICS_LINK_ACTION_ARTICLE = "Article";
    public final static String ANALYTICS_LINK_ACTION_FACEBOOK_SUCCESS = "Facebook success";
    public final static String ANALYTICS_LINK_ACTION_FACEBOOK_COMMENT = "Facebook comment";
    public final static String ANALYTICS_LINK_ACTION_TWITTER_SUCCESS = "Twitter success";
    public final static String ANALYTICS_LINK_ACTION_TWITTER_COMMENT = "Twitter comment";
    public final static String ANALYTICS_LINK_ACTION_LINKEDIN_SUCCESS = "LinkedIn success";
    public final static String ANALYTICS_LINK_ACTION_LINKEDIN_COMMENT = "LinkedIn comment";
    public final static String ANALYTICS_LINK_ACTION_PAGE_PREVIEW = "Page preview";
    public final static String ANALYTICS_LINK_ACTION_PRINT_PAGE = "Print page";
    /**
     * Application lifecycle state labels, from launch through termination.
     */
    public final static String APPLICATION_STATE_START = "Launch";
    public final static String APPLICATION_STATE_FOREGROUND = "Foreground";
    public final static String APPLICATION_STATE_BACKGROUND = "Background";
    public final static String APPLICATION_STATE_TERMINATE = "Terminate";

    /**
     * Names for the user's login date, username and permissions values.
     */
    public final static String USER_LOGIN_DATE = "UserLoginDate";
    public final static String USER_ACCOUNT_USERNAME = "UserAccountUsername";
    public final static String USER_ACCOUNT_PERMISSIONS = "UserAccountPermissions";
}
