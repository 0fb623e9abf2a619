package com.bramelin.reader.lib.model;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.FeedJsonParser;

public class ContentTagFeed extends ContentFeed {

    public ContentTagFeed(DownloadedContentSetManager dcsm, String identifier) {
        super(dcsm, identifier);
    }

    @Override
    public String getLocalFilePath() {
        // Cached, and computed again when the preview mode changes. Preview loads get a "_preview"
        // suffix, so preview and full loads use separate files.
        if (localFilePath == null || localFilePath.endsWith("_preview") != loadForPreview())
            localFilePath = dcsm.getTagsFeedFilename(url) + (loadForPreview() ? "_preview" : "");
        return  localFilePath;
    }

    @Override
    public void startParsingJsonTweets(String filePath) {
        // Queueing, parsing and dequeueing all happen under this lock, so concurrent calls on one
        // feed run one at a time.
        synchronized (this) {
            addObjectToQueue(this);
            new FeedJsonParser(this, filePath).run(true);
            removeHeadFromQueue();
        }
    }

}
