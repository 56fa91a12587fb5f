/*
 * Builds the contacts view of a site from the first entry of SiteDetailActivity.siteModelDataList,
 * a static list this fragment only reads. onCreateView passes contact1 and contact2 to addContact,
 * which inflates one block per contact, hides blank fields through setField and wires the e-mail
 * and phone fields to open(). When no block was added, the list is hidden and the overlay frame
 * shows a message chosen by whether a site was present at all.
 */
package net.rallalia.mobi.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.SiteDetailActivity;
import net.rallalia.mobi.model.SiteModel;

/**
 * CONTACTS tab of SiteDetailActivity: the site's two contacts. A tap on an e-mail address opens a
 * mail app, a tap on a phone number the dialer.
 */
public class SiteContactFragment extends Fragment {

    private static final String ARG_POSITION = "position";
    private int position;

    public static SiteContactFragment newInstance(int position) {
        SiteContactFragment f = new SiteContactFragment();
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
        View rootView = inflater.inflate(R.layout.fragment_site_contact, container, false);
        LinearLayout layoutContacts = (LinearLayout) rootView.findViewById(R.id.layout_contacts);
        FrameLayout errorFrame = (FrameLayout) rootView.findViewById(R.id.overlayed);

        // The message starts as no_site and becomes no_contacts once a site exists. So an empty
        // result shows which case applies: no list entry at all, or an entry whose contacts are
        // missing or blank.
        int message = R.string.no_site;
        if (!SiteDetailActivity.siteModelDataList.isEmpty()) {
            message = R.string.no_contacts;
            SiteModel.Datum site = SiteDetailActivity.siteModelDataList.get(0);
            // Contact1 and Contact2 are distinct types, so their fields are passed one by one.
            SiteModel.Datum.Contact1 contact1 = site.getContact1();
            if (contact1 != null) {
                addContact(inflater, layoutContacts, "Contact 1", contact1.getName(), contact1.getEmail(), contact1.getPhone());
            }
            SiteModel.Datum.Contact2 contact2 = site.getContact2();
            if (contact2 != null) {
                addContact(inflater, layoutContacts, "Contact 2", contact2.getName(), contact2.getEmail(), contact2.getPhone());
            }
        }

        // The child count, not a flag, decides the empty state, because addContact can return
        // without adding anything. For example, contact1 with all three fields "  " and contact2
        // null gives zero children and the no_contacts message.
        if (layoutContacts.getChildCount() == 0) {
            layoutContacts.setVisibility(View.GONE);
            errorFrame.setVisibility(View.VISIBLE);
            ((TextView) errorFrame.findViewById(R.id.txt_error)).setText(message);
        }
        return rootView;
    }

    /**
     * Adds one contact block; blank fields are hidden and a contact with no field at all is left
     * out.
     */
    private void addContact(LayoutInflater inflater, LinearLayout parent, String title,
                            String name, final String email, final String phone) {
        // Each field is trimmed, so whitespace-only text counts as blank. A null name, email or
        // phone throws here, so all three must be non-null strings.
        if (name.trim().isEmpty() && email.trim().isEmpty() && phone.trim().isEmpty())
            return;

        // Inflated with attachToRoot false so the block can be filled in first. parent.addView
        // then appends it after any earlier block, which keeps Contact 1 above Contact 2.
        View v = inflater.inflate(R.layout.inflate_site_contact, parent, false);
        ((TextView) v.findViewById(R.id.textView_contact_title)).setText(title);
        setField((TextView) v.findViewById(R.id.textView_contact_name), name);
        TextView tvEmail = (TextView) v.findViewById(R.id.textView_contact_email);
        setField(tvEmail, email);
        TextView tvPhone = (TextView) v.findViewById(R.id.textView_contact_phone);
        setField(tvPhone, phone);

        tvEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The address is trimmed before it follows the mailto: scheme. ACTION_SENDTO with
                // a mailto URI narrows the choice to apps that handle e-mail. A field hidden as
                // GONE takes no taps, so its listener never fires.
                open(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email.trim())));
            }
        });
        tvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only fills in the dialer, so no call permission is needed.
                open(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim())));
            }
        });
        parent.addView(v);
    }

    private void setField(TextView textView, String value) {
        textView.setText(value);
        // GONE rather than INVISIBLE, so a blank field takes no space in the block. The text is
        // still set, so "  " is kept but not shown.
        textView.setVisibility(value.trim().isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * A device without a matching app throws; that is printed and nothing else happens.
     */
    private void open(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
