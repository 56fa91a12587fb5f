/*
 * Fetches an HSE agreement as HTML, shows it in a WebView, and lets the user sign it by typing a
 * name into a dialog that also shows the current date, time and device IP. The name is then posted
 * back, and when the server's reply names the step "agree_tech", TechAgreementActivity is opened.
 * Both requests take the user id and token from the stored login response, or from the stored user
 * info when there is none. Each request fills the shared static CustomHeader, signs it with a
 * timestamp and an MD5 of the signature, and passes a MyCallback tagged with a SERVICE_MODE.
 * onSuccess uses that tag to tell the two replies apart.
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

public class HSEAgreementActivity extends BaseActivity implements RestCallback {
	private WebView webView;
	/**
	 * Set by the dialog's accept handler just before postApplicationData runs, which reads it both
	 * for the signed parameter string and for the request body.
	 */
	private String hseagree_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hse_agreement);
		
		setupCustomActionBar(this,TechAgreementActivity.class,BusinessInfoActivity.class);
		
		// The same value drives the bar and its label, so 17 shows as a bar at 17 and the text
		// "17%".
		int progress = 17;
		View include = findViewById(R.id.include_progress);
		ProgressBar progressBar = (ProgressBar)include.findViewById(R.id.progressBar);
		progressBar.setProgress(progress);
		
		TextView textView = (TextView)include.findViewById(R.id.textView_progress);
		textView.setText(progress+"%");
			
		// The request goes out before the webView field is assigned, and the HSE_AGREEMENT branch
		// of onSuccess writes to that field, so the field must be set before the reply is
		// delivered.
		loadHSEAgreement();
		webView = (WebView) findViewById(R.id.webView);
		// JavaScript is turned on so that any scripts in the agreement HTML run once it is loaded.
		webView.getSettings().setJavaScriptEnabled(true);
		
		// imageActionSetting is inherited from BaseActivity and is the only way to open the
		// signing dialog.
		imageActionSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAgreementDialog();
			}
		});
	}
	
	private void showAgreementDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setCancelable(true);
		// Back dismisses the dialog, but a tap outside it does not, so a half-typed name is not
		// lost by accident.
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.inflate_dialog_agreement);

		TextView textView_datetime = (TextView) dialog
				.findViewById(R.id.text_datetime);
		String currentDateTime = UtilitySingleton
				.getCurrentDateTime(System.currentTimeMillis());
		textView_datetime.setText(currentDateTime);

		TextView textView_ip = (TextView) dialog.findViewById(R.id.text_ip);
		String ipAdd = IPUtils.getIPAddress(true);
		textView_ip.setText(ipAdd);

		TextView textview_cancel = (TextView) dialog.findViewById(R.id.textview_cancel);
		TextView textview_accept = (TextView) dialog.findViewById(R.id.textview_accept);
		textview_accept.setText(getResources().getString(R.string.sign_caps));

		ViewGroup dlg_main = (ViewGroup) dialog.findViewById(R.id.dlg_main);
		UtilitySingleton.getInstance(this).setupUI(this, dialog, dlg_main);

		textview_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		textview_accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editText_companyName = (EditText) dialog.findViewById(R.id.editText_companyName);
				editText_companyName.setTextColor(Color.BLACK);
				
				// Read at the moment of the tap and kept in a field, because postApplicationData
				// takes no arguments.
				hseagree_name = editText_companyName.getText().toString();
				
				// Only length is checked, so a name of a single space ("  " has length 1 or more)
				// is accepted, while an empty field keeps the dialog open and shows an error.
				if (hseagree_name.length() > 0) {
					dialog.dismiss();
					postApplicationData();
				} else {
					editText_companyName.setError("Fill your name please.");
				}
			}
		});

		dialog.show();
	}

	@Override
	public void onBackPressed() {
		handleBackPressed();
	}

	/**
	 * Failures of either request are not handled here, so the screen is left as it was.
	 */
	@Override
	public void onFailure(RetrofitError error, GlobalVariables.SERVICE_MODE mode) {
	}

	@Override
	public void onSuccess(Object object, Response response, GlobalVariables.SERVICE_MODE mode) {
		
		switch (mode) {
		case HSE_AGREEMENT:
			AgreementModel agreementModel = (AgreementModel) object;
			
			TextView textView_hse_agreement_text = (TextView)findViewById(R.id.textView_hse_agreement_text);
			// The plain-text view is hidden once the HTML arrives, leaving only the WebView
			// visible.
			textView_hse_agreement_text.setVisibility(View.GONE);
			
			String html = agreementModel.getData().getHtml();
			String mimeType = "text/html";
			String encoding = "UTF-8";
			
			// A null base URL means relative links in the HTML have no base to resolve against,
			// and the data is read as UTF-8 text/html.
			webView.loadDataWithBaseURL(null, html, mimeType, encoding, null);
			webView.setVisibility(View.VISIBLE);
			break;
			
		case POST_APPLICATION:
			
			try {
				// The reply is read as raw JSON rather than through the typed object, and must
				// have the shape {"data":{"step":...}}. A missing key throws and is caught below,
				// which shows the toast.
				String json = UtilitySingleton.getInstance(this).getResponse(response);
				JSONObject jsonObject = new JSONObject(json);
				JSONObject jsonData = jsonObject.getJSONObject("data");
				String returnsStep = jsonData.getString("step");
				// Only "agree_tech" moves on; any other step leaves the user on this screen with
				// no message.
				if(returnsStep.equals("agree_tech")) {
					Intent intent = new Intent(HSEAgreementActivity.this, TechAgreementActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					// The intent flag turns off the default transition, and this call replaces it
					// with a slide-up over a still exit.
					overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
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

	/**
	 * Runs once from onCreate. It picks credentials, fills the shared header, and then issues the
	 * GET whose reply arrives in onSuccess as HSE_AGREEMENT.
	 */
	private void loadHSEAgreement(){
		Transaction trans = new Transaction(this);
		String userId;
		String uToken;
		
		String jsonFromLoginDB = trans.getLoginResponse();
		
		// A non-empty login response is preferred. The two stored models hold the token
		// differently: the login model gives a string directly, while the user-info model nests it
		// in a further object.
		if (jsonFromLoginDB.length() > 0) {
			// get response from Login response
			Gson gson = new Gson();
			PostAuthTokenModel postAuthTokenModel = gson.fromJson(jsonFromLoginDB, PostAuthTokenModel.class);
			userId = String.valueOf(postAuthTokenModel.getData().getUserId());
			uToken = postAuthTokenModel.getData().getToken();

		} else {
			// get response from UserInfo
			String userInfoResponse = trans.getUserInfoData();
			Gson gson = new Gson();
			UserModel model = gson.fromJson(userInfoResponse,UserModel.class);
			userId = String.valueOf(model.getData().getUserId());
			uToken = model.getData().getToken().getToken();
		}

		// The header is a shared static instance, so method, token, parameter and URI are all set
		// before the timestamp and signature are taken from it. Any other request that fills it in
		// between would change what gets signed.
		CustomHeader.header = CustomHeader.getInstance();
		CustomHeader.header.setMethod("GET");
		CustomHeader.header.setToken(uToken);
		// A GET carries no form parameters, so an empty parameter string is set for the signature.
		CustomHeader.header.setParameter("");
		CustomHeader.header.setUri("/api/1/application/" + userId + "/hseagreement");
		String TS = CustomHeader.header.getTimestamp();
		String Sig = CustomHeader.header.getSignature(TS);
		
		System.out.println("Signature Before ==> " + Sig);
		// The header holds token, timestamp and the MD5 of the signature joined by colons, for
		// example token abc at timestamp 1000 gives "abc:1000:" followed by the hash.
		Sig = ConvertStringToMD5.getMd5Hash(Sig);
		System.out.println("Signature After ==> " + Sig);
		String xAuth = CustomHeader.header.getToken() + ":" + TS + ":"	+ Sig;
		CustomHeader.header.setxAuthorization(xAuth);

		RestService webService = getRestAdaptor().create(RestService.class);
		// The HSE_AGREEMENT tag is what routes this reply to the first branch of onSuccess, and
		// "Loading..." is the text handed to the callback.
		webService.getHSEAgreement(
		userId,
		new MyCallback<AgreementModel>(this, this, true, null, "Loading...", GlobalVariables.SERVICE_MODE.HSE_AGREEMENT));
	}

	/**
	 * Called only after a non-empty name has been accepted. It repeats the credential lookup from
	 * loadHSEAgreement and then posts the name, tagged POST_APPLICATION.
	 */
	private void postApplicationData() {
		Transaction trans = new Transaction(this);
		String userId;
		String uToken;
		
		String jsonFromLoginDB = trans.getLoginResponse();
		
		if (jsonFromLoginDB.length() > 0) {
			// get response from Login response
			Gson gson = new Gson();
			PostAuthTokenModel postAuthTokenModel = gson.fromJson(jsonFromLoginDB, PostAuthTokenModel.class);
			userId = String.valueOf(postAuthTokenModel.getData().getUserId());
			uToken = postAuthTokenModel.getData().getToken();

		} else {
			// get response from UserInfo
			String userInfoResponse = trans.getUserInfoData();
			Gson gson = new Gson();
			UserModel model = gson.fromJson(userInfoResponse,UserModel.class);
			userId = String.valueOf(model.getData().getUserId());
			uToken = model.getData().getToken().getToken();
		}
		String uri = "/api/1/application/" + userId;
		CustomHeader.header = CustomHeader.getInstance();
		CustomHeader.header.setMethod("POST");
		CustomHeader.header.setUri(uri);
		CustomHeader.header.setToken(uToken);
		
		// The signed string must match what is sent: the name "Ann" gives "hseagree_name=Ann". The
		// name is appended as typed, with no escaping.
		String parameter = "hseagree_name=" + hseagree_name;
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
		webService.postApplicationDataHSEAgreement(
		userId,
		hseagree_name, new MyCallback<>(this, this, true, null, "Loading...", GlobalVariables.SERVICE_MODE.POST_APPLICATION));
	}
}
