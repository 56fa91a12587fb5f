/*
 * Shows the first job in JobsDetailActivity's static job list: its schedule, address, work type
 * and summary. Tapping the address row opens a map search for that address. The data comes from
 * the activity's static list, not from the fragment arguments. Only element 0 is read, so the list
 * must hold at least one entry when the view is created, or get(0) throws.
 */
package net.rallalia.mobi.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.JobsDetailActivity;
import net.rallalia.mobi.model.AvailableJobsModel;

public class JobDetailFragment extends Fragment {
	private static final String TAG = JobDetailFragment.class.getName();
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_POSITION = "position";

	/**
	 * The fragment's current position.
	 */
	private int position;

	/**
	 * The position is stored in the arguments Bundle so it survives re-creation, and onCreate
	 * reads it back from there.
	 */
	public static JobDetailFragment newInstance(int position) {
		JobDetailFragment f = new JobDetailFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}

	/**
	 * The framework needs this public no-argument constructor to re-create the fragment.
	 */
	public JobDetailFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		position = getArguments().getInt(ARG_POSITION);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_job_detail, container,
				false);
		
		//Declaring View
		ViewGroup layout_site_address=(ViewGroup)rootView.findViewById(R.id.layout_site_address);
		TextView tvJobSchedule = (TextView) rootView.findViewById(R.id.textView_job_schedule_value);
		TextView tvJobAddress = (TextView) rootView.findViewById(R.id.textView_jobs_address_value);
		TextView tvJobWork = (TextView) rootView.findViewById(R.id.textView_job_work_value);
		TextView tvJobSummary = (TextView) rootView.findViewById(R.id.textView_jobs_summary_value);
		
		
		// The list is the activity's static field, held by reference. The click handler below
		// reads the address from it again at tap time.
		final ArrayList<AvailableJobsModel.Datum> jobdataList = JobsDetailActivity.jobModelDataList;
		tvJobSchedule.setText(jobdataList.get(0).getScheduledTime());
		tvJobAddress.setText(jobdataList.get(0).getAddress());
		tvJobWork.setText(jobdataList.get(0).getType());
		tvJobSummary.setText(jobdataList.get(0).getSummary());
		
		 // The whole address row is the tap target, not only the address text.
		 layout_site_address.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
						try { 
							String address=jobdataList.get(0).getAddress();
							// A geo:0,0?q= URI asks a map app to search for the address text, encoded
							// so that a # or & stays in it. A failure to start it is caught and printed.
							String uri = "geo:0,0?q="+Uri.encode(address);
							startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
							Uri.parse(uri)));
							}		
						catch(Exception e) {
							e.printStackTrace();
						}
				}
				});
		
		return rootView;
	}
}
