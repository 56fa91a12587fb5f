/*
 * Last step of the install reminder, reached from InstallReminderDelay. It lets the user type a
 * free-text reason for the delay. Send checks that the text is non-empty, then posts the delay and
 * work order forwarded as extras, along with the reason, as the work order's ETA. A reply whose
 * code equals HTTP_STATUS_OK stores a notification row through Transaction and closes the screen.
 */
package net.rallalia.mobi.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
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

public class InstallReminderOther extends BaseActivity implements
		View.OnClickListener, RestCallback {
	/**
	 * Only rl3 is handled in onClick. rl2 and the greyed rl4 take taps that do nothing, and tv4 is
	 * hidden.
	 */
	RelativeLayout rl2, rl3, rl4;
	TextView tv1, tv3, tv4;
	EditText et1;
	private String scheduleHeading = "Other\nType in your reason of delay";
	private String sendLabel = "Send.";
	private Transaction trans; 
	/**
	 * Copied from the extras inside postInstallETA so that onSuccess can store the row after the
	 * reply arrives.
	 */
	private String delay, workOrderID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_install_reminder_other);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		trans = new Transaction(this);
		toolbar.setTitleTextColor(Color.WHITE);
		toolbar.setTitle("Install Reminder");
		initializeWidgets();
		
		UtilitySingleton.getInstance(this).setupUI(this, findViewById(R.id.main_layout));
	}

	private void initializeWidgets() {
		et1 = (EditText) findViewById(R.id.et1);

		rl2 = (RelativeLayout) findViewById(R.id.rl2);
		rl2.setOnClickListener(this);

		rl3 = (RelativeLayout) findViewById(R.id.rl3);
		rl3.setOnClickListener(this);

		rl4 = (RelativeLayout) findViewById(R.id.rl4);
		rl4.setOnClickListener(this);
		rl4.setBackgroundColor(Color.parseColor("#C8CAC9"));

		tv1 = (TextView) findViewById(R.id.tv1);
		tv1.setText(scheduleHeading);

		tv3 = (TextView) findViewById(R.id.tv3);
		tv3.setText(sendLabel);

		tv4 = (TextView) findViewById(R.id.tv4);
		tv4.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl3:
			// Only an exactly empty field is blocked; a reason of spaces is sent.
			if (et1.getText().toString().equals("")) {
				et1.setError("Enter some reason here");
			} else {
				postInstallETA();
			}
			break;
		}
	}

	/**
	 * Takes the token only from the stored login response and signs the same way as the other
	 * screens before posting, tagged POST_INSTALL_ETA.
	 */
	private void postInstallETA() {
		String reason = et1.getText().toString();
		String delay = getIntent().getExtras().getString("delay");
		String workorderid = getIntent().getExtras().getString("wo");
		this.workOrderID = workorderid;
		CustomHeader.header = CustomHeader.getInstance();
		PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(trans.getLoginResponse(), PostAuthTokenModel.class);
		CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
		CustomHeader.header.setMethod("POST");
		CustomHeader.header.setUri("/api/1/workorder/" + workorderid + "/eta");
		
		String parameter = "delay=" + delay;
		this.delay = delay;
		// The reason is appended as typed, with no escaping, so a delay of "30+" and a reason of
		// "Flat tyre" give "delay=30+&reason=Flat tyre".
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
		new MyCallback<>(this, this, true, null, "Loading...",
				GlobalVariables.SERVICE_MODE.POST_INSTALL_ETA));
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
			// Success is judged by the body's "code" field. Any other value, or a parse error,
			// leaves the screen open with no message.
			int code = jsonObject.getInt("code");
			
			if (code == GlobalVariables.HTTP_STATUS_OK) {
				trans.insertNewNotification(workOrderID, "1", delay+"");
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
