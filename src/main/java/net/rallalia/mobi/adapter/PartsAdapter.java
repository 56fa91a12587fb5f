/*
 * Adds nothing to DetailsAdapter; part items appear as its header rows and label/value rows.
 */
package net.rallalia.mobi.adapter;

import android.content.Context;

import java.util.ArrayList;

import net.rallalia.mobi.model.Items;

/**
 * Parts of a work order: manufacturer and depot on two lines above the part's status.
 */
public class PartsAdapter extends DetailsAdapter {

    public PartsAdapter(Context context, ArrayList<Items> items) {
        super(context, items);
    }
}
