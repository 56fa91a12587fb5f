/*
 * Lists the work orders from the cached master record whose scheduled time, after conversion to
 * local time, falls before the current date. Entries are grouped under a section header per
 * status. setData rebuilds the list when the page becomes visible, when onResume runs while it is
 * visible, and when HomeActivity calls updateList. Tapping an entry saves its ids as the selected
 * work order in Transaction and opens WorkOrderDetailActivity.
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

public class OtherOpenFragment extends Fragment implements HomeActivity.FragmentUpdateListener {

    private static final String ARG_POSITION = "position";
    ListView listView;
    WorkOrderModel modelFromDB;
    ArrayList<Items> items;
    private int position;
    private Transaction trans;

    public static OtherOpenFragment newInstance(int position) {
        OtherOpenFragment f = new OtherOpenFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Transaction is created here, before any view exists, because setData and the click
        // handler both use it.
        trans = new Transaction(getActivity());
        position = getArguments().getInt(ARG_POSITION);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView. initData then does nothing because getView is
        // null, and onResume does the load instead.
        if (isVisibleToUser) {
            initData();
        }
    }

    /**
     * Shows the loading state, refills the list and sets the row click listener, replacing the one
     * set on any earlier call.
     */
    private void initData() {
        View rootView = getView();
        if (rootView != null) {
            FrameLayout error_layout = (FrameLayout) rootView.findViewById(R.id.overlayed);
            ((HomeActivity) getActivity()).showEmptyStatus(listView, error_layout, getString(R.string.loading_txt));
            setData();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    try {
                        // The row tag joins two ids with "####%%%", and index 0 is logged as the
                        // work order id. The previous selection is deleted before both ids are
                        // saved. A missing tag or fewer than two parts throws, and the exception
                        // is only logged.
                        String[] ids = view.getTag().toString().split("####%%%");
                        LogUtils.v("WorkOrder Id", ids[0]);
                        trans.deleteSelectedId();
                        trans.insertSelectedId(ids[0], ids[1]);
                        Intent intent = new Intent(getActivity(),
                                WorkOrderDetailActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        // The detail screen slides up while this one stays in place.
                        getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                    } catch (Exception e) {
                        Log.e("Client", "" + e.toString());
                    }

                }

            });
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_today, container,
                false);
        listView = (ListView) rootView.findViewById(R.id.listView);

        return rootView;
    }

    /**
     * Can be reached from the visibility hint, from onResume and from updateList. Synchronizing on
     * the fragment keeps two rebuilds from running at once. The work order JSON is index 0 of the
     * cached master row.
     */
    synchronized void setData() {
        try {
            String[] womaster = trans.getWorkorderMaster();
            String jsonFromDB = "";
            if (womaster != null && womaster.length > 0) {
                jsonFromDB = womaster[0];
            }

            Gson gson = new Gson();
            modelFromDB = gson.fromJson(jsonFromDB, WorkOrderModel.class);

            items = new ArrayList<Items>();

            ArrayList<Items> itemsComplete = new ArrayList<Items>();
            ArrayList<Items> itemsReturnTrip = new ArrayList<Items>();
            ArrayList<Items> itemsPartsNeeded = new ArrayList<Items>();
            ArrayList<Items> itemsOthers = new ArrayList<Items>();

            String gmtDate = "";
            for (int i = 0; i < modelFromDB.getData().size(); i++) {
                gmtDate = modelFromDB.getData().get(i).getScheduled()
                        .getGmtTime();
                gmtDate = DateUtils.convertGMTToLocalTime(gmtDate);
                // Only orders whose date compares as BEFORE today are kept; all others are
                // skipped.
                if (DateUtils.dateCompare(gmtDate, DateUtils.currentDate()).equals(GlobalVariables.DATE_COMPARE.BEFORE)) {

                    // Statuses are matched with contains, in this order: Complete, Return Trip,
                    // then Parts Needed. The first match wins, and anything else goes to the
                    // others group.
                    if (modelFromDB.getData().get(i).getStatus().contains("Off Site / Complete")) {
                        itemsComplete.add(new EntryItem(modelFromDB.getData().get(i)));

                    } else if (modelFromDB.getData().get(i).getStatus().contains("Off Site / Return Trip Required")) {
                        itemsReturnTrip.add(new EntryItem(modelFromDB.getData().get(i)));

                    } else if (modelFromDB.getData().get(i).getStatus().contains("Off Site / Parts Needed")) {
                        itemsPartsNeeded.add(new EntryItem(modelFromDB.getData().get(i)));

                    } else {
                        itemsOthers.add(new EntryItem(modelFromDB.getData().get(i)));
                    }
                    LogUtils.v("### Other Open ==> " + gmtDate + " :: " + DateUtils.currentDate() + " :: " + modelFromDB.getData().get(i).getId());
                    LogUtils.v("### Other Open_chan ==>" + modelFromDB.getData().get(i).getStatus());
                }
            }
            // Each group is sorted ascending with the DateUtils comparator and placed under its
            // header, in this fixed order. Empty groups get no header.
            DateUtils utils = new DateUtils();
            utils.setSortOrder(DateUtils.SORT_ORDER.ASC);
            if (itemsComplete.size() > 0) {
                items.add(new SectionItem("Off Site / Complete"));
                Collections.sort(itemsComplete, utils.getDateCoparatorForWO());
                items.addAll(itemsComplete);
            }
            if (itemsReturnTrip.size() > 0) {
                items.add(new SectionItem("Off Site / Return Trip Required"));
                Collections.sort(itemsReturnTrip, utils.getDateCoparatorForWO());
                items.addAll(itemsReturnTrip);
            }
            if (itemsPartsNeeded.size() > 0) {
                items.add(new SectionItem("Off Site / Parts Needed"));
                Collections.sort(itemsPartsNeeded, utils.getDateCoparatorForWO());
                items.addAll(itemsPartsNeeded);
            }
            if (itemsOthers.size() > 0) {
                // The others group is titled with the status of its first entry, taken before
                // sorting, even when later entries have different statuses.
                EntryItem item = (EntryItem) itemsOthers.get(0);
                items.add(new SectionItem(item.workOrderData.getStatus()));
                Collections.sort(itemsOthers, utils.getDateCoparatorForWO());
                items.addAll(itemsOthers);
            }
            final TomorrowFragmentListAdapter adapter = new TomorrowFragmentListAdapter(getActivity(), items);
            adapter.showLongDate(true);
            adapter.showBanner(false);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Some error has occured, please restart the application", Toast.LENGTH_LONG).show();
        }

        // Runs whether or not the rebuild worked. Calling showEmptyStatus with no message replaces
        // the loading text that initData or onResume set.
        View view = getView();
        if (view != null) {
            ListView listView = (ListView) view
                    .findViewById(R.id.listView);
            FrameLayout error_layout = (FrameLayout) view
                    .findViewById(R.id.overlayed);
            ((HomeActivity) getActivity()).showEmptyStatus(listView, error_layout, null);
        }
    }

    @Override
    public void onResume() {
        // On resume the empty or loading state is shown again. The list is refilled by setData,
        // here too when the page is already the visible one (its tab tapped before the page
        // existed, so the hint came before the view).
        View view = getView();
        if (view != null) {
            ListView listView = (ListView) view
                    .findViewById(R.id.listView);
            FrameLayout error_layout = (FrameLayout) view
                    .findViewById(R.id.overlayed);
            ((HomeActivity) getActivity()).showEmptyStatus(listView, error_layout, getString(R.string.loading_txt));
        }
        super.onResume();
        if (getUserVisibleHint())
            initData();
    }

    @Override
    public void updateList(boolean updateUser) {
        setData();
    }
}
