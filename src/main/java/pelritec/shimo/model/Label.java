/*
 * Realm-persisted label holding a color string, a sort index, a name and a description, each with
 * a plain getter and setter.
 */
package pelritec.shimo.model;

import io.realm.RealmObject;

public class Label extends RealmObject {
    private String color;
    /**
     * An int used for ordering labels; this class does no sorting itself.
     */
    private int sortIndex;
    private String name;
    private String description;

    public void setName(String name) {
        this.name = name;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
