/*
 * Shows the note of the first site in SiteDetailActivity.siteModelDataList. onCreateView reads the
 * note when a site exists and puts it in the text view. When there is no site, or the note is
 * blank, the text view is hidden and the overlay frame shows no_site or no_notes.
 */
package net.rallalia.mobi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.SiteDetailActivity;

/**
 * NOTES tab of SiteDetailActivity: the note stored with the chosen site.
 */
public class SiteNotesFragment extends Fragment {

    private static final String ARG_POSITION = "position";
    private int position;

    public static SiteNotesFragment newInstance(int position) {
        SiteNotesFragment f = new SiteNotesFragment();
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
        View rootView = inflater.inflate(R.layout.fragment_site_notes, container, false);
        TextView tvNote = (TextView) rootView.findViewById(R.id.textView_site_note);
        FrameLayout errorFrame = (FrameLayout) rootView.findViewById(R.id.overlayed);

        int message = R.string.no_site;
        // Starting from "" sends the no-site case into the same blank branch below, with the
        // message still no_site.
        String note = "";
        if (!SiteDetailActivity.siteModelDataList.isEmpty()) {
            message = R.string.no_notes;
            note = SiteDetailActivity.siteModelDataList.get(0).getNote();
        }

        // Whitespace-only notes count as empty, and a null note would throw here. Non-blank text
        // is shown as given, untrimmed.
        if (note.trim().isEmpty()) {
            tvNote.setVisibility(View.GONE);
            errorFrame.setVisibility(View.VISIBLE);
            ((TextView) errorFrame.findViewById(R.id.txt_error)).setText(message);
        } else {
            tvNote.setText(note);
        }
        return rootView;
    }
}
