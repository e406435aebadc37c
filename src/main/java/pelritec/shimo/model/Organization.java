/*
 * Realm-persisted organization record holding a name, a code and a domain string, each with a
 * plain getter and setter.
 */
package pelritec.shimo.model;

import io.realm.RealmObject;

public class Organization extends RealmObject {
    private String name;
    private String code;
    private String domain;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
