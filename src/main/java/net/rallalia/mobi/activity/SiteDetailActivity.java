/*
 * Shows the details of one site, picked by the id stored under "selectedSiteId" in the
 * "MyPrefsFile" preferences. onCreate reads the cached site JSON from the local database through
 * Transaction and parses it with Gson. It keeps the matching entry in the static
 * siteModelDataList, titles the toolbar with the id and attaches a three-tab pager. A pop-up
 * context menu, built once in onCreate, offers sync, a phone dial and, for installers, a virtual
 * badge. The menu's click positions follow the order in which getMenuObjects adds its entries.
 */
package net.rallalia.mobi.activity;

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
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuObject;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

import java.util.ArrayList;
import java.util.List;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.RestCallback;
import net.rallalia.mobi.R;
import net.rallalia.mobi.customviews.PagerSlidingTabStrip;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.fragment.HomeFragment;
import net.rallalia.mobi.fragment.SiteContactFragment;
import net.rallalia.mobi.fragment.SiteDetailFragment;
import net.rallalia.mobi.fragment.SiteNotesFragment;
import net.rallalia.mobi.model.SiteModel;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.services.UpdateWorkorderService;
import net.rallalia.mobi.utils.GlobalVariables;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SiteDetailActivity extends BaseActivity implements RestCallback, OnMenuItemClickListener {

    public static String siteId;
    public static ArrayList<SiteModel.Datum> siteModelDataList;
    /**
     * Holds "0" when no site id has been stored yet, and the toolbar title then reads "SITE ID
     * #0".
     */
    public static String selectedSiteDetailId;
    public static String workOrderId;
    private ViewPager pager;
    public static String role;
    private PagerSlidingTabStrip tabs;
    private MyPagerAdapter adapter;
    Transaction trans;
    private DialogFragment mMenuDialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workorder_details);
        trans = new Transaction(this);
        // Built before setupToolbarView because the toolbar's settings action shows this fragment;
        // the toolbar height dimension is passed as a pixel size.
        mMenuDialogFragment = ContextMenuDialogFragment.newInstance((int) getResources().getDimension(R.dimen.tool_bar_height), getMenuObjects());

        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        selectedSiteDetailId = settings.getString("selectedSiteId", "0");

        String siteDataDB = "";
        // Only the first row returned is used; a null or empty result leaves siteDataDB empty.
        String[] siteDataDBMs = trans.getSiteData();

        if (siteDataDBMs != null && siteDataDBMs.length > 0) {
            siteDataDB = siteDataDBMs[0];
        }

        // Rebuilt on every onCreate, so an entry from an earlier site is dropped even when no
        // match is found.
        siteModelDataList= new ArrayList<SiteModel.Datum>();

        // With no cached JSON, parsing is skipped and the list stays empty.
        if(siteDataDB.length() > 0) {
            SiteModel siteModel = new Gson().fromJson(siteDataDB, SiteModel.class);

            // The id comparison ignores case, and the break keeps at most one entry: a stored "12"
            // adds only the first datum whose site id is "12".
            for (int i = 0; i < siteModel.getData().size(); i++) {
                if (siteModel.getData().get(i).getSiteid().equalsIgnoreCase(selectedSiteDetailId)) {
                    siteModelDataList.add(siteModel.getData().get(i));
                    break;
                }
            }
        }

        setupToolbarView();

        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setIndicatorColor(Color.parseColor("#89CA8C"));
        tabs.setDividerColor(Color.TRANSPARENT);
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Converts 4 dp to pixels for the current screen; at a density of 2.0 the margin is 8 px.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        tabs.setShouldExpand(false);
        tabs.setViewPager(pager);
    }

    private void setupToolbarView() {

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setTitle("SITE ID #" + selectedSiteDetailId);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.inflateMenu(R.menu.menu_sub);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                switch (id) {
                    case R.id.action_settings:
                        // Shows the menu only if no fragment with its tag is attached already, so
                        // repeated taps cannot stack two copies.
                        if (getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG) == null) {
                            mMenuDialogFragment.show(getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
                        }
                        return true;
                }
                return false;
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
    public void onSuccess(Object model, Response response, GlobalVariables.SERVICE_MODE serviceMode) {

    }

    @Override
    public void onFailure(RetrofitError error, GlobalVariables.SERVICE_MODE serviceMode) {

    }

    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * The array's length sets the tab count, and its order must match the positions handled in
         * getItem.
         */
        private String[] TITLES = { "DETAILS", "CONTACTS","NOTES" };

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return SiteDetailFragment.newInstance(position);
                case 1:
                    return SiteContactFragment.newInstance(position);
                case 2:
                    return SiteNotesFragment.newInstance(position);
            }

            // getCount returns 3, so the pager only asks for positions 0 to 2 and this fallback is
            // not reached.
            return HomeFragment.newInstance(position);
        }
    }

    /**
     * Entries are added in a fixed order, and that order gives the positions used by
     * onMenuItemClick: 0 Close, 1 sync, 2 call, 3 badge.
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
        // Reads the stored user response JSON and parses it to decide which entries the user's
        // role gets.
        String jsonFromUnitDB = trans.getUserResponse();
        UserInfoModel userInfoModel = new Gson().fromJson(jsonFromUnitDB, UserInfoModel.class);

        // The badge entry, and therefore position 3, is added only when the role equals
        // "installer", ignoring case.
        if (userInfoModel.getData().getRole().equalsIgnoreCase("installer")) {
            MenuObject badge = new MenuObject(getResources().getString(R.string.show_virtual_badge));
            badge.setResource(R.mipmap.virtual_badge);
            menuObjects.add(badge);
        }

        return menuObjects;
    }

    @Override
    public void onMenuItemClick(View clickedView, int position) {
        // Position 0, Close, has no case here, so it starts nothing.
        switch (position) {
            case 1:
                Toast.makeText(this,"Sync start",Toast.LENGTH_SHORT).show();
                // Starts UpdateWorkorderService; the toast only announces the request.
                startService(new Intent(SiteDetailActivity.this, UpdateWorkorderService.class));
                break;
            case 2:

                try {
                    // ACTION_DIAL opens the dialer with the fixed number filled in but does not
                    // place the call.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:555-555-0100"));
                    startActivity(callIntent);
                }
                catch (Exception ex) {}

                break;

            case 3:
                startActivity(new Intent(SiteDetailActivity.this, VirtualBadgeActivity.class));
                break;
        }
    }
}
