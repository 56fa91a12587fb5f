/*
 * Binds a list of task headers and task entries, inflating a fresh view for every row. Entry rows
 * show appointmentDetail, time, a serial taken from the entry's position field, and location in
 * the cost view. A settings icon appears only when a fragment was given, the nearest header above
 * the entry does not contain "Approved", and WorkOrderDetailActivity.role is "client" ignoring
 * case. The icon's clicks go to the fragment's listener with the EntryItem in the view's tag.
 */
package net.rallalia.mobi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.fragment.TasksFragment;
import net.rallalia.mobi.model.EntryItem;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.SectionItem;

public class TasksAdapter extends ArrayAdapter<Items> {

    /**
     * Holds the most recently bound header's title view. Entry rows find their section from the
     * nearest header above them in items, whatever order the rows are bound in.
     */
    private TextView sectionView;
    private LayoutInflater vi;
    private ArrayList<Items> items;
    private Context context;
    private TasksFragment fragment;


    public TasksAdapter(Context context, TasksFragment fragment, ArrayList<Items> items) {
        super(context, 0, items);
        this.context = context;
        this.fragment = fragment;
        this.items = items;
        vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        final Items i = items.get(position);

        if (i != null) {
            if (i.isSection()) {
                SectionItem si = (SectionItem) i;
                // Every call inflates anew and ignores convertView, so no state from a recycled
                // row survives.
                v = vi.inflate(R.layout.list_item_section, null);

                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);

                sectionView = (TextView) v
                        .findViewById(R.id.textView_item_section_text);

                sectionView.setText(si.getTitle());
            } else {

                EntryItem ei = (EntryItem) i;
                v = vi.inflate(R.layout.inflate_task_fragment_data, null);

                final TextView tvTitle = (TextView) v
                        .findViewById(R.id.textView_task_title);

                TextView tvSubTitle = (TextView) v
                        .findViewById(R.id.textView_task_subtitle);

                final TextView tvSerial = (TextView) v
                        .findViewById(R.id.textView_number);

                TextView tvCost = (TextView) v
                        .findViewById(R.id.textView_task_cost);

                final ImageView changeSettings = (ImageView) v.findViewById(R.id.settingFlag);
                // The icon starts hidden and only the client branch below makes it visible, so any
                // early exit, including a swallowed exception, leaves it hidden.
                changeSettings.setVisibility(View.GONE);

                if (this.fragment != null) {
                    // With no header above the entry, get(-1) throws. The exception is swallowed
                    // and the icon stays hidden.
                    try {
                        // Walks up from the entry to the closest header. With items [header
                        // "Approved", entry, entry], position 2 checks index 2, then 1, stops at 0
                        // and hides the icon.
                        int header = position;
                        while (!items.get(header).isSection()) {
                            header--;
                        }
                        final String section = ((SectionItem) items.get(header)).getTitle();

                        if (section.contains("Approved")) {
                            changeSettings.setVisibility(View.GONE);
                        } else {

                            if (WorkOrderDetailActivity.role.equalsIgnoreCase("client")) {
                                // The listener finds which task was tapped through the icon's tag,
                                // not through the list position.
                                changeSettings.setOnClickListener(fragment.listener);
                                changeSettings.setVisibility(View.VISIBLE);
                                changeSettings.setTag(ei);
                            } else {
                                changeSettings.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                tvTitle.setText(ei.appointmentDetail);
                tvSubTitle.setText(ei.time);

                // A position of 0 leaves the serial view with the layout's own text; position 3
                // shows "3.".
                if (ei.position != 0) {
                    tvSerial.setText(ei.position + ".");
                }

                // The cost view is filled from the entry's location field.
                tvCost.setText(ei.location);

            }
        }

        return v;
    }
}
