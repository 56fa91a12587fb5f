/*
 * Shows one work order's detail rows in a list, taken from the server when the device is online
 * and from a local database cache otherwise. onCreateView sets up the floating action button for
 * the user's role and then calls either getDetails or addDataToList. getDetails sends a signed GET
 * request through the shared CustomHeader singleton, with an If-Modified-Since value from the
 * cached row. The reply comes back in onSuccess, which caches the JSON and its Last-Modified value
 * and redraws from the cache, or in onFailure, which redraws from the cache and may retry once on
 * EOF. The work order id and the role are read from static fields of WorkOrderDetailActivity, not
 * from this fragment's arguments.
 */
package net.rallalia.mobi.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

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
import net.rallalia.mobi.adapter.DetailsAdapter;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.EntryItem;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.WO_DetailsModel;
import net.rallalia.mobi.utils.Connectivity;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.DateUtils;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.SignDialog;
import net.rallalia.mobi.utils.UtilityDialog;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class DetailsFragment extends Fragment implements RestCallback,WorkOrderDetailActivity.UpdateFragmentListener {

	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_POSITION = "position";

	/**
	 * The fragment's current position.
	 */
	private int position;
	private View rootView;
	ListView listView;
	private FloatingActionButton floatingActionButton;
    private Transaction trans;
	/**
	 * Set when an EOF failure has started one automatic retry, and cleared by the next successful
	 * WO_DETAILS reply, so each run of EOF failures gets at most one retry.
	 */
	private boolean eofRetried;
	/**
	 * The position goes into the arguments Bundle so it survives re-creation by the framework, and
	 * onCreate reads it back from there.
	 */
	public static DetailsFragment newInstance(int position) {
		DetailsFragment f = new DetailsFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}
	
	/**
	 * The framework needs a public no-argument constructor to re-create the fragment, so all input
	 * goes through newInstance and its arguments.
	 */
	public DetailsFragment() {

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both load paths use this database helper: getDetails reads the cached row's
		// last-modified value, and addDataToList reads the cached JSON.
		trans = new Transaction(getActivity());
		position = getArguments().getInt(ARG_POSITION);
	}
	private static boolean isSignOn =false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_site, container,
				false);
		floatingActionButton = (FloatingActionButton)rootView.findViewById(R.id.button_floating_action);
		listView = (ListView) rootView.findViewById(R.id.listview);
		floatingActionButton.setColorNormal(getResources().getColor(R.color.actionbar_blue));
		floatingActionButton.setColorPressed(Color.RED);
		((WorkOrderDetailActivity)getActivity()).getWorkOrderStatus(WorkOrderDetailActivity.workOrderId,floatingActionButton);
		// The role check ignores case. For any other role the button is hidden and its listener
		// removed, so the sign dialog cannot be opened.
		if(WorkOrderDetailActivity.role.equalsIgnoreCase("employee")
                || WorkOrderDetailActivity.role.equalsIgnoreCase("installer"))
        {
		floatingActionButton.setVisibility(View.VISIBLE);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SignDialog signDialog=new SignDialog();
				signDialog.showSignDialog(getActivity(),floatingActionButton);
			}
        });
        }
        else
        {
            floatingActionButton.setVisibility(View.GONE);
            floatingActionButton.setOnClickListener(null);
        }
        // Online, the list is drawn later from the callbacks, and both of them call addDataToList.
        // Offline, it is drawn at once from whatever is cached.
        if (Connectivity.isConnected(getActivity())) {
        	getDetails();
        } else {
        	addDataToList();
        }
		return rootView;
	}
	/**
	 * Rebuilds the list from the cached JSON (index 0 of the row) in a fixed order: Status first,
	 * then Service Date if scheduled, then every other row in server order. Rows with a blank
	 * value and the Order Date row are left out. Example: Client=A, Status=Open, Order Date=x,
	 * Notes=" " gives Status, Service Date, Client.
	 */
	private void addDataToList() {
		ArrayList<Items> items = new ArrayList<Items>();
		try {
			String workOrderId = WorkOrderDetailActivity.workOrderId;
			String[] detailsDb = trans.getWO_DetailsModel(WorkOrderDetailActivity.workOrderId);
			String jsonFromDB = "";
			// If there is no cached row, the JSON stays empty and parsing is skipped, so items
			// stays empty and the error overlay below is shown.
			if (detailsDb != null && detailsDb.length > 0) {
				jsonFromDB = detailsDb[0];
			}

			if (jsonFromDB.length() > 0) {

				Gson gson = new Gson();
				WO_DetailsModel modelFromDB = gson.fromJson(jsonFromDB, WO_DetailsModel.class);
				if (modelFromDB != null) {
					ArrayList<EntryItem> otherItems = new ArrayList<EntryItem>();
					if (modelFromDB.getData()!=null) {
						for (int k = 0; k < modelFromDB.getData().getDetails().size(); k++) {
							 String label=modelFromDB.getData().getDetails().get(k).getLabel().toString();
							 String value=modelFromDB.getData().getDetails().get(k).getValue().toString();
							
							 if(!("").equals(value.trim()) && !("Order Date").equals(label)){
								 if("Status".equals(label)){
									 items.add(new EntryItem(label,value,""));
									 // Added right after Status so the service date, when scheduled, is
									 // always the second row.
									 if (modelFromDB.getData().getScheduled() != null && modelFromDB.getData().getScheduled().getSiteTime() != null
											 && !modelFromDB.getData().getScheduled().getSiteTime().toString().isEmpty()) {
										 
										 String siteTime=DateUtils.formatToCustomDateTime(modelFromDB.getData().getScheduled().getSiteTime());
										 items.add(new EntryItem("Service Date", siteTime, ""));
										}
									 }else{
										 otherItems.add(new EntryItem(label,value,""));
									 }
								 
								 // The Client value is also saved under "client" in the
								 // "pref_notif" preferences. commit writes it at once, and the row
								 // still goes into otherItems.
								 if("Client".equals(label)){
									 SharedPreferences.Editor editor = (getActivity()).getSharedPreferences("pref_notif", Context.MODE_PRIVATE).edit();
									   editor.putString("client", value);
									   editor.commit();
								 }
							}
				
						}
						// Other rows are appended only after the loop, so Status and Service Date
						// always come before them.
						int len =otherItems.size();
				        for(int k=0;k!=len;k++) {
							items.add(otherItems.get(k));
				        }
					}
					
			
					
				}
				// The adapter is replaced only when cached JSON existed. After that the activity
				// is asked to refresh its pager.
				DetailsAdapter adapter = new DetailsAdapter(
						getActivity(), items);
				listView.setAdapter(adapter);
				((WorkOrderDetailActivity) getActivity()).updateViewPager();
			}
		
		}
 catch (Exception e) {
			// A parse error or a null label or value ends the loop here. The overlay check below
			// still runs, using whatever rows were collected before the error.
			Log.e("DetailsFrag", "Exception "+e);
		}
		if (rootView != null) {
			FrameLayout error_frame = (FrameLayout) rootView.findViewById(R.id.overlayed);
			// An empty result hides the list and has the activity show the no_details message in
			// the overlay frame. Otherwise the overlay is hidden and the list shown.
			if(items == null || items.isEmpty()){
				String message = getResources().getString(R.string.no_details); 
				listView.setVisibility(View.GONE);
				((WorkOrderDetailActivity) getActivity()).showFragmentError(
						message, error_frame);

			}else{
				error_frame.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
			
		}

	}
	/**
	 * Builds the auth header from the token in the stored login response. The header is a static
	 * shared object, so each of its fields is set again for this request. The header takes the
	 * form token:timestamp:md5(signature), for example "abc:1700:<hash>".
	 */
	void getDetails(){
		String jsonFromLoginDB = trans.getLoginResponse();
		Gson gson = new Gson();
		PostAuthTokenModel postAuthTokenModel = gson.fromJson(jsonFromLoginDB, PostAuthTokenModel.class);
		
		//Header sets here
		CustomHeader.header = CustomHeader.getInstance();
		CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
		CustomHeader.header.setMethod("GET");
		CustomHeader.header.setUri("/api/1/workorder/"+WorkOrderDetailActivity.workOrderId+"/basic");
		// The timestamp is read once and used both in the signature and in the authorization
		// string, so the two always carry the same value.
		String signature_timestamp = CustomHeader.header.getTimestamp();	// using timestamp for maintaing signature and request header
		CustomHeader.header.setParameter("");
		String signature = CustomHeader.header.getSignature(signature_timestamp);
		signature = ConvertStringToMD5.getMd5Hash(signature);
		String authorization = CustomHeader.header.getToken()+":"+signature_timestamp+":"+signature;
		CustomHeader.header.setxAuthorization(authorization);
		String lastModified = "";
		// Index 1 of the cached row holds the last-modified value. With no row, or a null value,
		// an empty string is sent.
		String[] detailsDb=trans.getWO_DetailsModel(WorkOrderDetailActivity.workOrderId);
		if (detailsDb!=null && detailsDb.length>0) {
			lastModified = detailsDb[1];
		}
		if(lastModified == null){
			lastModified = "";
		}
		// The callback is created with SERVICE_MODE.WO_DETAILS, and onSuccess and onFailure switch
		// on that mode.
		CustomHeader.header.setIfModifiedSince(lastModified);
		
		((BaseActivity)getActivity()).getRestAdaptor().create(RestService.class).getDetails(WorkOrderDetailActivity.workOrderId, new MyCallback<WO_DetailsModel>(getActivity(), this,true,null, GlobalVariables.SERVICE_MODE.WO_DETAILS));
		
	}
	
	@Override
	public void onFailure(RetrofitError e, GlobalVariables.SERVICE_MODE mode) {
		// Cached data is redrawn first, so a failed refresh still shows the last stored details.
		switch (mode) {
		case WO_DETAILS:
			String error = UtilitySingleton.getInstance(getActivity()).getResponse(e.getResponse());
			try {
				addDataToList();
				if (error != null) {
					JSONObject jsonObject = new JSONObject(error);
					jsonObject.getString("message");
					if (jsonObject.has("code"))
					jsonObject.getInt("code");
				}
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			// Failures are told apart by the exception text. A first EOF reissues the same request
			// immediately. A second EOF in a row and connection, DNS, timeout and SSL errors show a
			// network alert.
			if(e.toString().contains("java.io.EOFException") && !eofRetried)//EOF error
			{
				eofRetried = true;
				getDetails();
			}
			else if(e.toString().contains("java.net.UnknownHostException") || e.toString().contains("java.io.EOFException") || e.toString().contains("java.net.SocketTimeoutException") || e.toString().contains("javax.net.ssl.SSLException") || e.toString().contains("java.net.ConnectException"))//network error
			{
				// Only the listed exception types reach this alert. Any other failure, such as an
				// HTTP error response, leaves just the cached rows drawn above.
				UtilityDialog.openAlert(getActivity(), getResources().getString(R.string.newrok_failure), getResources().getString(R.string.check_internet));
				
			}
			break;

		default:
			break;
		}
	}
	@Override
	public void onSuccess(Object model, Response response, GlobalVariables.SERVICE_MODE mode) {
		switch (mode) {
		case WO_DETAILS:
			// A successful reply ends the current EOF run, so a later EOF gets its own retry.
			eofRetried = false;
			WO_DetailsModel woDetailsModel = (WO_DetailsModel) model;
			// Only a reply whose code equals HTTP_STATUS_OK is cached and redrawn. Any other code
			// leaves the list as it is.
			if (woDetailsModel.getCode().equals(GlobalVariables.HTTP_STATUS_OK)) {
				LogUtils.v("Response", "" + woDetailsModel.getData());
				System.out.println("Done");
				 /* Parsing the last modified date */
				String lastModified = UtilitySingleton.getLastModified(response);
				Gson gson = new GsonBuilder().setPrettyPrinting().create();
				String jsonString = gson.toJson(woDetailsModel);
				System.out.println("json String ==> "+jsonString);
				// The row is keyed by work order id, and getDetails later sends the stored
				// lastModified as If-Modified-Since. Pretty-printing adds only whitespace, which
				// the plain Gson parse in addDataToList ignores.
				trans.insertWODetails(WorkOrderDetailActivity.workOrderId, jsonString, lastModified);
				
				addDataToList();
			} 
			break;

		default:
			break;
		}
	}
    /**
     * Called back by the activity through UpdateFragmentListener to request the work order status
     * again for this button. Any exception thrown along the way is ignored.
     */
    @Override
	public void updateSignUp() {
    	try {
    		((WorkOrderDetailActivity)getActivity()).getWorkOrderStatus(WorkOrderDetailActivity.workOrderId,floatingActionButton);
		} catch (Exception e) {
		}
		
	}
}
