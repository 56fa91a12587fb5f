/*
 * Shows the tasks of the work order open in WorkOrderDetailActivity, split into an approved
 * section and a pending-approval section, with a total whose basis depends on the user's role.
 * When online, onCreateView requests the tasks over REST with a signed header and an
 * If-Modified-Since value taken from the local cache. onSuccess stores the returned JSON and its
 * Last-Modified in the Transaction database, and addDataToList always draws from that stored copy,
 * so offline starts and failed requests show the last cached list. Approving or rejecting a task
 * from its popup menu posts the decision and, on success, refetches without the modified-since
 * value. The work order id and role come from static fields of WorkOrderDetailActivity, and the
 * host must be that activity because getActivity() is cast to it.
 */
package net.rallalia.mobi.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.adapter.MenuTopAdapter;
import net.rallalia.mobi.adapter.TasksAdapter;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.EntryItem;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.SectionItem;
import net.rallalia.mobi.model.TaskListModel;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.utils.Connectivity;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.SignDialog;
import net.rallalia.mobi.utils.UtilityDialog;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Both network calls report through the same onSuccess and onFailure, told apart by SERVICE_MODE;
 * the listener interface lets the activity request a status refresh through updateSignUp.
 */
public class TasksFragment extends Fragment implements RestCallback , WorkOrderDetailActivity.UpdateFragmentListener {

    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ARG_POSITION = "position";
    ListView listView;
    private int position;
    private static boolean isSignOn = false;
    private View rootView;
    private FloatingActionButton floatingActionButton;
    /**
     * Created in onCreateView, so addDataToList, getTasks and sendApproval can only run after the
     * view has been created.
     */
    private Transaction trans;
    /**
     * Holds the sum computed in addDataToList and is hidden whenever the list ends up empty.
     */
    private TextView mTotalText;
    private PopupWindow popupWindowState;


    /**
     * Public so views outside this class can route clicks here; only the settingFlag id is
     * handled, and it opens the approve and reject menu anchored on the clicked view.
     */
    public View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.settingFlag:
                    onPopupButtonClick(v);
                    break;
            }
        }
    };

    public TasksFragment() {

    }

    /**
     * The context argument is not used; the position goes into the arguments bundle so the
     * framework keeps it when it recreates the fragment.
     */
    public static TasksFragment newInstance(int position, Context context) {
        TasksFragment f = new TasksFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the fragment having been built by newInstance, which is where the arguments
        // bundle is set.
        position = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Must exist before getTasks or addDataToList runs further down, since both read the cache
        // through it.
        trans = new Transaction(getActivity());
        rootView = inflater.inflate(R.layout.fragment_task, container, false);


        mTotalText = (TextView) rootView.findViewById(R.id.textView2);


        floatingActionButton = (FloatingActionButton) rootView
                .findViewById(R.id.button_floating_action);
        listView = (ListView) rootView.findViewById(R.id.listview);

        listView.setDivider(getResources().getDrawable(android.R.color.darker_gray));
        listView.setDividerHeight(1);

        floatingActionButton.setColorNormal(getResources().getColor(R.color.actionbar_blue));
        floatingActionButton.setColorPressed(Color.RED);

        ((WorkOrderDetailActivity)getActivity()).getWorkOrderStatus(WorkOrderDetailActivity.workOrderId, floatingActionButton);


        // Only the employee and installer roles get the signing button; every other role hides it
        // and clears its click listener.
        if(WorkOrderDetailActivity.role.equalsIgnoreCase("employee")
                || WorkOrderDetailActivity.role.equalsIgnoreCase("installer")) {
            floatingActionButton.setVisibility(View.VISIBLE);
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SignDialog signDialog = new SignDialog();
                    signDialog.showSignDialog(getActivity(), floatingActionButton);

                }
            });

        } else {
            floatingActionButton.setVisibility(View.GONE);
            floatingActionButton.setOnClickListener(null);
        }

        // When online, the list is drawn only when the callback arrives, because both onSuccess
        // and onFailure for GET_TASKS end in addDataToList. When offline, it is drawn straight
        // from the cache.
        if (Connectivity.isConnected(getActivity())){
            getTasks(WorkOrderDetailActivity.workOrderId, true);
        } else {
            addDataToList();
        }


        return rootView;
    }


    /**
     * Builds every row from the cached task JSON of the current work order, never from a response
     * object, so the online, offline and failure paths look the same. A task with approval_needed
     * 1 and approved 0 goes to the pending section, and every other task goes to the approved
     * section and adds to the total.
     */
    private void addDataToList(){

        int approval_needed = 0;
        float totals = 0.0f;

        ArrayList<Items> items = new ArrayList<>();

        try {

            String workOrderId = WorkOrderDetailActivity.workOrderId;

            String jsonFromDB = "";
            // Rows are formatted by the role in the stored user record, while the button above
            // uses WorkOrderDetailActivity.role.
            String jsonFromUnitDB = trans.getUserResponse();
            UserInfoModel userInfoModel = new Gson().fromJson(jsonFromUnitDB, UserInfoModel.class);
            // Index 0 holds the stored task JSON and index 1 its Last-Modified value, which
            // getTasks reads.
            String[] jsonFromDBMs = trans.getWOTasks(workOrderId);

            if (jsonFromDBMs != null && jsonFromDBMs.length > 0) {
                jsonFromDB = jsonFromDBMs[0];
            }

            // The rows list is filled only after the loop finishes, so any exception while parsing
            // or building rows is caught by the outer handler and leaves it empty, which shows the
            // no-tasks overlay.
            if(jsonFromDB != null) {
                Gson gson = new Gson();
                TaskListModel modelFromDB = gson.fromJson(jsonFromDB, TaskListModel.class);

                ArrayList<Items> itemsApproved = new ArrayList<>();
                ArrayList<Items> itemsPending = new ArrayList<>();

                // Numbering restarts at 1 in each section, so the first approved task and the
                // first pending task are both numbered 1.
                int approvedIndex = 1;
                int pendingIndex = 1;

                for (int index = 0; index < modelFromDB.getData().size(); index++) {
                    String values = "";

                    approval_needed = 0;
                    int approved = 0;

                    // A flag that cannot be read stays 0 and counts as not needing approval, so
                    // the task lands in the approved section.
                    try {
                        approval_needed = modelFromDB.getData().get(index).getApprovalNeeded();
                    } catch (Exception e) {
                    }

                    try {
                        approved = modelFromDB.getData().get(index).getApproved();
                    } catch (Exception e) {
                    }

                    boolean bPendingApproval = approval_needed == 1 && approved == 0;



                    // Pending rows show a role-specific value but never add to the total.
                    if (bPendingApproval) {

                         // For a role other than client, installer or employee, the value text
                         // stays empty and the row is still added.
                         if (userInfoModel.getData().getRole().equalsIgnoreCase("client")) {
                            values = "Total: $" + modelFromDB.getData().get(index).getPrice() + "\n" ;

                        } else if (userInfoModel.getData().getRole().equalsIgnoreCase("installer")) {

                            values = modelFromDB.getData().get(index).getQty() + " x $" + modelFromDB.getData().get(index).getRate() + "\n" ;

                        } else if (userInfoModel.getData().getRole().equalsIgnoreCase("employee")) {

                             values = modelFromDB.getData().get(index).getCost();

                         }

                        itemsPending.add(new EntryItem("" + modelFromDB.getData().get(index).getId(),
                                modelFromDB.getData().get(index).getItem(), modelFromDB.getData().get(index).getDescription(), values, pendingIndex));

                        pendingIndex++;

                    } else {

                         // A price that fails to parse adds nothing to the total, but the row is
                         // still shown.
                         if (userInfoModel.getData().getRole().equalsIgnoreCase("client")) {
                            values = "Total: $" + modelFromDB.getData().get(index).getPrice();
                            try {
                                float clientPrice = Float.parseFloat(modelFromDB.getData().get(index).getPrice());
                                totals = totals + clientPrice;
                            } catch (Exception e){}

                         } else if (userInfoModel.getData().getRole().equalsIgnoreCase("installer")) {
                             // For installers the total uses qty times rate; a null field stays 0.
                             // Example: qty "2" and rate "37.5" add 75.0. If rate fails to parse,
                             // rate stays 0, so the row adds 0.
                             float qty = 0;
                             float rate = 0;
                             values = modelFromDB.getData().get(index).getQty() + " x $" + modelFromDB.getData().get(index).getRate();


                             String strQty = modelFromDB.getData().get(index).getQty();
                             String strRate = modelFromDB.getData().get(index).getRate();

                             try {
                                 if ( strQty!=null)
                                     qty = Float.parseFloat(strQty);

                                 if (strRate!=null)
                                        rate = Float.parseFloat(strRate);
                             } catch (Exception e){}

                             totals = totals + (qty * rate);

                         } else if (userInfoModel.getData().getRole().equalsIgnoreCase("employee")) {
                             // Employees see quantity, rate, cost and client price, but only the
                             // client price goes into the total, as for clients.
                             values = "Tech " + modelFromDB.getData().get(index).getQty() + "@" + modelFromDB.getData().get(index).getRate() + "; TLS $" + modelFromDB.getData().get(index).getCost() + " Client: $" +  modelFromDB.getData().get(index).getPrice();
                             try {
                                 float clientPrice = Float.parseFloat(modelFromDB.getData().get(index).getPrice());

                                 totals = totals + clientPrice;
                             } catch (Exception e){}
                         }


                        itemsApproved.add(new EntryItem("" + modelFromDB.getData().get(index).getId(),
                                modelFromDB.getData().get(index).getItem(), modelFromDB.getData().get(index).getDescription(), values, approvedIndex));

                        approvedIndex ++;


                    }
                }



                // Plain float concatenation, so a total of 75 shows as "$75.0" with no currency
                // formatting.
                mTotalText.setText("$" + totals);


                // The approved section always comes before the pending one, and each header is
                // added only when its section has rows.
                if (itemsApproved.size() > 0) {
                    items.add(new SectionItem("Approved Tasks"));
                    items.addAll(itemsApproved);
                }

                if (itemsPending.size() > 0) {
                    items.add(new SectionItem("Pending Approval"));
                    items.addAll(itemsPending);
                }

                // A new adapter is set on every call, so each refresh rebuilds the whole list and
                // does not update rows in place.
                TasksAdapter adapter = new TasksAdapter(getActivity(), this, items);
                listView.setAdapter(adapter);


            }
        } catch (Exception e) {
            Log.d("TaskFragment", "Error: " + e.getMessage());
        }


        // This runs from network callbacks, which can arrive after the fragment has left its
        // activity, so the view work is skipped when there is no activity.
        if (rootView != null && getActivity() != null) {
            String message = getResources().getString(R.string.no_tasks);
            FrameLayout error_frame = (FrameLayout) rootView.findViewById(R.id.overlayed);

            // items is never null here; it is empty when nothing is cached, when parsing failed,
            // or when the work order has no tasks.
            if (items == null || items.isEmpty()) {
                ((WorkOrderDetailActivity)getActivity()).showFragmentError(message, error_frame);
                listView.setVisibility(View.GONE);
                mTotalText.setVisibility(View.GONE);
            } else {
                error_frame.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                mTotalText.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * The anchor view's tag must be an EntryItem whose docId is the task id. Actions are matched
     * on menu item titles: APPROVE sends "1", REJECT sends "0", and any other title sends nothing.
     */
    public void onPopupButtonClick(View button) {
        PopupMenu popup = new PopupMenu(getActivity(), button);
        popup.getMenuInflater().inflate(R.menu.task_popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                EntryItem task = (EntryItem)button.getTag();

                if (item.getTitle().equals("APPROVE"))
                    sendApproval(WorkOrderDetailActivity.workOrderId, task.docId, "1");
                else if (item.getTitle().equals("REJECT")) {
                    sendApproval(WorkOrderDetailActivity.workOrderId, task.docId, "0");
                }

                return true;
            }
        });
        popup.show();
    }


    /**
     * Returns a focusable popup, sized to its content, that lists nameList through MenuTopAdapter;
     * it is not shown here, so the caller must show it.
     */
    public PopupWindow popupWindow(ArrayList<String> nameList) {

        PopupWindow popupWindow = new PopupWindow(getActivity().getBaseContext());

        ListView listView = new ListView(getActivity().getBaseContext());
        listView.setDivider(null);
        popupWindow.setFocusable(true);

        MenuTopAdapter adapter = new MenuTopAdapter(getActivity().getBaseContext(), nameList);

        listView.setAdapter(adapter);

        listView.setSelector(getResources().getDrawable(R.drawable.hover_selector_blue));

        popupWindow.setFocusable(true);
        popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        return popupWindow;
    }


    /**
     * The auth token comes from the stored login response. The signature is built from the method,
     * URI, parameter and timestamp held in the shared CustomHeader singleton, hashed with MD5, and
     * sent as token:timestamp:hash. sendApproval writes the same singleton, so every field has to
     * be set before the request is created.
     */
    void getTasks(String workorderId, boolean sendLastModified) {
        String jsonFromLoginDB = trans.getLoginResponse();
        PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB, PostAuthTokenModel.class);

        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
        CustomHeader.header.setMethod("GET");

        // The path uses the static workOrderId rather than the workorderId argument; every call
        // site passes that same static value.
        String uri = "/api/1/workorder/" + WorkOrderDetailActivity.workOrderId + "/task";
        CustomHeader.header.setUri(uri);


        String timeStamp = CustomHeader.header.getTimestamp();

        // Set to empty for the GET so an "approved=..." parameter left by an earlier sendApproval
        // is not signed into this request.
        CustomHeader.header.setParameter("");
        String signature = CustomHeader.header.getSignature(timeStamp);
        signature = ConvertStringToMD5.getMd5Hash(signature);

        String authorization = CustomHeader.header.getToken() + ":" + timeStamp + ":"
                + signature;
        CustomHeader.header.setxAuthorization(authorization);

        String lastModified = "";

        // On normal loads the cached Last-Modified is sent so the server can skip an unchanged
        // list. After an approval, false is passed so a fresh list is always requested. Any
        // failure of this request falls back to the cache in onFailure.
        if (sendLastModified) {

            String[] jsonFromDBMs = trans.getWOTasks(workorderId);
            if (jsonFromDBMs != null && jsonFromDBMs.length > 0) {
                lastModified = jsonFromDBMs[1];
            }

            // A cached row with no timestamp still sends an empty header value rather than null.
            if (lastModified == null)
                lastModified = "";
        }

        CustomHeader.header.setIfModifiedSince(lastModified);

        ((BaseActivity) getActivity()).getRestAdaptor().create(RestService.class).getTasks(workorderId, new MyCallback<>(
                getActivity(), this, true, null, GlobalVariables.SERVICE_MODE.GET_TASKS
        ));
    }


    @Override
    public void onFailure(RetrofitError e, GlobalVariables.SERVICE_MODE mode) {
        String error = UtilitySingleton.getInstance(getActivity()).getResponse(e.getResponse());
        try {
            switch (mode) {
                // A GET_TASKS failure always redraws from the cache and returns early, so the
                // network alert below is only reached by other modes, here the approval post.
                case GET_TASKS:
                    addDataToList();
                    return;

                default:
                    if (error != null) {
                        JSONObject jsonObject = new JSONObject(error);
                        String message = jsonObject.getString("message");
                        if (jsonObject.has("code")) {
                            int code = jsonObject.getInt("code");
                        }


                    }
                    break;
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // After a failed approval, the list is redrawn from the cache, so the task keeps its
        // earlier state.
        addDataToList();

         // The kind of failure is read from the exception text: EOFException shows nothing, and
         // host, timeout, SSL and connect errors show the no-network alert.
         if (e.toString().contains("java.io.EOFException")) {

         } else if (e.toString().contains("java.net.UnknownHostException")
                ||e.toString().contains("java.net.SocketTimeoutException")
                 ||e.toString().contains("javax.net.ssl.SSLException")
                 ||e.toString().contains("java.net.ConnectException")) {
            UtilityDialog.openAlert(getActivity(), getResources().getString(R.string.newrok_failure),
                     getResources().getString(R.string.check_internet));
         }

    }


    @Override
    public void onSuccess(Object model, Response response, GlobalVariables.SERVICE_MODE mode) {
        // The model is serialized back to JSON and stored together with the response's
        // Last-Modified, then drawn from the store, so the cache is the only source the list is
        // drawn from.
        switch (mode) {
            case GET_TASKS:
                TaskListModel taskModel = (TaskListModel) model;
                String jsonString = new GsonBuilder().setPrettyPrinting().create()
                        .toJson(taskModel);
                System.out.println("json String ==> " + jsonString);

                String lastModified = UtilitySingleton.getLastModified(response);
                trans.insertWOTasks(WorkOrderDetailActivity.workOrderId, jsonString, lastModified);
                addDataToList();
                break;

            // A successful approval triggers a full refetch with no If-Modified-Since, so the task
            // moves to its new section.
            case POST_TASK_APPROVAL:

                getTasks(WorkOrderDetailActivity.workOrderId, false);
                break;
        }
    }

    /**
     * Signs the request the same way as getTasks, but with POST, the task URI and "approved=" plus
     * the value in the signature. The value is "1" or "0" from the popup, and it is also sent as
     * the request's approved field.
     */
    private void sendApproval(String workOrderId, String taskId,String approved) {
        String jsonFromLoginDB = trans.getLoginResponse();
        PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB, PostAuthTokenModel.class);

        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
        CustomHeader.header.setMethod("POST");
        String uri = "/api/1/workorder/" + workOrderId + "/task/" + taskId;
        CustomHeader.header.setUri(uri);


        String timeStamp = CustomHeader.header.getTimestamp();

        String parameter = "approved=" + approved;

        CustomHeader.header.setParameter(parameter);
        String signature = CustomHeader.header.getSignature(timeStamp);
        signature = ConvertStringToMD5.getMd5Hash(signature);

        String authorization = CustomHeader.header.getToken() + ":" + timeStamp + ":"
                + signature;
        CustomHeader.header.setxAuthorization(authorization);

        ((BaseActivity) getActivity()).getRestAdaptor().create(RestService.class).postTasks(workOrderId, taskId,
                approved, new MyCallback<>(
                        getActivity(), this, true, null, GlobalVariables.SERVICE_MODE.POST_TASK_APPROVAL
                ));
    }

    /**
     * Called by the activity to refresh the work order status on the signing button; any
     * exception, such as the fragment no longer having an activity, is swallowed.
     */
    @Override
    public void updateSignUp() {
        try {
            ((WorkOrderDetailActivity) getActivity()).getWorkOrderStatus(WorkOrderDetailActivity.workOrderId, floatingActionButton);
        } catch (Exception e){}
    }

}
