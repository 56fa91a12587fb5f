/*
 * The activity shows three job lists in swipeable tabs under a toolbar. The toolbar's navigation
 * icon toggles a sliding drawer, and its settings action opens a context-menu dialog. onCreate
 * builds the drawer, the dialog's entries and the toolbar, then links the tab strip to the pager,
 * whose adapter supplies the tab titles and count. The dialog's entries depend on the stored
 * user's role, parsed from JSON read through Transaction. On every resume, each page fragment the
 * fragment manager already holds is asked to reload its list, and the pager goes back to the page
 * it showed.
 */
package net.rallalia.mobi.activity;

import android.content.Intent;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuObject;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

import java.util.ArrayList;
import java.util.List;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.RestCallback;
import net.simonvt.menudrawer.MenuDrawer;
import net.rallalia.mobi.R;
import net.rallalia.mobi.customviews.PagerSlidingTabStrip;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.fragment.AvailableJobs;
import net.rallalia.mobi.fragment.HomeFragment;
import net.rallalia.mobi.fragment.NewJobs;
import net.rallalia.mobi.fragment.UnavailableJobsFragment;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.services.UpdateWorkorderService;
import net.rallalia.mobi.utils.GlobalVariables;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Both RestCallback methods do nothing here; only the context-menu listener has behaviour.
 */
public class AvailableJobsActivity extends BaseActivity implements RestCallback, OnMenuItemClickListener {
    public ListView mListView;
    ArrayList<Items> items = new ArrayList<>();

    private DialogFragment mMenuDialogFragment;
    private PagerSlidingTabStrip tabs;
    private MyPagerAdapter adapter;
    private ViewPager pager;

    public static TextView mTitleTextView;
    private MenuDrawer sMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.available_jobs);

        // The drawer is kept in a field because the navigation icon and onBackPressed both use it.
        sMenu = setSlidingMenu(R.layout.available_jobs);
        // getMenuObjects runs here, so the stored user response is read and parsed during
        // onCreate, and the dialog's entries are fixed from then on.
        mMenuDialogFragment = ContextMenuDialogFragment.newInstance((int) getResources().getDimension(R.dimen.tool_bar_height), getMenuObjects());
        setupToolbarView();

        //PagerSlidingTabStrip
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setIndicatorColor(Color.parseColor("#89CA8C"));
        tabs.setDividerColor(Color.TRANSPARENT);

        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        // Converts 4 dp to pixels for the current screen. For example, a density of 2.0 gives 8.0,
        // and the int cast drops any fraction.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        tabs.setShouldExpand(true);

        // This follows pager.setAdapter because the strip reads its titles and count from the
        // pager's adapter.
        tabs.setViewPager(pager);
    }

    private void setupToolbarView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_slide);
        toolbar.setTitle("Available Jobs");
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.inflateMenu(R.menu.menu_jobs);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_settings:
                        // Looking up the tag first stops a second tap from showing the same dialog
                        // fragment again while it is still attached.
                        if (getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG) == null) {
                            mMenuDialogFragment.show(getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
                        }
                        // True marks the click as handled; ids other than action_settings return
                        // false.
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sMenu.toggleMenu();
            }
        });
    }

    @Override
    public void onMenuItemClick(View clickedView, int position) {
        // Positions follow the order in getMenuObjects: 0 Close, 1 sync, 2 call, 3 badge. Position
        // 0 has no case. Position 3 exists only for installers.
        switch (position) {
            case 1:
                startService(new Intent(AvailableJobsActivity.this, UpdateWorkorderService.class));
                Toast.makeText(this, "Sync start", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                try {
                    // ACTION_DIAL opens the dialer with the number filled in rather than placing
                    // the call. Any exception from startActivity, for example when no app handles
                    // the intent, is caught and ignored.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:555-555-0100"));
                    startActivity(intent);
                } catch (Exception e) {

                }
                break;
            case 3:
                startActivity(new Intent(AvailableJobsActivity.this, VirtualBadgeActivity.class));
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        // This fills the options menu from toolbar_menu, while setupToolbarView inflates menu_jobs
        // into the toolbar itself.
        return super.onCreateOptionsMenu(menu);
    }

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

        // A stored user response with data and a role must exist, because the parsed model is
        // dereferenced without checks. The role test ignores case, so "Installer" also adds the
        // badge entry.
        Transaction trans = new Transaction(context);
        String jsonFromUnitDB = trans.getUserResponse();

        Gson gson = new Gson();
        UserInfoModel userInfoModel = gson.fromJson(jsonFromUnitDB, UserInfoModel.class);
        if (userInfoModel.getData().getRole().equalsIgnoreCase("installer")) {
            MenuObject badge = new MenuObject(getResources().getString(R.string.show_virtual_badge));
            badge.setResource(R.mipmap.virtual_badge);
            // Added last, so the badge takes position 3, the position onMenuItemClick uses to open
            // VirtualBadgeActivity.
            menuObjects.add(badge);
        }

        return menuObjects;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the three ids handled here; any other id goes to the superclass.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_settings:
                Toast.makeText(this, "Setting is Selected", Toast.LENGTH_SHORT).show();
                break;

            case R.id.action_search:
                Toast.makeText(this, "Search is Selected", Toast.LENGTH_SHORT).show();
                break;

            case R.id.action_badgeView:
                startActivity(new Intent(AvailableJobsActivity.this, VirtualBadgeActivity.class));
                break;

            default:
                return super.onOptionsItemSelected(item);

        }

        return true;
    }

    @Override
    public void onFailure(RetrofitError error, GlobalVariables.SERVICE_MODE mode) {
    }

    @Override
    public void onSuccess(Object model, Response response, GlobalVariables.SERVICE_MODE mode) {
    }


    /**
     * Every page fragment the pager holds must implement this, because updateViewPager casts each
     * page it finds to it.
     */
    public interface UpdateFragmentListener {
        void updateList();
    }


    public class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * The order of this array sets each page's position and title, and its length, 3, is the
         * page count.
         */
        private final String[] TITLES = {"New", "Available", "Unavailable"};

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

            // The default branch would serve positions above 2, but getCount never yields them.
            Fragment fragment = null;
            switch (position) {

                case 0:
                    // Each fragment gets its own pager position as its argument.
                    fragment = NewJobs.newInstance(position);
                    break;
                case 1:
                    fragment = AvailableJobs.newInstance(position);
                    break;

                case 2:
                    fragment = UnavailableJobsFragment.newInstance(position);
                    break;

                default:
                    fragment = HomeFragment.newInstance(position);
                    break;

            }

            return fragment;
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
     * A null frame leaves everything unchanged. Otherwise the frame must contain a txt_error
     * TextView, which gets the message before the frame is shown.
     */
    public void showFragmentError(String error, FrameLayout errorFrame) {
        if (errorFrame != null) {
            TextView errTxt = (TextView) errorFrame.findViewById(net.rallalia.mobi.R.id.txt_error);
            errTxt.setText(error);
            errorFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every later return to the activity, so the lists reload each
        // time it comes to the front.
        updateViewPager();
    }

    public void updateViewPager() {
        // Hard-coded to match the adapter's three titles; changing the tab count needs both
        // updated.
        int count = 3;

        int currentItem = pager. getCurrentItem();
        // Only pages the adapter has already created are in the fragment manager. Lookups for
        // other positions return null and are skipped, so no page is created here.
        for (int i=0; i != count; i++) {
            // FragmentPagerAdapter tags its pages as "android:switcher:<pager id>:<position>"
            Fragment page = getSupportFragmentManager().
                    findFragmentByTag("android:switcher:" + R. id.pager + ":"+i);
            if (page != null) {
                ((UpdateFragmentListener)page). updateList();
            }
        }

        // Setting the page again after the refresh keeps the user where they were. For example,
        // with "Unavailable" showing, position 2 stays selected.
        pager.setCurrentItem(currentItem);
    }

}
