/*
 * Binds a mixed list of section headers and entry rows for one site, and also handles clicks on
 * that list. getView turns each header into a title row. Each entry becomes a row whose icon is
 * picked from words in appointmentDetail and whose subtitle is time, and getView parses location
 * as "lat,lng" into the shared lat and lng fields. onItemClick reads the same items list by
 * position: an entry mentioning Address opens navigation to its coordinates, and one mentioning
 * Phone opens the dialer with time as the number. Parse and launch failures are printed or shown
 * as a toast instead of reaching the list.
 */
package net.rallalia.mobi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.rallalia.mobi.R;
import net.rallalia.mobi.model.EntryItem;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.SectionItem;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.UtilitySingleton;

public class SiteAdapter extends ArrayAdapter<Items> implements
        AdapterView.OnItemClickListener {
    String addValuesForTag = "";
    /**
     * ei and tvSubTitle are overwritten by every entry row getView binds, so between calls they
     * hold only the last entry bound and its subtitle view.
     */
    EntryItem ei;
    TextView tvSubTitle;
    private LayoutInflater vi;
    private ArrayList<Items> items;
    /**
     * Written by both getView and onItemClick from a parsed location; each write replaces the
     * last, so the values belong to whichever row was parsed most recently.
     */
    private double lat, lng;
    private Context context;


    public SiteAdapter(Context context, ArrayList<Items> items) {
        // Passing the same list to ArrayAdapter keeps its count and the items field on one list;
        // resource 0 is never inflated because getView builds every row itself.
        super(context, 0, items);
        this.context = context;
        this.items = items;
        vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        final Items i = items.get(position);

        if (i != null) {
            System.out.println("i.isSection() ====> " + i.isSection());
            // Both branches inflate a new view on every call, so convertView is never reused and
            // nothing from a recycled row carries over.
            if (i.isSection()) {
                SectionItem si = (SectionItem) i;
                v = vi.inflate(R.layout.list_item_section, null);

                // Clearing the listeners keeps header rows from reacting like entries; onItemClick
                // also skips them through isSection.
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);

                TextView sectionView = (TextView) v
                        .findViewById(R.id.textView_item_section_text);

                System.out.println("=============> " + si.getTitle());

                sectionView.setText(si.getTitle());
            } else {

                ei = (EntryItem) i;
                v = vi.inflate(R.layout.inflate_site_fragment_data, null);

                final TextView tvTitle = (TextView) v
                        .findViewById(R.id.textView_site_title);

                tvSubTitle = (TextView) v
                        .findViewById(R.id.textView_site_subtitle);
                final ImageView ivSite = (ImageView) v
                        .findViewById(R.id.imageView_site);

                tvTitle.setText(ei.appointmentDetail);
                String addValuesForTag = "";

                // A detail containing "Site" takes only the first test; otherwise the Address and
                // Phone tests both run, so a detail with both words ends with the phone icon.
                if (ei.appointmentDetail.contains("Site")) {
                    ivSite.setImageDrawable(context.getResources().getDrawable(
                            R.mipmap.ic_site_name_blue));


                } else {
                    if (ei.appointmentDetail.contains("Address")) {
                        ivSite.setImageDrawable(context.getResources().getDrawable(
                                R.mipmap.ic_site_location_blue));
                        addValuesForTag = ei.time;
                    }

                    LogUtils.v("PHONE $$$$$", ei.appointmentDetail);
                    LogUtils.v("PHONE @@@@@", ei.time);

                    if (ei.appointmentDetail.contains("Phone")) {
                        ivSite.setImageDrawable(context.getResources().getDrawable(
                                R.mipmap.ic_phone_blue));
                        LogUtils.v("PHONE ABSBSBSBSB", addValuesForTag + "#" + ei.time);
                        // The tag joins the address part and the phone with "#": detail "Phone"
                        // with time "555 0100" gives "#555 0100", and a detail with both Address
                        // and Phone and time "X" gives "X#X". A "Site" detail or one with none of
                        // the words leaves the tag "" and keeps the layout's icon.
                        addValuesForTag = addValuesForTag + "#" + ei.time;
                    }
                }

                // The subtitle text is always the raw time, while the tag carries the "#"-joined
                // form built above.
                tvSubTitle.setTag(addValuesForTag);
                tvSubTitle.setText(ei.time);

                // Parsing stops at the first bad step: "12.5,77.3" sets lat 12.5 and lng 77.3, and
                // "12.5,abc" updates lat but not lng. A null location or one with no comma throws
                // before either field changes; the exception is printed and the row is still
                // returned.
                try {

                    System.out.println("%%% location => " + ei.location);
                    System.out.println("lat => " + ei.location.split(",")[0]
                            + " lng => " + ei.location.split(",")[1]);

                    lat = Double.parseDouble(ei.location.split(",")[0]);
                    lng = Double.parseDouble(ei.location.split(",")[1]);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        // For a null item v is still convertView unchanged, which can be null when there is no
        // view to recycle.
        return v;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // Position is used as an index into the same items list getView binds, and header rows
        // fall through the isSection check.
        Items item = items.get(position);
        if (!item.isSection()) {
            EntryItem entryItem = (EntryItem) item;

            // Address is tested before Phone, so an entry mentioning both starts navigation, and
            // one mentioning neither does nothing.
            if (entryItem.appointmentDetail.contains("Address")) {

                try {

                    System.out.println("%%%Address location => " + entryItem.location);
                    System.out.println("lat => " + entryItem.location.split(",")[0]
                            + " lng => " + entryItem.location.split(",")[1]);

                    // The coordinates come from this entry's own location, since the lat and lng
                    // fields may still hold another row's values from getView.
                    lat = Double.parseDouble(entryItem.location.split(",")[0]);
                    lng = Double.parseDouble(entryItem.location.split(",")[1]);

                    // Either coordinate being exactly zero counts as invalid: "0.0,77.3" shows the
                    // toast instead of navigating.
                    if (lat != 0.0 && lng != 0.0) {

                        // The intent is bound to the maps package, so without that app
                        // startActivity throws and the catch shows the toast.
                        Uri gmmIntentUri = Uri.parse("google.navigation:q="
                                + lat + "," + lng);

                        // Create an Intent from gmmIntentUri. Set the action to
                        // ACTION_VIEW
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW,
                                gmmIntentUri);
                        // Make the Intent explicit by setting the Google Maps
                        // package
                        mapIntent.setPackage("com.google.android.apps.maps");
                        // Attempt to start an activity that can handle the
                        // Intent
                        context.startActivity(mapIntent);

                    } else {

                        UtilitySingleton.getInstance(context).ShowToast(
                                "Lat Long not valid", context);
                    }

                } catch (Exception e) {
                    // Parse errors and a failed navigation launch both end here with the same
                    // toast.
                    e.printStackTrace();
                    UtilitySingleton.getInstance(context).ShowToast(
                            "Lat Long not valid", context);
                }
            } else {
                if (entryItem.appointmentDetail.contains("Phone")) {
                    try {
                        // An empty time skips dialing without any message; ACTION_DIAL only fills
                        // in the number and places no call itself.
                        if (entryItem.time.length() > 0) {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + entryItem.time));
                            context.startActivity(intent);
                        }
                    } catch (Exception e) {
                        // Reached when time is null, since length then throws, or when no activity
                        // can handle the dial intent.
                        UtilitySingleton.getInstance(context).ShowToast(
                                "Phone not valid", context);
                    }
                }

            }

        }
    }
}
