/*
 * Video article that sets its type to externalVideo and, on a connection error, reports the
 * download complete and logs the message.
 */
package com.bramelin.reader.lib.model;

import android.os.Message;
import android.util.Log;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

public class ContentVideo extends ContentArticle {

    public ContentVideo(DownloadedContentSetManager dcsm, String id) {
        super(dcsm, id);

        contentType = ContentType.externalVideo;
    }

    private static final String TAG = "ContentVideo";

    /**
     * Does not call the parent's connectionDidError, so only these two steps run.
     */
    public void connectionDidError(Message msg){
        (getReaderLibApplication()).contentDownloadComplete(this);
        Log.e(TAG, "Error: " + msg);
    }

}
