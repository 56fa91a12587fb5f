/*
 * Shows a site details tab as a fixed list of label and value rows split by one section header,
 * drawn by SiteAdapter. A sign dialog picks between a sign-on and a sign-off layout based on the
 * static isSignOn flag. The position argument follows the usual pattern of newInstance writing it
 * to the arguments bundle and onCreate reading it back.
 */
package net.rallalia.mobi.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.rallalia.mobi.R;
import net.rallalia.mobi.adapter.SiteAdapter;
import net.rallalia.mobi.model.EntryItem;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.SectionItem;
import net.rallalia.mobi.utils.LogUtils;

public class SingleJobFragment extends Fragment {
	private static final String ARG_POSITION = "position";
	ListView listView;
	private int position;
	/**
	 * Static, so every instance shares it. While it is false, the dialog uses the sign-on layout;
	 * when true, the sign-off layout.
	 */
	private static boolean isSignOn = false;
	
	public SingleJobFragment() {

	}
	
	public static SingleJobFragment newInstance(int position) {
		SingleJobFragment fragment = new SingleJobFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		fragment.setArguments(args);
		LogUtils.v("JOB", "Job Single Instance");
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.v("JOB","Created");
		// Read from the bundle written by newInstance.
		position = getArguments().getInt(ARG_POSITION);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.v("JOB", "View");
		View rootView = inflater.inflate(R.layout.fragment_single_job_detail, container, false);
		listView = (ListView)rootView.findViewById(R.id.listview);
		addDataToList();
		
		return rootView; 
	}

	/**
	 * Each EntryItem holds a label, a value and an empty third field. The SectionItem separates
	 * the contact rows from the variable parameter rows, and SiteAdapter renders both kinds from
	 * the single Items list.
	 */
	private void addDataToList() {
		ArrayList<Items> items = new ArrayList<Items>();
		items.add(new EntryItem("Site Name:", "Sample Store - Springfield", ""));
		items.add(new EntryItem("Address:", "100 Example Street Springfield, ST 00000", ""));
		items.add(new EntryItem("Phone:", "(555) 010 - 0100", ""));
		items.add(new SectionItem("Other Informations"));
		
		items.add(new EntryItem("Variable Parameter #1:", "Sample Store - Springfield", ""));
		items.add(new EntryItem("Variable Parameter #2:", "Sample Store - Springfield", ""));
		items.add(new EntryItem("Variable Parameter #3:", "Sample Store - Springfield", ""));
		
		SiteAdapter adapter = new SiteAdapter(getActivity(), items);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Both layouts must define textview_cancel and textview_accept, since the same ids are looked
	 * up whichever layout isSignOn selects.
	 */
	private void showSignDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setCancelable(true);

		// Back can cancel the dialog, but a touch outside it cannot.
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(!isSignOn)
		{
			dialog.setContentView(R.layout.inflate_dialog_signon_site);
		}else
		{
			dialog.setContentView(R.layout.inflate_dialog_signoff_site);
		}
		
		
		TextView tvCancel = (TextView) dialog
				.findViewById(R.id.textview_cancel);
		TextView tvAccept = (TextView) dialog
				.findViewById(R.id.textview_accept);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});

		tvAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		dialog.show();
	}
}
