/*
 * Shows the work orders whose scheduled time falls on the current local date, as a dated list on a
 * page hosted by HomeActivity. loadWorkOrders starts every load: online it signs a GET request
 * through the shared CustomHeader and sends it, and the reply arrives in onSuccess or onFailure;
 * offline it shows the stored copy. Both callbacks store or reuse the work order JSON in the
 * Transaction database and then call setData, which rebuilds the list from the stored row. The
 * fields items and oldValueOfLastModifiedList are shared between these methods. setData must run
 * before setInstallReminderNotify, which schedules an alarm per listed order for installers.
 */
package net.rallalia.mobi.fragment;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.HomeActivity;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.adapter.TodayFragmentListAdapter;
import net.rallalia.mobi.broadcast.InstallReminderRec;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.EntryItem;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.SectionItem;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.model.WorkOrderModel;
import net.rallalia.mobi.utils.Connectivity;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.DateUtils;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.UtilityDialog;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * display the list of workorder which are scheduled at today's date.
 *
 */

public class TodayFragment extends Fragment
        implements RestCallback, HomeActivity.FragmentUpdateListener {
    /**
     * Bundle key for the page index; newInstance writes it and onCreate reads it back.
     */
    private static final String ARG_POSITION = "position";
    private Transaction trans;
    private int position;
    ListView listView;
    /**
     * Last stored work order set parsed by setData.
     */
    WorkOrderModel modelFromDB;
    /**
     * One section header followed by today's entries; rebuilt by setData and read by
     * setInstallReminderNotify.
     */
    ArrayList<Items> items;
    /**
     * Keys of "id#timestamps" from the stored set as it was before the latest successful fetch;
     * handed to the list adapter and null until such a fetch finds a stored set.
     */
    ArrayList<String> oldValueOfLastModifiedList = null;
    /**
     * Limits the EOFException retry in onFailure to one; cleared by each WORKORDER success.
     */
    private boolean eofRetried;

    /**
     * The position goes into the arguments bundle rather than a field, so it is restored with the
     * fragment when the framework recreates it.
     */
    public static TodayFragment newInstance(int position) {
        TodayFragment f = new TodayFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }
    public TodayFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trans = new Transaction(getActivity());
        // Arguments are read without a null check, so the fragment has to be created through
        // newInstance.
        position = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible the list is reloaded; before onCreateView has run,
        // getView is null and initData does nothing.
        if (isVisibleToUser) {
            View rootView = getView();
            initData(rootView);
        }
    }

    /**
     * Shows the loading text, starts a load that sends If-Modified-Since, and attaches the row
     * click handler; it runs from onCreateView and on every visibility change, so one page can
     * start more than one request.
     */
    private void initData(View rootView) {
        if (rootView != null) {
            FrameLayout error_layout = (FrameLayout) rootView.findViewById(R.id.overlayed);
            ((HomeActivity) getActivity()).showEmptyStatus(true, listView, error_layout, getString(R.string.loading_txt));
            Log.e("TodayFragment", "onCreate");
            loadWorkOrders(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    try {
                        // The row tag holds the work order id and a second value joined by
                        // "####%%%"; a tag without both parts throws and is only logged below.
                        String[] ids = view.getTag().toString().split("####%%%");
                        LogUtils.v("WorkOrder Id", ids[0]);
                        // The earlier selection is removed before the new one is stored, and the
                        // detail screen then reads this selection from the database.
                        trans.deleteSelectedId();
                        trans.insertSelectedId(ids[0], ids[1]);
                        Intent intent = new Intent(getActivity(), WorkOrderDetailActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                    } catch (Exception e) {
                        Log.e("Client", "" + e.toString());
                    }

                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listView field is set only here, and initData and setData both use it, so they rely
        // on this view having been created.
        View rootView = inflater.inflate(R.layout.fragment_today, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        initData(rootView);
        Log.e("TodayFragment", "end onCreate");
        return rootView;
    }


    @Override
    public void onResume() {
        // The loading overlay is shown again each time the fragment resumes while online. Offline
        // nothing is loading, so the list or its empty message shows.
        View view = getView();
        if (view != null) {
            ListView listView = (ListView) view.findViewById(R.id.listView);
            FrameLayout error_layout = (FrameLayout) view.findViewById(R.id.overlayed);
            ((HomeActivity) getActivity()).showEmptyStatus(true, listView, error_layout,
                    Connectivity.isConnected(getActivity()) ? getString(R.string.loading_txt) : null);
        }
        super.onResume();
    }


    /**
     * Fetch workorders
     *
     * @param sendLastModified requires lastModified header
     */
    void getWorkorder(boolean sendLastModified) {
        // Get login json from database.
        String jsonFromLoginDB = trans.getLoginResponse();

        // Convert login json into model.
        PostAuthTokenModel postAuthTokenModel
                = (new Gson()).fromJson(jsonFromLoginDB, PostAuthTokenModel.class);

        // Create custom header to include with rest service.
        String projectMgrId = trans.getUserIdData();
        // An empty value means the request goes out without an If-Modified-Since date.
        String lastModified = "";
        // CustomHeader is a shared instance, so every request must set token, method, URI,
        // parameter and authorization again before it is sent.
        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
        CustomHeader.header.setMethod("GET");
        CustomHeader.header.setUri("/api/1/workorder");
        // One timestamp is used for both the signature and the authorization string, so the two
        // agree.
        String timeStamp = CustomHeader.header.getTimestamp();
        String[] oldWorkOrderData = trans.getWorkorderMaster();
        WorkOrderModel modelFromDBOld = null;
        if (oldWorkOrderData != null && oldWorkOrderData.length > 0) {
            modelFromDBOld = (new Gson()).fromJson(oldWorkOrderData[0], WorkOrderModel.class);
        }
        // A conditional request needs both the caller's flag and a stored set that parses; a
        // stored row with a null date column falls back to an empty value.
        if (sendLastModified && modelFromDBOld != null) {
            lastModified = oldWorkOrderData[1];
            if (lastModified == null) {
                lastModified = "";
            }
        }

        String jsonFromUnitDB = trans.getUserResponse();
//        User json to model that is use to parse members
        UserInfoModel userInfoModel =
                (new Gson()).fromJson(jsonFromUnitDB, UserInfoModel.class);

        // Employees get the list filtered to themselves as project manager, and that id replaces
        // the one read from the database; other roles only send summary=1.
        if (userInfoModel.getData().getRole().equalsIgnoreCase("employee")) {
            String userId = ((HomeActivity) getActivity()).getCurrentUser().getId();
            CustomHeader.header.setParameter("project_mgr_id=" + userId + "&summary=1");
            projectMgrId = userId;
        } else {
            CustomHeader.header.setParameter("summary=1");
        }

        // The signature is taken after the parameter is set so it covers it, then MD5-hashed; the
        // header becomes token:timestamp:hash, e.g. token "abc" and timestamp "123" give
        // "abc:123:" followed by the hash.
        String signature = CustomHeader.header.getSignature(timeStamp);
        System.out.println("Signature :: " + signature);
        signature = ConvertStringToMD5.getMd5Hash(signature);
        String authorization = CustomHeader.header.getToken() + ":" + timeStamp + ":" + signature;
        CustomHeader.header.setxAuthorization(authorization);
        CustomHeader.header.setIfModifiedSince(lastModified);
        // Call rest service to get workorder.
        GlobalVariables.SERVICE_MODE serviceMode = GlobalVariables.SERVICE_MODE.WORKORDER;
        // Both overloads report back through MyCallback with mode WORKORDER, so the result reaches
        // onSuccess or onFailure below.
        if (userInfoModel.getData().getRole().equalsIgnoreCase("employee")) {
            ((BaseActivity) getActivity()).getRestAdaptor().create(RestService.class).getWorkOrder(projectMgrId, 1,
                    new MyCallback<WorkOrderModel>(getActivity(),
                            this, true, null, serviceMode));
        } else {
            ((BaseActivity) getActivity()).getRestAdaptor().create(RestService.class).getWorkOrder(1,
                    new MyCallback<WorkOrderModel>(getActivity(),
                            this, true, null, serviceMode));
        }
    }

    @Override
    public void onFailure(RetrofitError e, GlobalVariables.SERVICE_MODE mode) {
        LogUtils.v("Error: ", e.getMessage());
        switch (mode) {
            case WORKORDER:
                String error = UtilitySingleton.getInstance(getActivity()).getResponse(e.getResponse());
                try {
                    // On failure the stored list is still shown and, for installers, reminders are
                    // scheduled from it; any exception while parsing the error body is swallowed
                    // by the empty catch.
                    setData();
                    String jsonFromUnitDB = trans.getUserResponse();
                    UserInfoModel userInfoModel =
                            (new Gson()).fromJson(jsonFromUnitDB, UserInfoModel.class);
                    if (userInfoModel.getData().getRole().equalsIgnoreCase("Installer")) {
                        setInstallReminderNotify();
                    }
                    if (error != null && !error.equals("")) {
                        JSONObject jsonObject = new JSONObject(error);
                        String message = jsonObject.getString("message");
                        if (jsonObject.has("code")) {
                            int code = jsonObject.getInt("code");
                        }
                    }
                } catch (Exception e1) {

                }
                // A first EOFException repeats the request with If-Modified-Since. A second one in
                // a row and network-level errors show an alert instead.
                if (e.toString().contains("java.io.EOFException") && !eofRetried) {
                    eofRetried = true;
                    getWorkorder(true);
                } else if (e.toString().contains("java.net.UnknownHostException") ||
                        e.toString().contains("java.io.EOFException") ||
                        e.toString().contains("java.net.SocketTimeoutException")
                        || e.toString().contains("javax.net.ssl.SSLException")
                        || e.toString().contains("java.net.ConnectException")) {
                    // Alerts are limited to the exception classes matched here by name in
                    // e.toString(); any other failure shows no alert.
                    UtilityDialog.openAlert(getActivity(),
                            getResources().getString(R.string.newrok_failure), getResources().getString(R.string.check_internet));
                }
                // The overlay is reset with a null message, as after a success, so the stored list
                // or its empty message shows.
                View view = getView();
                if (view != null) {
                    ListView listView = (ListView) view.findViewById(R.id.listView);
                    FrameLayout error_layout = (FrameLayout) view.findViewById(R.id.overlayed);
                    ((HomeActivity) getActivity()).showEmptyStatus(true, listView, error_layout, null);
                }
                break;


            default:

                break;

        }
    }

    /**
     * Fetch workorders when online, otherwise load them from database.
     */
    private void loadWorkOrders(boolean sendLastModified) {
        // Offline, a stored row is shown at once; an empty result shows a toast, while a null
        // result changes nothing and leaves the loading text visible.
        if (Connectivity.isConnected(getActivity())) {
            getWorkorder(sendLastModified);
        } else {
            String[] workordermaster = trans.getWorkorderMaster();
            if (workordermaster != null) {
                if (workordermaster.length > 0) {
                    setData();
                    View view = getView();
                    if (view != null) {
                        ((HomeActivity) getActivity()).showEmptyStatus(true, listView,
                                (FrameLayout) view.findViewById(R.id.overlayed), null);
                    }
                } else {
                    String message = getResources().getString(R.string.check_internet);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onSuccess(Object model, Response response, GlobalVariables.SERVICE_MODE mode) {
        try {
            switch (mode) {
                case WORKORDER:
                    eofRetried = false;
                    WorkOrderModel workOrderModel = (WorkOrderModel) model;
                    // The response's Last-Modified value is stored next to the JSON and becomes
                    // the If-Modified-Since header of the next conditional request.
                    String lastModified = UtilitySingleton.getLastModified(response);

                    // The stored set is replaced only when the body's code equals HTTP_STATUS_OK;
                    // otherwise only the overlay is reset below.
                    if (workOrderModel.getCode().equals(GlobalVariables.HTTP_STATUS_OK)) {
                        LogUtils.v("Response", "" + workOrderModel.getData().size());
                        System.out.println("Done");
                        String jsonString = new GsonBuilder().setPrettyPrinting().create().toJson(workOrderModel);
                        System.out.println("json String ==> " + jsonString);
                        // The old set is read before deleteWorkOrder overwrites it, so its
                        // per-order timestamps remain available to the adapter next to the new
                        // data.
                        String[] oldWorkOrderData = trans.getWorkorderMaster();
                        if (oldWorkOrderData != null && oldWorkOrderData.length > 0) {
                            oldValueOfLastModifiedList = new ArrayList<>();
                            WorkOrderModel modelFromDBOld = (new Gson()).fromJson(oldWorkOrderData[0], WorkOrderModel.class);
                            for(int i=0; i<modelFromDBOld.getData().size(); i++) {
                                // A stored order without last-modified data gets no entry.
                                if (modelFromDBOld.getData().get(i).getLastModified() == null) {
                                    continue;
                                }
                                // Each key is the order id, "#", then the timestamp values joined
                                // with no separator between them.
                                String oldModified = modelFromDBOld.getData().get(i).getId()+"#"+ modelFromDBOld.getData().get(i).getLastModified().getDocuments()
                                        +modelFromDBOld.getData().get(i).getLastModified().getNotes()
                                        +modelFromDBOld.getData().get(i).getLastModified().getWorkorder()
                                        +modelFromDBOld.getData().get(i).getLastModified().getSite()
                                        +modelFromDBOld.getData().get(i).getLastModified().getPictures()
                                        +modelFromDBOld.getData().get(i).getLastModified().getDocuments()
                                        +modelFromDBOld.getData().get(i).getLastModified().getDocuments()
                                        +modelFromDBOld.getData().get(i).getLastModified().getTasks();
                                oldValueOfLastModifiedList.add(oldModified);
                            }
                        }
                        // The old row is deleted before the new JSON and date are inserted, and
                        // setData then renders from that new row.
                        trans.deleteWorkOrder();
                        trans.insertWorkorder(jsonString, lastModified);
                        setData();
                        String jsonFromUnitDB = trans.getUserResponse();
                        UserInfoModel userInfoModel =
                                (new Gson()).fromJson(jsonFromUnitDB, UserInfoModel.class);
                        if (userInfoModel.getData().getRole().equalsIgnoreCase("Installer")) {
                            setInstallReminderNotify();
                        }
                    }
                    View view = getView();
                    if (view != null) {
                        ListView listView = (ListView) view.findViewById(R.id.listView);
                        FrameLayout error_layout = (FrameLayout) view.findViewById(R.id.overlayed);
                        ((HomeActivity) getActivity()).showEmptyStatus(true, listView, error_layout, null);
                    }
                    break;


                default:

                    break;

            }
        } catch (Exception e) {

            // Any exception while handling the reply still shows whatever is stored and resets the
            // overlay.
            setData();
            if (getView() != null) {
                ((HomeActivity) getActivity()).showEmptyStatus(true, listView,
                        (FrameLayout) getView().findViewById(R.id.overlayed), null);
            }
        }
    }


    /**
     * parse data and display it in custom adapter.
     */
    private void setData() {
        // Builds the list only from the database row, never from a response object, so online and
        // offline loads render the same way.
        try {
            String[] workordermaster = trans.getWorkorderMaster();
            String jsonFromDB = "";
            if (workordermaster != null && workordermaster.length > 0) {
                jsonFromDB = workordermaster[0];
            }
            // With no stored row or empty JSON, or once the page has left its screen, the list and
            // adapter are left unchanged.
            if (jsonFromDB.length() > 0 && getActivity() != null) {

                modelFromDB = (new Gson()).fromJson(jsonFromDB, WorkOrderModel.class);
                items = new ArrayList<Items>();
                // The first item is always a section header with today's date, so a successful
                // rebuild never leaves items empty.
                items.add(new SectionItem(DateUtils.formatToCustomDate(DateUtils.currentDate())));
                for (int i = 0; i < modelFromDB.getData().size(); ++i) {
                    // Each scheduled GMT time is converted to local time before the date
                    // comparison, so "today" means the device's local day, and only EQUALS results
                    // are kept.
                    String gmtDate = modelFromDB.getData().get(i).getScheduled().getGmtTime();
                    gmtDate = DateUtils.convertGMTToLocalTime(gmtDate);
                    if (DateUtils.dateCompare(gmtDate, DateUtils.currentDate()).equals(GlobalVariables.DATE_COMPARE.EQUALS)) {
                        LogUtils.v("### Today ==> " + gmtDate + " :: " + DateUtils.currentDate() +
                                " :: " + modelFromDB.getData().get(i).getId());
                        items.add(new EntryItem(modelFromDB.getData().get(i)));
                    }
                }

                DateUtils utils = new DateUtils();
                utils.setSortOrder(DateUtils.SORT_ORDER.ASC);
                Collections.sort(items, utils.getDateCoparatorForWO());    //Sorting arraylist.
                LogUtils.v("Last_Modified", "setAdapter");
                // A new adapter replaces the old one on every rebuild.
                TodayFragmentListAdapter adapter = new TodayFragmentListAdapter(getActivity(), items, oldValueOfLastModifiedList);
                listView.setAdapter(adapter);


            }
        } catch (Exception e) {
            // Any failure here, such as an order without a schedule, shows a generic toast and
            // leaves the previous adapter in place.
            Toast.makeText(getActivity(), "Some error has occured", Toast.LENGTH_LONG).show();
            LogUtils.e("TodayFragment", "error: " + e.getMessage());
        }
    }

    /**
     * Marked for API 19 because of setWindow; older versions use set.
     */
    @TargetApi(19)
    public void setInstallReminderNotify() {

        SharedPreferences prefs = getActivity().getSharedPreferences(
                "pref_notif", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The flag is set before the loop and saved with commit, so reminders are scheduled only
        // on the first call while the preference stays, even if there are no items.
        boolean isShown = prefs.getBoolean("not_disp", false);
        if (isShown) {
            return;
        }
        editor.putBoolean("not_disp", true);
        editor.commit();

        if (items != null && !items.isEmpty()) {
            try {
                for (int i = 0; i < items.size(); i++) {
                    int requestCode = 0;
                    try {
                        if (items.get(i).isSection()) {
                            continue;
                        }
                        // A numeric order id becomes the request code, giving each order its own
                        // PendingIntent; a non-numeric id uses index plus 5000, e.g. index 3 gives
                        // 5003, and skips the status check.
                        requestCode = Integer.parseInt(((EntryItem) items.get(i)).workOrderData.getId());

                        if (!((EntryItem) items.get(i)).workOrderData.getStatus().equalsIgnoreCase("Scheduled")) {
                            continue;
                        }


                    } catch (NumberFormatException e) {
                        requestCode = i + 5000;
                    }


                    // Orders whose notification row is marked "1" are skipped; a "0" row's delay
                    // counts as minutes, e.g. "5" gives 300000 ms; with no row, one is stored with
                    // values "0" and "0" and the delay stays 0.
                    Transaction.NotificationModel notificationData = trans.getNotification((requestCode + ""));
                    int delay = 0;
                    if (notificationData != null) {
                        if ("1".equals(notificationData.isNotified)) {
                            continue;
                        } else if ("0".equals(notificationData.isNotified)) {
                            if (notificationData.delay != null) {
                                try {
                                    delay = Integer.parseInt(notificationData.delay);

                                    if (delay > 0) {
                                        delay = delay * 60 * 1000;
                                    }
                                } catch (NumberFormatException e) {
                                }
                            }

                        }

                    } else {
                        notificationData = new Transaction.NotificationModel();
                        notificationData.delay = "0";
                        notificationData.isNotified = "0";
                        trans.insertNewNotification(requestCode + "", "0", "0");
                    }


                    try {
                        // The scheduled time must carry a zone in this pattern; a parse failure is
                        // caught below and that order gets no alarm.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                        String siteTime = ((EntryItem) items.get(i)).workOrderData.getScheduled().getGmtTime();
                        Log.d("TodayFragment", "siteTime: " + siteTime);
                        Date date = formatter.parse(siteTime);
                        long siteTimeMillis = date.getTime();
                        Log.d("TodayFragment", "siteTimeDate: " + date);
                        Intent intent = new Intent(getActivity(), InstallReminderRec.class);
                        intent.putExtra("wo", ((EntryItem) items.get(i)).workOrderData.getId());
                        intent.putExtra("id", requestCode);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // AlarmManager.cancel matches on request code and intent, so an earlier
                        // alarm for the same order is removed before a new one is set.
                        final PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(),
                                requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
                        AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                        am.cancel(pendingIntent);
                        // 30 minutes is 1,800,000 ms.
                        int thirtyMinutes = 1 * 30 * 60 * 1000;
                        // Example: start 10:00 and delay 5 minutes gives 10:00 - 30 min + 5 min =
                        // 9:35.
                        long timeSch = siteTimeMillis - thirtyMinutes + delay;
                        Date currDate = new Date();
                        Date schedDate = new Date(timeSch);
                        String strSchedDate = schedDate.toString();
                        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                        Log.d("TodayFragment", "currDate: " + currDate + ",schedule alarm: " + strSchedDate);
                        // On both paths an alarm whose time has already passed is not set.
                        if (currentapiVersion < android.os.Build.VERSION_CODES.KITKAT) {
                            if (timeSch > currDate.getTime()) {
                                am.set(AlarmManager.RTC_WAKEUP, timeSch, pendingIntent);
                            }
                        } else if (timeSch > currDate.getTime()) {

                            // window runs from the reminder time up to the scheduled time
                            am.setWindow(AlarmManager.RTC_WAKEUP, timeSch,
                                    Math.max(0L, siteTimeMillis - timeSch), pendingIntent);
                        }
                    } catch (Exception ex) {
                        System.out.println(ex);
                    }


                }
            } catch (Exception e) {
                Log.e("AlarmManager", e.getMessage());
            }


        }

    }


    @Override
    public void updateList(boolean updateUser) {
        if (updateUser) {

            loadWorkOrders(false);
        } else
            loadWorkOrders(true);
    }
}
