/*
 * Builds the home screen: it reads the stored user response to choose the role-specific layout,
 * fills a tabbed ViewPager with work-order fragments, and downloads the site list and, for
 * employees, the list of users. Both requests go through a shared, signed CustomHeader and come
 * back through onSuccess/onFailure, keyed by SERVICE_MODE; a successful site download refreshes
 * every tab. Employees pick whose work orders to view from a popup list, and the choice is kept in
 * the database and the "pref_notif" preferences. A local "update_wo" broadcast, listened for only
 * between onResume and onPause, restarts the activity so that everything is rebuilt. update() must
 * run before onResume, because it assigns trans and pager, which later calls use.
 */
package net.rallalia.mobi.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuObject;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.simonvt.menudrawer.MenuDrawer;
import net.rallalia.mobi.R;
import net.rallalia.mobi.adapter.MenuTopAdapter;
import net.rallalia.mobi.customviews.PagerSlidingTabStrip;
import net.rallalia.mobi.customviews.SearchViewFormatter;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.fragment.HomeFragment;
import net.rallalia.mobi.fragment.OtherOpenFragment;
import net.rallalia.mobi.fragment.TodayFragment;
import net.rallalia.mobi.fragment.TomorrowFragment;
import net.rallalia.mobi.fragment.UpcomingFragment;
import net.rallalia.mobi.gcm.RegistrationIntentService;
import net.rallalia.mobi.model.AllUserModel;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.SiteModel;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.services.UpdateWorkorderService;
import net.rallalia.mobi.utils.Connectivity;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class HomeActivity extends BaseActivity implements RestCallback, OnMenuItemClickListener {
    private static final String ACTION_GMS_UPDATE = "ACTION_GMS_UPDATE";
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private MyPagerAdapter adapter;
    /**
     * Created in onCreate but registered only in onResume and unregistered in onPause, so it can
     * restart the activity only while the activity is in the foreground.
     */
    private BroadcastReceiver mUpdateBroadcastReceiver;
    public static final String GCM_PROJECT_ID = "YOUR_GCM_PROJECT_ID";
    private DialogFragment mMenuDialogFragment;
    private MenuDrawer sMenu;
    private LinearLayout mDropDown;
    private TextView mTextDropDown;
    private LinearLayout openfullWebsite;
    public static TextView mTitleTextView;
    private PopupWindow popupWindowState;
    /**
     * Database helper used by the network callbacks and the popup. update() assigns it, and
     * MyPagerAdapter.getCount replaces it each time the pager asks for a count.
     */
    private Transaction trans;
    /**
     * Allows a single automatic retry of the ALL_USERS request after an EOFException. It is
     * cleared on the next ALL_USERS success, so a later EOF can retry once more.
     */
    private boolean eofRetried;
    /**
     * Written by MyPagerAdapter.getCount (3 or 4) and used as the loop bound when every tab is
     * refreshed after a site download.
     */
    private int tabCount;
    /**
     * Employee list from the server, or from the cached JSON when offline or on failure. The
     * dropdown opens only while this is non-null and its code equals HTTP_STATUS_OK.
     */
    private AllUserModel allUserModel;
    /**
     * The employee whose work orders are shown. It is restored from the "cur_emp" preference or
     * set from a popup selection.
     */
    private AllUserModel.Datum currentUser;
    /**
     * Request code handed to the Play Services error dialog so its result can be matched when it
     * returns.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static final String WAKE_LOG_TAG = "wlt";

    /**
     * When online and no employee has been chosen, builds a Datum that holds only the logged-in
     * user's id, taken from the stored user response. Offline, it returns currentUser unchanged,
     * which can be null. It relies on update() having set trans.
     */
    public AllUserModel.Datum getCurrentUser() {
        String dataJson = trans.getUserResponse();
        if (Connectivity.isConnected(this)) {
            UserInfoModel userInfoModel = new Gson().fromJson(dataJson,
                    UserInfoModel.class);

            if (currentUser == null) {
                currentUser = new AllUserModel.Datum();
                currentUser.setId("" + userInfoModel.getData().getId());
            }
        }
        return currentUser;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The receiver is built before update() so that onResume always has a non-null receiver to
        // register.
        mUpdateBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                restartActivity();

            }
        };
        update();

    }

    /**
     * Finishing and then starting the same intent gives a new instance, so the pager, dropdown and
     * both downloads run again from scratch.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Does all view and data setup in one try block. Any exception, such as a missing or
     * unparsable stored user response, deletes the stored user response, login and extra tables
     * and sends the user back to LoginActivity, which logs them out.
     */
    private void update() {

        try {
            sMenu = setSlidingMenu(R.layout.activity_home);
            setupToolbarView();
            // The context menu sits below the toolbar height. Its items depend on the role, so
            // getMenuObjects reads the stored user response on its own.
            mMenuDialogFragment = ContextMenuDialogFragment.newInstance((int) getResources().getDimension(R.dimen.tool_bar_height), getMenuObjects());

            mDropDown = (LinearLayout) findViewById(R.id.ll_roll_dropdown);
            mTextDropDown = (TextView) findViewById(R.id.text_drop_down);
            openfullWebsite = (LinearLayout) findViewById(R.id.lay);
            // Assigned only after the menu is built, which is why getMenuObjects creates its own
            // Transaction.
            trans = new Transaction(this);

            String dataJson = trans.getUserResponse();
            UserInfoModel userInfoModel = new Gson().fromJson(dataJson,
                    UserInfoModel.class);

            // Only the "employee" role gets the user dropdown. Every other role gets the website
            // button instead.
            if (userInfoModel.getData().getRole().equalsIgnoreCase("employee"))
            {
                mDropDown.setVisibility(View.VISIBLE);
                openfullWebsite.setVisibility(View.GONE);


                // "cur_emp" holds the last employee picked in the popup, as JSON. An empty string
                // means nobody has been picked yet.
                String user = this.getSharedPreferences("pref_notif", Context.MODE_PRIVATE).getString("cur_emp", "");



                // Online, the chosen name is restored and the list is fetched again. Offline, the
                // cached list is loaded so the dropdown still works, and the user is told there is
                // no connection.
                if (Connectivity.isConnected(this))
                {
                    if (!"".equals(user))
                    {
                        try
                        {
                            Gson gson = new Gson();
                            currentUser = gson.fromJson(user, AllUserModel.Datum.class);


                            // A malformed preference value is ignored, so the label keeps its
                            // layout text.
                            mTextDropDown.setText(currentUser.getName());
                        }
                        catch (Exception exp)
                        {
                        }
                    }
                    else
                    {
                        // With no saved choice, the label shows the logged-in user's own first and
                        // last name.
                        mTextDropDown.setText(userInfoModel.getData().getFname() + " " + userInfoModel.getData().getLname());
                    }

                    getAllUsersData();
                }
                else
                {

                    // Index 0 of the cached employee record is the list JSON; index 1 is the
                    // last-modified value that getAllUsersData sends as If-Modified-Since.
                    String[] allEmployees = trans.getEmployees();
                    if (allEmployees != null && allEmployees[0] != null && allEmployees[0] != "") {

                        allUserModel = new Gson().fromJson(allEmployees[0],
                                AllUserModel.class);

                    }

                    String str = getResources().getString(
                            R.string.check_internet);
                    Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                    if (!"".equals(user)) {
                        try {
                            Gson gson = new Gson();
                            currentUser = gson.fromJson(user, AllUserModel.Datum.class);
                            mTextDropDown.setText(currentUser.getName());
                        } catch (Exception exp) {}
                    }
                }

            } else {
                mDropDown.setVisibility(View.GONE);
                openfullWebsite.setVisibility(View.VISIBLE);
            }
            // The tab strip must be bound after the adapter is set, because it reads its titles
            // and count from the pager.
            tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
            tabs.setIndicatorColor(Color.parseColor("#89CA8C"));
            tabs.setDividerColor(Color.TRANSPARENT);
            pager = (ViewPager) findViewById(R.id.pager);
            adapter = new MyPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(adapter);
            tabs.setViewPager(pager);

            // 4 dp between pages, converted to pixels for this screen; at a density of 2.0 that is
            // 8 px.
            final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                    .getDisplayMetrics());
            pager.setPageMargin(pageMargin);
            tabs.setShouldExpand(true);


            // Opens the portal in a browser; if no app can handle the link, the exception is
            // swallowed.
            openfullWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Uri uri = Uri.parse("https://portal.example");
                        Intent openWebsite = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(openWebsite);
                    } catch (Exception exp) {

                    }
                }
            });
            // The click does nothing until an employee list with an OK code has been loaded from
            // the network or the cache.
            mDropDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (allUserModel != null) {

                        if (allUserModel.getCode().equals(GlobalVariables.HTTP_STATUS_OK)) {
                            popupWindowState = popupWindow(allUserModel.getData(), mTextDropDown);
                            popupWindowState.showAsDropDown(findViewById(
                                    R.id.ll_roll_dropdown), -5, 0);
                        }
                    }
                }
            });


            // Runs last so that its SITE callback finds the pager and the adapter already in
            // place.
            downloadSites();

        } catch (Exception exp) {


            String msg = getString(R.string.data_too_big);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            Transaction deldata = new Transaction(this);
            deldata.deleteUserResponse();
            deldata.deleteLogin();
            deldata.deleteFromExtraTables();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();

        }


    }


    @Override
    protected void onResume() {
        super.onResume();
        // The registration service is started only when Play Services is usable; otherwise
        // checkPlayServices has already shown a dialog or logged the problem.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateBroadcastReceiver, new IntentFilter("update_wo"));

        // Each resume jumps to the first tab and reloads it as though the user had been switched.
        updateAllViewPagerFragments(true);


    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume so that the same receiver is never registered
        // twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Attaches a listener to the given item that opens the work order search screen.
     */
    public void onSearchClick(MenuItem item) {
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(HomeActivity.this, WorkOrderSearchActivity.class));
                return true;
            }
        });
    }


    private void setupToolbarView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_slide);
        toolbar.setLogo(R.mipmap.techlink_logo_letters);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.inflateMenu(R.menu.menu_main);


        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_settings:

                        // Looking the menu up by its tag stops a second copy from being shown
                        // while one is already open.
                        if (getSupportFragmentManager().findFragmentByTag(
                                ContextMenuDialogFragment.TAG) == null) {
                            mMenuDialogFragment.show(getSupportFragmentManager(),
                                    ContextMenuDialogFragment.TAG);
                        }
                        return true;
                    case R.id.action_search:
                        startActivity(new Intent(HomeActivity.this, WorkOrderSearchActivity.class));
                        return true;


                    default:
                        return false;
                }



            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon opens or closes the sliding drawer that setSlidingMenu
                // created.
                sMenu.toggleMenu();

            }
        });

    }

    /**
     * Handles only ALL_USERS failures; other modes, and any exception thrown while handling, are
     * ignored. The method is synchronized, so concurrent failure callbacks run one at a time.
     */
    @Override
    public synchronized void onFailure(RetrofitError error, GlobalVariables.SERVICE_MODE mode) {
        LogUtils.v("Tag", "" + error);
        try {

            switch (mode) {

                case ALL_USERS: {


                    String errorResponse = UtilitySingleton.getInstance(HomeActivity.this).getResponse(error.getResponse());

                    // On any failure the cached employee list replaces whatever was loaded, so the
                    // dropdown keeps working.
                    String[] allEmployees = trans.getEmployees();
                    if (allEmployees != null && allEmployees[0] != null && allEmployees[0] != "") {

                        allUserModel = new Gson().fromJson(allEmployees[0],
                                AllUserModel.class);

                    }

                    if (errorResponse != null) {

                        try {
                            JSONObject jsonObject = new JSONObject(errorResponse);
                            String mError = jsonObject.getString("message");

                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }

                    // An ALL_USERS failure whose text contains EOFException issues the request
                    // again once. Other network errors leave only the cached list loaded above.
                    if (error.toString().contains("java.io.EOFException") && !eofRetried) {
                        eofRetried = true;
                        getAllUsersData();

                    } else if (error.toString().contains("java.net.UnknownHostException")) {

                    } else if (error.toString().contains("java.net.SocketTimeoutException")) {
                    } else if (error.toString().contains("javax.net.ssl.SSLException")) {
                    } else if (error.toString().contains("java.net.ConnectException")) {

                    }
                }
                break;
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Routes each successful response by its SERVICE_MODE. A cast or parse exception is swallowed,
     * which leaves the stored data unchanged.
     */
    @Override
    public void onSuccess(Object dataobject, Response mResponse, GlobalVariables.SERVICE_MODE mode) {
        try {

            switch (mode) {

                case ALL_USERS: {
                    // The list is kept in memory even when its code is not OK; it is saved with
                    // the server's last-modified value only on an OK code.
                    allUserModel = (AllUserModel) dataobject;
                    // Cleared on every ALL_USERS success so that a later EOF failure can retry
                    // once again.
                    eofRetried = false;
                    if (allUserModel.getCode().equals(GlobalVariables.HTTP_STATUS_OK)) {
                        String lastModified = UtilitySingleton.getLastModified(mResponse);
                        String jsonString = new GsonBuilder().setPrettyPrinting().create().toJson(allUserModel);
                        trans.insertEmployees(jsonString, lastModified);
                    }
                }
                break;

                case SITE: {
                    SiteModel siteModel = (SiteModel) dataobject;
                    if (siteModel != null && siteModel.getCode().equals(GlobalVariables.HTTP_STATUS_OK)) {
                        LogUtils.v("Response", "" + siteModel.getData().size());
                        System.out.println("Done");

                        String jsonString = new GsonBuilder().setPrettyPrinting().create().toJson(siteModel);
                        UtilitySingleton.getLastModified(mResponse);
                        String lastModified = "";
                        // The old site data is deleted before the new JSON is inserted.
                        trans.deleteSite();
                        trans.insertSiteMaster(jsonString, lastModified);

                        // Once the sites are stored, every existing tab reloads without jumping
                        // back to the first page.
                        updateSiteInfo();
                        updateAllViewPagerFragments(false);

                    }
                }
                break;
            }
        } catch (Exception exc) {
        }
    }

    @Override
    public void onBackPressed() {

        // An open drawer is closed; otherwise the key goes to backPressed.
        if (sMenu.isMenuVisible()) {
            sMenu.closeMenu();
        } else {
            backPressed();
        }
    }


    /**
     * The order of the items sets their positions in onMenuItemClick: 0 is close, 1 is sync, 2 is
     * call, and 3 is the badge, which exists only for installers.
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


        // This runs from update() before the trans field is assigned, so it needs a Transaction of
        // its own.
        Transaction trans = new Transaction(context);
        String dataJson = trans.getUserResponse();
        UserInfoModel userInfoModel = new Gson().fromJson(dataJson, UserInfoModel.class);

        if (userInfoModel.getData().getRole().equalsIgnoreCase("installer")) {
            MenuObject badge = new MenuObject(getResources().getString(R.string.show_virtual_badge));
            badge.setResource(R.mipmap.virtual_badge);
            menuObjects.add(badge);
        }


        return menuObjects;
    }


    /**
     * Positions follow the order of getMenuObjects. Position 0 (close) has no case, and case 3 can
     * only be reached by installers, because only they get a fourth item.
     */
    @Override
    public void onMenuItemClick(View clickedView, int position) {
        switch (position) {
            case 2: {
                // If the device has no dialer, starting the intent throws, and the user gets a
                // toast instead.
                try {

                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:555-010-0199"));
                    startActivity(intent);
                } catch (Exception exp) {
                    Toast.makeText(this, "Sorry! This device does not support phone calls", Toast.LENGTH_SHORT).show();
                }
            }
            break;

            case 3:
                startActivity(new Intent(HomeActivity.this, VirtualBadgeActivity.class));// Start virtual badge activity
                break;
            case 1:

                // Starts the background work-order update; the toast says only that the service
                // was started.
                startService(new Intent(HomeActivity.this,
                        UpdateWorkorderService.class));
                Toast.makeText(this,
                        "Sync start", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Inflates the same menu into the options menu and styles its search view: white text and
     * hint, no suggestions and overflow icons. Returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        System.out.println("*********Calling*********");
        SearchView searchView = (SearchView) searchItem.getActionView();
        Log.v("Home ==>", "" + searchView);

        SearchViewFormatter searchViewFormatter = new SearchViewFormatter();

        searchViewFormatter.setSearchIconResource(R.mipmap.ic_action_overflow, true, false).setSearchTextColorResource(R.color.white).setSearchHintColorResource(R.color.white).setSearchCloseIconResource(R.mipmap.ic_action_overflow).setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS).format(searchView);




        return true;
    }

    /**
     * Supplies the work-order tabs. The number of tabs depends on the stored role, which is read
     * again every time getCount is called.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private final String[] TITLES = {"Today", "Tomorrow", "Upcoming", "Other Open"};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {

            // Replaces the activity's trans field each time the pager queries the count.
            trans = new Transaction(HomeActivity.this);

            String dataJson = trans.getUserResponse();
            UserInfoModel userInfoModel = new Gson().fromJson(dataJson, UserInfoModel.class);

            // Non-installers see the first three titles; installers also get "Other Open", for 4
            // tabs.
            if (!userInfoModel.getData().getRole().equalsIgnoreCase("installer"))
                tabCount = 3;
            else
                tabCount = TITLES.length;

            return tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 map to the four tab fragments. The HomeFragment default is reached
            // only for a position beyond them.
            switch (position) {
                case 0:
                    return TodayFragment.newInstance(position);
                case 1:
                    return TomorrowFragment.newInstance(position);
                case 2:
                    return UpcomingFragment.newInstance(position);
                case 3:
                    return OtherOpenFragment.newInstance(position);
                default:
                    return HomeFragment.newInstance(position);
            }
        }

    }


    /**
     * Signs a GET of the employee users on the shared CustomHeader singleton: the token from the
     * stored login response, the method, the path and the role parameter go into a signature,
     * which is MD5-hashed. The X-Authorization value is token:timestamp:hash; for example, token
     * "abc" and timestamp "123" give "abc:123:" followed by 32 hex digits. The header is static
     * and shared, so each request sets all of its fields just before calling.
     */
    void getAllUsersData() {
        String loginResponse = trans.getLoginResponse();
        PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(loginResponse, PostAuthTokenModel.class);

        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
        CustomHeader.header.setMethod("GET");
        CustomHeader.header.setUri("/api/1/user");
        String timestamp = CustomHeader.header.getTimestamp();

        CustomHeader.header.setParameter("role=employee");
        String rawSignature = CustomHeader.header.getSignature(timestamp);

        rawSignature = ConvertStringToMD5.getMd5Hash(rawSignature);

        String xAuthorization = CustomHeader.header.getToken() + ":" + timestamp + ":" + rawSignature;
        CustomHeader.header.setxAuthorization(xAuthorization);
        String modifiedDate = "";
        String[] allEmployees = trans.getEmployees();
        // Sends the cached last-modified value so the server can answer that nothing has changed.
        // With no cache the value stays empty.
        if (allEmployees != null && allEmployees[1] != null && allEmployees[1] != "") {
            modifiedDate = allEmployees[1];
        }

        CustomHeader.header.setIfModifiedSince(modifiedDate);

        // The ALL_USERS mode sends the result to onSuccess or onFailure, with a "Loading..."
        // progress text.
        getRestAdaptor().create(RestService.class)
                .getAllUsers("employee", new MyCallback<AllUserModel>(this, this, true, null, "Loading...", GlobalVariables.SERVICE_MODE.ALL_USERS));

    }


    /**
     * Builds a focusable, full-width dropdown of the employee names, sorted with
     * FirstNameComparator. Because the list shows sorted names and not dataList in its own order,
     * a click is mapped back to its Datum by matching the name.
     */
    public PopupWindow popupWindow(ArrayList<AllUserModel.Datum> dataList, TextView textView) {
        // initialize a pop up window type
        PopupWindow popupWindow = new PopupWindow(HomeActivity.this);
        // the drop down list is a list view
        ListView listView = new ListView(HomeActivity.this);
        listView.setDivider(null);
        popupWindow.setFocusable(true);


        ArrayList<String> nameList = new ArrayList<String>();
        for (int i = 0; i < dataList.size(); i++) {
            nameList.add(dataList.get(i).getName());

        }

        // sorting employee names
        FirstNameComparator compare = new FirstNameComparator();
        Collections.sort(nameList, compare);
        LogUtils.v("TAG", "" + nameList.size());
        final MenuTopAdapter adapter = new MenuTopAdapter(HomeActivity.this, nameList);
        listView.setAdapter(adapter);

        listView.setBackgroundColor(getResources().getColor(R.color.actionbar_blue));
        listView.setSelector(getResources().getDrawable(R.drawable.hover_selector_ondialog));

        LogUtils.v("TAG", nameList.size() + "#####");
        popupWindow.setFocusable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(listView);

        // set the item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String name = nameList.get(position);

                textView.setText(name);

                // Every entry is checked. If two employees share a name, each is processed in turn
                // and the last match stays selected.
                for (AllUserModel.Datum itemDatum : dataList) {
                    if (itemDatum.getName().equals(name)) {
                        currentUser = itemDatum;


                        // The old stored user id is deleted before the new one is inserted.
                        trans.deleteUserId();
                        trans.insertUserId(currentUser.getId().toString());


                        // popupWindowState is the field that the dropdown click set when it showed
                        // this popup.
                        popupWindowState.dismiss();

                        SharedPreferences preferences = HomeActivity.this.getSharedPreferences("pref_notif", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString("cur_emp", currentUser.toString());
                        editor.commit();
                        // A switch of user jumps to the first tab and reloads only that tab.
                        updateAllViewPagerFragments(true);

                    }
                }
            }
        });
        return popupWindow;

    }

    /**
     * updateAllViewPagerFragments casts every tab fragment it finds to this type, so each fragment
     * the pager hosts must implement it. The flag is true after a user switch or a resume and
     * false after a site refresh.
     */
    public interface FragmentUpdateListener {


        void updateList(boolean isSwitchUser);
    }

    /**
     * Sorts the popup names. A null or empty string on either side compares as equal, so it stays
     * where the sort happens to put it; otherwise names use case-sensitive String order, which
     * puts "Zoe" before "adam".
     */
    public static class FirstNameComparator implements Comparator<String> {
        public int compare(String s1, String s2) {
            //Usual checks for null values here
            if (s1 == null || s2 == null) return 0;
            if (s1.equals("") || s2.equals("")) return 0;
            return s1.compareTo(s2);
        }
    }

    /**
     * This is used to show error status if list has data or not
     *
     * @param list
     * @param error_layout
     * @param msg
     */
    public void showEmptyStatus(ListView list, FrameLayout error_layout, String msg) {
        // For lists outside the home tab, where only an empty or null list shows the message.
        showEmptyStatus(false, list, error_layout, msg);
    }

    /**
     * A null message defaults to the "no upcoming work orders" text. A null or empty list shows
     * the error layout; on the home tab a list with exactly one row does the same and hides the
     * list; anything else hides the error and shows the list. Nothing happens without an error
     * layout, and exceptions are swallowed.
     */
    public void showEmptyStatus(boolean isHomeFragmentTab, ListView list, FrameLayout error_layout, String msg) {

        try {

            if (msg == null)
                msg = getResources().getString(R.string.no_upcoming_work_orders);

            if (error_layout != null) {
                TextView txt_error = (TextView) error_layout.findViewById(R.id.txt_error);

                if (list == null || list.getCount() == 0) {
                    error_layout.setVisibility(View.VISIBLE);
                    txt_error.setText(msg);

                } else if (isHomeFragmentTab && list.getCount() == 1) {
                    error_layout.setVisibility(View.VISIBLE);
                    txt_error.setText(msg);
                    list.setVisibility(View.GONE);
                } else {
                    error_layout.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception exp) {
        }
    }


    /**
     * Sole entry point for the site download during setup.
     */
    private void downloadSites() {

        getSite();
    }

    /**
     * Signs the request the same way as getAllUsersData, but for the site path with an empty
     * parameter. The SITE callback then stores the sites and refreshes the tabs.
     */
    void getSite() {
        String loginResponse = trans.getLoginResponse();
        PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(loginResponse, PostAuthTokenModel.class);

        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
        CustomHeader.header.setMethod("GET");
        CustomHeader.header.setUri("/api/1/site");
        String timestamp = CustomHeader.header.getTimestamp();

        CustomHeader.header.setParameter("");
        String rawSignature = CustomHeader.header.getSignature(timestamp);

        rawSignature = ConvertStringToMD5.getMd5Hash(rawSignature);

        String xAuthorization = CustomHeader.header.getToken() + ":" + timestamp + ":" + rawSignature;
        CustomHeader.header.setxAuthorization(xAuthorization);
        getRestAdaptor().create(RestService.class).getSites(new MyCallback<SiteModel>(this, this, true, null, GlobalVariables.SERVICE_MODE.SITE));
    }


    /**
     * Finds the tab fragments by the tag FragmentPagerAdapter gives them, "android:switcher:"
     * followed by the pager id, a colon and the position. Tabs whose fragment has not been created
     * yet come back null and are skipped.
     */
    private void updateAllViewPagerFragments(boolean isSwitchUser) {
        Fragment f;

        if (isSwitchUser) {

            // Moves to the first tab before its fragment is looked up, so the reloaded list is the
            // one on screen.
            pager.setCurrentItem(0);

            f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":0");
            if (f != null) {
                FragmentUpdateListener fragment = (FragmentUpdateListener) f;

                fragment.updateList(true);
            }

        } else {

            // The current page is remembered and restored after every tab has reloaded. With
            // tabCount 3, the tags end in :0, :1 and :2.
            int curPage = pager.getCurrentItem();
            for (int i = 0, len = tabCount; i != len; i++) {

                f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
                if (f != null) {
                    FragmentUpdateListener fragment = (FragmentUpdateListener) f;

                    fragment.updateList(false);
                }
            }

            pager.setCurrentItem(curPage);

        }
    }


    /**
     * Returns true only when Play Services reports SUCCESS. A problem the user can fix shows the
     * Play Services error dialog with PLAY_SERVICES_RESOLUTION_REQUEST; any other problem is only
     * logged. Both cases return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i("GooglePlay", "This device is not supported.");
            }
            return false;
        }
        return true;
    }
}
