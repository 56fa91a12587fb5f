/*
 * Builds a work order's invoice tab from the local cache in Transaction, first refreshing that
 * cache over the network when the device is online. The details request's response is stored and
 * then read back by setData. setData uses the cached ready-to-invoice flag, the cached signature
 * and the cached question answers to choose between an invoice panel and a grey panel.
 * addDataToList turns the cached tasks into approved and pending sections with a role-specific
 * running total. Submitting opens a dialog for an invoice number and posts it in a request signed
 * through the shared CustomHeader.header, and onSuccess and onFailure tell the two requests apart
 * by service mode. The work order id and user role are read from static fields of
 * WorkOrderDetailActivity.
 */
package net.rallalia.mobi.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.adapter.TasksAdapter;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.EntryItem;
import net.rallalia.mobi.model.GetSignatureModel;
import net.rallalia.mobi.model.InvoiceModel;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.QuestionModel;
import net.rallalia.mobi.model.SectionItem;
import net.rallalia.mobi.model.TaskListModel;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.model.WO_DetailsModel;
import net.rallalia.mobi.utils.Connectivity;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.SignDialog;
import net.rallalia.mobi.utils.UtilityDialog;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Both network requests report back to this same object, so onSuccess and onFailure switch on the
 * SERVICE_MODE given to each MyCallback (WO_DETAILS for details, INVOICE for submission).
 */
public class InvoiceFragment extends Fragment implements RestCallback, View.OnClickListener, WorkOrderDetailActivity.UpdateFragmentListener {

    /**
     * mInvoiceNumber is filled from the dialog just before submitInvoice runs; workOrderId is
     * copied from the activity in setData and is the id passed to the invoice call.
     */
    private String mInvoiceNumber, workOrderId;
    /**
     * The fragment argument holding the fragment's position.
     */
    private static final String ARG_POSITION = "position";
    private static boolean isSignOn = false;
    private FloatingActionButton floatingActionButton;

    /**
     * Copied from the cached work order details in setData; onClick opens the invoice dialog only
     * while invoiceAdded is 0 and readyToInvoice is 1.
     */
    private int invoiceAdded, readyToInvoice;

    /**
     * Sum shown in the total text, reset to 0 and rebuilt on every addDataToList pass.
     */
    private float totalValues;
    private View rootView;

    /**
     * Kept from onCreateView so the network callbacks can call setData again with the same
     * arguments.
     */
    private ViewGroup container;
    private LayoutInflater inflater;

    /**
     * Created in onCreateView; every cache read and write goes through it, so setData, getDetails
     * and the callbacks all rely on onCreateView having run first.
     */
    private Transaction trans;
    /**
     * Held in a field so either callback of the invoice request can dismiss it.
     */
    private Dialog invoiceDialog;
    /**
     * Set after one EOFException retry of the details request and cleared on any successful
     * details response, so at most one retry happens in a row.
     */
    private boolean eofRetried;

    /**
     * Returns a new instance of this fragment for the given position.
     */
    public static InvoiceFragment newInstance(int position) {
        // The position is stored in the arguments bundle and read back in onCreate, which calls
        // getInt on getArguments(); an instance made without this factory has no bundle there, so
        // onCreate would fail.
        InvoiceFragment fragment = new InvoiceFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    public InvoiceFragment() {
    }

    private int position;
    private ListView listView;
    private TextView submit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt(ARG_POSITION);
    }

    /**
     * Runs on every resume so the floating button's state follows the work order status; the
     * button is whichever one setData picked last.
     */
    public void onResume() {
        ((WorkOrderDetailActivity) getActivity()).getWorkOrderStatus(WorkOrderDetailActivity.workOrderId, floatingActionButton);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must exist before the branch below, because both getDetails and setData read the cache
        // through it.
        trans = new Transaction(getActivity());
        this.inflater = inflater;
        this.container = container;
        rootView = inflater.inflate(R.layout.invoice, container, false);

        // Initial lookup only; setData replaces this reference with the button inside whichever
        // panel it shows.
        floatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.button_floating_action);

		// Online, the page is built later from onSuccess or onFailure after the details request;
		// offline, it is built from the cache straight away.
		if (Connectivity.isConnected(getActivity()))
			getDetails();
		else
			setData(inflater, container);
		return rootView;
    }

    /**
     * Reads the cached details JSON for the current work order. No cached row leaves the string
     * empty, which takes the no-invoice error branch; an empty row does the same. Any exception
     * while building ends in the toast below, leaving whatever views were already set up.
     */
    private void setData(LayoutInflater inflater, ViewGroup container) {
        ArrayList<Items> lstValues = new ArrayList<Items>();

        workOrderId = WorkOrderDetailActivity.workOrderId;
        FrameLayout invoiceFrame = (FrameLayout) rootView.findViewById(R.id.rootView1);
        FrameLayout greyFrame = (FrameLayout) rootView.findViewById(R.id.rootView2);

        try {
            // Worked out first; it is false whenever no signature is cached, which forces the grey
            // panel.
            boolean questionsAnswered = checkQuestionsAnswered();

            String jsonFromDB = "";
            String[] jsonFromDBMs = trans.getWO_DetailsModel(workOrderId);
            if (jsonFromDBMs != null && jsonFromDBMs.length > 0) {
                jsonFromDB = jsonFromDBMs[0];
            }
            if (jsonFromDB != null) {
                if (jsonFromDB.length() > 0) {
                    WO_DetailsModel modelFromDB = new Gson().fromJson(jsonFromDB, WO_DetailsModel.class);
                    if (modelFromDB.getData() != null) {
                        LogUtils.v("Log : "+modelFromDB.getData().getId());
//Set Data to Invoice Fragment
                        // Invoice Added
                        invoiceAdded = modelFromDB.getData().getInvoiceAdded();
                        // Ready to Invoice
                        readyToInvoice = modelFromDB.getData().getReadyToInvoice();
                        // The invoice panel needs both the cached flag and all questions answered,
                        // e.g. readyToInvoice 1 with one blank answer still shows the grey panel.
                        if (readyToInvoice == 1 && questionsAnswered) {

                            mTotalText = (TextView) invoiceFrame.findViewById(R.id.textView2);

                            mSubmit = (TextView) invoiceFrame.findViewById(R.id.submitText);
                            mSubmit.setOnClickListener(this);


                            // Ready to Invoice
                            if (invoiceAdded == 0 && readyToInvoice == 1) {

                                mSubmit.setBackgroundResource(R.color.actionbar_blue);
                                mSubmit.setText("SUBMIT INVOICE");
                            } else {
                                mSubmit.setBackgroundResource(R.color.hover_green);
                                mSubmit.setText("SUBMITTED");
                                mSubmit.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_done, 0, 0, 0);
                                mSubmit.setOnClickListener(null);


                            }


                            listView = (ListView) invoiceFrame.findViewById(R.id.listview);
                            listView.setDivider(getResources().getDrawable(android.R.color.darker_gray));
                            listView.setDividerHeight(1);


                            // The reference is switched to the button inside the invoice frame, so
                            // the later role check and status refresh act on the visible button.
                            floatingActionButton = (FloatingActionButton) invoiceFrame.findViewById(R.id.button_floating_action);

                            floatingActionButton.setColorNormal(getResources().getColor(R.color.actionbar_blue));

                            floatingActionButton.setColorPressed(Color.RED);
                            floatingActionButton.setOnClickListener(this);
                            // Must come after mTotalText and listView are looked up above, because
                            // addDataToList writes to both.
                            addDataToList();

                            invoiceFrame.setVisibility(View.VISIBLE);
                            greyFrame.setVisibility(View.GONE);
                        } else {
                            // The grey panel has its own button id; the listener set here is
                            // replaced by the sign-dialog listener further down.
                            floatingActionButton = (FloatingActionButton) greyFrame.findViewById(R.id.button_floating_action_grey);
                            floatingActionButton.setColorNormal(getResources().getColor(R.color.actionbar_blue));
                            floatingActionButton.setColorPressed(Color.RED);
                            floatingActionButton.setOnClickListener(this);
                            invoiceFrame.setVisibility(View.GONE);
                            greyFrame.setVisibility(View.VISIBLE);
                        }
                    }

                }else{
                    String message = getResources().getString(R.string.no_invoice);
                    FrameLayout error_frame = (FrameLayout) rootView.findViewById(R.id.overlayed);
                    ViewGroup view = (ViewGroup) rootView.findViewById(R.id.rl_listview);

                    ((WorkOrderDetailActivity) getActivity()).showFragmentError(message, error_frame);

                    if (view != null) view.setVisibility(View.GONE);
                    TextView submitText = (TextView) rootView.findViewById(R.id.submitText);
                    if (submitText != null) submitText.setVisibility(View.GONE);
                    TextView textView2 = (TextView) rootView.findViewById(R.id.textView2);
                    if (textView2 != null) textView2.setVisibility(View.GONE);
                }
            }



            // Shown only for the employee and installer roles, compared ignoring case. The status
            // refresh then runs on it, and its listener is replaced by one that always opens the
            // sign dialog, whichever panel it belongs to.
            if (floatingActionButton != null) {
                if (WorkOrderDetailActivity.role.equalsIgnoreCase("employee")
                        || WorkOrderDetailActivity.role.equalsIgnoreCase("installer")) {

                    floatingActionButton.setVisibility(View.VISIBLE);
                } else {
                    floatingActionButton.setVisibility(View.GONE);
                }

                ((WorkOrderDetailActivity) getActivity()).getWorkOrderStatus(WorkOrderDetailActivity.workOrderId, floatingActionButton);
                floatingActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SignDialog signDialog = new SignDialog();
                        signDialog.showSignDialog(getActivity(), floatingActionButton);
                    }
                });
            }

        } catch (Exception e) {
            // The page stays as far as it was built, and the user is told.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "Some error has occured", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Splits cached tasks into approved and pending, numbering each section from 1 with its own
     * counter (j and k). A task is pending only when approval_needed is 1 and approved is 0; a
     * getter that throws leaves its flag at 0, so that task counts as approved. Only approved
     * tasks add to the total, e.g. a client with approved prices "10" and "5.5" gets 15.5. Unknown
     * roles get empty text and add nothing.
     */
    private void addDataToList() {
        ArrayList<Items> lstValues = new ArrayList<Items>();
        // The total is rebuilt from the task list every time
        totalValues = 0;

        String workOrderId = WorkOrderDetailActivity.workOrderId;

        String jsonFromUnitDB = trans.getUserResponse();
        // The user's role decides each line's text and how it is totalled; it is read from the
        // cached user response, not from the activity's role field.
        UserInfoModel userInfoModel = new Gson().fromJson(jsonFromUnitDB, UserInfoModel.class);
        String jsonFromDB = "";
        String[] jsonFromDBMs = trans.getWOTasks(workOrderId);
        if (jsonFromDBMs != null && jsonFromDBMs.length > 0) {
            jsonFromDB = jsonFromDBMs[0];
        }
        if (jsonFromDB != null && jsonFromDB.length() > 0) {
            TaskListModel modelFromDB = new Gson().fromJson(jsonFromDB, TaskListModel.class);
            ArrayList<Items> itemsApproved = new ArrayList<Items>();
            ArrayList<Items> itemsPending = new ArrayList<Items>();

            int j=1,k=1;
            for (int i = 0; i < modelFromDB.getData().size(); i++) {
                boolean bPendingApproval = false;
                String values = "";

                int approval_needed = 0;

                try{
                    approval_needed = modelFromDB.getData().get(i).getApprovalNeeded();
                }catch (Exception e){

                }
                int approved = 0;

                try{
                    approved = modelFromDB.getData().get(i).getApproved();
                }catch (Exception e){

                }
                if(approval_needed==1 && approved == 0){
                    bPendingApproval=true;
                }

                if(bPendingApproval==false)
                {
                if (userInfoModel.getData().getRole().equalsIgnoreCase("client")) {
                    // Clients and employees are totalled by price; an unparsable or missing price
                    // adds nothing, because the parse exception is swallowed.
                    values = "Total: $" + modelFromDB.getData().get(i).getPrice();

                    try {
                        totalValues = totalValues + Float.parseFloat(modelFromDB.getData().get(i).getPrice());
                    } catch (Exception ex) {
                    }

                } else if (userInfoModel.getData().getRole().equalsIgnoreCase("installer")) {
                    // Installers are totalled as quantity times rate, e.g. qty "2" and rate "15.5"
                    // add 31.0. A null or unparsable quantity or rate counts as 0.
                    values = modelFromDB.getData().get(i).getQty() + " x $" + modelFromDB.getData().get(i).getRate();
                    float qtyVal = 0, rateValue = 0;
                    String qty = modelFromDB.getData().get(i).getQty();
                    String rate = modelFromDB.getData().get(i).getRate();
                    try {
                        if (qty != null)
                            qtyVal = Float.parseFloat(qty);
                        if (rate != null)
                            rateValue = Float.parseFloat(rate);
                    } catch (Exception ex) {
                    }
                    totalValues += qtyVal * rateValue;
                } else if (userInfoModel.getData().getRole().equalsIgnoreCase("employee")) {
                    // Employees see the tech quantity and rate, cost and client price on one line,
                    // e.g. "Tech 2@15; TLS $20 Client: $40".
                    values = "Tech " + modelFromDB.getData().get(i).getQty() + "@" + modelFromDB.getData().get(i).getRate() + "; " + "TLS $" + modelFromDB.getData().get(i).getCost() + " Client: $" + modelFromDB.getData().get(i).getPrice();
                    try {
                        totalValues = totalValues + Float.parseFloat(modelFromDB.getData().get(i).getPrice());
                    } catch (Exception ex) {
                    }
                }


                itemsApproved.add(new EntryItem(modelFromDB.getData().get(i).getItem(), modelFromDB.getData().get(i).getDescription(), values, j));
                j++;


            } else{

                // Pending lines show the same values without adding to the total; employees see
                // only the cost.
                if (userInfoModel.getData().getRole().equalsIgnoreCase("client")) {
                    values = "Total: $" + modelFromDB.getData().get(i).getPrice()+ "\n";
                } else if (userInfoModel.getData().getRole().equalsIgnoreCase("installer")) {
                    values = modelFromDB.getData().get(i).getQty() + " x $" + modelFromDB.getData().get(i).getRate()+ "\n";
                } else if (userInfoModel.getData().getRole().equalsIgnoreCase("employee")) {
                    values =  modelFromDB.getData().get(i).getCost();
                }

                itemsPending.add(new EntryItem( modelFromDB.getData().get(i).getItem(), modelFromDB.getData().get(i).getDescription(), values, k));
                k++;
                }
            }

            // Float concatenation always prints a decimal part, e.g. a total of 20 shows as
            // "$20.0".
            mTotalText.setText("$" + totalValues);

            // A section header is added only when its section has items, and approved tasks always
            // come first.
            if (itemsApproved.size() > 0) {
                lstValues.add(new SectionItem("Approved Tasks"));
                lstValues.addAll(itemsApproved);
            }

            if (itemsPending.size() > 0) {
                lstValues.add(new SectionItem("Pending Approval"));
                lstValues.addAll(itemsPending);
            }
            TasksAdapter adapter = new TasksAdapter(getActivity(), null, lstValues);
            listView.setAdapter(adapter);
        }
        // An empty list, including when no tasks are cached, shows the no-invoice overlay and
        // hides the list, submit button and total; otherwise the overlay is hidden and those views
        // are shown again.
        if (rootView != null) {
            String message = getResources().getString(R.string.no_invoice);
            FrameLayout error_frame = (FrameLayout) rootView.findViewById(R.id.overlayed);

            if (lstValues == null || lstValues.isEmpty()) {

                ((WorkOrderDetailActivity) getActivity()).showFragmentError(message, error_frame);

                if (listView != null) listView.setVisibility(View.GONE);
                TextView submitText = (TextView) rootView.findViewById(R.id.submitText);
                if (submitText != null) submitText.setVisibility(View.GONE);
                TextView textView2 = (TextView) rootView.findViewById(R.id.textView2);
                if (textView2 != null) textView2.setVisibility(View.GONE);
            } else {
                error_frame.setVisibility(View.GONE);
                if (listView != null) listView.setVisibility(View.VISIBLE);
                TextView submitText = (TextView) rootView.findViewById(R.id.submitText);
                if (submitText != null) submitText.setVisibility(View.VISIBLE);
                TextView textView2 = (TextView) rootView.findViewById(R.id.textView2);
                if (textView2 != null) textView2.setVisibility(View.VISIBLE);
            }
        }

    }

    private TextView mSubmit;
    private TextView mTotalText;

    /**
     * Back cancels the dialog but touching outside does not. Accept with blank or whitespace-only
     * input shows a toast and keeps the dialog open; otherwise it starts the request, and the
     * dialog is dismissed only by the request's success or failure callback.
     */
    private void showInvoiceDialog() {
        invoiceDialog = new Dialog(getActivity());
        invoiceDialog.setCancelable(true);
        invoiceDialog.setCanceledOnTouchOutside(false);
        invoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        invoiceDialog.setContentView(R.layout.inflate_dialog_invoice);

        final Dialog dialog = invoiceDialog;
        final EditText editText = (EditText) dialog.findViewById(R.id.editText_signeeName);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.textview_cancel);
        final TextView tvAccept = (TextView) dialog.findViewById(R.id.textview_submit);
        ViewGroup dlg_main = (ViewGroup)dialog.findViewById(R.id.dlg_main);

        UtilitySingleton.getInstance(getActivity()).setupUI(getActivity(), dialog, dlg_main);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInvoiceNumber = editText.getText().toString();
                if (mInvoiceNumber.trim().equals("")) {
                    String message = getResources().getString(R.string.no_invoice_number);
                    Toast.makeText(InvoiceFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                } else {

                    submitInvoice();


                }
            }
        });
        dialog.show();
    }

    /**
     * Configures the shared header for a signed POST to the work order's invoice endpoint. The
     * token comes from the cached login response; method, URI and parameter are all set on the
     * header before getSignature(timeStamp) is called. The signature is then MD5-hashed and sent
     * as token:timestamp:hash, the same steps getDetails uses for GET.
     */
    private void submitInvoice() {
        String jsonFromLoginDB = trans.getLoginResponse();
        PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB, PostAuthTokenModel.class);

        CustomHeader.header = CustomHeader.getInstance();

        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
        CustomHeader.header.setMethod("POST");
        String uri = "/api/1/workorder/" + WorkOrderDetailActivity.workOrderId + "/invoice";
        CustomHeader.header.setUri(uri);
        String timeStamp = CustomHeader.header.getTimestamp();

        String parameter = "";
        // The dialog already rejects blank input, so this normally sends invoice_number with the
        // typed value, untrimmed.
        if (mInvoiceNumber.length() > 0) {
            parameter = "invoice_number=" + mInvoiceNumber;
        }
        CustomHeader.header.setParameter(parameter);

        String signature = CustomHeader.header.getSignature(timeStamp);

        signature = ConvertStringToMD5.getMd5Hash(signature);

        String authorization = CustomHeader.header.getToken() + ":" + timeStamp + ":" + signature;
        CustomHeader.header.setxAuthorization(authorization);

        ((BaseActivity) getActivity()).getRestAdaptor().create(RestService.class)
                .getInvoice(workOrderId,mInvoiceNumber , new MyCallback<InvoiceModel>(getActivity(), this, true,
                        null, GlobalVariables.SERVICE_MODE.INVOICE));
    }

    /**
     * Only reached for listeners set to this fragment: the submit text and the invoice-panel
     * floating button before its listener is replaced in setData.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submitText:
                if (invoiceAdded == 0 && readyToInvoice == 1) {
                    showInvoiceDialog();
                }
                break;
            case R.id.button_floating_action:
                SignDialog signDialog = new SignDialog();
                signDialog.showSignDialog(getActivity(), floatingActionButton);
                break;
        }
    }

    /**
     * INVOICE failures alert the user and close the dialog, so the submit button can be tapped
     * again. WO_DETAILS failures rebuild the page from cache, then may retry or warn about the
     * network.
     */
    @Override
    public void onFailure(RetrofitError e, GlobalVariables.SERVICE_MODE mode) {
        switch (mode){
            case INVOICE:
                fails(e);

                if (invoiceDialog != null) invoiceDialog.dismiss();
                break;

            case WO_DETAILS:
                // setData runs before the error body is parsed, so a body that is not JSON still
                // leaves the cached page built; the parse exception is only printed.
                String error = UtilitySingleton.getInstance(getActivity()).getResponse(e.getResponse());


                try {
                    // On a failed details request the tab is rebuilt from whatever is already
                    // cached.
                    setData(inflater, container);
                    if (error != null) {
                        JSONObject jsonObject = new JSONObject(error);
                        String message = jsonObject.getString("message");
                        if (jsonObject.has("code")) {
                            int code = jsonObject.getInt("code");
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // A first EOFException requests the details again; a second one in a row and
                // network-type errors show the connectivity alert instead.
                if (e.toString().contains("java.io.EOFException") && !eofRetried) {
                    eofRetried = true;
                    getDetails();
                } else if (e.toString().contains("java.net.UnknownHostException")
                        || e.toString().contains("java.io.EOFException")
                        || e.toString().contains("java.net.SocketTimeoutException")
                        || e.toString().contains("javax.net.ssl.SSLException")
                        || e.toString().contains("java.net.ConnectException")) {
                    UtilityDialog.openAlert(getActivity(), getResources().getString(R.string.newrok_failure), getResources().getString(R.string.check_internet));
                }
                break;

        }
    }


    /**
     * INVOICE success marks the button as submitted in place without reloading the details, and
     * removes its listener. WO_DETAILS success caches the details and rebuilds the page from them.
     */
    @Override
    public void onSuccess(Object model, Response response, GlobalVariables.SERVICE_MODE mode) {
        switch (mode){
            case INVOICE:
                InvoiceModel invoiceModel = (InvoiceModel) model;

                mSubmit.setBackgroundResource(R.color.hover_green);
                mSubmit.setText("SUBMITTED");
                mSubmit.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_done, 0, 0, 0);
                mSubmit.setOnClickListener(null);

                if(invoiceDialog != null) invoiceDialog.dismiss();
                break;
            case WO_DETAILS:
                // Cleared on any successful details response, so a later EOFException gets a retry
                // again.
                eofRetried = false;
                try {

                    WO_DetailsModel woDetailsModel = (WO_DetailsModel) model;
                    // Only a response whose code equals HTTP_STATUS_OK is cached and shown; any
                    // other code leaves the page as it was, and exceptions here are swallowed.
                    if (woDetailsModel.getCode().equals(GlobalVariables.HTTP_STATUS_OK)) {

                        LogUtils.v("Response", "" + woDetailsModel.getData());

                        System.out.println("Done");
                        String lastModified = UtilitySingleton.getLastModified(response);
                        String jsonString = new GsonBuilder().setPrettyPrinting().create().toJson(woDetailsModel);

                        System.out.println("json String ==> " + jsonString);

                        // Stored as pretty-printed JSON together with the response's Last-Modified
                        // value; setData reads it back straight away.
                        trans.insertWODetails(WorkOrderDetailActivity.workOrderId, jsonString, lastModified);
                        setData(inflater,container);


                    }
                }catch (Exception e){}
                break;
        }
    }

    /**
     * Shows the server's message only when the error body is JSON with a "code" that is not
     * HTTP_NOT_MODIFIED; a body without "code" shows nothing. Network-type exceptions then show
     * the connectivity alert, and an EOFException shows nothing here.
     */
    void fails(RetrofitError e){
        String error = UtilitySingleton.getInstance(getActivity()).getResponse(e.getResponse());
        if (error!=null){
            try {
                JSONObject jsonObject = new JSONObject(error);
                String message = jsonObject.getString("message");
                if(jsonObject.has("code")){
                    int code = jsonObject.getInt("code");
                    if(code != GlobalVariables.HTTP_NOT_MODIFIED) UtilityDialog.openAlert(getActivity(), "Failure", message);
                }

            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        if(e.toString().contains("java.io.EOFException")){
        }else if(e.toString().contains("java.net.UnknownHostException")
                || e.toString().contains("java.net.SocketTimeoutException")
                || e.toString().contains("javax.net.ssl.SSLException")
                || e.toString().contains("java.net.ConnectException")){
            UtilityDialog.openAlert(getActivity(), getResources().getString(R.string.newrok_failure), getResources().getString(R.string.check_internet));
        }
    }

    /**
     * Builds a signed GET for the work order's basic details with an empty parameter and an empty
     * If-Modified-Since value. The result arrives in onSuccess or onFailure as WO_DETAILS.
     */
    void getDetails(){
        String jsonFromLoginDB = trans.getLoginResponse();
        PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB, PostAuthTokenModel.class);

        CustomHeader.header = CustomHeader.getInstance();

        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());

        CustomHeader.header.setMethod("GET");

        String uri = "/api/1/workorder/" + WorkOrderDetailActivity.workOrderId + "/basic";
        CustomHeader.header.setUri(uri);

        String timeStamp = CustomHeader.header.getTimestamp();

        String parameter = "";
        CustomHeader.header.setParameter(parameter);

        String signature = CustomHeader.header.getSignature(timeStamp);

        signature = ConvertStringToMD5.getMd5Hash(signature);

        String authorization = CustomHeader.header.getToken() + ":" + timeStamp + ":" + signature;
        CustomHeader.header.setxAuthorization(authorization);

        String lastModified = "";
        CustomHeader.header.setIfModifiedSince(lastModified);

        ((BaseActivity) getActivity()).getRestAdaptor().create(RestService.class)
                .getDetails(WorkOrderDetailActivity.workOrderId, new MyCallback<WO_DetailsModel>(getActivity(), this, true,
                        null, GlobalVariables.SERVICE_MODE.WO_DETAILS));
    }

    /**
     * Called through WorkOrderDetailActivity.UpdateFragmentListener to refresh the floating
     * button's status; any exception, such as from a null activity, is swallowed.
     */
    @Override
    public void updateSignUp() {
        try {
            ((WorkOrderDetailActivity) getActivity()).getWorkOrderStatus(WorkOrderDetailActivity.workOrderId, floatingActionButton);

        } catch (Exception ex) {

        }
    }

    /**
     * Returns true only when a signature is cached and the cached question list is non-empty with
     * every answer non-empty. Answers "yes" then "" give false at the second item; no cached
     * questions or an empty list also give false.
     */
    private boolean checkQuestionsAnswered() {
        boolean allAnswered = false;
        String signatureValue = getSignature();
        if (signatureValue.length() == 0) {
            return allAnswered;
        }

        String workOrderId = WorkOrderDetailActivity.workOrderId;
        String jsonFromDB = "";
        String[] jsonFromDBMs = trans.getQuestions(workOrderId);

        if (jsonFromDBMs != null && jsonFromDBMs.length > 0) {
            jsonFromDB = jsonFromDBMs[0];
        }


        if (jsonFromDB.length() > 0) {
            QuestionModel modelFromDB = new Gson().fromJson(jsonFromDB, QuestionModel.class);
            List<QuestionModel.Datum> questionList = modelFromDB.getData();
            int len = questionList.size();
            for (int i = 0; i < len; i++) {
                if (questionList.get(i).getAnswer().length() == 0) {
                    allAnswered = false;
                    break;
                } else {
                    allAnswered = true;
                }
            }
        }
        return allAnswered;
    }

    /**
     * Returns the cached signature's file data, or "" when no row is cached, the model has no
     * data, the file data is empty, or parsing throws.
     */
    private String getSignature() {
        String workOrderId = WorkOrderDetailActivity.workOrderId;
        String jsonFromDB = "";
        String[] jsonMS = trans.getSignature(workOrderId);
        if (jsonMS != null && jsonMS.length > 0) {
            jsonFromDB = jsonMS[0];
        }

        String signatureData = "";
        try {


            if (jsonFromDB.length() > 0) {
                Gson gson = new Gson();
                GetSignatureModel modelFromDB = gson.fromJson(jsonFromDB, GetSignatureModel.class);
                if (modelFromDB.getData() != null && modelFromDB.getData().getFiledata().length() > 0) {
                    signatureData = modelFromDB.getData().getFiledata();
                }
            }
        } catch (Exception ex) {

        }
        return signatureData;
    }
}
