/*
 * Shows the jobs whose status is "new", read from a locally stored copy of the server's job list.
 * When the view is built, the fragment fetches the list from the server if the device is
 * connected, and otherwise draws it from storage. A successful fetch replaces the stored JSON and
 * its Last-Modified date, then the activity's updateViewPager is called. On failure the stored
 * list is drawn. One automatic retry is made after an EOF error, and network errors open an alert.
 * Tapping a row saves the job id and work order to shared preferences and opens the detail screen.
 */
package net.rallalia.mobi.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.AvailableJobsActivity;
import net.rallalia.mobi.activity.JobsDetailActivity;
import net.rallalia.mobi.adapter.JobsFragmentListAdapter;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.AvailableJobsModel;
import net.rallalia.mobi.model.EntryItemJobs;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.utils.Connectivity;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.UtilityDialog;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class NewJobs extends Fragment implements RestCallback,
		AvailableJobsActivity.UpdateFragmentListener {

	/**
	 * Bundle key for the tab position, written by newInstance and read back in onCreate.
	 */
	private static final String ARG_POSITION = "position";
	private int position;
	ArrayList<Items> items;
	ListView listView;
	AvailableJobsModel availableJobsModel;

	private View rootView;
	/**
	 * Set when an EOF failure triggers a retry and cleared on each AVAILABLE_JOBS success, so a
	 * run of EOF failures gets at most one automatic retry.
	 */
	private boolean eofRetried;

	/**
	 * The position goes into the arguments Bundle, which the framework keeps when it re-creates
	 * the fragment.
	 */
	public static NewJobs newInstance(int position) {
		NewJobs f = new NewJobs();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}

	private Transaction trans;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before onCreateView because both getJobs and setData read from it.
		trans = new Transaction(getActivity());
		// Assumes the fragment was made through newInstance; without arguments, getArguments
		// returns null and this line throws.
		position = getArguments().getInt(ARG_POSITION);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_new_jobs, container,
				false);

		listView = (ListView) rootView.findViewById(R.id.listView);

		// Online, the fetch's callbacks end in setData on failure. Offline, the stored copy is
		// drawn at once.
		if (Connectivity.isConnected(getActivity())) {
			getJobs();
		} else
			setData();

		return rootView;
	}

	@Override
	public void onFailure(RetrofitError exception,
			GlobalVariables.SERVICE_MODE mode) {

		switch (mode) {

		case AVAILABLE_JOBS:
			// Draws the stored list first, so the screen has content whatever the error was.
			setData();
			String errorBody = UtilitySingleton.getInstance(getActivity())
					.getResponse(exception.getResponse());

			if (errorBody != null) {

				try {
					JSONObject json = new JSONObject(errorBody);

					@SuppressWarnings("unused")
					String message = json.getString("message");

					if (json.has("code")) {
						json.getInt("code");
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
			
			// A first EOFException sends the same request again. A second one in a row and the
			// network-type errors below open the connection alert.
			if (exception.toString().contains("java.io.EOFException") && !eofRetried) {
					eofRetried = true;
					getJobs();
			}
			else  if(exception.toString().contains("java.net.UnknownHostException") 
					|| exception.toString().contains("java.io.EOFException")
					|| exception.toString().contains("java.net.SocketTimeoutException") 
					|| exception.toString().contains("javax.net.ssl.SSLException") 
					|| exception.toString().contains("java.net.ConnectException")

					) {
				UtilityDialog.openAlert(
						getActivity(),
						getResources().getString(R.string.newrok_failure),
						getResources().getString(R.string.check_internet));
			} 
			break;

		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSuccess(Object object, Response response,
			GlobalVariables.SERVICE_MODE mode) {

		switch (mode) {
		case AVAILABLE_JOBS:

			// Any answer for this mode ends a run of EOF failures.
			eofRetried = false;
			try {
				AvailableJobsModel jobs = ((AvailableJobsModel) object);
				// When the code is not OK, nothing is stored or redrawn and the current list
				// stays.
				if (jobs.getCode().equals(GlobalVariables.HTTP_STATUS_OK)) {

					LogUtils.v("Response", "" + jobs.getData().size());

					System.out.println("Done");
					// Stored beside the JSON, this date is sent back as If-Modified-Since by the
					// next getJobs, which reads jobsData[1].
					String date = UtilitySingleton.getLastModified(response);

					Gson gson = new GsonBuilder().setPrettyPrinting().create();
					String json = gson.toJson(jobs);

					System.out.println("json String ==> " + json);

					// The old row is removed before the new one is written, so getJobsData returns
					// the fresh JSON at index 0 and its date at index 1.
					trans.deleteJobsInfo();
					trans.insertJobsData(json, date);
					((AvailableJobsActivity) getActivity()).updateViewPager();

				}
			} catch (Exception e) {

				// Also reached if the object is not an AvailableJobsModel or its code or data is
				// null. In each case the stored list is drawn instead.
				Toast.makeText(getActivity(), "Some error has occured",
						Toast.LENGTH_LONG).show();
				setData();
			}
			break;

		default:

			break;
		}
	}

	void getJobs() {

		String login_response;
		// Needs a stored login response. Gson returns null for null input, and then getData
		// throws.
		login_response = trans.getLoginResponse();

		Gson gson = new Gson();
		PostAuthTokenModel postAuthTokenModel = gson.fromJson(login_response,
				PostAuthTokenModel.class);

		trans.getUserIdData();

		CustomHeader.header = CustomHeader.getInstance();
		CustomHeader.header.setToken(postAuthTokenModel.getData().getToken()); // Token
																				// from
																				// Auth
																				// Token
																				// model
																				// after
																				// login
		CustomHeader.header.setMethod("GET");
		CustomHeader.header.setUri("/api/1/job");
		// One timestamp goes into both the signature and the header. The header value has the form
		// token:timestamp:md5(signature).
		String timestamp = CustomHeader.header.getTimestamp();
		CustomHeader.header.setParameter("summary=0");
		String signature = CustomHeader.header.getSignature(timestamp);
		signature = ConvertStringToMD5.getMd5Hash(signature);
		String xAuthorization = CustomHeader.header.getToken() + ":"
				+ timestamp + ":" + signature; // Final X-Authorization
												// Parameter value.
		CustomHeader.header.setxAuthorization(xAuthorization);

		// Stays empty when nothing is stored or the stored date is null.
		String ifModified = "";
		String[] jobsData = trans.getJobsData();
		if (jobsData != null && jobsData.length > 0) {
			ifModified = jobsData[1];
		}

		if (ifModified == null)
			ifModified = "";

		CustomHeader.header.setIfModifiedSince(ifModified);

		((BaseActivity) getActivity()).getRestAdaptor()
				.create(RestService.class)
				.getJobs(0, new MyCallback<AvailableJobsModel>(getActivity(),
						this, true, null,
						GlobalVariables.SERVICE_MODE.AVAILABLE_JOBS));
	}

	/**
	 * Builds the list from storage only and never calls the network. For example, stored jobs
	 * A(new), B(done), C(New) give the rows C, A, because the status match ignores case and the
	 * result is reversed.
	 */
	void setData() {
		try {
			
			String json = "";
			String[] jobsData = trans.getJobsData();
			if (jobsData != null && jobsData.length > 0) {
				json = jobsData[0];
			}
			
			// With no stored JSON the adapter is left as it was, and the overlay check below runs
			// on the current items.
			if (json.length()>0) {

			availableJobsModel = null;
			availableJobsModel = new Gson().fromJson(json,
					AvailableJobsModel.class);

			if (items != null) {
				// Empties the list that the previous adapter holds before a new list replaces it.
				items.clear();
			}
			items = new ArrayList<Items>();
				
			
			
			for (int j = 0; j < availableJobsModel.getData().size(); j++) {
								
				if("new".equalsIgnoreCase(availableJobsModel.getData().get(j).getStatus()))
				{
					items.add(new EntryItemJobs(availableJobsModel.getData()
							.get(j)));
					Log.d("new",availableJobsModel.getData()
									.get(j).getId());

				}
			}

			// Connect the ListView to the data source via the Adapter
			Collections.reverse(items);
			JobsFragmentListAdapter jobFragmentListAdapter = new JobsFragmentListAdapter(
					getActivity(),
					items);

			listView.setAdapter(jobFragmentListAdapter);
			}
		} catch (Exception e) {
		}

		// The listener reads the items field, so the index i matches the reversed list that the
		// adapter was given.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {

				// The cast holds because setData only ever adds EntryItemJobs objects.
				EntryItemJobs jobListItem = (EntryItemJobs) items.get(i);

				SharedPreferences preferences = getActivity()
						.getSharedPreferences("MyPrefsFileJobs", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = preferences.edit();
				prefsEditor.putString("selectedJobId",
						jobListItem.availableJobs.getId());
				prefsEditor.putString("seleJobWoId",
						jobListItem.availableJobs.getWorkorder());
				// commit writes synchronously, so the values are saved before JobsDetailActivity
				// starts.
				prefsEditor.commit();

				Intent intent = new Intent(getActivity(), JobsDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_up,
						R.anim.stay);

			}
		});

		// The overlay is looked up in rootView, which is only set once onCreateView has run.
		if (rootView != null) {
			FrameLayout error_frame = (FrameLayout) rootView
					.findViewById(R.id.overlayed);

			// A null or empty list hides the ListView and asks the activity to show the no_jobs
			// message in the overlay frame.
			if (items == null || items.isEmpty()) {

				String errorMessage = getResources()
						.getString(R.string.no_jobs);
				listView.setVisibility(View.GONE);
				((AvailableJobsActivity) getActivity()).showFragmentError(
						errorMessage, error_frame);
			} else {
				error_frame.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void updateList() {
		// Called through the activity's listener interface. It redraws from storage, for example
		// after onSuccess has stored new data.
		setData();

	}

}
