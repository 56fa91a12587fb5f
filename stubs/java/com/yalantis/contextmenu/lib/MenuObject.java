// Stand-in for the context-menu library's MenuObject (not served by any registry here): a title and an icon.
package com.yalantis.contextmenu.lib;

/**
 * Unlike the library's MenuObject, this one is not Parcelable.
 */
public class MenuObject {

    private final String title;
    private int resource;

    public MenuObject(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getResource() {
        return resource;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }
}
