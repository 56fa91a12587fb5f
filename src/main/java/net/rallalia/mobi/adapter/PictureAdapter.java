/*
 * Shows pictures grouped by date: each row is one key of the TreeMap, with a formatted date
 * heading and a grid of that date's pictures. Rows follow the map's key order, and the row count
 * comes from the map alone rather than from the item list.
 */
package net.rallalia.mobi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.rallalia.mobi.R;
import net.rallalia.mobi.customviews.NonScrollableGridview;
import net.rallalia.mobi.model.PictureModelNew;
import net.rallalia.mobi.utils.DateUtils;

public class PictureAdapter extends ArrayAdapter<PictureModelNew.Datum> {

	/**
	 * Maps a date key to that date's pictures; the i-th key in the map's sorted order fills row i.
	 */
	private TreeMap<String, ArrayList<PictureModelNew.Datum>> productMap;
	private Context context;
	private LayoutInflater vi;
	private List<PictureModelNew.Datum> model;

	public PictureAdapter(Context context, List<PictureModelNew.Datum> items, 
			TreeMap<String, ArrayList<PictureModelNew.Datum>> productMap) {
		super(context, 0);
		this.context = context;
		model = items;
		this.productMap = productMap;

		vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = vi.inflate(R.layout.inflate_picture_fragment, null);
			
			holder.tvDateTime = (TextView) convertView.findViewById(R.id.textView_item_section_text);
			holder.gridView = (NonScrollableGridview) convertView.findViewById(R.id.gridView1);
			convertView.setTag(holder);
		}

		else
			holder = (ViewHolder) convertView.getTag();
		
		
		// Copies the key set to an array on every bind just to reach the key at this position.
		String dateKey = (String) productMap.keySet().toArray()[position];
		String formattedDate = DateUtils.formatToCustomDate(dateKey);
		holder.tvDateTime.setText(formattedDate);

		ArrayList<PictureModelNew.Datum> items = productMap.get(dateKey);
		// A new grid adapter is built on each bind, so a recycled row shows the current date's
		// pictures and not the previous ones.
		PictureGridAdapter adapter = new PictureGridAdapter(context, items);

		holder.gridView.setAdapter(adapter);

		return convertView;
	}
	
	
	static class ViewHolder {
		TextView tvDateTime;
		NonScrollableGridview gridView;
	}
	
	@Override
	public int getCount() {
		// A null or empty map gives zero rows.
		return (productMap != null && !productMap.isEmpty() ?
				productMap.size() : 0);
	}

}
