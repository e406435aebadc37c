/*
 * Realm-persisted record of a file attachment: its file name, MIME type, download URL, local path,
 * checksum and size, each with a plain getter and setter. On a managed instance, the setters must
 * run inside a Realm write transaction.
 */
package pelritec.shimo.model;

import io.realm.RealmObject;

public class Attachment extends RealmObject {
    private String fileName;
    private String mimeType;
    private String downloadUrl;
    private String localPath;
    private String checksum;
    /**
     * Held as an int, so a value above 2147483647 cannot be stored.
     */
    private int fileSize;


    public String getFileName() {
        return fileName;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;

    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getChecksum() {
        return checksum;
    }
}
