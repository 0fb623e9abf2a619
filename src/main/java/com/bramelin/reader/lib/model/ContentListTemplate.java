/*
 * Downloads a zipped HTML template to localFilePath and unpacks it into a folder named after the
 * archive's base name, then exposes its index.html as a file URI. On success the archive is
 * unzipped, marked downloaded only if unzipping worked, and the listener is notified. On error the
 * failure message is shown once. Its cancel listener records that the message was shown and reads
 * the cached content instead.
 */
package com.bramelin.reader.lib.model;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Message;
import android.util.Log;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class ContentListTemplate extends Content {
	
	public ContentListTemplate(DownloadedContentSetManager dcsm, String url) {
		super(dcsm, url);
		contentType = ContentType.listTemplate;
        this.skipCaptiveNetworkChecking = true;
	}

	@Override
    protected void Download() {
        super.Download();
        // The archive is fetched with the same HttpConnection call the image tiles use, and its
        // stream arrives through consumeEntity.
        new HttpConnection(downloadHandler,this).bitmap(url);
    }

    public DialogInterface.OnClickListener cancelListener(){
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With this flag set, later connection errors skip the dialog and go straight to
                // readCachedContent.
                ContentListTemplate.this.errorMessageShown = true;
                ContentListTemplate.this.readerLibApplication.missingInternetConectionDialog = null;
                ContentListTemplate.this.readCachedContent();
            }
        };
    }

    @Override
    public void connectionDidError(Message m) {
        Log.e(TAG,"Error: " + m);
        this.getReaderLibApplication().contentDownloadComplete(this);
        if(isErrorMessageShown()){
           this.readCachedContent();
        } else {
            showFailedDownloadMessage();
        }

    }

    @Override
    public void connectionDidSucceed(Message m) {
        this.getReaderLibApplication().contentDownloadComplete(this);
        // Unzipping runs before marking as downloaded. A failed unzip is not marked as
        // downloaded, so the template is fetched again.
        if (this.unzipTemplate())
            this.markContentAsDownloaded();
        this.readCachedContent();
    }

    @Override
    public Boolean needsDownload() {
        // A missing archive always forces a download; otherwise the base class decides.
        if(doesTemplateFileExists())
            return super.needsDownload();
        return true; //download if template does not exist
    }

    @Override
    public void readCachedContent() {
        if(this.toNotify == null)
            Log.e("DownloadThread", "Shouldn't be null in here");
        this.sendContentLoadedNotification();
    }

    /**
     * Returns the field as it is, which may be null, with no fallback path.
     */
    public String getLocalFilePath() {
        return localFilePath;
    }

    public Boolean doesTemplateFileExists() {
        return getLocalFilePath() != null ? new File(getLocalFilePath()).exists() : false;
    }

    public String getTemplateUrl() {
        // Example: with an archive named list.zip, the base name is list, and this points to
        // getLocalDirPath() + "list/index.html".
        return Uri.fromFile(new File(getTemplatePath())).toString();
    }

    protected String getTemplatePath() {
        return getTemplateDir() + "/index.html";
    }

    private String getTemplateDir() {
        return getLocalDirPath() + getTemplateName();
    }

    private String getTemplateName() {
        // The base name drops both the directory and the extension.
        return FilenameUtils.getBaseName(this.localFilePath);
    }

    public void consumeEntity(InputStream is) {
        String contentPath = this.getLocalDirPath();
        File contentDir = new File(contentPath);
        if (!contentDir.exists())
            contentDir.mkdirs();

        // No exception handling here, unlike ContentImageTile.consumeEntity.
        Content.saveEntityContentToLocalFile(is, this.getLocalFilePath());
    }

    private void makeTemplateDirectory() {
        File templateDir = new File(getTemplateDir());
        templateDir.mkdirs();
    }

    private boolean unzipTemplate() {
        makeTemplateDirectory();
        FileInputStream fis = null;
        ZipInputStream zis = null;
        try {
            fis = new FileInputStream(this.localFilePath);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry;
            byte[] buffer = new byte[1024];
            int count;
            // The trailing separator stops a sibling folder that shares the prefix, such as list2
            // beside list, from passing the containment check.
            String templateDirPath = new File(getTemplateDir()).getCanonicalPath() + File.separator;
            while ((entry = zis.getNextEntry()) != null) {
                String fileName = entry.getName();

                // skip entries that would be written outside the template directory
                if (!new File(getTemplateDir() + "/" + fileName).getCanonicalPath().startsWith(templateDirPath))
                    continue;

                // Parent directories of nested files are created as needed, even when the
                // archive has no explicit directory entries.
                if (entry.isDirectory())
                    new File(getTemplateDir() + "/" + fileName).mkdirs();
                else {
                    new File(getTemplateDir() + "/" + fileName).getParentFile().mkdirs();
                    FileOutputStream extractedFile = new FileOutputStream(getTemplateDir() + "/" + fileName);
                    try {

                    while ((count = zis.read(buffer)) != -1) {
                    	extractedFile.write(buffer, 0, count);
                    }

                    } finally {
                        extractedFile.close();
                    }
                    zis.closeEntry();
                }

            }
            // Closed explicitly before returning true; the finally block's quiet closes then have
            // nothing left to do.
            zis.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException returns false, so the caller leaves the template unmarked and it is
            // fetched again.
            return false;
        } finally {
            IOUtils.closeQuietly(zis);
            IOUtils.closeQuietly(fis);
        }
    }


}
