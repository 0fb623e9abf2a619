/*
 * Tagged variant of ContentArticleWithTemplate that adds no state; its constructor and
 * mapRepresentation both hand straight to the parent.
 */
package com.bramelin.reader.lib.model;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import java.util.HashMap;

public class ContentTagArticleWithTemplate extends ContentArticleWithTemplate {

    // Constructor
    public ContentTagArticleWithTemplate(DownloadedContentSetManager dcsm, String id) {
        super(dcsm, id);
    }

    @Override
    public HashMap<String, Object> mapRepresentation() {
        return super.mapRepresentation();
    }
}
