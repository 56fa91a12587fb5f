/*
 * Lists the tasks of the first job in JobsDetailActivity's static job list through JobTaskAdapter.
 * It reuses the fragment_task layout and hides that layout's floating action button and total
 * label, so only the task list shows. The list must hold at least one job when the view is
 * created, or get(0) throws.
 */
package net.rallalia.mobi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;

import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.JobsDetailActivity;
import net.rallalia.mobi.adapter.JobTaskAdapter;
import net.rallalia.mobi.model.AvailableJobsModel;

public class JobTasksFragment extends Fragment{
	private static final String TAG = JobTasksFragment.class.getName();
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_POSITION = "position";
	
	
	/**
	 * The fragment's current position.
	 */
	private int position;
	
	private ListView listView;
	
	/**
	 * The position is stored in the arguments Bundle, and onCreate reads it back after
	 * re-creation.
	 */
	public static JobTasksFragment newInstance(int position) {
		JobTasksFragment f = new JobTasksFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}
	
	public JobTasksFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		position = getArguments().getInt(ARG_POSITION);
		
		
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
			rootView = inflater.inflate(R.layout.fragment_task,container, false);
			ArrayList<AvailableJobsModel.Datum> jobDataList = JobsDetailActivity.jobModelDataList;
				
			//Declarations
			FloatingActionButton floatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.button_floating_action);
			// This screen is read-only, so the action button is hidden and given no listener.
			floatingActionButton.setVisibility(View.GONE);
			TextView totalText=(TextView) rootView.findViewById(R.id.textView2);
			totalText.setVisibility(View.GONE);		
			listView=(ListView) rootView.findViewById(R.id.listview);
			// setDividerHeight takes pixels, so each divider is one pixel high in the gray of
			// darker_gray.
			listView.setDivider(getResources().getDrawable(android.R.color.darker_gray));
			listView.setDividerHeight(1);
			//Adapter
			JobTaskAdapter adapter=new JobTaskAdapter(getActivity(), jobDataList.get(0).getTasks());
			listView.setAdapter(adapter);
			
			
			
			return rootView;
	}
	
	

	
	
}
