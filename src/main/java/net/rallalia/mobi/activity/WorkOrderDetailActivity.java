/*
 * Shows one work order as a row of swipeable tabs and keeps its sign-on and sign-off state current
 * against the server. onCreate reads the selected work order and site ids and the user's role from
 * the local Transaction store, then builds the toolbar, the tab pager and a context menu whose
 * entries depend on the role. On resume, a fixed-rate task calls getDetails() while either sign-on
 * or sign-off is not allowed. Signing on, signing off and fetching details each fill the shared
 * CustomHeader with a token, URI, timestamp and MD5 signature before the REST call, and the
 * replies come back through onSuccess and onFailure keyed by SERVICE_MODE. A details reply is
 * cached locally and every loaded page is told to refresh, while public static fields expose the
 * ids, role and sign flags outside this activity.
 */
package net.rallalia.mobi.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melnykov.fab.FloatingActionButton;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuObject;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.customviews.PagerSlidingTabStrip;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.fragment.DescriptionFragment;
import net.rallalia.mobi.fragment.DetailsFragment;
import net.rallalia.mobi.fragment.DocumentsFragment;
import net.rallalia.mobi.fragment.HomeFragment;
import net.rallalia.mobi.fragment.InvoiceFragment;
import net.rallalia.mobi.fragment.NotesFragment;
import net.rallalia.mobi.fragment.PartsFragment;
import net.rallalia.mobi.fragment.PicturesFragment;
import net.rallalia.mobi.fragment.QuestionsFragment;
import net.rallalia.mobi.fragment.SignatureRootFragment;
import net.rallalia.mobi.fragment.SiteFragment;
import net.rallalia.mobi.fragment.TasksFragment;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.SelectedIdModel;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.model.WO_DetailsModel;
import net.rallalia.mobi.services.UpdateWorkorderService;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.UtilityDialog;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

import static net.renladex.lib.core.CustomHeader.header;

public class WorkOrderDetailActivity extends BaseActivity implements
        RestCallback, OnMenuItemClickListener {

    private ViewPager pager;
    private PagerSlidingTabStrip tabs;
    private MyPagerAdapter adapter;
    private Context mContext;
    private DialogFragment mMenuDialogFragment;
    /**
     * workOrderId and role are set in onCreate and techlink_call_number by checkSignStatus; as
     * statics they outlive the activity and are replaced whenever another instance sets them.
     */
    public static String workOrderId, role, techlink_call_number;
    public static String siteId;
    Transaction trans;
    /**
     * Changed only by checkSignStatus from the cached details. As statics they keep the last
     * values read, even from an earlier work order; on a first launch they are false, so
     * startFetchingBasicStatus starts polling.
     */
    public static boolean allow_tech_sign_off, allow_tech_sign_on, signedStatus;
    /**
     * Created lazily by startFetchingBasicStatus and shut down in onDestroy; null means no poll is
     * running.
     */
    private ScheduledExecutorService scheduleTaskExecutor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workorder_details);
        mContext = this;
        // Local store that supplies the selected ids and the cached user response below.
        trans = new Transaction(this);

        // The menu list is built once here, so whether the installer badge entry is present is
        // fixed for the life of this activity; the toolbar height is passed as a pixel int.
        mMenuDialogFragment = ContextMenuDialogFragment.newInstance((int) getResources().getDimension(R.dimen.tool_bar_height), getMenuObjects());
        SelectedIdModel selectedIdModel = trans.getSelectedIdData();
        // Read before setupToolbarView(), which puts this id into the toolbar title.
        workOrderId = selectedIdModel.getWorkorderId();
        siteId = selectedIdModel.getSiteId();

        LogUtils.v("SELECTED WORK ORDER", workOrderId);
        String jsonFromUnitDB = trans.getUserResponse();
        UserInfoModel userInfoModel = new Gson().fromJson(jsonFromUnitDB, UserInfoModel.class);
        // The adapter and getMenuObjects parse the same stored user JSON again on their own to
        // decide the role-dependent tab and menu entry.
        role = userInfoModel.getData().getRole();
        setupToolbarView();
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setIndicatorColor(Color.parseColor("#89CA8C"));
        tabs.setDividerColor(Color.TRANSPARENT);

        pager = (ViewPager) findViewById(R.id.pager);
        // Initiate the adapter
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // 4 dp converted to pixels for the screen density, e.g. 8 px at a density of 2.0, used as
        // the gap between pages.
        final int pageMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                        .getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        tabs.setShouldExpand(false);
        // Bound after the pager has its adapter, since the strip takes its tab titles and count
        // from that adapter.
        tabs.setViewPager(pager);
    }

    /**
     * The back arrow finishes the activity, and the settings action opens the context menu dialog
     * built in onCreate.
     */
    private void setupToolbarView() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setTitle("Work Order #" + workOrderId);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.inflateMenu(R.menu.menu_sub);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_settings:

                        // The tag lookup stops a second copy of the menu dialog from being shown
                        // while one is already attached, e.g. after a quick double tap.
                        if (getSupportFragmentManager()
                                .findFragmentByTag(ContextMenuDialogFragment.TAG) == null) {
                            mMenuDialogFragment.show(
                                    getSupportFragmentManager(),
                                    ContextMenuDialogFragment.TAG);
                        }

                        return true;
                    default:
                        // Other ids return false so the event is not consumed here.
                        return false;
                }
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume may ask for polling again; the executor null check inside keeps a second
        // schedule from starting.
        startFetchingBasicStatus();
    }

    @Override
    protected void onPause() {
        // Polling is not paused here; it stops only in onDestroy, so ticks keep firing while the
        // activity is in the background.
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow cancels the periodic task, and nulling the field lets a later
        // startFetchingBasicStatus create a fresh executor.
        if (scheduleTaskExecutor != null) {
            scheduleTaskExecutor.shutdownNow();
            scheduleTaskExecutor = null;
            Log.d("WorkOrderDetails", "scheduleAtFixedRate stop");
        }
        super.onDestroy();
    }

    /**
     * Schedules only while at least one of sign-on or sign-off is not allowed; when both flags are
     * true nothing new is scheduled. An existing executor is never replaced, so repeated calls,
     * including those from getWorkOrderStatus, add no extra schedules, and a running poll is not
     * stopped when the flags later turn true.
     */
    private void startFetchingBasicStatus() {
        if (!allow_tech_sign_on || !allow_tech_sign_off) {
            if (scheduleTaskExecutor == null) {
                // First run is immediate, then every 2 minutes. A fixed-rate task never overlaps
                // itself, so only one pool thread is busy at a time. getDetails() is handed to the
                // main thread, where sign on and sign off also set the shared header.
                scheduleTaskExecutor = Executors.newScheduledThreadPool(5);
                scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
                    public void run() {
                        // Get basic status data of the work order and check if user may Sign on and Sign Off.
                        Log.d("WorkOrderDetails", "scheduleAtFixedRate start");
                        // The REST call and the page refresh it leads to must happen on the main
                        // thread, while this run() executes on an executor thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                getDetails();
                            }
                        });
                    }
                }, 0, 2, TimeUnit.MINUTES);
            }
        }
    }


    /**
     * Pager adapter for the work order detail tabs.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Its length drives getCount(), so there are 11 tabs for installers and 10 otherwise;
         * position 10 (INVOICE) is reachable only for installers.
         */
        private String TITLES[];

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
            Transaction trans = new Transaction(WorkOrderDetailActivity.this);
            String jsonFromUnitDB = trans.getUserResponse();
            UserInfoModel userInfoModel = new Gson().fromJson(jsonFromUnitDB, UserInfoModel.class);
            // equalsIgnoreCase matches the role regardless of case, e.g. "Installer" also gets the
            // invoice tab.
            if (userInfoModel.getData().getRole().equalsIgnoreCase("installer")) {

                TITLES = new String[]{"SITE", "DETAILS", "DESCRIPTION",
                        "NOTES", "TASKS", "PARTS", "PICTURES", "DOCUMENTS",
                        "QUESTIONS", "SIGNATURE", "INVOICE"};
            } else {
                TITLES = new String[]{"SITE", "DETAILS", "DESCRIPTION",
                        "NOTES", "TASKS", "PARTS", "PICTURES", "DOCUMENTS",
                        "QUESTIONS", "SIGNATURE"};
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        /**
         * FragmentPagerAdapter calls this only when it has no fragment for the position under its
         * tag; the case numbers follow the TITLES order, so both must change together.
         */
        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = SiteFragment.newInstance(position);
                    break;
                case 1:
                    fragment = DetailsFragment.newInstance(position);
                    break;
                case 2:
                    fragment = DescriptionFragment.newInstance(position);
                    break;
                case 3:
                    fragment = NotesFragment.newInstance(position);
                    break;
                case 4:
                    // Only the tasks page is given the activity itself.
                    fragment = TasksFragment.newInstance(position, WorkOrderDetailActivity.this);
                    break;
                case 5:
                    fragment = PartsFragment.newInstance(position);
                    break;
                case 6:
                    fragment = PicturesFragment.newInstance(position);
                    break;
                case 7:
                    fragment = DocumentsFragment.newInstance(position);
                    break;
                case 8:
                    fragment = QuestionsFragment.newInstance(position);
                    break;
                case 9:
                    fragment = SignatureRootFragment.newInstance(position);
                    break;
                case 10:
                    fragment = InvoiceFragment.newInstance(position);
                    break;
                default:
                    fragment = HomeFragment.newInstance(position);
                    break;
            }
            return fragment;
        }
    }

    /**
     * List order sets the positions that onMenuItemClick receives: 0 close, 1 sync, 2 call, 3
     * badge. The badge entry is added only for installers, so position 3 exists only for them.
     */
    private List<MenuObject> getMenuObjects() {
        List<MenuObject> menuObjects = new ArrayList<>();

        MenuObject close = new MenuObject("Close");
        close.setResource(R.mipmap.close_popup);

        MenuObject sync = new MenuObject(getResources().getString(R.string.force_sync));
        sync.setResource(R.mipmap.force_sync);

        MenuObject call = new MenuObject(getResources().getString(R.string.call_techlink));
        call.setResource(R.mipmap.ic_phone_blue);

        menuObjects.add(close);
        menuObjects.add(sync);
        menuObjects.add(call);

        Transaction trans = new Transaction(context);
        String jsonFromUnitDB = trans.getUserResponse();
        UserInfoModel userInfoModel = new Gson().fromJson(jsonFromUnitDB, UserInfoModel.class);
        if (userInfoModel.getData().getRole().equalsIgnoreCase("installer")) {
            MenuObject badge = new MenuObject(getResources().getString(R.string.show_virtual_badge));
            badge.setResource(R.mipmap.virtual_badge);
            menuObjects.add(badge);
        }
        return menuObjects;
    }

    @Override
    public void onMenuItemClick(View clickedView, int position) {
        // Position 0, the close entry, falls to default and does nothing here.
        switch (position) {
            case 1: {
                Toast.makeText(this, "Sync start", Toast.LENGTH_SHORT).show();
                // Sync is handed to UpdateWorkorderService; this screen only shows the toast and
                // gets no result back from it.
                Intent service = new Intent(this, UpdateWorkorderService.class);
                startService(service);
                break;
            }
            case 2: {
                try {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL only opens the dialer with the number filled in. If no app
                    // handles it, the user is told.
                    callIntent.setData(Uri.parse("tel:555-010-0199"));
                    startActivity(callIntent);
                } catch (Exception e) {
                    Toast.makeText(mContext, "Sorry! This device does not support phone calls", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 3:

                Intent vBadgeIntent = new Intent(this, VirtualBadgeActivity.class);
                // The client name comes from the pref_notif preferences; "Loading.." is passed
                // when no client has been stored yet.
                SharedPreferences pref = getSharedPreferences("pref_notif", Context.MODE_PRIVATE);
                String client = pref.getString("client", "Loading..");
                vBadgeIntent.putExtra("show_client", client);
                startActivity(vBadgeIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the message in a page's error overlay; a null overlay is ignored, and a non-null one
     * is expected to contain a txt_error TextView.
     */
    public void showFragmentError(String message, FrameLayout error_view) {
        if (error_view != null) {
            error_view.setVisibility(View.VISIBLE);
            TextView textView = (TextView) error_view.findViewById(R.id.txt_error);
            textView.setText(message);
        }
    }

    /**
     * Reads the cached details JSON for the work order and returns true only when sign-on is 1 and
     * sign-off is 0. Along the way it updates signedStatus, both allow flags and
     * techlink_call_number. Any exception, such as malformed JSON, is caught and false is
     * returned.
     */
    public boolean checkSignStatus(String sWorkOrderId) {
        boolean bSignedOn = false;
        try {
            Transaction trans = new Transaction(WorkOrderDetailActivity.this);
            String jsonFromDB = "";
            String[] arrJSon = trans.getWO_DetailsModel(sWorkOrderId);
            // Only the first stored entry is used; a null or empty lookup leaves the JSON empty,
            // and the method returns false without touching the statics.
            if (arrJSon != null && arrJSon.length > 0)
                jsonFromDB = arrJSon[0];

            if (jsonFromDB.length() > 0) {
                WO_DetailsModel modelFromDB = new Gson().fromJson(jsonFromDB, WO_DetailsModel.class);
                if (modelFromDB != null) {
                    // Details without data count as not signed on, and the static flags keep their
                    // previous values.
                    if (modelFromDB.getData() == null) {
                        return false;
                    }
                    int iTechSignedOff = modelFromDB.getData().getTechSignedOff();
                    int iTechSignedOn = modelFromDB.getData().getTechSignedOn();


                    //Both signed on and off are 0 initially

                    if (iTechSignedOff == 0 && iTechSignedOn == 0) {
                        bSignedOn = false;
                        signedStatus = false;
                    }
                    //Both signed on and off are 1 technician has signed off
                    if (iTechSignedOff == 1 && iTechSignedOn == 1) {
                        bSignedOn = false;
                        signedStatus = false;
                    }
                    //If sign off is 0 and sign on is 1, technician is signed on
                    if (iTechSignedOff == 0 && iTechSignedOn == 1) {
                        bSignedOn = true;
                        signedStatus = true;
                    }

                    // Values other than 0 or 1 leave the flag unchanged, so it keeps whatever an
                    // earlier read set.
                    if (modelFromDB.getData().getAllowTechSignOff() == 0) {
                        allow_tech_sign_off = false;
                    } else if (modelFromDB.getData().getAllowTechSignOff() == 1) {
                        allow_tech_sign_off = true;
                    }

                    if (modelFromDB.getData().getAllowTechSignOn() == 0) {
                        allow_tech_sign_on = false;
                    } else if (modelFromDB.getData().getAllowTechSignOn() == 1) {
                        allow_tech_sign_on = true;
                    }

                    techlink_call_number = modelFromDB.getData().getTechlinkCallNumber();

                }

            }
        } catch (Exception e) {

        }


        return bSignedOn;

    }

    /**
     * checkSignStatus() must run first because it refreshes the allow flags read below. Signed on
     * gives the orange sign-off look, switched to the dial icon when sign-off is not allowed.
     * Signed off gives the blue sign-on look, switched to the dial icon when sign-on is not
     * allowed.
     */
    public boolean getWorkOrderStatus(String sWorkOrderId, FloatingActionButton fab) {
        boolean bSignedOn = false;

        try {
            bSignedOn = checkSignStatus(sWorkOrderId);
            if (bSignedOn) {
                fab.setImageResource(R.mipmap.ic_sign_off);
                fab.setColorNormal(getResources().getColor(android.R.color.holo_orange_dark));
                if (!allow_tech_sign_off) {
                    fab.setImageResource(R.mipmap.ic_dial_sign_off);
                    // Polling is requested again only when the user is signed on without sign-off
                    // permission; the call has no effect if an executor already exists.
                    startFetchingBasicStatus();
                }
            } else {
                fab.setImageResource(R.mipmap.ic_sign_on);
                fab.setColorNormal(getResources().getColor(R.color.actionbar_blue));
                if (!allow_tech_sign_on) {
                    fab.setImageResource(R.mipmap.ic_dial_sign_on);
                }
            }
        } catch (Exception e) {

        }
        return bSignedOn;
    }


    /*
     * Refreshes the sign status in every loaded page after new details arrive
     */
    public void updateViewPager() {
        int len = adapter.getCount();
        int currentItem = pager.getCurrentItem();

        for (int i = 0; i != len; i++) {
            // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
            // fragments, so pages that were never created return null and are skipped.
            Fragment page = getSupportFragmentManager().findFragmentByTag(
                    "android:switcher:" + R.id.pager + ":" + i);

            if (page != null) {
                ((UpdateFragmentListener) page).updateSignUp();
            }
        }
        pager.setCurrentItem(currentItem);

    }

    /**
     * Builds a signed POST to the /signoff URI with the parameter status=offsite. The parameter
     * string set on the header must match what the call sends, and the reply arrives in onSuccess
     * or onFailure with mode OFF_SIGN.
     */
    public void getSignOff() {
        Context context = mContext;
        Transaction trans = new Transaction(context);
        String jsonFromLoginDB = trans.getLoginResponse();
        PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB, PostAuthTokenModel.class);
        // CustomHeader is a shared instance assigned to the statically imported header, so these
        // setters overwrite values left by any earlier request and must all run before the rest
        // adaptor sends.
        header = CustomHeader.getInstance();
        header.setToken(postAuthTokenModel.getData().getToken());
        header.setMethod("POST");
        String uri = "/api/1/workorder/" + workOrderId + "/signoff";
        header.setUri(uri);
        // One timestamp feeds both the signature and the X-Authorization value, which takes the
        // form token:timestamp:md5(signature).
        String timestamp = header.getTimestamp();
        String parameter = "status=offsite";
        header.setParameter(parameter);
        String signature = header.getSignature(timestamp);
        signature = ConvertStringToMD5.getMd5Hash(signature);
        String xAuthorization = header.getToken() + ":" + timestamp + ":" + signature;
        header.setxAuthorization(xAuthorization);
        ((BaseActivity) context).getRestAdaptor().create(RestService.class).getSignOff(workOrderId, "offsite",
                new MyCallback(context, this, true, null, "Loading...", GlobalVariables.SERVICE_MODE.OFF_SIGN));
    }

    /**
     * Same signing steps as getSignOff, but with the /signon URI and an empty parameter; the reply
     * arrives with mode ON_SIGN.
     */
    public void getSignOn() {

        Context context = mContext;
        Transaction trans = new Transaction(context);
        String jsonFromLoginDB = trans.getLoginResponse();
        PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB, PostAuthTokenModel.class);
        header = CustomHeader.getInstance();
        header.setToken(postAuthTokenModel.getData().getToken());
        header.setMethod("POST");
        String uri = "/api/1/workorder/" + workOrderId + "/signon";
        header.setUri(uri);
        String timestamp = header.getTimestamp();
        String parameter = "";
        header.setParameter(parameter);
        String signature = header.getSignature(timestamp);
        signature = ConvertStringToMD5.getMd5Hash(signature);
        String xAuthorization = header.getToken() + ":" + timestamp + ":" + signature;
        header.setxAuthorization(xAuthorization);
        ((BaseActivity) context).getRestAdaptor().create(RestService.class).getSignOn(workOrderId,
                new MyCallback(context, this, true, null, "Loading...", GlobalVariables.SERVICE_MODE.ON_SIGN));
    }

    /**
     * Only sign requests report errors, as an alert with the server's message field; WO_DETAILS
     * failures, including those from polling, show nothing.
     */
    @Override
    public void onFailure(RetrofitError error, GlobalVariables.SERVICE_MODE mode) {
        // The error body is read as a string; a null result skips the alert entirely.
        String err = UtilitySingleton.getInstance(mContext).getResponse(error.getResponse());
        switch (mode) {
            case OFF_SIGN:
            case ON_SIGN:
                if (err != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(err);
                        err = jsonObject.getString("message");
                        UtilityDialog.openAlert(mContext, "Failure", err);
                    } catch (Exception e) {
                        // Reached when the body is not JSON or has no message field, so a generic
                        // toast is shown instead.
                        Toast.makeText(mContext, "Some error has occurred!!", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(Object model, Response response, GlobalVariables.SERVICE_MODE mode) {
        switch (mode) {
            case OFF_SIGN:
                // After either sign request succeeds, the details are fetched again so the cached
                // status and the pages reflect the change.
                getDetails();
                break;
            case ON_SIGN:
                getDetails();
                break;
            case WO_DETAILS:
                WO_DetailsModel woDetailsModel = (WO_DetailsModel) model;
                // Only an OK code stores the reply; any other code leaves the cached details and
                // the pages untouched.
                if (woDetailsModel.getCode().equals(GlobalVariables.HTTP_STATUS_OK)) {
                    Context context = mContext;
                    Transaction trans = new Transaction(context);
                    LogUtils.v("Response", woDetailsModel.getData() + "");
                    System.out.println("Done");
                    // The Last-Modified value from the response headers is stored alongside the
                    // JSON.
                    String last_modified = UtilitySingleton.getLastModified(response);
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    String jsonString = gson.toJson(woDetailsModel);
                    System.out.println("json String ==> " + jsonString);
                    // Stored before the pages refresh, so status reads through checkSignStatus see
                    // the new data.
                    trans.insertWODetails(workOrderId, jsonString, last_modified);

                    ((WorkOrderDetailActivity) mContext).updateViewPager();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Called on the main thread: from onSuccess() after signing, and on every fixed-rate tick.
     */
    void getDetails() {
        Context context = mContext;
        Transaction trans = new Transaction(context);
        String jsonFromLoginDB = trans.getLoginResponse();
        PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB, PostAuthTokenModel.class);
        header = CustomHeader.getInstance();
        header.setToken(postAuthTokenModel.getData().getToken());
        header.setMethod("GET");
        // GET of the /basic details for the current workOrderId, signed the same way as the sign
        // requests.
        String uri = "/api/1/workorder/" + workOrderId + "/basic";
        header.setUri(uri);
        String timestamp = header.getTimestamp();
        // Resetting the parameter keeps a sign-off's status=offsite, left on the shared header,
        // out of this request's signature.
        header.setParameter("");
        String signature = header.getSignature(timestamp);
        signature = ConvertStringToMD5.getMd5Hash(signature);
        String xAuthorization = header.getToken() + ":" + timestamp + ":" + signature;
        header.setxAuthorization(xAuthorization);
        // Cleared so that no If-Modified-Since value left on the shared header is reused for this
        // request.
        String ifModified = "";
        header.setIfModifiedSince(ifModified);
        ((BaseActivity) context).getRestAdaptor().create(RestService.class).getDetails(workOrderId,
                new MyCallback(context, this, true, null, GlobalVariables.SERVICE_MODE.WO_DETAILS));
    }

    //This callback lets you make updates in the child fragment from parent activity
    public interface UpdateFragmentListener {
        /**
         * Called by updateViewPager on each attached page after new details are cached.
         */
        public void updateSignUp();
    }


}
