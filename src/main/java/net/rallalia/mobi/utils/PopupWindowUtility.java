/*
 * Builds a drop-down PopupWindow that lists country names, state names or plain strings, and
 * writes the tapped entry back into a TextView. popupWindowDropDown turns the given list into
 * display names, gives them to a MenuTopAdapter inside a ListView and returns the popup without
 * showing it, so the caller must show it. A tap on a country or state also stores its id in the
 * shared static fields and notifies the one registered ItemChangeListener.
 */
package net.rallalia.mobi.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import net.rallalia.mobi.adapter.MenuTopAdapter;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.CountryModel;
import net.rallalia.mobi.model.StateModel;

public class PopupWindowUtility {

	/**
	 * Static, so one listener serves every popup built here until setOnTextChangeListener replaces
	 * it.
	 */
	private static ItemChangeListener itemChangeListener;
	/**
	 * Written on each country or state tap and read as shared state. They start as null and keep
	 * the last choice after the popup closes.
	 */
	public static String countryIdSelected;
	public static String stateIdSelected;

	/**
	 * identifierValue sets what list holds: GlobalVariables.COUNTRY (0) means CountryModel items,
	 * STATE (1) StateModel items, NOTES_DROPDOWN (2) that the list is used as the names directly.
	 * Any other value shows an empty list. context must be an Activity because of the cast below.
	 */
	public static PopupWindow popupWindowDropDown(final Context context, final TextView textView,
			final ArrayList<?> list, final int identifierValue) {
		final PopupWindow popupWindow = new PopupWindow(context);
		new Transaction(context);
		final DisplayMetrics metrics = new DisplayMetrics();
		final int width;
		final int height;
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		final ListView listView = new ListView(context);
		listView.setDivider(null);
		// Names are added in list order, so a row's position also indexes the matching model in
		// list inside the click handler.
		ArrayList<String> nameList = new ArrayList<String>();

		switch (identifierValue) {
		case GlobalVariables.COUNTRY:
			for (int i = 0; i < list.size(); i++) {
				CountryModel countryModel = (CountryModel) list.get(i);
				nameList.add(countryModel.getCountryName());
			}
			break;

		case GlobalVariables.STATE:
			for (int i = 0; i < list.size(); i++) {
				StateModel stateModel = (StateModel) list.get(i);
				nameList.add(stateModel.getStateName());
			}
			break;

		case GlobalVariables.NOTES_DROPDOWN:
			// The caller's list itself becomes the adapter data here, not a copy.
			nameList = (ArrayList<String>)list;
			break;
		}

		LogUtils.v("nameList: " + nameList.size());
		MenuTopAdapter adapter = new MenuTopAdapter(context, nameList);
		listView.setAdapter(adapter);
		listView.invalidate();
		popupWindow.setFocusable(true);
		// Half the screen width plus 100 pixels. On a screen 1080 pixels wide, (1080 + 200) / 2 =
		// 640.
		popupWindow.setWidth((width + 200) / 2);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// The identifierValue captured from the call decides how the tapped row is
						// read back.
						switch (identifierValue) {
						case GlobalVariables.COUNTRY:
							textView.setText(((CountryModel) list.get(position)).getCountryName());
							countryIdSelected = ((CountryModel) list.get(position)).getCountryId();
							LogUtils.v("COUNTRY ID SELECTED", countryIdSelected);
							if (itemChangeListener != null)
								itemChangeListener.itemChanged(GlobalVariables.COUNTRY,
										((CountryModel) list.get(position)).getCountryName());
							break;

						case GlobalVariables.STATE:
							textView.setText(((StateModel) list.get(position)).getStateName());
							stateIdSelected = ((StateModel) list.get(position)).getStateId();
							LogUtils.v("STATE ID SELECTED", stateIdSelected);
							if (itemChangeListener != null)
								itemChangeListener.itemChanged(GlobalVariables.STATE,
										((StateModel) list.get(position)).getStateName());
							break;

						case GlobalVariables.NOTES_DROPDOWN:
							textView.setText((list.get(position)).toString());

							break;
						}

						// Each tap closes the popup, whatever the list type.
						popupWindow.dismiss();
					}
				});

		return popupWindow;
	}

	/**
	 * Only one listener is held. Each call replaces the one before, and it is notified for both
	 * countries (COUNTRY) and states (STATE).
	 */
	public static void setOnTextChangeListener(ItemChangeListener listener) {
		itemChangeListener = listener;
	}

	public interface ItemChangeListener {
		public void itemChanged(int identifierValue, String selectedName);
	}
}
