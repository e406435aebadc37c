/*
 * Realm-persisted reminder holding a title, content, tag, a time and an integer priority, each
 * with a plain getter and setter. On a managed instance, setters must run inside a Realm write
 * transaction.
 */
package pelritec.shimo.model;

import java.util.Date;

import io.realm.RealmObject;

public class Reminder extends RealmObject {
    private String title;
    private String content;
    private String tag;
    /**
     * A java.util.Date; this class does nothing to schedule or check it.
     */
    private Date time;
    private int priority;

    public String getTitle() {
        return title;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getTime() {
        return time;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public int getPriority() {

        return priority;
    }
}
