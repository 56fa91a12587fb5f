/*
 * Shows the work orders whose local scheduled date is after tomorrow. They are grouped under one
 * header per date, and each group is sorted ascending with the work-order comparator. onCreateView
 * only inflates the layout. Loading happens in initData, which runs when the page becomes visible
 * with its view present, from onResume if the page is already visible, and directly through
 * setData when HomeActivity calls updateList. setData reads the first JSON string from
 * Transaction.getWorkorderMaster(), collects the matching orders and their distinct dates, then
 * rebuilds items as header, group, header, group. Tapping a row stores the row tag's two ids and
 * opens WorkOrderDetailActivity.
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
import java.util.HashSet;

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

public class UpcomingFragment extends Fragment implements HomeActivity.FragmentUpdateListener {
    private static final String ARG_POSITION = "position";
    ListView listView;
    WorkOrderModel modelFromDB;
    ArrayList<Items> items;
    private int position;
    private Transaction trans;

    public static UpcomingFragment newInstance(int position) {
        UpcomingFragment f = new UpcomingFragment();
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
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // initData checks getView(), so it does nothing if the hint arrives before the view is
            // created.
            initData();
        }
    }

    private void initData() {
        View rootView = getView();
        if (rootView != null) {
            FrameLayout error_layout = (FrameLayout) rootView.findViewById(R.id.overlayed);
            ((HomeActivity) getActivity()).showEmptyStatus(listView, error_layout, getString(R.string.loading_txt));
            setData();

            // setOnItemClickListener replaces the previous listener, so calling initData again
            // does not add handlers.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                    try {

                        // Uses the same tag format as the tomorrow list. The selection is cleared
                        // and then rewritten, and the activity starts only if the split and both
                        // calls succeed.
                        String[] ids = view.getTag().toString().split("####%%%");
                        LogUtils.v("WorkOrder Id", ids[0]);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the tomorrow list, creating the view loads nothing. Data arrives only through
        // initData or updateList.
        View rootView = inflater.inflate(R.layout.fragment_today, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        return rootView;
    }

    /**
     * synchronized makes calls on the same instance run one at a time, so each rebuild of
     * modelFromDB and items finishes before another starts.
     */
    synchronized void setData() {

        try {
            String[] womaster = trans.getWorkorderMaster();
            String jsonFromDB = "";
            if (womaster != null && womaster.length > 0) {
                jsonFromDB = womaster[0];
            }

            modelFromDB = new Gson().fromJson(jsonFromDB, WorkOrderModel.class);
            // items is rebuilt on every call, so an empty store gives an empty adapter instead of
            // the previous rows.
            items = new ArrayList<Items>();

            // Orders are first gathered in a flat list and are regrouped under their date headers
            // below.
            ArrayList<Items> upcomingItems = new ArrayList<>();
            HashSet<String> slotSet = new HashSet<String>();
            ArrayList<String> slotList = new ArrayList<String>();

            String gmtDate;
            // With no stored row, Gson gives a null model, and the list is left empty.
            for (int i = 0; modelFromDB != null && i < modelFromDB.getData().size(); i++) {
                gmtDate = modelFromDB.getData().get(i).getScheduled().getGmtTime();
                gmtDate = DateUtils.convertGMTToLocalTime(gmtDate);

                // Only AFTER is kept. Orders on tomorrow's date are shown by TomorrowFragment.
                if (DateUtils.dateCompare(gmtDate, DateUtils.tomorrowDate()).equals(GlobalVariables.DATE_COMPARE.AFTER)) {
                    LogUtils.v("### Upcoming ==> " + gmtDate + " :: " + DateUtils.tomorrowDate() + " :: " + modelFromDB.getData().get(i).getId());
                    upcomingItems.add(new EntryItem(modelFromDB.getData().get(i)));
                    // The key is the local date tested above. The set keeps one entry per date,
                    // so each date gets a single header.
                    slotSet.add(gmtDate);
                    LogUtils.v("### Upcoming_date ==>" + slotSet);
                }
            }

            // Copy the unique dates into a list so they can be sorted
            for (String date : slotSet) {
                LogUtils.v("### date ==>" + date);
                slotList.add(date);
            }

            DateUtils dateUtility = new DateUtils();
            // HashSet iteration order is unspecified, so this sort alone decides the order of the
            // date headers.
            Collections.sort(slotList, dateUtility.getDateComparatorByString());

            // For each date, its header is followed by the orders whose local date matches it.
            // The cost is dates times orders.
            for (int k = 0; k < slotList.size(); k++) {
                // Example: orders A and C whose dates compare EQUALS to d1, and B on d2, with d1
                // sorted first, give: header d1, then A and C in comparator order, then header d2,
                // then B.
                items.add(new SectionItem(DateUtils.formatToCustomDate(slotList.get(k))));
                ArrayList<Items> itemsOfDate = new ArrayList<>();

                for (int j = 0; j < upcomingItems.size(); j++) {
                    EntryItem item = (EntryItem) upcomingItems.get(j);

                    if (DateUtils.dateCompare(DateUtils.convertGMTToLocalTime(item.workOrderData.getScheduled().getGmtTime()), slotList.get(k)).equals(GlobalVariables.DATE_COMPARE.EQUALS)) {
                        itemsOfDate.add(item);
                    }
                }
                // The header above is added whether or not any order matched. Only a non-empty
                // group is sorted and appended.
                if (!itemsOfDate.isEmpty()) {
                    dateUtility.setSortOrder(DateUtils.SORT_ORDER.ASC);
                    Collections.sort(itemsOfDate, dateUtility.getDateCoparatorForWO());
                    items.addAll(itemsOfDate);
                }

            }

            // The adapter is replaced even when items is empty, so the screen always shows this
            // call's result.
            TomorrowFragmentListAdapter adapter = new TomorrowFragmentListAdapter(getActivity(),
                    items);
            listView.setAdapter(adapter);

        } catch (Exception e) {
            // setAdapter is the last step in the try, so any earlier failure, including a parse
            // error, shows this toast and leaves the previous adapter in place.
            Toast.makeText(getActivity(), "Some error has occured, please restart the application", Toast.LENGTH_LONG).show();

        }

        // Runs after both success and failure, passing null in place of the loading text.
        View rootView = getView();
        if (rootView != null) {
            ListView listView = (ListView) rootView.findViewById(R.id.listView);
            FrameLayout error_layout = (FrameLayout) rootView.findViewById(R.id.overlayed);
            ((HomeActivity) getActivity()).showEmptyStatus(listView, error_layout, null);
        }
    }


    /**
     * Shows the loading text. The data comes from the visibility hint or updateList; a page that
     * is already the visible one here (its tab tapped before the page existed, so the hint came
     * before the view) loads now.
     */
    @Override
    public void onResume() {
        View rootView = getView();
        if (rootView != null) {
            ListView listView = (ListView) rootView.findViewById(R.id.listView);
            FrameLayout error_layout = (FrameLayout) rootView.findViewById(R.id.overlayed);
            ((HomeActivity) getActivity()).showEmptyStatus(listView, error_layout, getString(R.string.loading_txt));
        }

        super.onResume();
        if (getUserVisibleHint())
            initData();
    }

    @Override
    public void updateList(boolean updateUser) {
        // Reloads without showing the loading text and without setting the click listener again.
        setData();
    }
}
