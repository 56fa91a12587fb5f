/*
 * Hosts the signature screens of one pager slot. onCreate reads the slot index from the arguments
 * and, on first creation only, adds a SignatureFragment for that index into root_frame through the
 * child fragment manager. onCreateView inflates the layout that supplies root_frame, and the
 * committed add runs after that. Later swaps to AddSignatureFragment happen inside the same child
 * manager, so the pager page itself stays in place.
 */
package net.rallalia.mobi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;

/**
 * Pager page holding root_frame, where SignatureFragment and AddSignatureFragment replace each
 * other through this fragment's child manager.
 */
public class SignatureRootFragment extends Fragment implements WorkOrderDetailActivity.UpdateFragmentListener {

    private static final String ARG_POSITION = "position";
    private int position;

    public static SignatureRootFragment newInstance(int position) {
        SignatureRootFragment f = new SignatureRootFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt(ARG_POSITION);
        // Added once; after a recreation the child manager restores its own fragments.
        if (savedInstanceState == null) {
            // commit() is asynchronous, so the add runs after this fragment's view, and with it
            // root_frame, has been created below.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.root_frame, SignatureFragment.newInstance(position))
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself. Attaching it here as well would fail when the view is added again.
        return inflater.inflate(R.layout.fragment_signature_root, container, false);
    }

    /**
     * SignatureFragment has no sign button to refresh, so there is nothing to pass on.
     */
    @Override
    public void updateSignUp() {
    }
}
