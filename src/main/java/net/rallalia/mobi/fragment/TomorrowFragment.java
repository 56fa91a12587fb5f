/*
 * Shows the work orders whose scheduled time, converted from GMT to local time, falls on
 * tomorrow's date. They appear under one date header and are read from the first JSON string
 * returned by Transaction.getWorkorderMaster(). setData parses that string with Gson, keeps the
 * matching orders, sorts them and gives them to a TomorrowFragmentListAdapter. The load runs from
 * onCreateView, again from setUserVisibleHint each time the page becomes visible, and from
 * updateList when HomeActivity asks for it. Tapping a row stores the two ids from the row tag
 * through Transaction and opens WorkOrderDetailActivity.
 */
package net.rallalia.mobi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.HomeActivity;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.adapter.TomorrowFragmentListAdapter;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.EntryItem;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.SectionItem;
import net.rallalia.mobi.model.WorkOrderModel;
import net.rallalia.mobi.utils.DateUtils;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.LogUtils;

public class TomorrowFragment extends Fragment implements HomeActivity.FragmentUpdateListener {
    private static final String ARG_POSITION = "position";
    ListView listView;
    WorkOrderModel modelFromDB;
    /**
     * Rebuilt by setData only when a non-empty JSON string is stored. Otherwise it keeps the list
     * from the previous call, and that older list is what gets sorted and shown again.
     */
    ArrayList<Items> items;
    private int position;
    private Transaction trans;

    /**
     * Puts the position into the arguments Bundle, so the framework can restore it when it
     * recreates the fragment.
     */
    public static TomorrowFragment newInstance(int position) {
        TomorrowFragment f = new TomorrowFragment();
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
        View rootView = inflater.inflate(R.layout.fragment_today, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        // The first load happens here. Later loads come from setUserVisibleHint and updateList.
        initData(rootView);
        return rootView;
    }

    private void initData(View rootView) {
        if (rootView != null) {
            FrameLayout error_layout = (FrameLayout) rootView.findViewById(R.id.overlayed);
            ((HomeActivity) getActivity()).showEmptyStatus(true, listView, error_layout, getString(R.string.loading_txt));
            setData();

            // setOnItemClickListener replaces any earlier listener, so repeated calls to initData
            // do not stack handlers.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                    try {
                        // The row tag carries two values joined by "####%%%". ids[0] is the work
                        // order id. A tag without the separator throws here, and the catch below
                        // turns the tap into a no-op.
                        String[] ids = view.getTag().toString().split("####%%%");
                        LogUtils.v("WorkOrder Id", ids[0]);
                        // The stored selection is cleared before the new pair is written. If the
                        // split or either call throws, the catch skips starting the activity, so
                        // no detail screen opens.
                        trans.deleteSelectedId();
                        trans.insertSelectedId(ids[0], ids[1]);


                        Intent intent = new Intent(getActivity(), WorkOrderDetailActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.stay);

                    } catch (Exception e) {
                        Log.e("Client", e.toString() + "");
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        // Only the loading text is shown here. No data is read, so the list stays as the last
        // setData left it.
        View rootView = getView();
        if (rootView != null) {
            ListView listView = (ListView) rootView.findViewById(R.id.listView);
            FrameLayout error_layout = (FrameLayout) rootView.findViewById(R.id.overlayed);
            ((HomeActivity) getActivity()).showEmptyStatus(true, listView, error_layout, getString(R.string.loading_txt));
        }

        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Before the view exists, getView() returns null and initData does nothing. In that case
        // the load comes from onCreateView.
        if (isVisibleToUser) {
            View rootView = getView();
            initData(rootView);
        }
    }

    private void setData() {
        try {
            String[] womaster = trans.getWorkorderMaster();
            String jsonFromDB = "";
            if (womaster != null && womaster.length > 0) {
                jsonFromDB = womaster[0];
            }

            // An empty string means nothing is stored. Parsing is then skipped and items is left
            // as it was.
            if (jsonFromDB.length() > 0) {
                modelFromDB = new Gson().fromJson(jsonFromDB, WorkOrderModel.class);
                items = new ArrayList<Items>();

                // The header is added first, so a day with no orders still gives a one-element
                // list that passes the size check below.
                items.add(new SectionItem(DateUtils.formatToCustomDate(DateUtils.tomorrowDate())));
                for (int i = 0; i < modelFromDB.getData().size(); i++) {
                    String gmtDate = modelFromDB.getData().get(i).getScheduled().getGmtTime();
                    gmtDate = DateUtils.convertGMTToLocalTime(gmtDate);

                    // Only EQUALS is kept here. Orders after tomorrow are tested for AFTER by
                    // UpcomingFragment.
                    if (DateUtils.dateCompare(gmtDate,DateUtils.tomorrowDate()).equals(GlobalVariables.DATE_COMPARE.EQUALS)) {
                        LogUtils.v("### ==> " + gmtDate + " :: " + DateUtils.tomorrowDate() + " :: " + modelFromDB.getData().get(i).getId());
                        items.add(new EntryItem(modelFromDB.getData().get(i)));
                    }
                }
            }
        } catch (Exception e) {
            // A failure part-way through can leave items holding the header and some of the
            // orders, and the code below still sorts and shows them.
            Toast.makeText(getActivity(), "Some error has occured, please restart the application", Toast.LENGTH_LONG).show();
            LogUtils.e("TomorrowFragment", "error: " + e.getMessage());
        }


        // Only a non-empty list replaces the adapter, so an empty result leaves the old rows on
        // screen.
        if (items != null && items.size() > 0) {
            DateUtils sortDateTimeSlot = new DateUtils();
            sortDateTimeSlot.setSortOrder(DateUtils.SORT_ORDER.ASC);
            Collections.sort(items, sortDateTimeSlot.getDateCoparatorForWO());

            TomorrowFragmentListAdapter adapter = new TomorrowFragmentListAdapter(getActivity(), items);
            listView.setAdapter(adapter);
        }

        // When setData is reached from onCreateView, getView() is still null, because the view is
        // attached only after that method returns. This step therefore runs only on later loads.
        View rootView = getView();
        if (rootView != null) {
            ListView listView = (ListView) rootView.findViewById(R.id.listView);
            FrameLayout error_layout = (FrameLayout) rootView.findViewById(R.id.overlayed);
            ((HomeActivity) getActivity()).showEmptyStatus(true, listView, error_layout, null);
        }
    }

    @Override
    public void updateList(boolean updateUser) {
        // Reloads without showing the loading text first.
        setData();
    }
}
