/*
 * Binds a mixed list of Items to rows. Items whose isSection is true become header rows showing
 * their title; all others are cast to EntryItem and shown as a label above a value. The same list
 * is both the ArrayAdapter's data and the field read in getView, so positions always line up.
 */
package net.rallalia.mobi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.rallalia.mobi.R;
import net.rallalia.mobi.model.EntryItem;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.SectionItem;

/**
 * Label/value rows (EntryItem: appointmentDetail above time), with SectionItem headers between
 * them. Parts and documents lists use the same rows.
 */
public class DetailsAdapter extends ArrayAdapter<Items> {

    private LayoutInflater vi;
    private ArrayList<Items> items;

    public DetailsAdapter(Context context, ArrayList<Items> items) {
        // Resource id 0 is acceptable here because getView never relies on ArrayAdapter's own
        // inflation.
        super(context, 0, items);
        this.items = items;
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        Items i = items.get(position);
        // A new view is inflated on every call, so a recycled row of the other type is never bound.
        if (i.isSection()) {
            v = vi.inflate(R.layout.list_item_section, parent, false);
            // Headers take their own taps, so they never reach the list's item click.
            v.setOnClickListener(null);
            ((TextView) v.findViewById(R.id.textView_item_section_text)).setText(((SectionItem) i).getTitle());
        } else {
            // Any item whose isSection is false must be an EntryItem, or this cast throws
            // ClassCastException.
            EntryItem ei = (EntryItem) i;
            v = vi.inflate(R.layout.inflate_label_value_data, parent, false);
            ((TextView) v.findViewById(R.id.textView_row_label)).setText(ei.appointmentDetail);
            ((TextView) v.findViewById(R.id.textView_row_value)).setText(ei.time);
        }
        return v;
    }
}
