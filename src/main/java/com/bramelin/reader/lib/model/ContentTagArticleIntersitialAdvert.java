/*
 * Gives an interstitial advert reached through tags its own type while keeping all
 * ContentTagArticle fields and map output unchanged.
 */
package com.bramelin.reader.lib.model;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

public class ContentTagArticleIntersitialAdvert extends ContentTagArticle {

    // Constructor
    public ContentTagArticleIntersitialAdvert(DownloadedContentSetManager dcsm, String id) {
        super(dcsm, id);
    }
}
