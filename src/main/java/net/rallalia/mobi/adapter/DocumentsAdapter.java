/*
 * Adds nothing to DetailsAdapter; document items appear as its header rows and label/value rows.
 */
package net.rallalia.mobi.adapter;

import android.content.Context;

import java.util.ArrayList;

import net.rallalia.mobi.model.Items;

/**
 * Documents of a work order under their group headers; each row shows the file name above
 * its note.
 */
public class DocumentsAdapter extends DetailsAdapter {

    public DocumentsAdapter(Context context, ArrayList<Items> items) {
        super(context, items);
    }
}
