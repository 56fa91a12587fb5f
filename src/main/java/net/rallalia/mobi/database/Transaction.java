/*
 * Wraps a local SQLite file, techlink.sqlite under AssetDatabaseHelper.DB_PATH, as a cache of JSON
 * responses and small lookup tables. Each method that touches the database opens its own
 * read-write handle into the shared db field, runs one query, insert, update or delete, and closes
 * the handle on its normal path. Readers that return one result walk every matching row and keep
 * the last one, so tables that only ever receive inserts read back as their newest row.
 * Per-work-order tables use an upsert: the insert method first calls the matching getter, then
 * updates when a non-empty resp is stored and inserts otherwise. Upload rows hold a JSON items
 * list that is parsed into UpDocModel objects, changed, and written back whole.
 */
package net.rallalia.mobi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import net.rallalia.mobi.model.CountryModel;
import net.rallalia.mobi.model.SelectedIdModel;
import net.rallalia.mobi.model.StateModel;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class Transaction {
	private AssetDatabaseHelper appDb;
	public static final String DOC_TYPE_WO="documents";
	public static final String DOC_TYPE_PIC="picture";
	Context mContext;
	/**
	 * Holds whichever handle the running method opened, and every method reassigns it. A method
	 * must therefore let a nested reader open and close its own handle before it opens one itself;
	 * opening first and then calling a reader would overwrite the field and lose the outer handle.
	 */
	SQLiteDatabase db;

	public Transaction(Context context) {
		mContext = context;
		appDb = new AssetDatabaseHelper(mContext);
	}

	/**
	 * Returns one CountryModel per country row, in the order SQLite yields them, with id and name
	 * read as strings; an empty table gives an empty list. A SQLException from opening or querying
	 * is logged and rethrown to the caller.
	 */
	public ArrayList<CountryModel> getCountry() throws SQLException {
		ArrayList<CountryModel> countryArray = new ArrayList<CountryModel>();
		CountryModel countryModel;
		String sql;
		Cursor countryCur;
		String countryId, countryName;
		try {
			sql = "SELECT * FROM country";

			db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
					null, SQLiteDatabase.OPEN_READWRITE);

			countryCur = db.rawQuery(sql, null);
			if (countryCur != null) {
				while (countryCur.moveToNext()) {
					countryModel = new CountryModel();
					countryId = countryCur.getString(countryCur.getColumnIndex("id"));
					countryName = countryCur.getString(countryCur.getColumnIndex("name"));
					countryModel.setCountryId(countryId);
					countryModel.setCountryName(countryName);
					countryArray.add(countryModel);
				}
			}
			LogUtils.v("Count", "" + countryCur.getCount());
			countryCur.close();
			db.close();
		} catch (SQLException mSQLException) {
			LogUtils.e("TAG", "country data >>" + mSQLException.toString());
			throw mSQLException;
		}
		return countryArray;
	}

	/**
	 * Selects only the states whose countryid equals the argument and gives each model the id that
	 * was passed in; no match gives an empty list.
	 */
	public ArrayList<StateModel> getState(String countryId) throws SQLException {
		ArrayList<StateModel> stateArray = new ArrayList<StateModel>();
		StateModel stateModel;
		String sql;
		Cursor stateCur;
		String stateId, stateName, countryid;
		try {
			sql = "SELECT * FROM states where countryid=?";

			db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
					null, SQLiteDatabase.OPEN_READWRITE);

			// String.valueOf turns a null countryId into the text "null", and that text is bound
			// as the parameter.
			stateCur = db.rawQuery(sql, new String[]{String.valueOf(countryId)});
			if (stateCur != null) {
				while (stateCur.moveToNext()) {
					stateModel = new StateModel();
					stateId = stateCur.getString(stateCur.getColumnIndex("id"));
					stateName = stateCur.getString(stateCur.getColumnIndex("statename"));
					countryid = stateCur.getString(stateCur.getColumnIndex("countryid"));
					stateModel.setStateId(stateId);
					stateModel.setStateName(stateName);
					stateModel.setCountryId(countryId);
					stateArray.add(stateModel);
				}
			}
			LogUtils.v("State Count", "" + stateCur.getCount());
			stateCur.close();
			db.close();
		} catch (SQLException mSQLException) {
			LogUtils.e("TAG", "country data >>" + mSQLException.toString());
			throw mSQLException;
		}
		return stateArray;
	}

	/**
	 * Appends a row instead of replacing one. getWorkorderMaster reads the last row back, so the
	 * newest insert wins unless deleteWorkOrder has cleared the table first.
	 */
	public void insertWorkorder(String response, String last_mod) {
		if (response == null || "".equals(response))
			return;
		// Input over MAX_DATA_SIZE (1048576) characters is dropped without a write, like null or empty
		// input, and the caller gets no sign of it. The other inserts that test length > MAX_DATA_SIZE
		// behave the same.
		if (response.length() == 0 || response.length() > GlobalVariables.MAX_DATA_SIZE)
			return;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("json_response", response);
		values.put("last_mod", last_mod);
		db.insert("workorder_master", null, values);
		db.close();
	}

	/**
	 * Returns {json_response, last_mod} from the last row, or null when the table is empty, so
	 * callers must check for null before indexing.
	 */
	public String[] getWorkorderMaster() {
		String[] result = null;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM workorder_master";
		Cursor workCur = db.rawQuery(sql, null);
		if (workCur != null) {
			while (workCur.moveToNext()) {
				// Each row replaces result, so with several rows only the newest insert survives
				// the loop.
				result = new String[]{
						workCur.getString(workCur.getColumnIndex("json_response")),
						workCur.getString(workCur.getColumnIndex("last_mod"))
				};
			}
		}
		workCur.close();
		db.close();
		return result;
	}

	/**
	 * Clears every workorder_master row. A failure is printed and swallowed, and the finally block
	 * closes the handle either way.
	 */
	public void deleteWorkOrder() {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		try {
			db.delete("workorder_master", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * Appends the login JSON under the same null, empty and MAX_DATA_SIZE gate as the other
	 * caches; getLoginResponse returns the newest row.
	 */
	public void insertLoginResponse(String response) {
		if (response == null || "".equals(response))
			return;
		if (response.length() == 0 || response.length() > GlobalVariables.MAX_DATA_SIZE)
			return;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("loginJsonData", response);
		db.insert("login", null, values);
		db.close();
	}

	/**
	 * Returns the loginJsonData of the last row, or "" when no row exists.
	 */
	public String getLoginResponse() {
		String result = "";
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM login";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result = cursor.getString(cursor.getColumnIndex("loginJsonData"));
			}
		}
		cursor.close();
		db.close();
		return result;
	}

	public void deleteLogin() {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);

		try {
			db.delete("login", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, cast to int. It returns -1 when the input
	 * is null, empty or over MAX_DATA_SIZE, or when the insert itself fails. Like the other caches
	 * it appends, and the two getters below read the last row.
	 */
	public int insertUserResponse(String response, String last_modified) {

		if (response == null || "".equals(response))
			return -1;
		if (response.length() == 0 || response.length() > GlobalVariables.MAX_DATA_SIZE)
			return -1;
		long result=-1;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("jsonUserResponse", response);
		values.put("last_mod", last_modified);
		result = db.insert("user_master", null, values);
		db.close();
		return (int)result;
	}
	/**
	 * Reads jsonUserResponse of the last row, or "" when the table is empty. An exception while
	 * reading a row is logged, and result keeps the value from the row before.
	 */
	public String getUserResponse() {
		String result = "";
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM user_master";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				try {
					result = cursor.getString(cursor.getColumnIndex("jsonUserResponse"));
				} catch (Exception e) {
					Log.e("getUserResponse", e.getMessage());
				}
			}
		}
		cursor.close();
		db.close();
		return result;
	}

	/**
	 * Uses the same walk as getUserResponse but returns last_mod. A value read here pairs with the
	 * JSON from getUserResponse only if no insert happens between the two calls.
	 */
	public String getUserResponse_last_modified() {
		String result = "";
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM user_master";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				try {
					result = cursor.getString(cursor.getColumnIndex("last_mod"));
				} catch (Exception e) {
					Log.e("getUserResponse", e.getMessage());
				}
			}
		}
		cursor.close();
		db.close();
		return result;
	}

	public void deleteUserResponse() {
		// deleteProfileImage reads the stored user response to find the photo file, so it has to
		// run before the delete. Once the rows are gone the path can no longer be found.
		deleteProfileImage();
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		try {
			db.delete("user_master", null, null);
		} catch (Exception e) {
			Log.e("getUserResponse", "delete: " + e.getMessage());
		} finally {
			db.close();
		}


	}

	/**
	 * Appends the full site list, and insertSingleSite later merges into the last row written
	 * here. The row id from insert, -1 on failure, is only logged.
	 */
	public void insertSiteMaster(String response, String last_modified) {
		if (response == null || "".equals(response))
			return;
		if (response.length() == 0 || response.length() > GlobalVariables.MAX_DATA_SIZE)
			return;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("json_response", response);
		values.put("last_mod", last_modified);
		long row = db.insert("site_master", null, values);
		Log.i("Transaction", "insertSiteMaster: row:" + row);
		db.close();
	}

	/**
	 * Adds one site to the cached site list. It reads the newest site_master row, appends the
	 * first item of the incoming data array to that row's data array, and inserts the merged JSON
	 * as a new row, which getSiteData then returns as the newest. With no stored JSON the response
	 * is inserted as it is; an incoming object without data writes nothing.
	 */
	public void insertSingleSite(String response) {
		// getSiteData opens and closes the shared handle, so it runs before this method opens its
		// own.
		String[] storedSiteRow = getSiteData();
		String jsonstrSiteMaster = null;
		if (storedSiteRow != null && storedSiteRow.length > 0)
			jsonstrSiteMaster = storedSiteRow[0];

		ContentValues values = new ContentValues();
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);

		if (jsonstrSiteMaster != null && !jsonstrSiteMaster.equals("")) {
			try {
				JSONObject jsonSiteMaster = new JSONObject(jsonstrSiteMaster);
				JSONObject jsonSite = new JSONObject(response);

				JSONObject incomingSite = null;
				JSONObject storedSite;
				JSONArray storedSites;
				JSONArray incomingSites;

				boolean found = false;
				Object incomingData;
				Object storedData;

				if (jsonSite.has("data")) {
					incomingData = jsonSite.get("data");
					if (incomingData instanceof JSONArray) {
						incomingSites = (JSONArray) incomingData;
						if (jsonSiteMaster.has("data")) {
							storedData = jsonSiteMaster.get("data");
							// When either data value is not a JSONArray, the stored JSON is
							// written back unchanged as a new row.
							if (storedData instanceof JSONArray) {
								storedSites = (JSONArray) storedData;
								int len = storedSites.length();

								// Every stored item is compared against the incoming site, the
								// first item of the response.
								incomingSite = (JSONObject) incomingSites.get(0);
								for (int i = 0; i != len; i++) {
									storedSite = (JSONObject) storedSites.get(i);
									// JSONObject.get throws JSONException for a missing key. A
									// site object without id, or an empty incoming array at
									// get(0), therefore goes to the catch below and nothing is
									// written.
									if (storedSite.get("id") == null || incomingSite.get("id") == null)
										continue;
									// A stored item with the same id means the site is already
									// stored, so the method returns without writing. Ids compare
									// with equals on the parsed values, so the number 7 and the
									// string "7" do not match.
									if (storedSite.get("id")
											.equals(incomingSite.get("id"))) {
										db.close();
										return;
									}
								}
								// found stays false in this method, so reaching this point always
								// appends the incoming site. Example: stored data
								// [{"id":7}] and incoming [{"id":9}] give [{"id":7},{"id":9}];
								// incoming [{"id":7}] writes nothing.
								if (!found) {
									storedSites.put(incomingSite);
									// storedSites was already changed in place by put, so remove
									// and putOpt leave that same array under data.
									jsonSiteMaster.remove("data");
									jsonSiteMaster.putOpt("data", storedSites);
								}
							}
						}
					}
					// Only json_response is put on this row; unlike insertSiteMaster, no last_mod
					// value is given.
					values.put("json_response", jsonSiteMaster.toString());
					db.insert("site_master", null, values);
					db.close();
				} else {
					db.close();
				}
			} catch (Exception e) {
				// Parse errors and the JSONException cases above are logged here, and the method
				// ends with no write.
				Log.e("Transaction", "insertSingleSite: " + e.getMessage());
				db.close();
			}

		} else {
			// With no stored list yet, the response itself becomes the row, without a last_mod.
			values.put("json_response", response);
			db.insert("site_master", null, values);
			db.close();
		}

	}

	/**
	 * Returns {json_response, last_mod} of the last site_master row, or null when the table is
	 * empty. insertSingleSite relies on the last row being the newest merge.
	 */
	public String[] getSiteData() {
		String[] result = null;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM site_master";
		Cursor siteCur = db.rawQuery(sql, null);
		if (siteCur != null) {
			while (siteCur.moveToNext()) {
				result = new String[]{
						siteCur.getString(siteCur.getColumnIndex("json_response")),
						siteCur.getString(siteCur.getColumnIndex("last_mod"))
				};
			}
		}
		siteCur.close();
		db.close();
		return result;
	}

	/**
	 * Clears all site rows. The deleted count is logged after the handle closes and stays 0 if the
	 * delete threw.
	 */
	public void deleteSite() {
		int res = 0;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);

		try {
			res = db.delete("site_master", null, null);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		Log.i("Transaction", "delete site: res:" + res);

	}

	/**
	 * Appends a user id and ignores null or empty ids; getUserIdData returns the latest one, or ""
	 * when none is stored.
	 */
	public void insertUserId(String userId) {
		if (userId == null || "".equals(userId))
			return;
		if (userId.length() == 0)
			return;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("userId", userId);
		db.insert("StoreUserId", null, values);
		db.close();
	}

	public String getUserIdData() {
		String result = "";
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM StoreUserId";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result = cursor.getString(cursor.getColumnIndex("userId"));
			}
		}
		cursor.close();
		db.close();
		return result;

	}

	public void deleteUserId() {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		try {
			db.delete("StoreUserId", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * Appends the selected work order and site pair with no input check, so null values are stored
	 * too; getSelectedIdData returns the last pair.
	 */
	public void insertSelectedId(String workorderId, String siteId) {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("workorder_id", workorderId);
		values.put("site_id", siteId);
		db.insert("store_selected_Ids_master", null, values);
		db.close();


	}

	/**
	 * Always returns a model, never null. With no rows its ids stay unset, and with several rows
	 * each pass overwrites both fields, so the last row wins.
	 */
	public SelectedIdModel getSelectedIdData() {
		SelectedIdModel model = new SelectedIdModel();
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM store_selected_Ids_master";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String workorderId = cursor.getString(cursor.getColumnIndex("workorder_id"));
				model.setWorkorderId(workorderId);
				String siteId = cursor.getString(cursor.getColumnIndex("site_id"));
				model.setSiteId(siteId);
			}
		}
		cursor.close();
		db.close();
		return model;

	}

	public void deleteSelectedId() {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		try {
			db.delete("store_selected_Ids_master", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

	}

	/**
	 * Appends the user info JSON under the size gate; getUserInfoData returns the last row, or ""
	 * when the table is empty.
	 */
	public void insertUserInfoData(String response) {
		if (response == null || "".equals(response))
			return;
		if (response.length() == 0 || response.length() > GlobalVariables.MAX_DATA_SIZE)
			return;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("UserInfoResponse", response);
		db.insert("UserInfoMaster", null, values);
		db.close();

	}

	public String getUserInfoData() {
		String result = "";
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM UserInfoMaster";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result = cursor.getString(cursor.getColumnIndex("UserInfoResponse"));
			}
		}
		cursor.close();
		db.close();
		return result;
	}

	public void deleteUserInfo() {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		try {
			db.delete("UserInfoMaster", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

	}

	//JOBS_MASTER CRUD
	public synchronized void insertJobsData(String response, String last_modified) {
		// The jobs methods are the only synchronized ones here and lock this Transaction instance.
		// They still share the db field with the methods that are not synchronized.
		if (response == null || "".equals(response))
			return;
		if (response.length() == 0 || response.length() > GlobalVariables.MAX_DATA_SIZE)
			return;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);

		ContentValues values = new ContentValues();
		values.put("jobsResponse", response);
		values.put("last_mod", last_modified);
		db.insert("jobs_master", null, values);
		db.close();
	}

	/**
	 * Returns {jobsResponse, last_mod} of the last row, or null when the table is empty.
	 */
	public synchronized String[] getJobsData() {
		String result[] = null;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM jobs_master";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result = new String[]{
						cursor.getString(cursor.getColumnIndex("jobsResponse")),
						cursor.getString(cursor.getColumnIndex("last_mod"))
				};
			}
		}
		cursor.close();
		db.close();
		return result;
	}

	public synchronized void deleteJobsInfo() {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);

		try {
			db.delete("jobs_master", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	//workorder_details CRUD
	public String[] getWO_DetailsModel(String id) {
		// Looks up the cached details for one work order id. With several rows for the id the last
		// one read wins, and null means none is stored. insertWODetails treats a null or empty
		// resp here as absent.
		String[] result = null;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM workorder_details where id=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result = new String[]{
						cursor.getString(cursor.getColumnIndex("resp")),
						cursor.getString(cursor.getColumnIndex("last_mod"))
				};
				logRes("getWO_DetailsModel", result[0], result[1]);
			}
		}
		cursor.close();
		db.close();
		return result;
	}

	/**
	 * Upsert keyed on id: a stored non-empty resp leads to an update of that row, and anything
	 * else leads to a fresh insert. Example: the first call for id "42" inserts, and a second call
	 * for "42" rewrites resp and last_mod in place.
	 */
	public void insertWODetails(String workOrderId, String jsonString, String lastModified) {
		// The call is logged before the input checks, so rejected calls are logged as well.
		logRes("insertWODetails", jsonString, lastModified);
		String json = "";
		if (jsonString == null || "".equals(jsonString))
			return;
		if (jsonString.length() == 0)
			return;
		// The lookup closes its handle before the insert branch reopens one, so the shared field
		// is never overwritten while a handle is open.
		String[] jsonDB = getWO_DetailsModel(workOrderId);
		if (jsonDB != null && jsonDB.length > 0)
			json = jsonDB[0];

		if (json != null && !json.equals("")) {
			//UPDATE
			updateWODetails(workOrderId, jsonString, lastModified);
		} else {
			db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
					null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues values = new ContentValues();
			values.put("id", workOrderId);
			values.put("resp", jsonString);
			values.put("last_mod", lastModified);

			db.insert("workorder_details", null, values);
			db.close();
		}
	}

	/**
	 * Rewrites resp and last_mod on every row whose id matches, and puts id back with its own
	 * value. The affected count is not returned, so an update that matches no row goes unnoticed.
	 */
	private void updateWODetails(String workOrderId, String jsonString, String lastModified) {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("id", workOrderId);
		values.put("resp", jsonString);
		values.put("last_mod", lastModified);

		// Which row to update, based on the ID
		String selection = "id=?";
		String[] selectionArgs = {workOrderId};

		db.update("workorder_details", values, selection, selectionArgs);
		db.close();
	}

	//workorder_notes CRUD
	public String[] getWONotes(String id) {
		String[] result = null;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM workorder_notes where id=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result = new String[]{
						cursor.getString(cursor.getColumnIndex("resp")),
						cursor.getString(cursor.getColumnIndex("last_mod"))
				};
				logRes("getWONotes", result[0], result[1]);
			}
		}
		cursor.close();
		db.close();
		return result;

	}

	/**
	 * Runs the same upsert as insertWODetails against workorder_notes. The stored row is read
	 * before the input check, so a null or empty jsonString still opens the database once before
	 * returning.
	 */
	public void insertWONotes(String workOrderId, String jsonString, String lastModified) {
		String json = "";
		String[] jsonDB = getWONotes(workOrderId);
		if (jsonString == null || "".equals(jsonString))
			return;
		if (jsonString.length() == 0)
			return;
		if (jsonDB != null && jsonDB.length > 0)
			json = jsonDB[0];

		if (json != null && !json.equals("")) {
			//UPDATE
			updateNotesDetails(workOrderId, jsonString, lastModified);
		} else {
			db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
					null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues values = new ContentValues();
			values.put("id", workOrderId);
			values.put("resp", jsonString);
			values.put("last_mod", lastModified);

			db.insert("workorder_notes", null, values);
			db.close();
		}
	}

	private void updateNotesDetails(String workOrderId, String jsonString, String lastModified) {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("id", workOrderId);
		values.put("resp", jsonString);
		values.put("last_mod", lastModified);

		// Which row to update, based on the ID
		String selection = "id=?";
		String[] selectionArgs = {workOrderId};

		db.update("workorder_notes", values, selection, selectionArgs);
		db.close();
	}

	//workorder_tasks CRUD

	public String[] getWOTasks(String id) {
		String[] result = null;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM workorder_tasks where id=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result = new String[]{
						cursor.getString(cursor.getColumnIndex("resp")),
						cursor.getString(cursor.getColumnIndex("last_mod"))
				};
				logRes("getWOTasks", result[0], result[1]);
			}
		}
		cursor.close();
		db.close();
		return result;
	}

	/**
	 * Runs the same upsert against workorder_tasks and checks the input before the lookup.
	 */
	public void insertWOTasks(String workOrderId, String jsonString, String lastModified) {
		String json = "";
		if (jsonString == null || "".equals(jsonString))
			return;
		if (jsonString.length() == 0)
			return;
		String[] jsonMS = getWOTasks(workOrderId);
		if (jsonMS != null && jsonMS.length > 0)
			json = jsonMS[0];

		if (json != null && !json.equals("")) {
			//UPDATE
			updateTaskDetails(workOrderId, jsonString, lastModified);
		} else {
			db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
					null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues values = new ContentValues();
			values.put("id", workOrderId);
			values.put("resp", jsonString);
			values.put("last_mod", lastModified);

			db.insert("workorder_tasks", null, values);
			db.close();
		}
	}

	private void updateTaskDetails(String workOrderId, String jsonString, String lastModified) {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("id", workOrderId);
		values.put("resp", jsonString);
		values.put("last_mod", lastModified);

		// Which row to update, based on the ID
		String selection = "id=?";
		String[] selectionArgs = {workOrderId};

		db.update("workorder_tasks", values, selection, selectionArgs);
		db.close();
	}

	//workorder_pictures CRUD
	public void insertNewPicture(String workOrderId, String jsonString, String lastModified) {
		// Pictures keep the MAX_DATA_SIZE cap, while the other work-order tables accept any
		// non-empty length.
		if (jsonString == null || "".equals(jsonString))
			return;
		if (jsonString.length() == 0 || jsonString.length() > GlobalVariables.MAX_DATA_SIZE)
			return;
		String json = "";
		// The lookup comes after the size check, so oversized input never reaches the database.
		String[] jsonMs = getPictures(workOrderId);
		if (jsonMs != null && jsonMs.length > 0)
			json = jsonMs[0];

		if (json != null && !json.equals("")) {
			//UPDATE
			updatePictures(workOrderId, jsonString, lastModified);
		} else {
			db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
					null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues values = new ContentValues();
			values.put("id", workOrderId);
			values.put("resp", jsonString);
			values.put("last_mod", lastModified);

			db.insert("workorder_pictures", null, values);
			db.close();
		}
	}

	/**
	 * Performs the same per-id read as the other work-order getters, against workorder_pictures:
	 * the last match, or null.
	 */
	public String[] getPictures(String id) {
		String[] result = null;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM workorder_pictures where id=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result = new String[]{
						cursor.getString(cursor.getColumnIndex("resp")),
						cursor.getString(cursor.getColumnIndex("last_mod"))
				};
				logRes("getPictures", result[0], result[1]);
			}
		}
		cursor.close();
		db.close();
		return result;
	}

	private void updatePictures(String workOrderId, String jsonString, String lastModified) {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("id", workOrderId);
		values.put("resp", jsonString);
		values.put("last_mod", lastModified);

		// Which row to update, based on the ID
		String selection = "id=?";
		String[] selectionArgs = {workOrderId};

		db.update("workorder_pictures", values, selection, selectionArgs);
		db.close();
	}

	/**
	 * Runs the upsert against workorder_docs. Unlike insertNewPicture it applies no MAX_DATA_SIZE
	 * cap.
	 */
	public void insertDocs(String workOrderId, String jsonString, String lastModified) {
		String json = "";
		if (jsonString == null || "".equals(jsonString))
			return;
		if (jsonString.length() == 0)
			return;
		String[] jsonMs = getDocs(workOrderId);
		if (jsonMs != null && jsonMs.length > 0)
			json = jsonMs[0];

		if (json != null && !json.equals("")) {
			//UPDATE
			updateDocs(workOrderId, jsonString, lastModified);
		} else {
			db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
					null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues values = new ContentValues();
			values.put("id", workOrderId);
			values.put("resp", jsonString);
			values.put("last_mod", lastModified);

			db.insert("workorder_docs", null, values);
			db.close();
		}
	}

	public String[] getDocs(String id) {
		String[] result = null;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM workorder_docs where id=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result = new String[]{
						cursor.getString(cursor.getColumnIndex("resp")),
						cursor.getString(cursor.getColumnIndex("last_mod"))
				};
				logRes("getDocs", result[0], result[1]);
			}
		}
		cursor.close();
		db.close();
		return result;
	}

	private void updateDocs(String workOrderId, String jsonString, String lastModified) {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("id", workOrderId);
		values.put("resp", jsonString);
		values.put("last_mod", lastModified);

		// Which row to update, based on the ID
		String selection = "id=?";
		String[] selectionArgs = {workOrderId};

		db.update("workorder_docs", values, selection, selectionArgs);
		db.close();
	}

	/**
	 * Reads the stored row before checking the input, as insertWONotes does.
	 */
	public void insertQuestions(String workOrderId, String jsonString, String lastModified) {

		String json = "";
		String[] jsonMS = getQuestions(workOrderId);

		if (jsonString == null || "".equals(jsonString))
			return;
		if (jsonString.length() == 0)
			return;

		if (jsonMS != null && jsonMS.length > 0)
			json = jsonMS[0];

		if (json != null && !json.equals("")) {
			//UPDATE
			updateQuestions(workOrderId, jsonString, lastModified);
		} else {
			db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
					null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues values = new ContentValues();
			values.put("id", workOrderId);
			values.put("resp", jsonString);
			values.put("last_mod", lastModified);

			db.insert("workorder_questions", null, values);
			db.close();
		}
	}

	public String[] getQuestions(String id) {
		String[] result = null;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM workorder_questions where id=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result = new String[]{
						cursor.getString(cursor.getColumnIndex("resp")),
						cursor.getString(cursor.getColumnIndex("last_mod"))
				};
				logRes("getQuestions", result[0], result[1]);
			}
		}
		cursor.close();
		db.close();
		return result;
	}

	private void updateQuestions(String workOrderId, String jsonString, String lastModified) {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("id", workOrderId);
		values.put("resp", jsonString);
		values.put("last_mod", lastModified);

		// Which row to update, based on the ID
		String selection = "id=?";
		String[] selectionArgs = {workOrderId};

		db.update("workorder_questions", values, selection, selectionArgs);
		db.close();
	}

	/**
	 * The only work-order upsert with no input check. A null or empty jsonString is stored as
	 * given, or written over an existing signature.
	 */
	public void insertNewSignature(String workOrderId, String jsonString, String lastModified) {
		String json = "";
		String[] jsonMS = getSignature(workOrderId);
		if (jsonMS != null && jsonMS.length > 0)
			json = jsonMS[0];

		if (json != null && !json.equals("")) {
			//UPDATE
			updateSignature(workOrderId, jsonString, lastModified);
		} else {
			db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
					null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues values = new ContentValues();
			values.put("id", workOrderId);
			values.put("resp", jsonString);
			values.put("last_mod", lastModified);

			db.insert("workorder_signature", null, values);
			db.close();
		}
	}

	public String[] getSignature(String id) {
		String[] result = null;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM workorder_signature where id=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result = new String[]{
						cursor.getString(cursor.getColumnIndex("resp")),
						cursor.getString(cursor.getColumnIndex("last_mod"))
				};
				logRes("getSignature", result[0], result[1]);
			}
		}
		cursor.close();
		db.close();
		return result;
	}

	private void updateSignature(String workOrderId, String jsonString, String lastModified) {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("id", workOrderId);
		values.put("resp", jsonString);
		values.put("last_mod", lastModified);

		// Which row to update, based on the ID
		String selection = "id=?";
		String[] selectionArgs = {workOrderId};

		db.update("workorder_signature", values, selection, selectionArgs);
		db.close();
	}

	/**
	 * Holds one workorder_notifications row; getNotification fills all three fields as strings.
	 */
	public static class NotificationModel {
		public String isNotified;
		public String workorderid;
		public String delay;
	}

	/**
	 * Upserts on whether a row exists rather than on its content. Any stored row for the id, even
	 * one with null columns, leads to an update.
	 */
	public void insertNewNotification(String workOrderId, String notified, String delay) {
		NotificationModel res = getNotification(workOrderId);
		if (res == null) {
			db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
					null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues values = new ContentValues();
			values.put("id", workOrderId);
			values.put("wo_notified", notified);
			values.put("delay", delay);

			db.insert("workorder_notifications", null, values);
			db.close();
		} else {
			updateNotification(workOrderId, notified, delay);
		}
	}

	/**
	 * Returns null when no row matches, which is how insertNewNotification decides to insert;
	 * otherwise returns the last matching row.
	 */
	public NotificationModel getNotification(String id) {
		NotificationModel result = null;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM workorder_notifications where id=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result = new NotificationModel();
				result.workorderid = cursor.getString(cursor.getColumnIndex("id"));
				result.isNotified = cursor.getString(cursor.getColumnIndex("wo_notified"));
				result.delay = cursor.getString(cursor.getColumnIndex("delay"));
			}
		}
		cursor.close();
		db.close();
		return result;

	}

	private void updateNotification(String workOrderId, String notified, String delay) {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		// Concatenating with "" turns a null argument into the text "null" before it is stored.
		values.put("id", workOrderId + "");
		values.put("wo_notified", notified + "");
		values.put("delay", delay + "");

		// Which row to update, based on the ID
		String selection = "id=?";
		String[] selectionArgs = {workOrderId};

		long count = db.update("workorder_notifications", values, selection, selectionArgs);
		db.close();
	}

	/**
	 * Keeps emp_table to one row by deleting every row and then inserting the new one. json starts
	 * as "", so an empty table still takes the write; only a last stored row whose resp is NULL
	 * leaves json null and skips the write.
	 */
	public void insertEmployees(String jsonString, String lastModified) {
		if (jsonString == null || "".equals(jsonString))
			return;
		if (jsonString.length() == 0)
			return;
		String json = "";
		String[] jsonMS = getEmployees();
		if (jsonMS != null && jsonMS.length > 0)
			json = jsonMS[0];

		if (json != null) {
			//UPDATE
			deleteEmployees();
			// deleteEmployees has already opened and closed its own handle, so this open does not
			// overwrite a live one.
			db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
					null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues values = new ContentValues();
			values.put("resp", jsonString);
			values.put("last_mod", lastModified);

			db.insert("emp_table", null, values);
			db.close();
		}
	}

	/**
	 * Logs under the name getUsers and returns the last row, or null when the table is empty.
	 */
	public String[] getEmployees() {
		String[] result = null;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM emp_table";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result = new String[]{
						cursor.getString(cursor.getColumnIndex("resp")),
						cursor.getString(cursor.getColumnIndex("last_mod"))
				};
				logRes("getUsers", result[0], result[1]);
			}
		}
		cursor.close();
		db.close();
		return result;
	}

	/**
	 * Unlike the public delete methods, this one does not catch a failure, so the error reaches
	 * the caller.
	 */
	private void deleteEmployees() {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		db.delete("emp_table", null, null);
		db.close();
	}

	//insertApplicationStatus, getApplicationStatus, deleteApplicationStatus
	public void insertApplicationStatus(String jsonString) {
		// The clear runs before the input checks, so a null or empty status empties app_stat
		// without writing a new row. The new row always takes id 1, so this method leaves at most
		// one row.
		deleteApplicationStatus();
		if (jsonString == null || "".equals(jsonString))
			return;
		if (jsonString.length() == 0)
			return;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("resp", jsonString);
		values.put("id", 1);

		db.insert("app_stat", null, values);
		db.close();
	}

	/**
	 * Returns resp of the last row, or "" when the table is empty.
	 */
	public String getApplicationStatus() {
		String result = "";
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM app_stat";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result = cursor.getString(cursor.getColumnIndex("resp"));
			}
		}
		cursor.close();
		db.close();
		return result;

	}

	/**
	 * Delete errors are not caught here, so they reach insertApplicationStatus and its caller.
	 */
	public void deleteApplicationStatus() {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		db.delete("app_stat", null, null);
		db.close();
	}

	/**
	 * Holds one download_table row; getDownDocOrPic returns null rather than an empty model when
	 * no row matches.
	 */
	public static class DocumentModel {
		public String itemId;
		public String itemUrl;
		public String itemData;
	}

	/**
	 * Upserts on item_id: it inserts when no download row exists, and otherwise rewrites url and
	 * data through updateDownDocOrPic.
	 */
	public void insertDownDocOrPic(String item_id, String item_url, String item_data) {
		DocumentModel res = getDownDocOrPic(item_id);
		if (res == null) {
			db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
					null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues values = new ContentValues();
			values.put("item_id", item_id);
			values.put("item_url", item_url);
			values.put("item_data", item_data);
			db.insert("download_table", null, values);
			db.close();
		} else {
			updateDownDocOrPic(item_id, item_url, item_data);
		}

	}

	public DocumentModel getDownDocOrPic(String id) {
		DocumentModel result = null;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		String sql;
		sql = "SELECT * FROM download_table where item_id=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result = new DocumentModel();
				result.itemId = cursor.getString(cursor.getColumnIndex("item_id"));
				result.itemUrl = cursor.getString(cursor.getColumnIndex("item_url"));
				result.itemData = cursor.getString(cursor.getColumnIndex("item_data"));
			}
		}
		cursor.close();
		db.close();
		return result;

	}

	private void updateDownDocOrPic(String item_id, String item_url, String item_data) {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		// As in updateNotification, null arguments are stored as the text "null".
		values.put("item_id", item_id + "");
		values.put("item_url", item_url + "");
		values.put("item_data", item_data + "");

		// Which row to update, based on the ID
		String selection = "item_id=?";
		String[] selectionArgs = {item_id};

		long count = db.update("download_table", values, selection, selectionArgs);
		db.close();
	}

	/**
	 * Represents one upload_table row. wo_id and type are its item_id and item_url keys, and
	 * alUpDocModel is the parsed items array from item_data.
	 */
	public static class ALUpDocModel {
		public String wo_id;
		public String type;
		public ArrayList<UpDocModel> alUpDocModel;
	}

	/**
	 * Represents one entry of that items array; filePath is the identity used when an entry is
	 * removed.
	 */
	public static class UpDocModel {
		public String subType;
		public String comments;
		public String filePath;

		/**
		 * Matches when obj has a non-empty filePath equal to this entry's, ignoring subType and
		 * comments. An entry with a null or empty filePath matches nothing, itself included.
		 */
		@Override
		public boolean equals(Object obj) {
			UpDocModel newItem = (UpDocModel) obj;

			return (newItem != null && newItem.filePath != null
					&& !newItem.filePath.equals("") && newItem.filePath.equals(this.filePath));
		}
	}

	/**
	 * Adds one item to the upload list for a work order and type. With no row for that pair it
	 * inserts {"items":[item]}; otherwise updateUpDocOrPic appends the item to the stored list.
	 * Items are not de-duplicated, so adding the same filePath twice keeps two entries.
	 */
	public void insertUpDocOrPic(String wo_id, String type, UpDocModel item) {
		ALUpDocModel res = getUpDocOrPic(wo_id, type);
		String item_data;
		if (res == null) {
			db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
					null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues values = new ContentValues();
			values.put("item_id", wo_id);
			values.put("item_url", type);
			// Passing null as the stored list means the new row holds only this item.
			item_data = getAllJsonData(null, item);
			if (item_data != null) {
				values.put("item_data", item_data);
				db.insert("upload_table", null, values);
				db.close();
			}
		} else {
			updateUpDocOrPic(res, item);
		}
	}

	/**
	 * Rebuilds the full items JSON from the parsed list in res, where null means no entries, and
	 * then appends new_item last. Example: stored entries A and B plus new entry C give
	 * {"items":[A,B,C]}. Each step swallows its own exception, so the result is always a non-null
	 * JSON string.
	 */
	private String getAllJsonData(ALUpDocModel res, UpDocModel new_item) {
		JSONObject main_object = new JSONObject();
		JSONArray main_array = new JSONArray();
		if (res != null) {
			ArrayList<UpDocModel> alModel = res.alUpDocModel;
			if (alModel != null && !alModel.isEmpty()) {
				Iterator<UpDocModel> iterator = alModel.iterator();
				while (iterator.hasNext()) {
					try {
						UpDocModel item = iterator.next();
						JSONObject item_object = getJsonData(item);
						main_array.put(item_object);
					} catch (Exception e) {
					}
				}
			}
		}
		try {
			JSONObject item_object = getJsonData(new_item);
			main_array.put(item_object);
		} catch (Exception e) {
		}
		try {
			main_object.put("items", main_array);
		} catch (Exception e) {
		}
		return main_object.toString();
	}

	/**
	 * Rebuilds the items list and leaves out every stored entry equal to new_item, meaning the
	 * same non-empty filePath. Example: entries with paths a, b and a, with new_item path a, leave
	 * {"items":[b]}. A new_item with an empty filePath removes nothing.
	 */
	private String deleteAllJsonData(ALUpDocModel res, UpDocModel new_item) {
		JSONObject main_object = new JSONObject();
		JSONArray main_array = new JSONArray();
		if (res != null) {
			ArrayList<UpDocModel> alModel = res.alUpDocModel;

			if (alModel != null && !alModel.isEmpty()) {
				Iterator<UpDocModel> iterator = alModel.iterator();
				while (iterator.hasNext()) {
					try {
						UpDocModel item = iterator.next();
						JSONObject item_object = getJsonData(item);
						if (!item.equals(new_item))
							main_array.put(item_object);
					} catch (Exception e) {
					}
				}
			}
		}
		try {
			main_object.put("items", main_array);
		} catch (Exception e) {
		}
		return main_object.toString();
	}

	/**
	 * Copies the three fields into a new object. Android's org.json drops a key whose value is
	 * null, and parseItemData reads a missing key back as "", so null fields come back as empty
	 * strings. A null new_item throws inside the try and yields {}.
	 */
	private JSONObject getJsonData(UpDocModel new_item) {
		JSONObject jsonItem = new JSONObject();
		try {
			jsonItem.put("subType", new_item.subType);
			jsonItem.put("comments", new_item.comments);
			jsonItem.put("filePath", new_item.filePath);
		} catch (Exception e) {

		}
		return jsonItem;
	}

	/**
	 * Finds the upload row for one (item_id, item_url) pair, taking the last match if there are
	 * several, or returns null when none exists. item_data is parsed into the entry list.
	 */
	public ALUpDocModel getUpDocOrPic(String id, String type) {
		ALUpDocModel model = null;
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		Cursor cursor;
		String selection = "item_id=? and item_url=?";
		String[] selectionArgs = {id, type};
		cursor = db.query("upload_table", null, selection, selectionArgs,
				null, null, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				model = new ALUpDocModel();
				model.wo_id = cursor.getString(cursor.getColumnIndex("item_id"));
				model.type = cursor.getString(cursor.getColumnIndex("item_url"));
				String itemData = cursor.getString(cursor.getColumnIndex("item_data"));

				model.alUpDocModel = parseAllItemData(itemData);

			}
		}
		cursor.close();
		db.close();
		return model;

	}

	/**
	 * Turns {"items":[...]} into UpDocModel objects in array order. A missing items key gives an
	 * empty list. Null or bad JSON, or an entry that is not an object, stops parsing in the catch
	 * and keeps the entries read so far.
	 */
	private ArrayList<UpDocModel> parseAllItemData(String jsonData) {
		ArrayList<UpDocModel> items = new ArrayList<UpDocModel>();
		try {
			JSONObject object = new JSONObject(jsonData);
			JSONArray object_array = object.optJSONArray("items");
			if (object_array != null){
				int len=object_array.length();
				for (int i=0;i!=len;i++) {
					JSONObject item_obj = object_array.getJSONObject(i);
					UpDocModel itemModel = parseItemData(item_obj);
					items.add(itemModel);
				}
			}
		} catch (Exception e) {
		}
		return items;
	}

	private UpDocModel parseItemData(JSONObject objItem) {
		UpDocModel model = new UpDocModel();
		try {
			model.subType = objItem.optString("subType", "");
			model.comments = objItem.optString("comments", "");
			model.filePath = objItem.optString("filePath", "");
		} catch (Exception e) {
		}
		return model;
	}

	/**
	 * Writes the stored list plus item back to the row keyed by res.wo_id and res.type, so res
	 * must come from getUpDocOrPic for the same pair. The keys are rewritten with their own
	 * values.
	 */
	private void updateUpDocOrPic(ALUpDocModel res, UpDocModel item) {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("item_id", res.wo_id + "");
		values.put("item_url", res.type + "");
		String item_data = getAllJsonData(res, item);
		values.put("item_data", item_data + "");

		// Which row to update, based on the ID
		String selection = "item_id=? and item_url=?";
		String[] selectionArgs = {res.wo_id, res.type};

		long count = db.update("upload_table", values, selection, selectionArgs);

		db.close();
	}

	/**
	 * Removes the entries that match item's filePath from res and writes the rest back; the row
	 * stays even when its list becomes empty. res must reflect the current stored state, because
	 * entries added after it was read would be overwritten.
	 */
	public void deleteUpDocOrPic(ALUpDocModel res, UpDocModel item) {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("item_id", res.wo_id + "");
		values.put("item_url", res.type + "");
		String item_data = deleteAllJsonData(res, item);
		values.put("item_data", item_data + "");

		// Which row to update, based on the ID
		String selection = "item_id=? and item_url=?";
		String[] selectionArgs = {res.wo_id, res.type};

		long count = db.update("upload_table", values, selection, selectionArgs);
		db.close();
	}

	/**
	 * Deletes every upload row with this item_id, whatever its item_url type.
	 */
	public void delUpDocOrPic(String item_id) {
		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);

		// Which rows to delete, based on the ID
		String selection = "item_id=?";
		String[] selectionArgs = {item_id};

		long count = db.delete("upload_table", selection, selectionArgs);
		db.close();
	}

	/**
	 * Replaces the photo data in userInfoModel with the path of a newly written file and returns
	 * the model as pretty-printed JSON. It first deletes the file named by the currently stored
	 * user response, and it changes the passed model in place. When there is no photo, the file
	 * cannot be written, or anything throws, it returns originalJSON unchanged.
	 */
	public String saveProfileImage(Context context, String originalJSON, UserInfoModel userInfoModel) {
		try {
			deleteProfileImage();
			String photo = userInfoModel.getData().getPhoto();
			if (photo == null || photo.equals(""))
				return originalJSON;
			UtilitySingleton utility = UtilitySingleton.getInstance(context);
			// The millisecond timestamp gives each save a new file name.
			String imageName = "image_" + System.currentTimeMillis() + ".jpg";
			String path = utility.convertBitmapStringIntoFile(context, photo, imageName);
			if (path != null) {
				userInfoModel.getData().setPhoto(path);
				Gson gson = new GsonBuilder().setPrettyPrinting().create();
				return gson.toJson(userInfoModel);
			} else {
				return originalJSON;
			}
		} catch (Exception e) {
			return originalJSON;
		}
	}

	/**
	 * Finds the file through the photo field of the stored user response and deletes it if it
	 * exists. An empty table, bad JSON or a missing data object ends in the catch with nothing
	 * deleted.
	 */
	private void deleteProfileImage() {
		try {
			String jsonFromUnitDB = getUserResponse();
			Gson gson = new Gson();
			UserInfoModel userInfoModel = gson.fromJson(jsonFromUnitDB,UserInfoModel.class);
			String photo = userInfoModel.getData().getPhoto();
			if (photo == null || photo.equals(""))
				return;
			File file = new File(photo);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Empties the fifteen cache tables listed below and leaves login, user_master, StoreUserId,
	 * store_selected_Ids_master, UserInfoMaster, country and states untouched. The profile image
	 * file is deleted first, even though user_master is kept.
	 */
	public void deleteFromExtraTables() {
		deleteProfileImage();
		String[] tableList = {"workorder_master", "site_master", "jobs_master", "workorder_details",
				"workorder_notes", "workorder_tasks", "workorder_pictures", "workorder_docs",
				"workorder_questions", "workorder_signature", "workorder_notifications", "emp_table",
				"app_stat", "download_table", "upload_table"};

		db = SQLiteDatabase.openDatabase(AssetDatabaseHelper.DB_PATH + "techlink.sqlite",
				null, SQLiteDatabase.OPEN_READWRITE);

		int len = tableList.length;
		for (int i = 0; i != len; i++) {
			// Each delete has its own try, so one failing table does not stop the rest, and the
			// single handle is closed after the loop.
			try {
				db.delete(tableList[i], null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		db.close();
	}

	/**
	 * Logs only the caller name and the last-modified value; the json argument is not written to
	 * the log.
	 */
	private void logRes(String API, String json, String lastModified) {
		LogUtils.d("Transaction", API + ":isModified:" + lastModified);
	}

}
