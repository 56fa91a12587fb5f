/*
 * Flattens picture groups into one grid of thumbnails with file names. The constructor clears and
 * refills static lists shared by every instance: one header date per group, the cumulative start
 * position of each group, and each picture's thumbnail and file name in group order. getCount and
 * getView read only these flattened lists, decoding each Base64 thumbnail into a bitmap as its
 * cell is bound.
 */
package net.rallalia.mobi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.rallalia.mobi.R;
import net.rallalia.mobi.model.PictureModelNew;

public class PictureAdapterNew extends ArrayAdapter<PictureModelNew> {

	private Context context;
	private LayoutInflater mInflater;

	public static Integer[] mImageIds = { R.mipmap.empty_photo,
			R.mipmap.empty_photo, R.mipmap.empty_photo, R.mipmap.empty_photo,
			R.mipmap.empty_photo };

	public static String[] mHeaderNames = { "Cute Cats", "Few Cats",
			"Some Cats", "Some More Cats", "Some More More Cats",
			"Many Cats", "Many Many Cats", "So Many Cats" };

	public static Integer[] mHeaderPositions = 
		{ 0, 6, 11, 37, 38, 60, 77, 89 };

	/**
	 * Static, so constructing any new adapter replaces the data every existing instance shows.
	 */
	public static ArrayList<String> dateHeader = new ArrayList<String>();
	public static ArrayList<Integer> dateHeaderPosition = new ArrayList<Integer>();
	public static ArrayList<String> thumbnailList = new ArrayList<String>();
	public static ArrayList<String> fileNameList = new ArrayList<String>();
	private ArrayList<PictureModelNew> model = new ArrayList<PictureModelNew>();

	public PictureAdapterNew(Context context, ArrayList<PictureModelNew> items) {
		super(context, 0, items);
		this.context = context;
		model = items;

		dateHeader.clear();
		dateHeaderPosition.clear();
		thumbnailList.clear();
		fileNameList.clear();

		for (int i = 0; i < model.size(); i++) {
			
			// Each group must hold at least one picture, since its first entry supplies the header
			// date.
			dateHeader.add(model.get(i).getData().get(0)
					.getCreated());
			if(i == 0){
				// Seeds the first group's start at 0, so each later entry can add a group size to
				// the previous total.
				dateHeaderPosition.add(0);
			}
			// Cumulative picture count: sizes three then two give 0, 3, 5.
			dateHeaderPosition.add(model.get(i).getData().size() + dateHeaderPosition.get(dateHeaderPosition.size() - 1));

			for (int j = 0; j < model.get(i).getData().size(); j++) {

				thumbnailList.add(
						model.get(i).getData().get(j).getThumbnail());
				fileNameList.add(
						model.get(i).getData().get(j).getFilename());
				System.out.println("$$$$ image URI ==> " + 
						model.get(i).getData().get(j));
			}
			
		}
		System.out.println("$$$$ imageURIList size ==> " + thumbnailList.size());

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// Counts pictures across all groups, not groups.
		return thumbnailList.size();
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.picture_griditem,
					parent, false);
		}

		ImageView image = ViewHolder.get(convertView, R.id.image);
		TextView textView = ViewHolder.get(convertView, R.id.textView_fileName);

		// Decoded on every bind with no caching; bytes that are not a valid image give a null
		// bitmap, leaving the ImageView empty.
		byte[] decodedString = Base64.decode(thumbnailList.get(position),
				Base64.DEFAULT);
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);
		image.setImageBitmap(decodedByte);
		textView.setText(fileNameList.get(position));

		return convertView;
	}

	static class ViewHolder {
		@SuppressWarnings("unchecked")
		public static <T extends View> T get(View view, int id) {
			SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
			if (viewHolder == null) {
				viewHolder = new SparseArray<View>();
				view.setTag(viewHolder);
			}
			View childView = viewHolder.get(id);
			if (childView == null) {
				childView = view.findViewById(id);
				viewHolder.put(id, childView);
			}
			return (T) childView;
		}
	}

}
