/*
 * Shows the tools agreement step of the same application flow and records the user's acceptance of
 * it. onCreate sets the progress indicator, enables JavaScript and calls loadToolAgreement, which
 * signs a GET and asks RestService for the agreement; onSuccess gets the reply tagged
 * TOOL_AGREEMENT and puts its HTML in the WebView. The action-bar image opens the accept dialog; a
 * non-empty name goes into toolagree_name and postApplicationData sends it as a signed POST. When
 * the POST_APPLICATION reply names the step skills, InstallerSkillActivity is opened. As in the
 * tech step, each request fills the static CustomHeader.header before getRestAdaptor is called.
 */
package net.rallalia.mobi.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.AgreementModel;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.UserModel;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.IPUtils;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ToolsAgreementActivity extends BaseActivity implements RestCallback{

	private WebView webView;
	/**
	 * Written by the Accept handler right before postApplicationData runs, which reads it for both
	 * the signed parameter string and the request argument.
	 */
	private String toolagree_name;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tools_agreement);
		
		setupCustomActionBar(this, InstallerSkillActivity.class,TechAgreementActivity.class);
		
		// for circular progressbar 
		View v = findViewById(R.id.include_progress);
		ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.progressBar);		
		// Percentage and label are set independently; keep both in step when the value changes.
		progressBar.setProgress(51);
		TextView progressText = (TextView) v.findViewById(R.id.textView_progress);
		progressText.setText("51%");
	
		webView = (WebView) findViewById(R.id.webView);
		// Must be set before the HTML arrives in onSuccess for any scripts in it to run.
		webView.getSettings().setJavaScriptEnabled(true);
		
		// Starts the request; the result is handled later in onSuccess under TOOL_AGREEMENT.
		loadToolAgreement();
		
		// The inherited action-bar image is what opens the accept dialog on this screen.
		imageActionSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showAgreementDialog();
			}
		});
		
	}
	
	
	/**
	 * Creates a new dialog per click with the current date-time, the device IP, a name field and
	 * Cancel/Accept buttons; only Accept with a non-empty name leads to the POST.
	 */
	private void showAgreementDialog() {

		final Dialog dialog = new Dialog(ToolsAgreementActivity.this);
		dialog.setCancelable(true);
		// Outside taps do not close the dialog; Back or the buttons do.
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.inflate_dialog_agreement);

		TextView tv_date_time = (TextView) dialog
				.findViewById(R.id.text_datetime);
		tv_date_time.setText(UtilitySingleton
				.getCurrentDateTime(System.currentTimeMillis()));

		TextView tv_ip = (TextView) dialog.findViewById(R.id.text_ip);
		tv_ip.setText(IPUtils.getIPAddress(true));

		TextView tvCancel = (TextView) dialog
				.findViewById(R.id.textview_cancel);
		TextView tvAccept = (TextView) dialog
				.findViewById(R.id.textview_accept);

		TextView tv_title = (TextView) dialog.findViewById(R.id.textView1);
		tv_title.setText(getResources().getString(R.string.Accept_Tools_Agreement));
		tvAccept.setText(getResources().getString(R.string.accept_caps));

		ViewGroup dlg_main = (ViewGroup) dialog.findViewById(R.id.dlg_main);
		UtilitySingleton.getInstance(this).setupUI(this, dialog, dlg_main);

		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		tvAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText etComapnyName = (EditText) dialog
						.findViewById(R.id.editText_companyName);
				etComapnyName.setTextColor(Color.BLACK);
				toolagree_name = etComapnyName.getText().toString();

				// Empty input shows an error on the field and keeps the dialog open; a name of
				// only spaces passes this check.
				if (toolagree_name.length() <= 0) {
					etComapnyName.setError("Fill your name please.");
				} else {
					// Dismissed first, then the POST is sent using the name just stored in
					// toolagree_name.
					dialog.dismiss();
					postApplicationData();
				}
			}
		});

		dialog.show();
	}

	// Method to load the Tools Agreement
	
	private void loadToolAgreement(){

		String userId = ""; String token_id="";
		Transaction trans = new Transaction(this);
		String jsonFromLoginDB = trans.getLoginResponse();

		// The stored login response is used when non-empty; otherwise the user-info record
		// supplies the id and the nested token.
		if (jsonFromLoginDB.length() > 0) {

			PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB,PostAuthTokenModel.class);
			userId = String.valueOf(postAuthTokenModel.getData().getUserId());
			token_id = postAuthTokenModel.getData().getToken();
		} else {

			String userInfoResponse = trans.getUserInfoData();
			UserModel model = new Gson().fromJson(userInfoResponse,	UserModel.class);
			userId = String.valueOf(model.getData().getUserId());
			token_id = model.getData().getToken().getToken();
		}
		
		// Signature, X-Authorization Header is Added from here.

		CustomHeader.header = CustomHeader.getInstance();
		// Every header field is reset before signing because the header object is held in a static
		// field shared by all requests; a GET sends an empty parameter string.
		CustomHeader.header.setMethod("GET");
		CustomHeader.header.setToken(token_id);
		CustomHeader.header.setParameter("");
		
		// For user id 42 this gives /api/1/application/42/toolagreement.
		String uri = "/api/1/application/" + userId + "/toolagreement";
		CustomHeader.header.setUri(uri);
		
		String timestamp = CustomHeader.header.getTimestamp();
		String signature = CustomHeader.header.getSignature(timestamp);
		System.out.println("Signature Before ==> " + signature);
		// Only the MD5 hash of the raw signature is sent, never the raw string.
		signature = ConvertStringToMD5.getMd5Hash(signature);
		System.out.println("Signature After ==> " + signature);

		// Colon-joined token, timestamp and hashed signature; the timestamp must be the same one
		// used for getSignature above.
		String xAuthorizationHeader = CustomHeader.header.getToken()
				+ ":" + timestamp + ":" + signature;
		CustomHeader.header.setxAuthorization(xAuthorizationHeader);
		
		
		RestService restintreface = getRestAdaptor().create(RestService.class);
		// Tagged TOOL_AGREEMENT so onSuccess renders this reply as the agreement.
		restintreface.getToolAgreement(userId,new MyCallback<AgreementModel>(this,this, true, null, "Loading...", GlobalVariables.SERVICE_MODE.TOOL_AGREEMENT));
	}

	
	/**
	 * Posts the accepted name to the application endpoint, signed like the GET but with the method
	 * POST and a non-empty parameter string.
	 */
	private void postApplicationData() {
		
		final Transaction trans = new Transaction(this);
		String jsonFromLoginDB = trans.getLoginResponse();

		String userId = "";
		String token_id = "";

		if (jsonFromLoginDB.length() > 0) {

			PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB,PostAuthTokenModel.class);
			userId = String.valueOf(postAuthTokenModel.getData().getUserId());
			token_id = postAuthTokenModel.getData().getToken();
		} else {

			String userInfoResponse = trans.getUserInfoData();
			UserModel model = new Gson().fromJson(userInfoResponse,	UserModel.class);
			userId = String.valueOf(model.getData().getUserId());
			token_id = model.getData().getToken().getToken();
		}

		// Signature, X-Authorization Header is Added from here.

		net.renladex.lib.core.CustomHeader.header = net.renladex.lib.core.CustomHeader
				.getInstance();
		net.renladex.lib.core.CustomHeader.header.setMethod("POST");

		// The POST goes to the application itself without a suffix, e.g. /api/1/application/42.
		String uri = "/api/1/application/" + userId;
		CustomHeader.header.setUri(uri); // Api uri(Request Url).
		CustomHeader.header.setToken(token_id); // Server Token

		// For input Jo the signed parameter becomes toolagree_name=Jo; the same field value is
		// sent as the request argument below.
		String data = "toolagree_name=" + toolagree_name;
		LogUtils.v("USER", data);

		CustomHeader.header.setParameter(data); // Post Data

		// Timestamp, Signature and Xauthorization Header

		String timestamp = CustomHeader.header.getTimestamp();

		LogUtils.v("USER", timestamp);
		String signature = CustomHeader.header.getSignature(timestamp);
		LogUtils.v("USER", signature);
		signature = ConvertStringToMD5.getMd5Hash(signature);
		System.out.println("##### signature after md5 =======>" + signature);

		String xAuthorizationHeader = CustomHeader.header.getToken()
				+ ":" + timestamp + ":" + signature;

		CustomHeader.header.setxAuthorization(xAuthorizationHeader);

		RestService restintreface = getRestAdaptor().create(RestService.class);
		// Tagged POST_APPLICATION, so onSuccess looks for the next step in this reply.
		restintreface.postApplicationDataToolAgreement(userId,	toolagree_name, new MyCallback<>(
				this, this, true, null, "Loading...",
				GlobalVariables.SERVICE_MODE.POST_APPLICATION));

	}
	
	@Override
	public void onBackPressed() {
		handleBackPressed();
	};

	@Override
	public void onSuccess(Object model, Response response,GlobalVariables.SERVICE_MODE serviceMode) {

		switch (serviceMode) {

		case TOOL_AGREEMENT:
			
			AgreementModel agreementModel = (AgreementModel)model;
			TextView tv_agreement_text = (TextView) findViewById(R.id.textView_tools_agreement_text);
			// The text view is hidden and the WebView made visible only after the HTML is loaded.
			tv_agreement_text.setVisibility(View.GONE);
			// A null base URL loads the string as the page itself; relative links in it have no
			// base.
			webView.loadDataWithBaseURL(null, agreementModel.getData().getHtml(), "text/html", "UTF-8", null);
			webView.setVisibility(View.VISIBLE);
			
			break;
		case POST_APPLICATION:

			try {

				// The response body is read as text and parsed with org.json; a missing data
				// object or step key throws and lands in the catch.
				String responseString = UtilitySingleton.getInstance(this)
						.getResponse(response);
				JSONObject jsonObject = new JSONObject(responseString);
				JSONObject jsonObject_data = jsonObject.getJSONObject("data");
				String step = jsonObject_data.getString("step");
				
				// Only the step skills advances to InstallerSkillActivity; other values leave the
				// screen as it is.
				if (step.equals("skills")) {

					Intent intentInstallerSkill = new Intent(this, 	InstallerSkillActivity.class);
					intentInstallerSkill.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intentInstallerSkill);
					overridePendingTransition(R.anim.slide_in_up,R.anim.stay);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "Some error has occurred!!", Toast.LENGTH_LONG).show();
			}

			break;

		default:
			break;
		}
	}

	@Override
	public void onFailure(RetrofitError error, GlobalVariables.SERVICE_MODE service_mode) {
		
	}

}
