/*
 * Shows a searchable list of work orders read from the local store and opens the detail screen for
 * the one tapped. onCreate parses the first stored work-order JSON with Gson, builds "WO# <id>"
 * labels, and hands them with the model to setupList, which wires the list, the search box and the
 * empty-state overlay. A tap stores the chosen work order and its site id through Transaction
 * before starting WorkOrderDetailActivity. The toolbar's settings item opens a context menu whose
 * entries, built in getMenuObjects, are dispatched by their position in onMenuItemClick.
 */
package net.rallalia.mobi.activity;

import android.content.Intent;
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
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.model.WorkOrderModel;
import net.rallalia.mobi.services.UpdateWorkorderService;

    public class WorkOrderSearchActivity extends BaseActivity implements OnMenuItemClickListener {
/**
 * Built once in onCreate and shown each time the toolbar settings item is tapped.
 */
private DialogFragment mMenuDialogFragment;
/**
 * Set in onCreate and used again by the row click handler to store the selection.
 */
Transaction trans;
        /**
         * Backs the list view; its filter is driven by the text typed in inputSearch.
         */
        ArrayAdapter<String> adapter;
        private ListView lv ;
        EditText inputSearch;


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_workorder_search);
            // The menu is sized from the toolbar height dimension so each entry matches the bar it
            // drops from.
            mMenuDialogFragment = ContextMenuDialogFragment.newInstance((int) getResources().getDimension(R.dimen.tool_bar_height), getMenuObjects());

            setupToolbarView();
            ArrayList<String> arrayListWorkOrderID=new ArrayList<String>();
            ArrayList<String> arrayListSiteID=new ArrayList<String>();
            trans=new Transaction(this);
            // Only the first element is read; a null result leaves the screen with no list wiring,
            // search handling or message.
            String[] workorderMasterArr=  trans.getWorkorderMaster();
            if(workorderMasterArr!=null)
            {
              // An empty array shows a toast instead, and setupList is not called, so the search
              // box does nothing.
              if(workorderMasterArr.length>0)
              {
                  String strWorkorderMaster=workorderMasterArr[0];
                  WorkOrderModel workOrderModel=new Gson().fromJson(strWorkorderMaster,WorkOrderModel.class);
                  // Both lists are filled in step, so index i in each refers to the same order,
                  // e.g. id 42 yields the label "WO# 42" and its site id at the same index.
                  for(int i=0;i<workOrderModel.getData().size();i++)
                  {
                      arrayListWorkOrderID.add("WO# "+workOrderModel.getData().get(i).getId());
                      arrayListSiteID.add(workOrderModel.getData().get(i).getSiteId());
                  }
                  setupList(arrayListWorkOrderID,arrayListSiteID,workOrderModel);
              }
                else
              {
                  Toast.makeText(this,"No Workorder found",Toast.LENGTH_SHORT).show();
              }
            }

        }
        /**
         * Binds the labels to the list and shows the overlay with "No Workorders" when there are
         * none; site ids for taps are later looked up from workOrderModel.
         */
        private void setupList(ArrayList<String> arrayListWorkOrderID,ArrayList<String> arrayListSiteID,final WorkOrderModel workOrderModel)
        {
            lv = (ListView) findViewById(R.id.list_view);
             inputSearch = (EditText) findViewById(R.id.et_input_search);
            // Each label is drawn into tv_workorder_id of the row layout, which the click handler
            // reads back.
            adapter = new ArrayAdapter<String>(this, R.layout.inflate_search_list_item, R.id.tv_workorder_id, arrayListWorkOrderID);
            lv.setAdapter(adapter);
            final FrameLayout overlayed = (FrameLayout)findViewById(R.id.overlayed);

            final TextView txt_error = (TextView) overlayed.findViewById(R.id.txt_error);
            if(arrayListWorkOrderID.isEmpty()) {
                lv.setVisibility(View.GONE);
                overlayed.setVisibility(View.VISIBLE);
                txt_error.setText("No Workorders");
            }
            else  {
                lv.setVisibility(View.VISIBLE);
                overlayed.setVisibility(View.GONE);
            }
            /**
             * Enabling Search Filter AddTextChangeListener
             * */
            inputSearch.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    // When user changed the Text
                     Filter.FilterListener listener = new Filter.FilterListener()
                    {
                        @Override
                        public void onFilterComplete( int count)
                        {
                            // Zero matches swaps the list for the overlay with "No Results"; any
                            // match brings the list back.
                            if(count==0)
                            {
                                lv.setVisibility(View.GONE);
                                overlayed.setVisibility(View.VISIBLE);
                                txt_error.setText("No Results");
                            }
                            else
                            {
                                lv.setVisibility(View.VISIBLE);
                                overlayed.setVisibility(View.GONE);
                            }

                        }

                    };
                    adapter.getFilter().filter(cs, listener);

                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                              int arg3) {

                }

                @Override
                public void afterTextChanged(Editable arg0) {

                }
            });

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                    // The row's own text is read rather than indexing the data, since filtering
                    // changes which order sits at position i.
                    TextView tv=(TextView)v.findViewById(R.id.tv_workorder_id);
                    String strWorkorderID=tv.getText().toString();
                    // Drops the "WO#" prefix: "WO# 123".substring(3) is " 123", and trim leaves
                    // "123".
                    strWorkorderID=strWorkorderID.substring(3,strWorkorderID.length()).trim();

                    // ListView Clicked item value
                    Toast.makeText(WorkOrderSearchActivity.this, tv.getText().toString()  , Toast.LENGTH_SHORT).show();
                    try {

                        // Any earlier stored selection is cleared before the new id and site id
                        // are saved, and the detail screen starts only after both calls return; an
                        // exception in any step skips navigation.
                        trans.deleteSelectedId();
                        trans.insertSelectedId(strWorkorderID, getSiteIDFromWorkOrderID(workOrderModel, strWorkorderID));
                        Intent intent = new Intent(WorkOrderSearchActivity.this, WorkOrderDetailActivity.class);
                        // The default animation is turned off so the slide-up transition set right
                        // after startActivity is the one shown.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                   overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                    }catch (Exception e)
                    {
                    }


                }
            });

        }

        /**
         * Linear search for the first order whose id equals strWorkorderID; returns that order's
         * site id, or an empty string when none matches.
         */
        private String getSiteIDFromWorkOrderID(WorkOrderModel workOrderModel, String strWorkorderID) {
            String strSiteID="";
            for(int i=0;i<workOrderModel.getData().size();i++)
            {   System.out.println("??????  "+workOrderModel.getData().get(i).getId()+" == "+strWorkorderID);
                if(workOrderModel.getData().get(i).getId().equals(strWorkorderID))
                {
                    strSiteID=workOrderModel.getData().get(i).getSiteId();
                    break;
                }
            }
            return strSiteID;
        }

        private void setupToolbarView() {

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.mipmap.ic_back);
            toolbar.setTitle("Work Order Search");
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.inflateMenu(R.menu.menu_sub);

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {
                        case R.id.action_settings:

                            // Looking up a fragment with the same tag keeps a second copy of the
                            // menu from being shown on a quick double tap.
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

                    // The back arrow closes this screen.
                    finish();

                }
            });
        }


        /**
         * The order of additions fixes the positions onMenuItemClick switches on: 0 Close, 1 sync,
         * 2 call, and 3 the virtual badge entry.
         */
        private List<MenuObject> getMenuObjects() {
            List<MenuObject> menuObjects = new ArrayList<>();

            MenuObject close = new MenuObject("Close");
            close.setResource(R.mipmap.close_popup);

            MenuObject sync=new MenuObject(getResources().getString(R.string.force_sync));
            sync.setResource(R.mipmap.force_sync);

            MenuObject callTechLink = new MenuObject(getResources().getString(R.string.call_techlink));
            callTechLink.setResource(R.mipmap.ic_phone_blue);

                menuObjects.add(close);
                menuObjects.add(sync);
                menuObjects.add(callTechLink);
            Transaction trans = new Transaction(context);
            String strJson_Response = trans.getUserResponse();
            // The stored user JSON supplies the role; only "installer", compared ignoring case,
            // adds the fourth entry, so position 3 exists only for installers.
            UserInfoModel userInfoModel = new Gson().fromJson(strJson_Response, UserInfoModel.class);
            // Installers also get the virtual badge entry
            if (userInfoModel.getData().getRole().equalsIgnoreCase("installer")) {
                MenuObject showVirtualBadgeMenu = new MenuObject(getResources().getString(R.string.show_virtual_badge));
                showVirtualBadgeMenu.setResource(R.mipmap.virtual_badge);
                menuObjects.add(showVirtualBadgeMenu);

            }

            return menuObjects;
        }

        @Override
        public void onMenuItemClick(View clickedView, int position) {
            // Position 0, the Close entry, falls to default and does nothing beyond the menu
            // closing.
            switch (position) {

              case 1:
                  Toast.makeText(this,"Sync start",Toast.LENGTH_SHORT).show();
                  // The sync itself is handed to UpdateWorkorderService; this screen only
                  // announces it.
                  Intent service = new Intent(this, UpdateWorkorderService.class);
                  startService(service);
                  break;
                case 2: {
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in without placing
                        // the call; startActivity throws when no app can handle it, and the catch
                        // reports that to the user.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:555-010-0199"));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(this, "Sorry! This device does not support phone calls", Toast.LENGTH_SHORT).show();
                    }
                }

                break;
                case 3:
                    startActivity(new Intent(WorkOrderSearchActivity.this, VirtualBadgeActivity.class));
                    break;
                default:
                    break;


            }
        }


    }
