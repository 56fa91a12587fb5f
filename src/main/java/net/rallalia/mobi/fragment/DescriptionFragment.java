/*
 * Shows the current work order's HTML description, taken from the local database, in a WebView,
 * with a floating action button for signing. The button is shown only when
 * WorkOrderDetailActivity.role is "employee" or "installer"; a tap opens SignDialog. The activity
 * receives the button through getWorkOrderStatus, both when the view is built and whenever it
 * calls updateSignUp.
 */
package net.rallalia.mobi.fragment;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ObservableScrollView;

import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.WO_DetailsModel;
import net.rallalia.mobi.utils.Connectivity;
import net.rallalia.mobi.utils.SignDialog;

public class DescriptionFragment extends Fragment implements WorkOrderDetailActivity.UpdateFragmentListener{
    private static final String TAG = DescriptionFragment.class.getName();
    private static final String ARG_POSITION = "position";

    private int position;
    private View rootView;
    private ObservableScrollView scrollview;
    private Transaction trans;
    private WebView webView;
    private FloatingActionButton floatingActionButton;
    private static boolean  isSignOn = false;

    public static DescriptionFragment newInstance(int position) {
        DescriptionFragment f = new DescriptionFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Transaction must exist before showOnWebView reads the stored details at the end of
        // onCreateView.
        trans = new Transaction(getActivity());
        rootView = inflater.inflate(
                R.layout.fragment_description, container, false);
        webView = ((WebView) rootView.findViewById(R.id.webView));
        // Scripts inside the stored description HTML will run in the WebView.
        webView.getSettings().setJavaScriptEnabled(true);

        floatingActionButton = (FloatingActionButton)rootView.findViewById(R.id.button_floating_action);
        floatingActionButton.setColorNormal(getResources().getColor(R.color.actionbar_blue));
        floatingActionButton.setColorPressed(Color.RED);

        ((WorkOrderDetailActivity) getActivity()).getWorkOrderStatus(WorkOrderDetailActivity.workOrderId, floatingActionButton);

        // The role is compared ignoring case and must be non-null; any other role hides the button
        // and removes its listener.
        if(WorkOrderDetailActivity.role.equalsIgnoreCase("employee") || WorkOrderDetailActivity.role.equalsIgnoreCase("installer"))
        {
            floatingActionButton.setVisibility(View.VISIBLE);
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SignDialog signDialog = new SignDialog();
                    signDialog.showSignDialog(getActivity(),floatingActionButton);
                }
            });
        }else {
            floatingActionButton.setVisibility(View.GONE);
            floatingActionButton.setOnClickListener(null);
        }

        AlertDialog diaBox = new AlertDialog.Builder(getActivity()).create();
        showOnWebView();
        return rootView;
    }

    /**
     * Loads the stored work order JSON and renders its description. A null or empty description
     * hides the WebView and shows the no_description message through the activity.
     */
    private void showOnWebView() {
        String workOrderId=WorkOrderDetailActivity.workOrderId;

        String jsonFromDB = "";
        // Only the first stored row for this work order is used.
        String[] jsonFromDBMs = trans.getWO_DetailsModel(workOrderId);
        if (jsonFromDBMs != null && jsonFromDBMs.length > 0) {
            jsonFromDB = jsonFromDBMs[0];
        }
        String description = null;
        if (jsonFromDB.length() > 0) {
            WO_DetailsModel modelFromDB = new Gson().fromJson(jsonFromDB,
                    WO_DetailsModel.class);
                // When the parsed model has no data, description stays null, so the error path
                // below is taken.
                if(modelFromDB.getData()!=null){
                description=modelFromDB.getData().getDescription();
                webView.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
            }
        }

        if(rootView != null) {
            FrameLayout error_frame = (FrameLayout) rootView.findViewById(R.id.overlayed);
            if (description != null && !description.isEmpty()) {
                error_frame.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);

            } else {
                String message = getResources().getString(R.string.no_description);
                webView.setVisibility(View.GONE);
                ((WorkOrderDetailActivity) getActivity()).showFragmentError(message, error_frame);
            }
        }
    }

    /**
     * Asks the activity to refresh the button for the current status. Any exception, such as a
     * null activity after the fragment is detached, is swallowed.
     */
    @Override
    public void updateSignUp() {
        try{
            ((WorkOrderDetailActivity)getActivity()).getWorkOrderStatus(WorkOrderDetailActivity.workOrderId,floatingActionButton);
        }catch(Exception e){}
    }
}
