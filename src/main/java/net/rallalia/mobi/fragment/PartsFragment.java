/*
 * Shows a work order's parts as a list inside the work-order detail screen. onCreate opens a
 * Transaction and reads the position argument, and onCreateView inflates the layout, sets up the
 * floating action button, asks the host activity for the work-order status and then fills the list
 * from the stored work-order JSON. Role and workOrderId come from static fields of
 * WorkOrderDetailActivity, and the host is cast to that activity, so the fragment must be attached
 * to it. updateSignUp re-requests the status when the activity notifies the fragment.
 */
package net.rallalia.mobi.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;

import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.adapter.PartsAdapter;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.EntryItem;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.WO_DetailsModel;
import net.rallalia.mobi.utils.SignDialog;

public class PartsFragment extends Fragment implements WorkOrderDetailActivity.UpdateFragmentListener{
	
	private static final String ARG_POSITION = "position";
	private int position;
	ListView listView;
	private View rootView;
	private FloatingActionButton floatingActionButton;
	private boolean isSignOn;
	private Transaction trans;
	public PartsFragment() {

	}
	
	/**
	 * The position goes into the arguments Bundle so that onCreate can read it back with
	 * getArguments, which would be null if the fragment were built with the bare constructor.
	 */
	public static PartsFragment newInstance(int position) {

		PartsFragment f = new PartsFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trans =new Transaction(getActivity());
		position = getArguments().getInt(ARG_POSITION);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_parts, container, false);

		floatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.button_floating_action);
		listView = (ListView) rootView.findViewById(R.id.listview);
		floatingActionButton.setColorNormal(getResources().getColor(R.color.actionbar_blue));
		floatingActionButton.setColorPressed(Color.RED);

		// Roles are compared case-insensitively; any role other than employee or installer hides
		// the button and removes its click listener.
		if (!(WorkOrderDetailActivity.role.equalsIgnoreCase("employee"))
				&& !(WorkOrderDetailActivity.role.equalsIgnoreCase("installer"))) {
			floatingActionButton.setVisibility(View.GONE);
			floatingActionButton.setOnClickListener(null);
		} else {
			floatingActionButton.setVisibility(View.VISIBLE);
			floatingActionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SignDialog signDialog = new SignDialog();
					signDialog.showSignDialog(getActivity(), floatingActionButton);
				}
			});
		}

		((WorkOrderDetailActivity) getActivity()).getWorkOrderStatus(WorkOrderDetailActivity.workOrderId,
				floatingActionButton);
		// This runs only after rootView and listView are assigned, because addDataToList uses
		// both.
		addDataToList();
		return rootView;
	}

	private void addDataToList() {
		ArrayList<Items> items = new ArrayList<Items>();

		try {

			String workOrderId = WorkOrderDetailActivity.workOrderId;
			String jsonFromDB = "";
			String [] jsonFromDBMs=trans.getWO_DetailsModel(workOrderId);
			// The parts JSON is read from the first element of the stored work-order record; an
			// absent record leaves it empty and the list stays empty.
			if(jsonFromDBMs !=null && jsonFromDBMs.length >0) jsonFromDB =jsonFromDBMs[0];
			if(jsonFromDB!=null && jsonFromDB.length()>0){
				WO_DetailsModel modelFromDB = (new Gson()).fromJson(jsonFromDB,WO_DetailsModel.class);
				if (modelFromDB != null && modelFromDB.getData() != null) {
					// Each part becomes one row whose title is the manufacturer and depot on two
					// lines, for example "A" and "B" give "A\nB", with the status as the second
					// value. A null parts list would throw here and be swallowed by the catch,
					// leaving the list empty.
					for (int k = 0; k < modelFromDB.getData().getParts().size(); k++)
						items.add(new EntryItem(modelFromDB.getData().getParts().get(k).getMfg()
								+ "\n" + modelFromDB.getData().getParts().get(k).getDepot(),
								modelFromDB.getData().getParts().get(k).getStatus(), ""));
				}
			}
			PartsAdapter adapter = new PartsAdapter(getActivity(), items);
			listView.setAdapter(adapter);

		} catch (Exception e) {
		}

		// Any exception above also leaves items empty, so the overlay shows the no_parts message
		// in place of the list.
		if (rootView != null) {
			FrameLayout error_frame = (FrameLayout) rootView.findViewById(R.id.overlayed);
			if (items.isEmpty()) {
				String message = getResources().getString(R.string.no_parts);
				listView.setVisibility(View.GONE);
				((WorkOrderDetailActivity) getActivity()).showFragmentError(message, error_frame);
			} else {
				error_frame.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * If the fragment is detached, getActivity returns null and the call throws; the catch
	 * discards that, so the status is simply not refreshed.
	 */
	@Override
	public void updateSignUp() {
		{

			
			try {
				((WorkOrderDetailActivity) getActivity())
						.getWorkOrderStatus(WorkOrderDetailActivity.workOrderId, floatingActionButton);
			} catch (Exception e) {
			}
		}

	}

}
