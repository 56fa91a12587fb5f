/*
 * A list header: isSection() always returns true, so code holding an Items can tell it from an
 * entry row. The title is final and set once.
 */
package net.rallalia.mobi.model;

/**
 * Header row for a sectioned list, showing only its title.
 */
public class SectionItem implements Items {

    private final String title;

    public SectionItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSection() {
        return true;
    }
}
