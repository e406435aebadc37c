/*
 * Realm-persisted record of one file entry: path, title, owner, URL and local path; page, word and
 * revision counts; integer level, status and type codes; three Boolean flags; an icon string, a
 * hash and an optional linked Label. Every field has a plain getter and setter with no checks. On
 * a managed instance, setters must run inside a Realm write transaction.
 */
package pelritec.shimo.model;

import io.realm.RealmObject;

public class FileEntry extends RealmObject {
    private String path;
    private int level;
    private String ownerName;
    private int pageCount;
    private String title;
    /**
     * Boxed Booleans may hold null, so getPinned, getStarred and getShared can return null, and
     * unboxing such a value into a boolean throws NullPointerException.
     */
    private Boolean pinned;
    private Boolean starred;
    private Boolean shared;
    private String icon;
    private int wordCount;
    private int status;
    private String url;
    private int type;
    private int revision;
    /**
     * A Realm link to a Label object; null when no label is set.
     */
    private Label label;
    private String hash;
    private String localPath;

    public String getTitle() {
        return title;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public void setPinned(Boolean pinned) {
        this.pinned = pinned;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getPinned() {
        return pinned;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStarred(Boolean starred) {
        this.starred = starred;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setShared(Boolean shared) {
        this.shared = shared;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }

    public int getRevision() {
        return revision;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getUrl() {
        return url;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Boolean getStarred() {
        return starred;
    }

    public Boolean getShared() {
        return shared;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getWordCount() {
        return wordCount;
    }

    public int getLevel() {
        return level;
    }

    public int getStatus() {
        return status;
    }

    public String getHash() {
        return hash;
    }

    public String getIcon() {
        return icon;
    }

    public Label getLabel() {
        return label;
    }

    public String getLocalPath() {
        return localPath;
    }
}
