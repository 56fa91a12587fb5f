/*
 * Lists jobs from the locally stored jobs JSON, keeping only those with status "accepted" and
 * sorting them with the DateUtils comparator. setData runs when the view is built and again
 * whenever the activity calls updateList. Tapping a row stores the job id and its work order in
 * the "MyPrefsFileJobs" preferences, then opens JobsDetailActivity. The RestCallback methods are
 * empty, so this fragment makes no network calls.
 */
package net.rallalia.mobi.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import net.renladex.lib.core.RestCallback;
import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.AvailableJobsActivity;
import net.rallalia.mobi.activity.JobsDetailActivity;
import net.rallalia.mobi.adapter.JobsFragmentListAdapter;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.AvailableJobsModel;
import net.rallalia.mobi.model.EntryItemJobs;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.utils.DateUtils;
import net.rallalia.mobi.utils.GlobalVariables;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AvailableJobs extends Fragment implements RestCallback,AvailableJobsActivity.UpdateFragmentListener {

    private static final String ARG_POSITION = "position";
    private int position;
    /**
     * Holds EntryItemJobs entries in the same order as the adapter, so a clicked row index maps
     * straight to items.
     */
    ArrayList<Items> items;
    ListView listView;
    private View rootView;
    AvailableJobsModel availableJobsModel;
    private Transaction trans;
    public static AvailableJobs newInstance(int position) {
        AvailableJobs f = new AvailableJobs();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trans = new Transaction(getActivity());
        position = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_new_jobs, container, false);
        // Kept in a field so setData can tell whether the view exists yet when called from
        // updateList.
        this.rootView=rootView;
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                final EntryItemJobs jobItem = (EntryItemJobs) items
                        .get(position);

                SharedPreferences preferences = getActivity()
                        .getSharedPreferences("MyPrefsFileJobs",
                                Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences
                        .edit();
                // The selection is handed to the detail screen through preferences rather than
                // intent extras.
                editor.putString("selectedJobId", jobItem.availableJobs.getId());
                editor.putString("seleJobWoId", jobItem.availableJobs.getWorkorder());
                // commit() writes synchronously, so both values are stored before the detail
                // activity starts.
                editor.commit();
                Intent intent = new Intent(getActivity(), JobsDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
            }
        });
        setData();
        return rootView;
    }

    @Override
    public void onFailure(RetrofitError error, GlobalVariables.SERVICE_MODE mode) {

    }

    @Override
    public void onSuccess(Object object, Response response, GlobalVariables.SERVICE_MODE mode) {

    }
    /**
     * Rebuilds the list from the database. When the JSON is empty or parsing throws, the error
     * overlay is shown instead of the list.
     */
    void setData() {
        try {
            String jsonFromDB = "";
            // Only the first stored row is used; a null or empty result leaves jsonFromDB empty
            // and skips the rebuild.
            String[] jsonFromDBMs = trans.getJobsData();
            if (jsonFromDBMs != null && jsonFromDBMs.length > 0) {
                jsonFromDB = jsonFromDBMs[0];
            }

            if (jsonFromDB.length() > 0) {
                availableJobsModel=null;
                availableJobsModel = new Gson().fromJson(jsonFromDB,
                        AvailableJobsModel.class);

                if (items != null) {
                    // Clearing the previous list also empties the one the old adapter still holds,
                    // before a fresh list replaces it.
                    items.clear();
                }
                items = new ArrayList<Items>();
                for (int i = 0; i < availableJobsModel.getData().size(); i++) {
                    // The match ignores case, so "Accepted" is kept while "pending" is dropped.
                    if ("accepted".equalsIgnoreCase(availableJobsModel.getData().get(i).getStatus())) {
                        items.add(new EntryItemJobs(availableJobsModel.getData().get(i)));
                    }
                }

                DateUtils utils = new DateUtils();
                Collections.sort(items, utils.getDateComparator());

                JobsFragmentListAdapter adapter = new JobsFragmentListAdapter(getActivity(), items);
                listView.setAdapter(adapter);
            }
        }catch(Exception e){}


        // When the list is empty or was never built, the activity shows the no_jobs message in the
        // overlay frame.
        if(rootView != null) {
            FrameLayout error_frame = (FrameLayout) rootView.findViewById(R.id.overlayed);
            if (items != null && !items.isEmpty()) {
                error_frame.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

            } else {
                String message = getResources().getString(R.string.no_jobs);
                listView.setVisibility(View.GONE);
                ((AvailableJobsActivity) getActivity()).showFragmentError(message, error_frame);
            }
        }

    }

    /**
     * Called by AvailableJobsActivity through UpdateFragmentListener to reload the list after the
     * stored data changes.
     */
    @Override
    public void updateList() {
        setData();
    }
}
