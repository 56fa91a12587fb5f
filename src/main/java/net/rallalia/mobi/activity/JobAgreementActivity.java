/*
 * Shows a bid agreement page loaded from a bundled HTML asset and lets the user accept or refuse
 * the job whose id was saved in shared preferences, posting that choice to the job endpoint. On
 * create, setData reads the cached job list from the local Transaction store and keeps only the
 * matching job. A click goes through getBit; its JOB_STATUS success colors the chosen button and
 * calls getJobs, whose AVAILABLE_JOBS success replaces the cached job list and closes the screen.
 * Both requests fill the shared CustomHeader singleton with the stored login token before sending,
 * and every failure is handled by fails.
 */
package net.rallalia.mobi.activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.AvailableJobsModel;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.UtilityDialog;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class JobAgreementActivity extends BaseActivity implements RestCallback, View.OnClickListener {

    private WebView webViewAgreement;
    Transaction trans;
    private Dialog showAgrementDlg;
    AvailableJobsModel availableModel;
    /**
     * Static and replaced on every setData call; it holds at most one entry because the search
     * stops at the first match, and it stays empty when no cached data exists or no id matches.
     */
    public static ArrayList<AvailableJobsModel.Datum> jobModelDataList;
    /**
     * Holds "0" when no selectedJobId preference has been saved.
     */
    public static String selectedJobDetailId;
    private TextView agreeBtn, disAgreeBtn;
    /**
     * Set to 1 for agree and 0 for disagree before the request goes out, and read later in
     * onSuccess to choose which button to color.
     */
    private int selectedButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jobs_agreement);
        initializeWidget();
    }

    /**
     * The Transaction must be created before setData runs, because setData reads the job cache
     * through it.
     */
    void initializeWidget() {
        trans = new Transaction(JobAgreementActivity.this);
        webViewAgreement = (WebView) findViewById(R.id.web_agreement);
        agreeBtn = (TextView) findViewById(R.id.agree);
        disAgreeBtn = (TextView) findViewById(R.id.disAgree);
        agreeBtn.setOnClickListener(this);
        disAgreeBtn.setOnClickListener(this);

        // Both buttons start grey; only the one the server has confirmed is recolored.
        agreeBtn.setBackground(getResources().getDrawable(R.drawable.grey_background_with_radius));
        disAgreeBtn.setBackground(getResources().getDrawable(R.drawable.grey_background_with_radius));
        String url = "file:///android_asset/techlink_bid_agreement.html";
        webViewAgreement.getSettings().setJavaScriptEnabled(true);
        webViewAgreement.loadUrl(url);

        setData();

    }

    void setData() {
        SharedPreferences prefs = getSharedPreferences("MyPrefsFileJobs", MODE_PRIVATE);
        selectedJobDetailId = prefs.getString("selectedJobId", "0");

        String jobDataDB = "";
        String[] jobDataDBMS = trans.getJobsData();
        // Only the first cached row is used, which matches onSuccess deleting the old rows before
        // inserting the new one.
        if (jobDataDBMS != null && jobDataDBMS.length > 0)
            jobDataDB = jobDataDBMS[0];
        jobModelDataList = new ArrayList<>();
        // An empty cache skips parsing, so jobModelDataList stays empty.
        if (jobDataDB.length() > 0) {
            availableModel = new Gson().fromJson(jobDataDB,
                    AvailableJobsModel.class);
            for (int i = 0; i < availableModel.getData().size(); i++) {
                // Ids are compared without regard to case; with a selected id of "42", only the
                // first entry whose id is "42" is kept.
                if (availableModel.getData().get(i).getId().equalsIgnoreCase(selectedJobDetailId)) {
                    jobModelDataList.add(availableModel.getData().get(i));
                    break;
                }
            }
        }

    }


    @Override
    public void onFailure(RetrofitError e, GlobalVariables.SERVICE_MODE service_mode) {
        fails(e);
    }

    @Override
    public void onSuccess(Object model, Response response, GlobalVariables.SERVICE_MODE service_mode) {
        switch (service_mode) {
            case AVAILABLE_JOBS:
                AvailableJobsModel jobsModel = (AvailableJobsModel) model;
                // Only a code equal to HTTP_STATUS_OK refreshes the cache and closes the screen;
                // any other code leaves both the cache and the screen as they were.
                if (jobsModel.getCode().equals(GlobalVariables.HTTP_STATUS_OK)) {
                    LogUtils.v("Response", "" + jobsModel.getData().size());
                    System.out.println("Done");

                    String lastModified = UtilitySingleton.getLastModified(response);
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    String jsonString = gson.toJson(jobsModel);
                    System.out.println("json String ==> " + jsonString);
                    // Old rows are deleted first so the store holds exactly the new job list
                    // together with its Last-Modified value.
                    trans.deleteJobsInfo();
                    trans.insertJobsData(jsonString, lastModified);
                    finish();
                }
                break;
            case JOB_STATUS:
                // With selectedButton 1 the agree button turns green, and with 0 the disagree
                // button turns red.
                if (selectedButton == 1)
                    agreeBtn.setBackground(getResources().getDrawable(R.drawable.green_background_with_radius));
                else
                    disAgreeBtn.setBackground(getResources().getDrawable(R.drawable.red_background_with_radius));
                // After the status change is accepted, the job list is fetched again so the cache
                // reflects the new state before the activity finishes.
                getJobs();

                break;

            default:
                break;
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.agree:
                selectedButton = 1;
                // When getAllowBids is 0, the job is accepted at once with an empty bid; any other
                // value opens a dialog that asks for an amount first.
                if (jobModelDataList.get(0).getAllowBids() == 0)
                    getBit("accepted", "");
                else
                    showAgreementDialog();
                break;
            case R.id.disAgree:
                selectedButton = 0;
                getBit("refused", "");
                break;
        }
    }

    private void showAgreementDialog() {
        final Dialog dialog = new Dialog(JobAgreementActivity.this);
        showAgrementDlg = dialog;
        dialog.setCancelable(true);
        // The dialog closes with the back key but not with a touch outside it, so the bid entry is
        // not lost by accident.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.inflate_bit_dialob_box);
        TextView tvJobOrderId = (TextView) dialog.findViewById(R.id.tv_workorderId);
        final EditText editText = (EditText) dialog.findViewById(R.id.editText_amount);
        TextView tv_accept = (TextView) dialog.findViewById(R.id.textview_accept);
        TextView tv_cancel = (TextView) dialog.findViewById(R.id.textview_cancel);
        tvJobOrderId.setText(selectedJobDetailId);
        ViewGroup dlg_main = (ViewGroup) dialog.findViewById(R.id.dlg_main);
        UtilitySingleton.getInstance(JobAgreementActivity.this).setupUI(JobAgreementActivity.this, dialog, dlg_main);

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling also finishes the activity, so no status is sent on this path.
                dialog.dismiss();
                finish();
            }
        });

        tv_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a non-empty field is accepted; the text is sent as typed, with no check
                // that it is a number.
                if (editText.getText().toString().length() > 0) {
                    getBit("accepted", editText.getText().toString());
                    dialog.dismiss();
                } else {
                    editText.setError("Enter Bit");
                }
            }
        });

        dialog.show();
    }

    private void getBit(String status, String bidValue) {

        String jsonFromLoginDB = trans.getLoginResponse();
        PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB,
                PostAuthTokenModel.class);
        // Token, method, uri and parameter are all set on the shared header before getSignature is
        // called, so any fields it reads belong to this request; the signature is then MD5-hashed.
        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
        CustomHeader.header.setMethod("POST");
        String uri = "/api/1/job/" + selectedJobDetailId;
        CustomHeader.header.setUri(uri);
        String timeStamp = CustomHeader.header.getTimestamp();
        // For example, an accepted bid of 150 gives "status=accepted&bid=150", and a refusal gives
        // "status=refused&bid=".
        String parameter = "status=" + status + "&bid=" + bidValue;
        CustomHeader.header.setParameter(parameter);
        String signature = CustomHeader.header.getSignature(timeStamp);
        signature = ConvertStringToMD5.getMd5Hash(signature);

        // The header value has the form token:timestamp:md5signature, with the same timestamp that
        // was passed to getSignature.
        String authorization = CustomHeader.header.getToken() + ":" +
                timeStamp + ":" + signature;
        CustomHeader.header.setxAuthorization(authorization);


        // JOB_STATUS tags the callback so that onSuccess or onFailure on this activity handles the
        // reply.
        getRestAdaptor().create(RestService.class).getJobAgreementStatus(selectedJobDetailId,status,bidValue, new MyCallback<>(this,
                this, true, null, "Loading...", GlobalVariables.SERVICE_MODE.JOB_STATUS));
    }

    /**
     * Requests the full job list (empty ids, summary 0) with the same token, timestamp and
     * signature steps as getBit, but signed as a GET on /api/1/job.
     */
    void getJobs() {

        String jsonFromLoginDB = trans.getLoginResponse();
        PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB,
                PostAuthTokenModel.class);
        trans.getUserIdData();
        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
        CustomHeader.header.setMethod("GET");
        CustomHeader.header.setUri("/api/1/job");
        String timeStamp = CustomHeader.header.getTimestamp();

        CustomHeader.header.setParameter("ids=&summary=" + 0);
        String signature = CustomHeader.header.getSignature(timeStamp);
        signature = ConvertStringToMD5.getMd5Hash(signature);

        String authorization = CustomHeader.header.getToken() + ":" +
                timeStamp + ":" + signature;
        CustomHeader.header.setxAuthorization(authorization);

        // If-Modified-Since is left empty, so no earlier Last-Modified value is sent with this
        // request.
        String lastModifiedDate = "";
        CustomHeader.header.setIfModifiedSince(lastModifiedDate);

        getRestAdaptor().create(RestService.class).getJobs("", 0,
                new MyCallback<AvailableJobsModel>(
                        this, this, true, null,
                        GlobalVariables.SERVICE_MODE.AVAILABLE_JOBS));


    }

    /**
     * Tries to read the error body as JSON and shows its message in an alert unless its code
     * equals HTTP_NOT_MODIFIED; a body with no "message" field, or one that is not JSON, throws
     * and is only logged.
     */
    void fails(RetrofitError e) {

        String error = UtilitySingleton.getInstance(JobAgreementActivity.this).getResponse(e.getResponse());

        if (error != null) {
            try {
                JSONObject jsonObject = new JSONObject(error);
                String message = jsonObject.getString("message");

                if (jsonObject.has("code")) {
                    if (jsonObject.getInt("code") != GlobalVariables.HTTP_NOT_MODIFIED) {
                        UtilityDialog.openAlert(JobAgreementActivity.this, "Failure", message);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Errors are grouped by their exception text: an EOFException never raises the network
        // alert, while host lookup, timeout, SSL and connection errors show the check-internet
        // alert, possibly after the server-message alert shown above.
        if (!e.toString().contains("java.io.EOFException")) {
            if (e.toString().contains("java.net.UnknownHostException") ||
                    e.toString().contains("java.net.SocketTimeoutException") ||
                    e.toString().contains("javax.net.ssl.SSLException") ||
                    e.toString().contains("java.net.ConnectException")) {
                UtilityDialog.openAlert(JobAgreementActivity.this,
                        getResources().getString(R.string.newrok_failure), getResources().getString(R.string.check_internet));
            }
        }

    }

}
