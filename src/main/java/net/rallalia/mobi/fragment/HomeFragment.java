/*
 * Gives a pager slot a blank page. newInstance stores the slot index in the arguments and onCreate
 * reads it back into position. onCreateView returns an empty FrameLayout built on the host
 * activity. The three refresh methods have empty bodies, so any of the three hosts can hold this
 * page among its pages and call them like the others.
 */
package net.rallalia.mobi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.rallalia.mobi.activity.AvailableJobsActivity;
import net.rallalia.mobi.activity.HomeActivity;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;

/**
 * Empty page for a pager position that has no screen of its own. It takes part in every host's
 * refresh calls and does nothing on them.
 */
public class HomeFragment extends Fragment implements WorkOrderDetailActivity.UpdateFragmentListener,
        HomeActivity.FragmentUpdateListener, AvailableJobsActivity.UpdateFragmentListener {

    private static final String ARG_POSITION = "position";
    private int position;

    public static HomeFragment newInstance(int position) {
        HomeFragment f = new HomeFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This requires creation through newInstance: with the bare constructor getArguments()
        // returns null and this line throws.
        position = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No layout is inflated. The frame has no children, and the fragment manager attaches it
        // to container.
        return new FrameLayout(getActivity());
    }

    @Override
    public void updateSignUp() {
    }

    @Override
    public void updateList(boolean isSwitchUser) {
    }

    @Override
    public void updateList() {
    }
}
