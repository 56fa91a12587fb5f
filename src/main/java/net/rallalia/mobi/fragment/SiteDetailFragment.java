/*
 * Lists the details of the site held first in SiteDetailActivity.siteModelDataList. onCreateView
 * turns it into Items: EntryItem rows for the fixed fields that are not blank, then, if attributes
 * exist, a SectionItem header followed by one EntryItem per attribute. SiteAdapter both draws
 * these rows and handles taps on them. An empty list swaps the ListView for the overlay message.
 */
package net.rallalia.mobi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.SiteDetailActivity;
import net.rallalia.mobi.adapter.SiteAdapter;
import net.rallalia.mobi.model.EntryItem;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.SectionItem;
import net.rallalia.mobi.model.SiteModel;

/**
 * DETAILS tab of SiteDetailActivity: id, company, address, phone and the extra attributes of the
 * chosen site. A tap on the address opens navigation, a tap on the phone the dialer (SiteAdapter).
 */
public class SiteDetailFragment extends Fragment {

    private static final String ARG_POSITION = "position";
    private int position;

    public static SiteDetailFragment newInstance(int position) {
        SiteDetailFragment f = new SiteDetailFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_site_detail, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.listview);
        FrameLayout errorFrame = (FrameLayout) rootView.findViewById(R.id.overlayed);

        ArrayList<Items> items = new ArrayList<Items>();
        if (!SiteDetailActivity.siteModelDataList.isEmpty()) {
            SiteModel.Datum site = SiteDetailActivity.siteModelDataList.get(0);
            // SiteAdapter reads "lat,lng" from every row and uses it for the Address row.
            String location = site.getAddress().getLat() + "," + site.getAddress().getLng();

            // Site Id is added even when blank, so a present site always yields at least one row
            // and the no_site branch is reached only without a site. Every row gets the same
            // location; lat 40.1 and lng -88.2 give "40.1,-88.2".
            items.add(new EntryItem("Site Id:", site.getSiteid(), location));
            // A blank company leaves out the row. A null company throws at trim(), so company and
            // phone must be non-null.
            if (!"".equals(site.getCompany().trim())) {
                items.add(new EntryItem("Site Name:", site.getCompany(), location));
            }
            String address = getAddress(site.getAddress());
            // Commas are stripped before the blank test. getAddress already skips blank parts, so
            // with all five parts blank it returns "" and no Address row is added.
            if (!"".equals(address.replaceAll(",", "").trim())) {
                items.add(new EntryItem("Address:", address, location));
            }
            if (!"".equals(site.getPhone().trim())) {
                items.add(new EntryItem("Phone:", site.getPhone(), location));
            }
            // getAttributes() must be non-null. The header is added only when at least one
            // attribute row follows it, and those rows keep list order and the labels as given.
            if (!site.getAttributes().isEmpty()) {
                items.add(new SectionItem("Other Information"));
                for (int j = 0; j < site.getAttributes().size(); j++) {
                    items.add(new EntryItem(site.getAttributes().get(j).getLabel(),
                            site.getAttributes().get(j).getValue(), location));
                }
            }
        }

        if (items.isEmpty()) {
            listView.setVisibility(View.GONE);
            errorFrame.setVisibility(View.VISIBLE);
            ((TextView) errorFrame.findViewById(R.id.txt_error)).setText(R.string.no_site);
        } else {
            SiteAdapter adapter = new SiteAdapter(getActivity(), items);
            // One adapter object both builds the rows and receives their clicks, so each row's
            // data and its tap handling stay together.
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(adapter);
        }
        return rootView;
    }

    /**
     * Joins the non-blank parts with ", ", e.g. "1 Main St, Springfield, IL, US, 12345".
     */
    private String getAddress(SiteModel.Datum.Address address) {
        StringBuilder builder = new StringBuilder();
        String[] parts = {address.getStreet(), address.getCity(), address.getStateabbr(),
                address.getCountry(), address.getZip()};
        for (String part : parts) {
            if (!part.trim().isEmpty()) {
                // A separator goes before every part but the first, so "1 Main St", "" and "IL"
                // give "1 Main St, IL" without a doubled comma.
                if (builder.length() > 0)
                    builder.append(", ");
                builder.append(part);
            }
        }
        return builder.toString();
    }
}
