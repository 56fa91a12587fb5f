/*
 * Refreshes the stored user profile, employee list, work orders and sites from the REST API in one
 * chained pass. When something was refreshed, it tells listeners through a local "update_wo"
 * broadcast. onStartCommand begins the pass with getUserInfo, and each answer arrives in onSuccess
 * or onFailure, which switch on the service mode and send the next request: user info, then the
 * employee list (for the "employee" role only), then work orders, then sites. Before each request,
 * the shared CustomHeader.header is filled with method, URI, parameters, a signed authorization
 * value and an If-Modified-Since date taken from the stored copy. The static isStarted flag stops
 * a second start from beginning another pass while one runs, and needUpdating records whether the
 * closing broadcast is due.
 */
package net.rallalia.mobi.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.TechLinkApplication;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.AllUserModel;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.SiteModel;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.model.WorkOrderModel;
import net.rallalia.mobi.utils.Connectivity;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.UtilitySingleton;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class UpdateWorkorderService extends Service implements RestCallback {
	/**
	 * Database access for the stored login, user, employee, work-order and site records; it is
	 * created in onCreate, so it is set before any start command runs.
	 */
	Transaction trans;
	/**
	 * Static, so it holds across service instances. It is true from the start of a pass until the
	 * site answer, a failed step or loss of connection ends it, and while it is true further start
	 * commands send no request.
	 */
	private static volatile boolean isStarted = false;
	/**
	 * Set when a step stored or requested new data; it is read and cleared when the site answer
	 * arrives to decide whether the "update_wo" broadcast goes out.
	 */
	private static volatile boolean needUpdating = false;

	@Override
	public void onCreate() {
		super.onCreate();
		trans = new Transaction(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try{

			if (Connectivity.isConnected(UpdateWorkorderService.this)) {

				// A pass is already running, so this returns the superclass result without making
				// a request.
				if(isStarted == true){

					return super.onStartCommand(intent, flags, startId);
				}
				isStarted = true;
				// A new pass begins with no pending broadcast.
				needUpdating = false;

				// The stored login answer supplies the user id for the first request; if parsing
				// or the id lookup throws, the handler below clears isStarted so a later start can
				// try again.
				String jsonFromLoginDB = trans.getLoginResponse();


				PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(
						jsonFromLoginDB, PostAuthTokenModel.class);

				getUserInfo(postAuthTokenModel.getData().getUserId().toString());

			}else{

				// Offline: nothing is requested, and the flag is cleared so a later start can run.
				isStarted = false;
			}


		}catch (Exception e) {
			isStarted = false;
		}


		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Requests the work-order summary from /api/1/workorder; its answer comes back with mode
	 * WORKORDER, and that handler then calls getSite.
	 */
	public void getWorkorder() {
		String jsonFromLoginDB = trans.getLoginResponse();


		PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(
				jsonFromLoginDB, PostAuthTokenModel.class);

		// The filter defaults to the stored user id; for the employee role, an employee saved
		// under "cur_emp" in "pref_notif" replaces it.
		String projectMgrId = trans.getUserIdData();

		CustomHeader.header = CustomHeader.getInstance();
		CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
		CustomHeader.header.setMethod("GET");
		CustomHeader.header.setUri("/api/1/workorder");

		String timestamp = CustomHeader.header.getTimestamp();
		String jsonFromUnitDB = trans.getUserResponse();
		UserInfoModel userInfoModel = new Gson().fromJson(jsonFromUnitDB, UserInfoModel.class);

		if (userInfoModel.getData().getRole().equalsIgnoreCase("employee")) {

			SharedPreferences preferences = getSharedPreferences("pref_notif", Context.MODE_PRIVATE);
			String jsonCurUser = preferences.getString("cur_emp", "");

			if (!(jsonCurUser.equals(""))) {
				AllUserModel.Datum currentUser = new Gson().fromJson(jsonCurUser,
						AllUserModel.Datum.class);
				projectMgrId = currentUser.getId();
			}

			// The parameter string is part of what getSignature covers, so it is set before the
			// signature is built below.
			CustomHeader.header.setParameter("project_mgr_id=" + projectMgrId
					+ "&summary=1");
		} else {
			CustomHeader.header.setParameter("summary=1");
		}

		// The signature string is hashed with MD5 and joined as token:timestamp:hash; for example,
		// token abc, timestamp 123 and hash h give "abc:123:h".
		String message = CustomHeader.header.getSignature(timestamp);
		System.out.println("Signature :: " + message);
		message = ConvertStringToMD5.getMd5Hash(message);
		String authorization = CustomHeader.header.getToken() + ":"
				+ timestamp + ":" + message;
		CustomHeader.header.setxAuthorization(authorization);

		String date = "";
		// Index 1 of the stored work-order record is its last-modified value; with no stored
		// record or a null date, an empty If-Modified-Since is sent.
		String[] workOrderMastData = trans.getWorkorderMaster();

		if (workOrderMastData != null && workOrderMastData.length > 0) {

			date = workOrderMastData[1];
		}

		if (date == null) {

			date = "";
		}

		CustomHeader.header.setIfModifiedSince(date);

		// Employees pass the project manager id as its own argument, while other roles send only
		// the summary flag, matching the two parameter strings signed above.
		if (userInfoModel.getData().getRole().equalsIgnoreCase("employee")) {

			((TechLinkApplication) getApplicationContext()).getRestAdapter().create(RestService.class)
					.getWorkOrder(projectMgrId, 1, new MyCallback<WorkOrderModel>(
							getApplicationContext(), UpdateWorkorderService.this, false,
							null, GlobalVariables.SERVICE_MODE.WORKORDER));

		} else {
			((TechLinkApplication) getApplicationContext()).getRestAdapter().create(RestService.class)
					.getWorkOrder(1, new MyCallback<WorkOrderModel>(
							getApplicationContext(), UpdateWorkorderService.this, false,
							null, GlobalVariables.SERVICE_MODE.WORKORDER));

		}

	}

	/**
	 * The service is only started, never bound, so no binder is returned.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * When online, a failed step still moves the pass on to the next request, so one failing call
	 * does not stop the later ones; only the site step ends the pass here.
	 */
	@Override
	public void onFailure(RetrofitError error, GlobalVariables.SERVICE_MODE parValue) {

		Intent intent = new Intent("update_wo");
		// Offline no next request is made below, so the pass ends with this answer.
		if (!Connectivity.isConnected(UpdateWorkorderService.this)) {
			isStarted = false;
		}

		switch (parValue) {
			case USER_INFO:
				// This failure brings no new profile, so the role comes from the stored one:
				// employees go on to the employee list, other roles straight to work orders.
				if (Connectivity.isConnected(UpdateWorkorderService.this)) {

					String jsonFromUnitDB = trans.getUserResponse();


					UserInfoModel userInfoModel = new Gson().fromJson(
							jsonFromUnitDB, UserInfoModel.class);

					if (userInfoModel.getData().getRole().equalsIgnoreCase("employee")) {

						getAllUsersData();

					} else {

						getWorkorder();
					}
				}
				break;
			case ALL_USERS:
				if (Connectivity.isConnected(UpdateWorkorderService.this)) {

					getWorkorder();
				}
				break;
			case WORKORDER:
				if (Connectivity.isConnected(UpdateWorkorderService.this)) {

					getSite();
				}
				break;
			case SITE:

				// The site step always ends the pass; the broadcast goes out only if an earlier
				// step in this pass set needUpdating.
				isStarted = false;
				if(needUpdating){
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
					needUpdating = false;
				}
				break;
			default:

				break;
		}

	}

	@Override
	public void onSuccess(Object data, Response response,
						  GlobalVariables.SERVICE_MODE parValue) {

		Intent intent = new Intent("update_wo");
		// Offline no next request is made below, so the pass ends with this answer.
		if (!Connectivity.isConnected(UpdateWorkorderService.this)) {
			isStarted = false;
		}

		switch (parValue) {
			case USER_INFO:
				UserInfoModel userInfoModel = (UserInfoModel) data;


						// The answer's code field decides the branch: OK stores the new profile
						// and continues, no-content ends the pass with no broadcast pending, and
						// any other code also ends the pass.
						if (userInfoModel.getCode().equals(GlobalVariables.HTTP_STATUS_OK)) { // If there
							// is new
							// user info
							// data, get
							// the data

							Gson gson = new GsonBuilder().setPrettyPrinting().create();
							String userData = gson.toJson(userInfoModel);
							// The previous copy is kept so it can be written back if inserting the
							// new one fails.
							String previousUserData = trans.getUserResponse();


							String last_modified = UtilitySingleton.getLastModified(response);

							// add profile to the data
							userData = trans.saveProfileImage(this, userData,
									userInfoModel);

							// Delete comes before insert so only one user record remains; a failed
							// insert (-1) restores the previous copy and ends the pass.
							trans.deleteUserResponse();
							long retValue = trans.insertUserResponse(userData,
									last_modified);

							if(retValue == -1){
								// restore the previous user data
								trans.insertUserResponse(previousUserData,
										last_modified);
								needUpdating = false;
								isStarted = false;

							}else{
								// Need to get UserId and store into UserDB directly
								trans.deleteUserId();
								trans.insertUserId(userInfoModel.getData().getId().toString());

								if (Connectivity.isConnected(UpdateWorkorderService.this)) {

									// The role is read back from the copy just written, so the
									// branch follows what the database now holds.
									String jsonFromUnitDB = trans.getUserResponse();
									UserInfoModel userModel = new Gson().fromJson(
											jsonFromUnitDB, UserInfoModel.class);

									if (userModel.getData().getRole()
											.equalsIgnoreCase("employee")) {

										getAllUsersData();

									} else {

										getWorkorder();
									}
								}
								// Marks an update so the closing site answer sends the broadcast.
								needUpdating = true;
							}
						} else if (userInfoModel.getCode().equals(GlobalVariables.HTTP_NO_CONTENT)) {
							needUpdating = false;
							isStarted = false;
						} else {
							needUpdating = true;
							isStarted = false;
						}

				break;

			case ALL_USERS:

				// The employee list is stored without checking its code, and the pass then moves
				// on to work orders.
				AllUserModel allUserModel = (AllUserModel) data;

				String last_modified = UtilitySingleton
						.getLastModified(response);
				Gson gson = new GsonBuilder().setPrettyPrinting().create();
				String employeeData = gson.toJson(allUserModel);

				trans.insertEmployees(employeeData, last_modified);

				if (Connectivity.isConnected(UpdateWorkorderService.this)) {

					getWorkorder();
				}
				needUpdating = true;

				break;

			case WORKORDER:

				WorkOrderModel workOrderModel = (WorkOrderModel) data;


				// Work orders are replaced only on an OK code; any other code keeps the stored
				// list.
				if (workOrderModel.getCode().equals(GlobalVariables.HTTP_STATUS_OK)) {

					LogUtils.v("Response", "" + workOrderModel.getData().size());


					System.out.println("Done");

					last_modified = UtilitySingleton.getLastModified(response);
					gson = new GsonBuilder().setPrettyPrinting().create();
					String json = gson.toJson(workOrderModel);
					System.out.println("json String ==> " + json);

					trans.deleteWorkOrder();
					trans.insertWorkorder(json, last_modified);
				}

				// The sites are fetched whatever the work-order answer, and their answer ends the pass.
				if (Connectivity.isConnected(UpdateWorkorderService.this)) {

					getSite();
				}

				needUpdating = true;

				break;

			case SITE:


				SiteModel siteModel = (SiteModel) data;

				// Sites are replaced only on an OK code, the same way as work orders.
				if (siteModel.getCode().equals(GlobalVariables.HTTP_STATUS_OK)) {
					LogUtils.v("Response", "" + siteModel.getData().size());

					System.out.println("Done");

					last_modified = UtilitySingleton
							.getLastModified(response);
					gson = new GsonBuilder().setPrettyPrinting().create();
					String json = gson.toJson(siteModel);
					System.out.println("json String ==> " + json);

					trans.deleteSite();
					trans.insertSiteMaster(json, last_modified);
				}

				// Every pass that reaches the site answer ends here; clearing needUpdating after
				// the broadcast keeps it from repeating.
				isStarted = false;
				if(needUpdating){
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
					needUpdating = false;
				}
				break;

			default:

				break;
		}

	}

	/**
	 * Requests /api/1/site with an empty parameter string and no role check; the answer comes back
	 * with mode SITE, which closes the pass.
	 */
	void getSite() {

		String jsonFromLoginDB = trans.getLoginResponse();

		PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(
				jsonFromLoginDB, PostAuthTokenModel.class);



		CustomHeader.header = CustomHeader.getInstance();
		CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
		CustomHeader.header.setMethod("GET");
		CustomHeader.header.setUri("/api/1/site");

		String timestamp = CustomHeader.header.getTimestamp();

		CustomHeader.header.setParameter("");
		String message = CustomHeader.header.getSignature(timestamp);
		System.out.println("Signature :: " + message);
		message = ConvertStringToMD5.getMd5Hash(message);
		String authorization = CustomHeader.header.getToken() + ":"
				+ timestamp + ":" + message;
		CustomHeader.header.setxAuthorization(authorization);

		String date = "";
		// Index 1 of the stored site record is its last-modified value; a null value becomes
		// empty.
		String[] siteMastData = trans.getSiteData();

		if (siteMastData != null && siteMastData.length > 0) {

			date = siteMastData[1];
			if (date == null) {

				date = "";
			}
		}

		CustomHeader.header.setIfModifiedSince(date);

		((TechLinkApplication)
				getApplicationContext()).getRestAdapter().create(RestService.class).getSites(
				new MyCallback<SiteModel>(getApplicationContext(), UpdateWorkorderService.this, false, null,
						GlobalVariables.SERVICE_MODE.SITE));

	}

	/************************************************************************
	 * @description : get all user data
	 */

	void getAllUsersData() {

		// Requests users with role=employee; the signed parameter and the "employee" argument both
		// name the same role.
		String jsonFromLoginDB = trans.getLoginResponse();


		PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(
				jsonFromLoginDB, PostAuthTokenModel.class);

		CustomHeader.header = CustomHeader.getInstance();
		CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
		CustomHeader.header.setMethod("GET");
		CustomHeader.header.setUri("/api/1/user");

		String timestamp = CustomHeader.header.getTimestamp();

		CustomHeader.header.setParameter("role=employee");
		String message = CustomHeader.header.getSignature(timestamp);
		System.out.println("Signature :: " + message);
		message = ConvertStringToMD5.getMd5Hash(message);
		String authorization = CustomHeader.header.getToken() + ":"
				+ timestamp + ":" + message;
		CustomHeader.header.setxAuthorization(authorization);

		String date = "";
		// Index 1 of the stored employee record supplies If-Modified-Since; without a record, the
		// date stays empty.
		String[] employees = trans.getEmployees();

		if (employees != null && employees[1] != null
				&& employees[1] != "") {

			date = employees[1];
		}

		CustomHeader.header.setIfModifiedSince(date);

		((TechLinkApplication) getApplicationContext()).getRestAdapter().create(RestService.class)
				.getAllUsers("employee",
						new MyCallback<AllUserModel>(getApplicationContext(), UpdateWorkorderService.this, false, null,
								"Loading...", GlobalVariables.SERVICE_MODE.ALL_USERS));

	}


	/**
	 * First request of every pass: it fetches the user record by id and sends the stored profile's
	 * last-modified date, and onSuccess treats a no-content code as an unchanged profile.
	 */
	private void getUserInfo(String userId) {

		CustomHeader.header = CustomHeader.getInstance();


		CustomHeader.header.setMethod("GET");
		CustomHeader.header.setUri("/api/1/user/" + userId);

		String timestamp = CustomHeader.header.getTimestamp();
		CustomHeader.header.setParameter("");

		String message = CustomHeader.header.getSignature(timestamp);

		message = ConvertStringToMD5.getMd5Hash(message);

		String authorization = CustomHeader.header.getToken() + ":"
				+ timestamp + ":" + message;
		CustomHeader.header.setxAuthorization(authorization);

		String date_last_modified = trans.getUserResponse_last_modified();
		CustomHeader.header.setIfModifiedSince(date_last_modified);

		((TechLinkApplication) getApplicationContext()).getRestAdapter().create(RestService.class)
				.getUserInfo(userId,
						new MyCallback<UserInfoModel>(getApplicationContext(), UpdateWorkorderService.this, false, null,
								"Loading...", GlobalVariables.SERVICE_MODE.USER_INFO));

	}

	/**
	 * Picks the id for a request: for the employee role, the employee saved under "cur_emp" if it
	 * parses, otherwise the user's own id from the stored profile.
	 */
	private String getCurrentUserId(){

		String id;

		String jsonFromUnitDB = trans.getUserResponse();
		UserInfoModel userInfoModel = new Gson().fromJson(jsonFromUnitDB,
				UserInfoModel.class);

		if (userInfoModel.getData().getRole().equalsIgnoreCase("employee")) {

			SharedPreferences preferences = getSharedPreferences("pref_notif", Context.MODE_PRIVATE);
			String jsonCurUser = preferences.getString("cur_emp", "");

			if(!("".equals(jsonCurUser))){

				// If the saved entry cannot be parsed, this falls back to the user's own id
				// instead of throwing.
				try{
					AllUserModel.Datum currentUser = new Gson().fromJson(jsonCurUser,
							AllUserModel.Datum.class);
					id = currentUser.getId();
				}catch (Exception e) {
					id = "" + userInfoModel.getData().getId();
				}
			}
			else{

				id = "" + userInfoModel.getData().getId();
			}
		} else {

			id = "" + userInfoModel.getData().getId();
		}

		return id;
	}


}
