/*
 * Downloads a zipped list template, saves the archive to localFilePath, unpacks it into a
 * directory named after the archive, and exposes file URIs to main.js, main.css and that
 * directory. Download starts the HTTP fetch; consumeEntity writes the response body to disk, and
 * connectionDidSucceed then unzips, marks the content downloaded on success and notifies
 * listeners. needsDownload forces a fresh download whenever the archive file is missing. Every
 * path here derives from localFilePath, which this class reads but never assigns.
 */
package com.bramelin.reader.lib.model;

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

public class ContentTemplate extends Content {

    public ContentTemplate(DownloadedContentSetManager dcsm, String id) {
        super(dcsm, id);

        contentType = ContentType.listTemplate;
        skipCaptiveNetworkChecking = true;
    }

    private String getTemplateDir() {
        // Joins the local dir path and the archive's base name with no separator between them; for
        // example, a dir path of "/data/t/" and an archive "/data/t/list.zip" give "/data/t/list".
        return getLocalDirPath() + getTemplateName();
    }

    private String getTemplateName() {
        return FilenameUtils.getBaseName(localFilePath);
    }

    private void makeTemplateDirectory() {
        File dir = new File(getTemplateDir());
        dir.mkdirs();
    }

    /**
     * Returns true only when every entry was read without an IOException; on failure, files
     * already written stay on disk and false is returned.
     */
    private boolean unzipTemplate() {
        int BUFFER_SIZE = 1024;
        makeTemplateDirectory();

        ZipInputStream zipstream = null;
        try {
            FileInputStream fis = new FileInputStream(localFilePath);
            zipstream = new ZipInputStream(new BufferedInputStream(fis));
            byte[] buffer = new byte[BUFFER_SIZE];
            int len = 0;
            ZipEntry ze = null;
            // Canonical template dir with a trailing separator, so a sibling such as "list2"
            // cannot pass the prefix test for "list".
            String templateDirPath = new File(getTemplateDir()).getCanonicalPath() + File.separator;
            while ((ze = zipstream.getNextEntry()) != null) {
                String entryName = ze.getName();

                // Skip entries that would be written outside the template directory
                if (!new File(getTemplateDir() + "/" + entryName).getCanonicalPath().startsWith(templateDirPath)) {
                    continue;
                }

                if (ze.isDirectory()) {
                        File f = new File(getTemplateDir() + "/" + entryName);
                        f.mkdirs();
                } else {
                    // Parent folders are created as needed, even when the archive has no
                    // directory entries.
                    new File(getTemplateDir() + "/" + entryName).getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(getTemplateDir() + "/" + entryName);
                    try {
                        // The shared buffer copies the current entry until read returns -1 at the
                        // end of that entry, not of the archive.
                        while ((len = zipstream.read(buffer)) != -1) {
                            fout.write(buffer, 0, len);
                        }
                    } finally {
                        fout.close();
                    }
                    zipstream.closeEntry();
                }
            }
            zipstream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (zipstream != null) {
                try {
                    zipstream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    protected void Download() {
        super.Download();
        new HttpConnection(this.downloadHandler, this).bitmap(url);
    }

    public void connectionDidError(Message msg){
        super.connectionDidError(msg);
    }

    /**
     * Unzipping runs before marking as downloaded and before readCachedContent notifies listeners.
     * It is marked as downloaded only when the unzip succeeds.
     */
    public void connectionDidSucceed(Message msg){

        (getReaderLibApplication()).contentDownloadComplete(this);

        // If unzipping fails, the template stays unmarked, yet listeners are still notified, and
        // contentDownloadComplete has already been called above.
        if (unzipTemplate()) markContentAsDownloaded();
        readCachedContent();
    }

    public void consumeEntity(InputStream inputStream){
        String dir = getLocalDirPath();
        File directory = new File(dir);
        // Creates the local directory first so saving the archive does not fail on a missing
        // parent.
        if (!directory.exists()) directory.mkdirs();
        Content.saveEntityContentToLocalFile(inputStream, getLocalFilePath());
    }

    public Boolean doesTemplateFileExists() {
        if (getLocalFilePath() != null){
            File temp = new File(getLocalFilePath());
            return temp.exists();
        }else{
            return false;
        }
    }

    @Override
    public String getLocalFilePath() {
        return localFilePath;
    }

    public String getTemplateCssUrl() {
        return Uri.fromFile(new File(getTemplateDir() +  "/main.css")).toString();
    }

    public String getTemplateDirectoryUrl() {
        return Uri.fromFile(new File(getTemplateDir())).toString();
    }

    protected String getTemplatePath() {
        return getTemplateDir() + "/main.js";
    }

    public String getTemplateUrl() {
        return Uri.fromFile(new File(getTemplatePath())).toString();
    }

    /*
        Ensures that if the template file is deleted, the template will be redownloaded and reunzipped
     */
    @Override
    public Boolean needsDownload() {
        // A missing archive forces a download even when the parent logic would skip it; otherwise
        // the parent decides.
        if (doesTemplateFileExists()) return super.needsDownload();
        else return true;
    }

    public void readCachedContent(){
        // A null toNotify is only logged; the notification is sent regardless.
        if (toNotify == null) Log.e("DownloadThread", "Shouldn't be null in here");
        sendContentLoadedNotification();
    }

}
