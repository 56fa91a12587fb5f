/*
 * Fills a list with the tasks of an available job, one numbered row per task showing item,
 * description and a quantity-times-rate cost line. The constructor copies the given list, and
 * getView reuses recycled rows through ViewHolder so the views are looked up once per inflated
 * row.
 */
package net.rallalia.mobi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rallalia.mobi.R;
import net.rallalia.mobi.model.AvailableJobsModel;

public class JobTaskAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<AvailableJobsModel.Datum.Task> mList;
	

	public JobTaskAdapter(Context context, List<AvailableJobsModel.Datum.Task> list) {
		 mInflater = LayoutInflater.from(context);
		 // A copy, so later changes to the caller's list don't change the row count.
		 mList = new ArrayList<AvailableJobsModel.Datum.Task>(list); 
		 mContext = context;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 ViewHolder holder;
		 
	        if (convertView == null) {
	        	
	            convertView = mInflater.inflate(R.layout.inflate_task_fragment_data, null);
	            holder = new ViewHolder();
	            holder.tvNumber = (TextView) convertView.findViewById(R.id.textView_number);
	            holder.title = (TextView) convertView.findViewById(R.id.textView_task_title);
	            holder.subTitle = (TextView) convertView.findViewById(R.id.textView_task_subtitle);
	            holder.cost = (TextView) convertView.findViewById(R.id.textView_task_cost);
				holder.image = (ImageView) convertView.findViewById(R.id.settingFlag);
				// Hidden once at inflation; recycled rows keep it hidden because nothing shows it
				// again.
				holder.image.setVisibility(View.GONE);
	            convertView.setTag(holder);
	            
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }

	        
	        // Rows are numbered from 1: position 0 shows "1".
	        holder.tvNumber.setText("" + (position + 1));
		    holder.title.setText(mList.get(position).getItem());
			holder.subTitle.setText(mList.get(position).getDescription());
			// E.g. a quantity of 2 and a rate of 15 give "2 X $15".
			holder.cost.setText(mList.get(position).getQty() + " X $" + mList.get(position).getRate());

	        return convertView;
	}

	public static class ViewHolder {
	      TextView tvNumber;
	      TextView title;
	      TextView subTitle;
	      TextView cost;
	      ImageView image;
	}
}
