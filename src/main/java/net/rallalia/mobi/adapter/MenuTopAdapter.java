/*
 * Adapts a list of strings to popup menu rows, each showing one string in the myProfilePop text
 * view. The list is copied in the constructor, and getView reuses recycled rows through ViewHolder
 * so the text view is looked up once per inflated row. getCount and getView write the size and
 * each value to the verbose log as they are read.
 */
package net.rallalia.mobi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.rallalia.mobi.R;
import net.rallalia.mobi.utils.LogUtils;

@SuppressLint("InflateParams")
public class MenuTopAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private int mIdentifierValue;
	private ArrayList<String> mList;

	public MenuTopAdapter(Context context, ArrayList<String> list) {
		System.out.println("Const Asso");
		mContext = context;
		mInflater = LayoutInflater.from(mContext); 		
		// Copied, so later changes to the caller's list don't reach the menu.
		mList = new ArrayList<String>(list);
	}

	@Override
	public int getCount() {
		LogUtils.v("LIST SIZE " + mList.size());

		return mList.size();
	}

	@Override
	public Object getItem(int position) {

		// Returns the string itself, while getItemId returns only the position.
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 ViewHolder holder;
		 
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.popup_menu, null);
	            holder = new ViewHolder();
	            holder.textView = (TextView) convertView.findViewById(R.id.myProfilePop);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }

		LogUtils.v("LIST Value ", mList.get(position));

			holder.textView.setText(mList.get(position));

	        return convertView;
	}

	public static class ViewHolder {
	      TextView textView;
	}


}
