/*
 * Renders a list that mixes section headers and job entries, choosing the layout for each item
 * from isSection(). Header rows show their title and have their click and long-click handling
 * cleared; job rows show the work order type, the scheduled time formatted by DateUtils and the
 * address, with the other parts of the row layout hidden.
 */
package net.rallalia.mobi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.rallalia.mobi.R;
import net.rallalia.mobi.model.EntryItemJobs;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.SectionItem;
import net.rallalia.mobi.utils.DateUtils;

public class JobsFragmentListAdapter extends ArrayAdapter<Items> {

    private Context context;
    private ArrayList<Items> items;
    private LayoutInflater vi;

    public JobsFragmentListAdapter(Context context, ArrayList<Items> items) {
        super(context,0, items);
        this.context = context;
        this.items = items;
        vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("NewApi") @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is returned unchanged only for a null item; every other item gets a freshly
        // inflated row, so a recycled header is never filled as a job row or the reverse.
        View v = convertView;
        final Items i = items.get(position);
        if (i != null) {
            if(i.isSection()){
                SectionItem si = (SectionItem)i;
                v = vi.inflate(R.layout.list_item_section, null);
                // Clearing the listeners and long-click leaves the header row inert to taps and
                // long presses.
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);

                TextView sectionView = (TextView) v.findViewById(R.id.textView_item_section_text);
                sectionView.setText(si.getTitle());
            }else{
                EntryItemJobs ei = (EntryItemJobs)i;
                v = vi.inflate(R.layout.inflate_workorder_home, null);
                final LinearLayout layout =(LinearLayout) v.findViewById(R.id.verticalTextLayout);
                     // The vertical text block, the star image and the client text are hidden in
                     // every job row.
                     layout.setVisibility(View.GONE);
                TextView title = (TextView)v.findViewById(R.id.name);
                TextView time = (TextView)v.findViewById(R.id.date);
                TextView view = (TextView)v.findViewById(R.id.text);
                TextView textViewAddress = (TextView) v.findViewById(R.id.address);
                TextView clientName = (TextView)v.findViewById(R.id.text);
                ImageView starImage = (ImageView) v.findViewById(R.id.starImage);
                starImage.setVisibility(View.GONE);
                clientName.setVisibility(View.GONE);
                // The title is "WO Type: " followed by the job type, e.g. a type of Repair shows
                // "WO Type: Repair".
                title.setText("WO Type: " +ei.availableJobs.getType());
                String strFDate= DateUtils.formatToGeneralTime(ei.availableJobs.getScheduledTime());
                time.setText(strFDate);
                textViewAddress.setText(ei.availableJobs.getAddress());


            }
        }
        return v;
    }

}
