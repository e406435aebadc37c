/*
 * Realm-persisted comment record holding an author, creation date, body text and avatar string,
 * each with a plain getter and setter.
 */
package pelritec.shimo.model;

import java.util.Date;

import io.realm.RealmObject;

public class Comment2 extends RealmObject {
    private String author;
    /**
     * Stored as a java.util.Date, so it carries an instant without a time zone.
     */
    private Date createdAt;
    private String body;
    private String avatar;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
