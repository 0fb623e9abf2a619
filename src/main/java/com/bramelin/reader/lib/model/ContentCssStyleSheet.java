/*
 * Downloads a CSS stylesheet and then finds the fonts it references. It scans each @font-face
 * block for single-quoted src url paths and starts a download for each font from the web font
 * host. It rewrites each path in the CSS to a local 'fonts/<md5>_<name>' path and saves the CSS
 * back over the downloaded file. Each font is queued before it starts and reports back through
 * onContentLoaded, which removes it from the queue. Once the queue size reaches zero, the
 * stylesheet is marked downloaded and its cached content is read.
 */
package com.bramelin.reader.lib.model;

import android.os.Message;
import android.util.Log;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.MiscHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentCssStyleSheet extends ContentOther {

    public ContentCssStyleSheet (DownloadedContentSetManager dcsm, String url) {
        super(dcsm, url);
        this.skipCaptiveNetworkChecking = true;
    }

    @Override
    public void connectionDidError(Message m) {
        Log.e(TAG,"Error: " + m);
        //mark fail
        getReaderLibApplication().contentDownloadComplete(this);
        // If the failure message was already shown once, the stylesheet is treated as loaded so
        // that waiting content continues instead of showing the message again.
        if(isErrorMessageShown()){
            onContentLoaded(this);
        } else {
            showFailedDownloadMessage();
        }
    }

    @Override
    public void connectionDidSucceed(Message m) {
        try {
            String cssContent = getLocalFileContentString(getLocalFilePath());
            // Matches only @font-face blocks whose body uses the listed characters, so a block
            // with double quotes, commas or percent signs is skipped and its fonts stay unchanged.
            String regex = "(?:\\@font-face\\s*\\{[\\(\\)\\s\\:\\;\\-\\r\\n\\\\\\'\\.\\/a-zA-Z0-9_]*\\})";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(cssContent);
            ArrayList<String> fontResources = new ArrayList<String>();
            while(matcher.find()) {
                String fontFace = matcher.group();
                // Only single-quoted paths of letters, dots and slashes are picked up; a path
                // containing digits or hyphens does not match.
                regex = "src\\s?:\\s?url\\s?\\(\\s?'[./\\a-zA-Z]*'\\s?\\)\\s?";
                Pattern srcPattern = Pattern.compile(regex);
                Matcher srcMatcher = srcPattern.matcher(fontFace);
                while(srcMatcher.find()) {
                    String src = srcMatcher.group();
                    regex = "\\'[./\\a-zA-Z]*\\'";
                    Pattern fontPathSearchPattern = Pattern.compile(regex);
                    Matcher urlMatcher = fontPathSearchPattern.matcher(src);
                    while(urlMatcher.find()) {
                        fontResources.add(urlMatcher.group());
                    }
                }
            }
            // Example: 'fonts/Serif.ttf' gives the name Serif.ttf and the piece /fonts/Serif.ttf.
            // The full URL is the web font host plus that piece, and the stored name becomes
            // md5(full URL)_Serif.ttf.
            for (String fontResource : fontResources) {
                String[] pieces = fontResource.split("/");
                if (pieces.length > 0) {
                    String fontName = pieces[pieces.length - 1].replace("'", "");
                    String fontUrlPiece = fontResource.replace("'", "").trim();
                    fontUrlPiece = fontUrlPiece.startsWith("/") ? fontUrlPiece : "/" + fontUrlPiece;
                    String fullFontUrl = VarsBase.getWebFontHost() + fontUrlPiece;
                    fontName = String.format("%s_%s", MiscHelpers.md5(fullFontUrl), fontName);
                    //replace font
                    DownloadedContentSetManager dcsm = readerLibApplication.rootFeed.dcsm;
                    ContentOther contentFont = dcsm.getContentOther(fullFontUrl);
                    contentFont.localFilePath = dcsm.getWebFontLocalFilePath(fontName, fullFontUrl);
                    // The font is queued before it starts loading, and this stylesheet is its
                    // display target, so its completion comes back to onContentLoaded and is
                    // counted against the queue.
                    addObjectToQueue(contentFont);
                    contentFont.skipCaptiveNetworkChecking = true;
                    contentFont.startLoadingWithDisplayTarget(this, false, 0);
                    // Replaces every occurrence of the quoted path in the CSS text, not only the
                    // one inside this block.
                    cssContent = cssContent.replace(fontResource, "'" + "fonts" + "/" + fontName + "'");
                }
            }
            // Overwrites the downloaded file with the rewritten CSS. If the read or write fails,
            // the error is only logged and completion still follows.
            Content.saveStringToFile(cssContent, getLocalFilePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG,"Error: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG,"Error: " + e.getMessage());
            e.printStackTrace();
        }
        //mark succeed:
        getReaderLibApplication().contentDownloadComplete(this);
        //redirect to call function onContentLoaded
        onContentLoaded(this);
    }

    @Override
    public Boolean needsDownload() {
        // Downloads when no path is set or when the file is missing.
        return getLocalFilePath() == null || !new File(getLocalFilePath()).exists();
    }

    @Override
    public void initLocalFilePath(String filePath) {
        // The argument is ignored. The name hashes the url together with the updated value, so a
        // new updated value gives a new file and a fresh download.
        this.localFilePath = getdeviceCssStyleLocalFilePath();
    }

    private String getdeviceCssStyleLocalFilePath() {
        return readerLibApplication.rootFeed.getDcsm().getContentDirectory() + String.format("cssStyle_%s.css",MiscHelpers.md5(getUrl() + getUpdated()));
    }

    @Override
    public void onContentLoaded(IContent c) {
        // Runs both for this stylesheet and for each font. Only when nothing is left in the queue
        // is the stylesheet marked downloaded and read.
        this.removeContentFromQueue(c);
        if (this.getSizeQueue() == 0) {
            this.markContentAsDownloaded();
            this.readCachedContent();
        }
    }

    @Override
    public void onDownloadError(IContent c, Exception e) {
        super.onDownloadError(c, e);
    }

    @Override
    public void readCachedContent() {
        super.readCachedContent();
    }
}
