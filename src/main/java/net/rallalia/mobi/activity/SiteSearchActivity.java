/*
 * Lists every cached site id and narrows the list as the user types. Tapping a row stores that
 * site id under "selectedSiteId" in the "MyPrefsFile" preferences and opens SiteDetailActivity,
 * which reads that key in its own onCreate. The ids come from the site JSON that Transaction
 * returns, parsed with Gson. Each row's text is "Site Id: " followed by the id, and the click
 * handler removes that prefix again. The toolbar's settings action opens the same role-dependent
 * context menu as the detail screen, and the same positions lead to the same actions.
 */
package net.rallalia.mobi.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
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
import net.rallalia.mobi.R;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.SiteModel;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.services.UpdateWorkorderService;

public class SiteSearchActivity extends BaseActivity implements OnMenuItemClickListener {

    private ListView lv;
    EditText inputSearch;
    ArrayAdapter<String> adapter;
    Transaction trans;
    SiteModel siteModelFromDB;
    private DialogFragment mMenuDialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workorder_search);

        // Created before setupToolbarView because the toolbar's settings action shows this
        // fragment.
        mMenuDialogFragment = ContextMenuDialogFragment.newInstance((int) getResources().getDimension(R.dimen.tool_bar_height), getMenuObjects());
        setupToolbarView();

        final ArrayList<String> arrayListSiteID = new ArrayList<>();
        trans = new Transaction(this);

        String siteMaster = "";
        // Only the first row is used; a null or empty result leaves siteMaster empty.
        String[] siteMasterDB = trans.getSiteData();
        if (siteMasterDB != null && siteMasterDB.length > 0) {
            siteMaster = siteMasterDB[0];
        }

        // Without cached JSON, setupList is never called, so the search box gets no watcher and
        // the list no adapter; only the toast appears.
        if(siteMaster.length() > 0) {
            SiteModel siteModelFromDB = new Gson().fromJson(siteMaster, SiteModel.class);

            for (int i = 0; i < siteModelFromDB.getData().size(); i++) {
                // Adds the "Site Id: " prefix, which is visible in each row and is later removed
                // in the click handler by a fixed offset.
                arrayListSiteID.add("Site Id: " + siteModelFromDB.getData().get(i).getSiteid());
            }

            setupList(arrayListSiteID);
        } else {
            Toast.makeText(this,"No Site found",Toast.LENGTH_SHORT).show();
        }

    }

    private void setupList(final ArrayList<String> arrayListSiteID) {

        lv = (ListView) findViewById(R.id.list_view);
        inputSearch = (EditText) findViewById(R.id.et_input_search);
        inputSearch.setHint("Enter Site ID");

        // Rows show their text in tv_workorder_id, the same view the click handler reads back.
        adapter = new ArrayAdapter<String>(SiteSearchActivity.this, R.layout.inflate_search_list_item, R.id.tv_workorder_id, arrayListSiteID);
        lv.setAdapter(adapter);

        final FrameLayout overlayed = (FrameLayout)findViewById(R.id.overlayed);
        final TextView txt_error = (TextView) overlayed.findViewById(R.id.txt_error);

        // Covers JSON that parses to zero sites: the list is hidden and the overlay shows "No
        // Sites".
        if(arrayListSiteID.isEmpty()) {
            lv.setVisibility(View.GONE);
            overlayed.setVisibility(View.VISIBLE);
            txt_error.setText("No Sites");
        } else {
            lv.setVisibility(View.VISIBLE);
            overlayed.setVisibility(View.GONE);
        }

        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {}

            @Override
            public void onTextChanged(CharSequence cs,int arg1, int arg2, int arg3) {

                // A new listener is made for each change of the text; it runs after the filter
                // finishes and switches between the list and the "No Results" overlay by the match
                // count.
                Filter.FilterListener listener = new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        if (count == 0) {
                            lv.setVisibility(View.GONE);
                            overlayed.setVisibility(View.VISIBLE);
                            txt_error.setText("No Results");
                        } else {
                            lv.setVisibility(View.VISIBLE);
                            overlayed.setVisibility(View.GONE);
                        }
                    }
                };
                // ArrayAdapter's default filter ignores case and keeps items whose whole text, or
                // any space-separated word, starts with the typed text: "12" keeps "Site Id: 12"
                // and "Site Id: 120", "site" keeps every row, and an empty box restores the full
                // list.
                adapter.getFilter().filter(cs, listener);
            }

            @Override
            public void afterTextChanged(Editable arg0) {}
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                TextView tv = (TextView) view.findViewById(R.id.tv_workorder_id);
                // The text still carries the prefix; dropping the first 8 characters of "Site Id:
                // 12" gives " 12", and trim then yields "12".
                String siteId = tv.getText().toString();
                // strip the "Site Id:" prefix
                siteId = siteId.substring(8,siteId.length()).trim();

                Toast.makeText(SiteSearchActivity.this,siteId,Toast.LENGTH_SHORT).show();

                try {
                    SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("selectedSiteId", siteId);
                    // commit writes synchronously, so the id is saved before SiteDetailActivity's
                    // onCreate reads the same key.
                    editor.commit();

                    Intent intent = new Intent(SiteSearchActivity.this, SiteDetailActivity.class);
                    // The flag turns off the default animation, and overridePendingTransition then
                    // plays the slide-up entry with the "stay" animation.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);

                    // Must run right after startActivity to apply to that transition.
                    overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                } catch (Exception ex) {
                }
            }
        });
    }

    private void setupToolbarView() {

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setTitle("Site Search");
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.inflateMenu(R.menu.menu_sub);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                switch (id) {
                    case R.id.action_settings:
                        // Shows the menu only if no fragment with its tag is attached already, so
                        // it cannot open twice.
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

    /**
     * Entries are added in a fixed order, and that order gives the positions that onMenuItemClick
     * switches on: 0 Close, 1 sync, 2 call, 3 badge.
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

        // The badge entry, and with it position 3, exists only when the stored role equals
        // "installer", ignoring case.
        if ( userInfoModel.getData().getRole().equalsIgnoreCase("installer") ) {
            MenuObject badge = new MenuObject(getResources().getString(R.string.show_virtual_badge));
            badge.setResource(R.mipmap.virtual_badge);
            menuObjects.add(badge);
        }

        return menuObjects;
    }

    @Override
    public void onMenuItemClick(View clickedView, int position) {
        // Position 0, Close, has no case and starts nothing.
        switch (position) {
            case 1:
                Toast.makeText(this,"Sync start",Toast.LENGTH_SHORT).show();
                // Starts UpdateWorkorderService; the toast only reports that the request was sent.
                startService(new Intent(SiteSearchActivity.this, UpdateWorkorderService.class));
                break;
            case 2:

                try {
                    // ACTION_DIAL only opens the dialer with the fixed number filled in; the user
                    // still has to place the call.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:555-555-0100"));
                    startActivity(callIntent);
                }
                catch (Exception ex) {}

                break;

            case 3:

                // Reachable only for installers, since position 3 is added only for that role.
                startActivity(new Intent(SiteSearchActivity.this, VirtualBadgeActivity.class));
                break;
        }
    }
}
