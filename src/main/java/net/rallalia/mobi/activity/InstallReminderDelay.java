/*
 * Second step of the install reminder, shown after a late answer on InstallReminderNotify. It
 * offers fixed reasons for the delay. Picking Traffic, Previous Job Ran Late or Parking posts the
 * delay and reason as the ETA for the work order passed in the "wo" extra. Other forwards both
 * extras to InstallReminderOther and closes. When the reply's own code equals HTTP_STATUS_OK, a
 * notification row is stored through Transaction and the screen closes.
 */
package net.rallalia.mobi.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class InstallReminderDelay extends BaseActivity implements View.OnClickListener, RestCallback{
	/**
	 * rl2 to rl5 are the reason rows. rl6 is greyed and registered as a listener, but onClick has
	 * no case for it, so a tap on it does nothing. tv6 is hidden.
	 */
	RelativeLayout rl2, rl3, rl4, rl5, rl6;
	TextView tv1, tv2, tv3, tv4, tv5, tv6;
	private String scheduleHeading = "Reason of delay";
	private String reasonTraffic = "Traffic.";
	/**
	 * These are display labels only; onClick sends its own strings, for example "Traffic." is
	 * shown but "Traffic" is posted.
	 */
	private String reasonPreviousJobLate = "Previous Job Ran Late";
	private String reasonParking = "Parking";
	private String reasonOther = "Other";
	/**
	 * Comes from the "delay" extra set by InstallReminderNotify, one of "10", "20", "30" or "30+".
	 */
	private String delay;
	private String reason;
	private String workOrderID;
	private Transaction trans; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_install_reminder_notify);
		trans = new Transaction(this);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(Color.WHITE);
		toolbar.setTitle("Install Reminder");
		
		// Expects the extras bundle to be present; it is read again for "wo" when a reason is
		// picked.
		delay = getIntent().getExtras().getString("delay");
		initializeWidgets();
	}
	
	private void initializeWidgets() {
		rl2 = (RelativeLayout)findViewById(R.id.rl2);
		rl2.setOnClickListener(this);
		
		rl3 = (RelativeLayout)findViewById(R.id.rl3);
		rl3.setOnClickListener(this);
		
		rl4 = (RelativeLayout)findViewById(R.id.rl4);
		rl4.setOnClickListener(this);
		
		rl5 = (RelativeLayout)findViewById(R.id.rl5);
		rl5.setOnClickListener(this);
		
		rl6 = (RelativeLayout)findViewById(R.id.rl6);
		rl6.setOnClickListener(this);
		rl6.setBackgroundColor(Color.parseColor("#C8CAC9"));
		
		tv1 = (TextView)findViewById(R.id.tv1);
		tv1.setText(scheduleHeading);
		
		tv2 = (TextView)findViewById(R.id.tv2);
		tv2.setText(reasonTraffic);

		tv3 = (TextView)findViewById(R.id.tv3);
		tv3.setText(reasonPreviousJobLate);
		
		tv4 = (TextView)findViewById(R.id.tv4);
		tv4.setText(reasonParking);
		
		tv5 = (TextView)findViewById(R.id.tv5);
		tv5.setText(reasonOther);
		
		tv6 = (TextView)findViewById(R.id.tv6);
		tv6.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// reason is set before postInstallETA because that method reads the field rather than
		// taking an argument.
		switch (v.getId()) {
		case R.id.rl2:
			reason = "Traffic";
			postInstallETA();
			break;
			
		case R.id.rl3:
			reason = "Previous Job Ran Late";
			postInstallETA();
			break;
			
		case R.id.rl4:
			reason = "Parking";
			postInstallETA();
			break;
			
		case R.id.rl5:
			// Forwards both extras. The finish below means back from the Other screen does not
			// return here.
			Intent intent = new Intent(InstallReminderDelay.this, InstallReminderOther.class);
			intent.putExtra("delay", delay);
			intent.putExtra("wo", getIntent().getExtras().getString("wo"));
			intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);
			finish();
			break;
	}}
	
	/**
	 * Takes the token only from the stored login response; unlike HSEAgreementActivity, there is
	 * no user-info fallback.
	 */
	private void postInstallETA() { 
		String workorderid = getIntent().getExtras().getString("wo");
		// Kept in a field because onSuccess needs the id to store the notification row.
		workOrderID = workorderid;
		CustomHeader.header = CustomHeader.getInstance();
		PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(trans.getLoginResponse(), PostAuthTokenModel.class);
		CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
		CustomHeader.header.setMethod("POST");
		CustomHeader.header.setUri("/api/1/workorder/" + workorderid + "/eta");
		// The delay "20" with Parking gives "delay=20&reason=Parking", which is signed and must
		// match the delay and reason passed to postInstallETA below.
		String parameter = "delay=" + delay;
		parameter +=  "&reason=" + reason;
		
		LogUtils.v("USER", parameter);
		
		CustomHeader.header.setParameter(parameter);

		String TS = CustomHeader.header.getTimestamp();
		LogUtils.v("USER", TS);
		String Sig = CustomHeader.header.getSignature(TS);
		LogUtils.v("USER", Sig);
		Sig = ConvertStringToMD5.getMd5Hash(Sig);
		System.out.println("##### signature after md5 =======>" + Sig);
		String xAuth = CustomHeader.header.getToken() + ":" + TS + ":" + Sig;
		CustomHeader.header.setxAuthorization(xAuth);

		RestService webService = getRestAdaptor().create(RestService.class);
		webService.postInstallETA(
		workorderid, delay, reason,
		new MyCallback<>(this, this, true, null, "Loading...", GlobalVariables.SERVICE_MODE.POST_INSTALL_ETA));
	}
	@Override
	public void onFailure(RetrofitError error, GlobalVariables.SERVICE_MODE mode) {
	}

	@Override
	public void onSuccess(Object object, Response response, GlobalVariables.SERVICE_MODE mode) {
		switch (mode) {
		case POST_INSTALL_ETA:
			try {
			String json = UtilitySingleton.getInstance(this).getResponse(response);
			JSONObject jsonObject = new JSONObject(json);
			// Success is judged by the "code" field in the body, not by the HTTP response status.
			int code = jsonObject.getInt("code");
			
			if (code == GlobalVariables.HTTP_STATUS_OK) {
				// Any other code, or a body that fails to parse, leaves the screen open with no
				// message.
				trans.insertNewNotification(workOrderID, "1", delay);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
			break;

		default:
			break;
		}
		
	}
}
