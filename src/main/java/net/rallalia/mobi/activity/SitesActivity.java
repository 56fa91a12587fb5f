/*
 * Shows the list of sites, fetching it from the server when the device is online and otherwise
 * falling back to the copy stored on the device. onCreate either calls getSite or goes straight to
 * setData. getSite signs a GET on the shared CustomHeader, and the reply comes back through
 * onSuccess or onFailure; onFailure always ends in setData, and onSuccess does so on an OK code.
 * The stored row holds the site JSON at index 0 and its Last-Modified value at index 1, which is
 * sent back as If-Modified-Since on the next fetch.
 */
package net.rallalia.mobi.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuObject;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

import java.util.ArrayList;
import java.util.List;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.simonvt.menudrawer.MenuDrawer;
import net.rallalia.mobi.R;
import net.rallalia.mobi.adapter.SitesActivityAdapter;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.SiteModel;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.services.UpdateWorkorderService;
import net.rallalia.mobi.utils.Connectivity;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.UtilityDialog;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SitesActivity extends BaseActivity implements RestCallback, OnMenuItemClickListener {

    // Our Site Model
    private SiteModel mSiteDataFromDB;

    private ListView mList;

    /**
     * Built once in onCreate from getMenuObjects and shown from the toolbar's settings item.
     */
    private DialogFragment mMenuDialogFragment;
    /**
     * Drawer that the toolbar's navigation icon toggles and that the back key closes when it is
     * open.
     */
    private MenuDrawer sMenu;
    private Transaction trans;
    /**
     * Set when an EOFException triggers a retry and cleared only in onSuccess, so a run of EOF
     * failures gets exactly one retry.
     */
    private boolean eofRetried;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_activity);

        sMenu = setSlidingMenu(R.layout.site_activity);

        mList = (ListView) findViewById(R.id.listView);

        // getMenuObjects runs here, before trans is assigned below, which is why it opens its own
        // Transaction.
        mMenuDialogFragment = ContextMenuDialogFragment.newInstance(
                (int) getResources()
                        .getDimension(R.dimen.tool_bar_height),
                getMenuObjects()
        );

        setupToolbarView();

        trans = new Transaction(this);
        // Offline with no stored site row, only the network alert appears; setData is not called,
        // so the empty-state text is never set.
        if (Connectivity.isConnected(this)) {
            getSite();
        } else {
            String[] siteMaster = trans.getSiteData();
            if (siteMaster != null && siteMaster.length > 0) {
                setData();
            } else {
                UtilityDialog.openAlert(SitesActivity.this, getResources().getString(R.string.newrok_failure), getResources().getString(R.string.check_internet));
            }
        }
    }

    /**
     * Needs a stored login response for the token. It is entered from onCreate and a second time
     * from onFailure on an EOF retry, rebuilding the header each time.
     */
    void getSite() {
        String jsonFromLoginDB = trans.getLoginResponse();
        PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB, PostAuthTokenModel.class);
        CustomHeader.header = CustomHeader.getInstance();

        // Token, method, URI and the empty parameter are all set before getSignature is called;
        // the signature is then MD5-hashed and joined as token:timestamp:hash, the same timestamp
        // appearing in both places.
        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
        CustomHeader.header.setMethod("GET");
        CustomHeader.header.setUri("/api/1/site");

        String timeStamp = CustomHeader.header.getTimestamp();
        CustomHeader.header.setParameter("");
        String signature = CustomHeader.header.getSignature(timeStamp);
        System.out.println("Signature :: "+signature);
        signature = ConvertStringToMD5.getMd5Hash(signature);

        String authorization = CustomHeader.header.getToken() + ":" + timeStamp + ":" + signature;
        CustomHeader.header.setxAuthorization(authorization);

        // With no stored row or a null date an empty string is sent; otherwise the date saved by
        // onSuccess is sent, and an unchanged list comes back as the 304 that onFailure recognises
        // by its code.
        String lastModified = "";
        String[] siteMaster = trans.getSiteData();
        if (siteMaster != null && siteMaster.length > 0) {
            lastModified = siteMaster[1];
            if (lastModified == null)
                lastModified = "";
        }
        CustomHeader.header.setIfModifiedSince(lastModified);

        getRestAdaptor().create(RestService.class)
                .getSites(new MyCallback<SiteModel>(this, this, true, null, GlobalVariables.SERVICE_MODE.SITE));
    }


    /**
     * The search item opens the site search screen, the settings item opens the context menu and
     * the navigation icon toggles the drawer; other item ids return false so they are not reported
     * as handled.
     */
    private void setupToolbarView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.mipmap.ic_slide);
        toolbar.setTitle("Sites (On Device)");
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.inflateMenu(R.menu.menu_main);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handled = true;
                switch (menuItem.getItemId()) {
                    case R.id.action_search:
                        startActivity(new Intent(SitesActivity.this, SiteSearchActivity.class));
                        break;
                    case R.id.action_settings:
                        // The tag check keeps a second copy of the menu from being shown while one
                        // is already attached.
                        if (getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG) == null) {
                            mMenuDialogFragment.show(getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
                        }
                        break;
                    default:
                        handled = false;
                }
                return handled;
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.v("Sites Toggle: ");
                sMenu.toggleMenu();
            }
        });
    }

    /**
     * Only sets a listener on the item passed in; the search screen opens on that item's next
     * click, not on this call.
     */
    public void onSearchClick(MenuItem menu) {
        menu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(SitesActivity.this, SiteSearchActivity.class));
                return true;
            }
        });
    }

    @Override
    public void onFailure(RetrofitError retrofitError, GlobalVariables.SERVICE_MODE serveMode) {
        // setData runs first, so the cached list is shown on any failure. A server error body
        // raises an alert only when its code is not 304. An EOFException repeats the whole
        // request once; a second one in a row and connection-type errors show the offline alert.
        switch (serveMode) {
            case SITE:
                String error = UtilitySingleton.getInstance(SitesActivity.this).getResponse(retrofitError.getResponse());

                try {
                    setData();
                    if (error != null) {
                        JSONObject jsonObject = new JSONObject(error);
                        // getString throws when "message" is absent, so such a body raises no
                        // alert even with a non-304 code; that and an unparsable body end in the
                        // catch below.
                        String message = jsonObject.getString("message");
                        if (jsonObject.has("code")) {
                            int code = jsonObject.getInt("code");
                            if (code != GlobalVariables.HTTP_NOT_MODIFIED) {
                                UtilityDialog.openAlert(SitesActivity.this, "Failure", message);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Because only onSuccess clears the flag, a retry that fails some other way leaves
                // it set, and the next EOF goes straight to the alert.
                if (retrofitError.toString().contains("java.io.EOFException") && !eofRetried) {
                    eofRetried = true;
                    getSite();
                }else if (retrofitError.toString().contains("java.io.EOFException") || retrofitError.toString().contains("java.net.UnknownHostException") || retrofitError.toString().contains("java.net.SocketTimeoutException") || retrofitError.toString().contains("javax.net.ssl.SSLException") || retrofitError.toString().contains("java.net.ConnectException")) {
                    UtilityDialog.openAlert(SitesActivity.this, getResources().getString(R.string.newrok_failure), getResources().getString(R.string.check_internet));
                }

                break;
        }
    }

    @Override
    public void onSuccess(Object o, Response response, GlobalVariables.SERVICE_MODE serveMode) {
        switch (serveMode) {
            case SITE:
                SiteModel siteModel = (SiteModel) o;
                // The flag is reset for any reply that reaches here, even one whose code is not
                // OK; a non-OK code leaves the stored row and the list as they were.
                eofRetried = false;
                if (siteModel.getCode().equals(GlobalVariables.HTTP_STATUS_OK)) {
                    LogUtils.v("Response", "" + siteModel.getData().size());
                    System.out.println("Done");
                    // This date is saved next to the JSON and is what getSite sends as
                    // If-Modified-Since next time.
                    String lastModified = UtilitySingleton.getLastModified(response);

                    GsonBuilder gsonBuilder = new GsonBuilder();
                    Gson gson = gsonBuilder.setPrettyPrinting().create();
                    // The model is written back out as JSON so the stored row has the shape
                    // setData later parses into a SiteModel.
                    String jsonString = gson.toJson(siteModel);
                    System.out.println("json String ==> "+jsonString);

                    // The delete comes before the insert, and setData runs only after both, so the
                    // list is rebuilt from the newly written row.
                    trans.deleteSite();
                    trans.insertSiteMaster(jsonString, lastModified);
                    setData();

                }
                break;
        }
    }

    /**
     * Any exception while parsing or binding is caught so the visibility step below still runs; if
     * fromJson itself throws, the field keeps the model from the previous call.
     */
    void setData() {
        String jsonFromDB = "";
        try {
            String[] jsonFromDBMaster = trans.getSiteData();
            if (jsonFromDBMaster != null && jsonFromDBMaster.length > 0) {
                jsonFromDB = jsonFromDBMaster[0];
            }
            mSiteDataFromDB = new Gson().fromJson(jsonFromDB, SiteModel.class);
            SitesActivityAdapter sitesActivityAdapter = new SitesActivityAdapter(SitesActivity.this, mSiteDataFromDB.getData());
            mList.setAdapter(sitesActivityAdapter);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // commit writes the id synchronously before the detail screen starts; the
                    // position indexes the same data list that was handed to the adapter.
                    SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("selectedSiteId", mSiteDataFromDB.getData().get(position).getSiteid());
                    editor.commit();
                    Intent intent = new Intent(SitesActivity.this, SiteDetailActivity.class);

                    // NO_ANIMATION suppresses the default transition, and
                    // overridePendingTransition then applies the slide-up animation instead.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                }
            });
        } catch (Exception e) {

        }

        FrameLayout overlayed = (FrameLayout) findViewById(R.id.overlayed);
        TextView txt_error = (TextView) findViewById(R.id.txt_error);

        // A missing model, a null data list and an empty one all hide the list and show the
        // overlay with the no-sites text.
        if (mSiteDataFromDB != null && mSiteDataFromDB.getData() != null && !mSiteDataFromDB.getData().isEmpty()) {
            if (mList != null)
                mList.setVisibility(View.VISIBLE);
            overlayed.setVisibility(View.GONE);
        } else {
            if (mList != null)
                mList.setVisibility(View.GONE);
            overlayed.setVisibility(View.VISIBLE);
            txt_error.setText(getString(R.string.no_sites));
        }

    }

    /**
     * Builds items in a fixed order that onMenuItemClick relies on: 0 close, 1 force sync, 2 call,
     * 3 virtual badge, the last added only when the stored user's role equals installer, ignoring
     * case.
     */
    private List<MenuObject> getMenuObjects() {

        List<MenuObject> menuObjects = new ArrayList<>();

        MenuObject close = new MenuObject("Close");
        close.setResource(R.mipmap.close_popup);

        MenuObject sync = new MenuObject(getResources().getString(R.string.force_sync));
        sync.setResource(R.mipmap.force_sync);

        MenuObject call_techlink = new MenuObject(getResources().getString(R.string.call_techlink));
        call_techlink.setResource(R.mipmap.ic_phone_blue);

        menuObjects.add(close);
        menuObjects.add(sync);
        menuObjects.add(call_techlink);

        Transaction trans = new Transaction(context);
        String jsonFromUnitDB = trans.getUserResponse();
        UserInfoModel userInfoModel = new Gson().fromJson(jsonFromUnitDB, UserInfoModel.class);
        if (userInfoModel.getData().getRole().equalsIgnoreCase("installer")) {
            MenuObject show_virtual_badge = new MenuObject(getResources().getString(R.string.show_virtual_badge));
            show_virtual_badge.setResource(R.mipmap.virtual_badge);
            menuObjects.add(show_virtual_badge);
        }

        return menuObjects;
    }

    @Override
    public void onMenuItemClick(View clickedView, int position) {
        // Position 0, the close item, has no case here, and position 3 exists only for installers.
        switch (position) {
            case 1:
                Toast.makeText(SitesActivity.this, "Sync start", Toast.LENGTH_SHORT).show();
                startService(new Intent(SitesActivity.this, UpdateWorkorderService.class));
                break;
            case 2:
                try {
                    // ACTION_DIAL only opens the dialer with the number filled in; a device with
                    // no app to handle it throws, which the catch turns into a toast.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:555-010-0199"));
                    startActivity(callIntent);
                } catch (Exception e) {
                    Toast.makeText(SitesActivity.this, "Sorry! This device does not support phone calls", Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                startActivity(new Intent(SitesActivity.this, VirtualBadgeActivity.class));
                break;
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

}
