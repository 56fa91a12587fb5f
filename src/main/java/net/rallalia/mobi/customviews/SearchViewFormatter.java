/*
 * Stores resource ids and an input type through chained setters, and applies nothing until format
 * is called. format then finds the search icon, text field and close button inside an appcompat
 * SearchView by their appcompat ids and applies the stored values to them. Calling format again
 * applies the current values once more.
 */
package net.rallalia.mobi.customviews;

import android.content.res.Resources;
import android.support.v7.widget.SearchView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Collects icons, colours and an input type, then applies them to the inner views of a
 * SearchView in format.
 */
public class SearchViewFormatter {

    /**
     * Used only when searchIconInside is true.
     */
    private int searchIconResource;
    private boolean searchIconInside;
    /**
     * format applies both colour ids and the close icon in every case, so these three must be set
     * before format is called.
     */
    private int searchTextColorResource;
    private int searchHintColorResource;
    private int searchCloseIconResource;
    private int inputType;

    /**
     * inside sets the icon shown in the open search field; the closed search button keeps its own
     * icon whatever outside says.
     */
    public SearchViewFormatter setSearchIconResource(int searchIconResource, boolean inside, boolean outside) {
        this.searchIconResource = searchIconResource;
        this.searchIconInside = inside;
        return this;
    }

    public SearchViewFormatter setSearchTextColorResource(int searchTextColorResource) {
        this.searchTextColorResource = searchTextColorResource;
        return this;
    }

    public SearchViewFormatter setSearchHintColorResource(int searchHintColorResource) {
        this.searchHintColorResource = searchHintColorResource;
        return this;
    }

    public SearchViewFormatter setSearchCloseIconResource(int searchCloseIconResource) {
        this.searchCloseIconResource = searchCloseIconResource;
        return this;
    }

    public SearchViewFormatter setInputType(int inputType) {
        this.inputType = inputType;
        return this;
    }

    public void format(SearchView searchView) {
        Resources resources = searchView.getResources();

        // When inside is false, the magnifier inside the field keeps its default image.
        if (searchIconInside) {
            ImageView magIcon = (ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_mag_icon);
            magIcon.setImageResource(searchIconResource);
        }

        TextView searchText = (TextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // Colour ids become ARGB values only now, using the SearchView's own resources.
        searchText.setTextColor(resources.getColor(searchTextColorResource));
        searchText.setHintTextColor(resources.getColor(searchHintColorResource));
        // Replaces the field's whole input type, class and flags together.
        searchText.setInputType(inputType);

        ImageView closeButton = (ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
        closeButton.setImageResource(searchCloseIconResource);
    }
}
