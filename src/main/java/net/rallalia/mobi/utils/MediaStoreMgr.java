package net.rallalia.mobi.utils;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Thumbnails;

import java.util.HashMap;

public class MediaStoreMgr {
	public static final String MAIN_IMAGE = "main";
	public static final String THUMBNAIL = "thumb";

	private HashMap<String, String> hashMap;

	/**
	 * Returns the newest mini thumbnail path under THUMBNAIL and the newest full image path under
	 * MAIN_IMAGE. The two come from separate queries, so they need not belong to the same picture.
	 */
	public HashMap<String, String> getLastCameraImages(Activity context) {
		final String[] projection = new String[] {
				Thumbnails._ID, // The columns we want
				Thumbnails.IMAGE_ID, Thumbnails.KIND,
				Thumbnails.DATA };
		// Only MINI_KIND rows are kept. With the descending _ID sort, the first row is the one
		// with the highest thumbnail _ID.
		final String selection = Thumbnails.KIND + "=" + Thumbnails.MINI_KIND;// Return
																				// thumbnails
		final String sort = Thumbnails._ID + " DESC";
		Cursor myCursor = context.managedQuery(
				Thumbnails.EXTERNAL_CONTENT_URI, projection, selection,
				null, sort);
		
		// Without mini thumbnails yet, the thumbnail path stays null.
		String thumbnailPath = null;
		try {
			if (myCursor.moveToFirst()) {
				long imageId = myCursor.getLong(myCursor.getColumnIndexOrThrow(Thumbnails.IMAGE_ID));
				long thumbnailId = myCursor.getLong(myCursor.getColumnIndexOrThrow(Thumbnails._ID));
				thumbnailPath = myCursor.getString(myCursor.getColumnIndexOrThrow(Thumbnails.DATA));
			}
		} finally {
		}

		final String[] largeFileProjection = new String[] {
				MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.DATA };
		final String largeFileSort = MediaStore.Images.ImageColumns._ID
				+ " DESC";
		// Same approach for full images: no filter, highest _ID first, and only the first row is
		// read.
		myCursor = context.managedQuery(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				largeFileProjection, null, null, largeFileSort);
		
		String largeImagePath;
		try {
			// With no image at all there is no map; the callers report the picture as failed.
			if (!myCursor.moveToFirst()) {
				return null;
			}
			
			// This will actually give you the file path location of the image.
			largeImagePath = myCursor
					.getString(myCursor
							.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));

		} finally {
		}
		
		
		// A new map is built on every call and replaces the field, so earlier returned maps are
		// not changed.
		hashMap = new HashMap<String, String>();
		hashMap.put(MAIN_IMAGE, largeImagePath);
		hashMap.put(THUMBNAIL, thumbnailPath);

		return hashMap;
	}
}
