/*
 * Renders note lists made of section headers and note entries, picking the layout for each item
 * from isSection(). Each note row shows the title and time, then splits the location field into an
 * HTML description and an HTML visibility label. The visibility label and its icon appear only
 * when the stored user's role is "employee", which is read through Transaction and parsed with
 * Gson for every note row drawn.
 */
package net.rallalia.mobi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

import net.rallalia.mobi.R;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.EntryItem;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.SectionItem;
import net.rallalia.mobi.model.UserInfoModel;

public class NotesAdapter extends ArrayAdapter<Items> {

    private Context context;
    private ArrayList<Items> items;
    private LayoutInflater vi;
    /**
     * Replaced with a new Transaction each time a note row is built.
     */
    Transaction trans;
    public NotesAdapter(Context context, ArrayList<Items> items) {
        super(context,0, items);
        this.context = context;
        this.items = items;
        vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("NewApi") @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null item leaves convertView as the result; every other item gets a newly inflated
        // row, so headers and notes never share a recycled view.
        View v = convertView;
        final Items i = items.get(position);
        if (i != null) {
            if(i.isSection()){
                SectionItem si = (SectionItem)i;
                v = vi.inflate(R.layout.list_item_section, null);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);

                TextView sectionView = (TextView) v.findViewById(R.id.textView_item_section_text);
                sectionView.setText(si.getTitle());
            }else{
                EntryItem ei = (EntryItem)i;
                v = vi.inflate(R.layout.inflator_note_fragment_data, null);
                TextView tvTitle = (TextView) v.findViewById(R.id.textView_site_title);
                TextView tvSubTitle = (TextView) v.findViewById(R.id.textView_site_subtitle);
                TextView tvDesc = (TextView) v.findViewById(R.id.textView_desc);
                TextView visibilityText = (TextView) v.findViewById(R.id.textView_site_Visibility);
                ImageView imageVisibility = (ImageView) v.findViewById(R.id.imageVisibility);
                trans = new Transaction(context);
                String strJson_Response = trans.getUserResponse();

                UserInfoModel userInfoModel = new Gson().fromJson(strJson_Response, UserInfoModel.class);
                // The comparison ignores case, so "Employee" also shows the visibility views.
                if(userInfoModel.getData().getRole().equalsIgnoreCase("employee")) {
                    visibilityText.setVisibility(View.VISIBLE);
                    imageVisibility.setVisibility(View.VISIBLE);
                }
                else {
                    visibilityText.setVisibility(View.GONE);
                    imageVisibility.setVisibility(View.GONE);
                }
                tvTitle.setText(ei.appointmentDetail);
                tvSubTitle.setText(ei.time);
                // location holds "description###visibility"
                try {
                    // E.g. "Gate <b>code</b>###Private" gives the description "Gate code" with
                    // "code" in bold and the label "Private"; without "###" the second index
                    // throws, the catch swallows it, and the description set just before stays
                    // while the label keeps its layout text.
                    String[] valArr = ei.location.split("###");
                    tvDesc.setText(Html.fromHtml(valArr[0]));
                    visibilityText.setText(Html.fromHtml(valArr[1]));
                }catch (Exception e){}
            }
        }
        return v;
    }

}
