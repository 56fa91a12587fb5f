/*
 * Signs a user in through a chain of signed REST calls, then routes them by the result. A login
 * tap calls getAuthAccess. Its AUTH_ACCESS success puts the returned token in the shared
 * CustomHeader.header and calls getFormData. The AUTH_TOKEN success saves the login and requests
 * user info. The USER_INFO success saves the profile and either opens HomeActivity or, for
 * applicants, requests the application status, whose GET_APP_STATUS result picks the next
 * registration screen. Every request rewrites the one shared header object, so the calls must run
 * one at a time and in this order.
 */
package net.rallalia.mobi.activity;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.PostAuthAccessModel;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.services.LocationUpdateService;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.GlobalVariables.SERVICE_MODE;
import net.rallalia.mobi.utils.UtilityDialog;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the RestCallback for all of its requests: each MyCallback passes this activity and a
 * SERVICE_MODE, and that mode selects the branch in onSuccess or onFailure.
 */
public class LoginActivity extends BaseActivity implements RestCallback,View.OnClickListener{
     
    private ActionBar          actionBar;
	private EditText           etUsername,etPassword;
	private Button             btnSignup,btnLogin;
	private Transaction        trans;
	/**
	 * Allows one automatic resend after an EOFException. It is set when the resend fires and
	 * cleared on the next AUTH_ACCESS or AUTH_TOKEN success, so a second EOF in a row shows the
	 * network alert instead of looping.
	 */
	private boolean            eofRetried;
	public static  TextView mTitleTextView;
	/**
	 * Holds the latest token from either auth step; it is static, so it outlives this activity,
	 * and the applicant branch passes it to getAppStatus.
	 */
	public static String accessToken = "";
	/**
	 * getFormData sets username and passwordhash before the token request; passwordhash holds the
	 * MD5 of the trimmed password, not the password itself.
	 */
	public static String username,passwordhash,userToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setupCustomActionBar(LoginActivity.this, null, null);
		initializeWidgets();
		UtilitySingleton.getInstance(this).setupUI(LoginActivity.this,findViewById(R.id.main_layout));
	}
	@Override
	protected void onResume() {
		super.onResume();
	
	}
	
	
	private void initializeWidgets(){
		// Transaction wraps the local store; its delete and insert calls below replace the saved
		// login, user and status rows.
		trans = new Transaction(this);
		etUsername = (EditText)findViewById(R.id.editText_username);
		etPassword = (EditText)findViewById(R.id.editText_password);
		btnSignup  = (Button)findViewById(R.id.button_signup);
		btnLogin   = (Button)findViewById(R.id.button_login);
		btnLogin.setOnClickListener(this);
		btnSignup.setOnClickListener(this);
		
		btnLogin.setBackgroundResource(R.drawable.blue_background_with_radius);
		btnLogin.setBackgroundResource(R.drawable.blue_background_with_radius);
		
		TextView textView = (TextView) findViewById(R.id.terms);
		String text = getString(R.string.terms);
		// Html.fromHtml together with LinkMovementMethod makes the links inside the terms string
		// tappable.
		textView.setText(Html.fromHtml(text));
		textView.setLinksClickable(true);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		
		CheckBox checkBox_password = (CheckBox) findViewById(R.id.checkBox_hide_password);
		checkBox_password
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checked masks the password and unchecked shows it. The selection is read first
				// and reapplied because swapping the transformation method would otherwise move
				// the cursor.
				if (isChecked) {
					int start = etPassword.getSelectionStart();
					int end = etPassword.getSelectionEnd();
					etPassword.setTransformationMethod(new PasswordTransformationMethod());
					etPassword.setSelection(start, end);
				} else {
					int start = etPassword.getSelectionStart();
					int end = etPassword.getSelectionEnd();
					etPassword.setTransformationMethod(null);
					etPassword.setSelection(start, end);
				}
			}
		});
	}
	/**
	 * Checks both fields, then signs and sends the token request. An empty username is reported
	 * before an empty password; each gets a field error and focus, the login button returns to its
	 * normal background, and nothing is sent. The length checks use the untrimmed text, while the
	 * values sent are trimmed.
	 */
	private void getFormData() {
		username=etUsername.getText().toString();
		 String password=etPassword.getText().toString();
		 if(username.length()>0)  {
			 if(password.length()>0) {
				 
				 username=etUsername.getText().toString().trim();
		passwordhash = ConvertStringToMD5.getMd5Hash(etPassword.getText().toString().trim());
		CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setMethod("POST");
        CustomHeader.header.setUri("/api/1/auth/token");
        
        String timeStamp = CustomHeader.header.getTimestamp();
        // passhash combines the token from the access step, this request's timestamp and the
        // password hash, so it differs on every attempt; getFormData therefore has to run after
        // AUTH_ACCESS has set the token.
        String passhash  = ConvertStringToMD5.getMd5Hash(CustomHeader.header.getToken()+timeStamp+passwordhash);
        
       
         // The same username and passhash go out as call arguments and are also stored as the
         // header parameter before getSignature is called.
         String parameter = "username="+username+"&"+"passhash="+passhash;
        CustomHeader.header.setParameter(parameter);
        
        // The signature is taken only after the method, URI and parameter are set, and is then
        // MD5-hashed; the header value becomes token:timestamp:signature.
        String signature = CustomHeader.header.getSignature(timeStamp);
        signature = ConvertStringToMD5.getMd5Hash(signature);
        
        String authorization = CustomHeader.header.getToken()+":"+timeStamp+":"+signature;
        CustomHeader.header.setxAuthorization(authorization);
        
        getRestAdaptor().create(RestService.class).getUserToken( username,passhash,
				new MyCallback<PostAuthTokenModel>(this, this, true, null, SERVICE_MODE.AUTH_TOKEN));
			 }else {
				 btnLogin.setBackgroundResource(R.drawable.blue_background_with_radius);
				 etPassword.setError(getString(R.string.enter_password));
				 etPassword.requestFocus();
			 }
		}else {
			 btnLogin.setBackgroundResource(R.drawable.blue_background_with_radius);
			 etUsername.setError(getString(R.string.enter_username));
			 etUsername.requestFocus();
		}  
	}
	@Override
	public void onClick(View v) {
		// Login starts the chain at getAuthAccess rather than getFormData, so every tap fetches a
		// fresh access token; each button switches to the hover background while its action runs.
		switch (v.getId()) {
		case R.id.button_login:
			btnLogin.setBackgroundResource(R.drawable.hover_light_blue);
			getAuthAccess();
			break;
		case R.id.button_signup:
			btnSignup.setBackgroundResource(R.drawable.hover_light_blue);
			showRegistrationDialog();
			break;

		default:
			break;
		}
	}
	 /**
	  * Offers a choice between the current account and a new one. "Use existing" only closes the
	  * dialog. "Create new" first deletes the saved user response, application status and login,
	  * so the new account starts with empty local data, then opens AccountCreationActivity sliding
	  * up.
	  */
	 private void showRegistrationDialog(){
		 final Dialog dialog = new Dialog(this);
	        dialog.setCancelable(true);
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.setContentView(R.layout.inflate_dialog_registration);
	        TextView tvUseExising = (TextView)dialog.findViewById(R.id.textview_use_existing);
	        TextView tvCreateNew  = (TextView)dialog.findViewById(R.id.textview_create_new);
	        tvUseExising.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					btnSignup.setBackgroundResource(R.drawable.blue_background_with_radius);
				}
			});
			tvCreateNew.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					trans.deleteUserResponse();
					trans.deleteApplicationStatus();
					trans.deleteLogin();
					
					Intent intent = new Intent(LoginActivity.this, AccountCreationActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
					btnSignup.setBackgroundResource(R.drawable.blue_background_with_radius);
					
				}
			});
	        dialog.show();
	 }

	/**
	 * Both auth modes first show the server's "message" field from the error body, if that body
	 * parses as JSON. They then check the exception text. The first EOFException resends the same
	 * step once. A later EOF, or an unknown host, timeout, SSL or connect error, shows the
	 * connectivity alert. Any other error shows only the server message, if there is one.
	 */
	@Override
	public void onFailure(RetrofitError e, SERVICE_MODE serviceMode) {
		 switch (serviceMode) {
		case AUTH_ACCESS:
			String errorRes = UtilitySingleton.getInstance(LoginActivity.this)
					.getResponse(e.getResponse());
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(errorRes);
			if(jsonObject!=null) {
                String message = jsonObject.getString("message");
                UtilityDialog.openAlert(LoginActivity.this, "Failure", message);
			}
			} catch(Exception ex){
			}
            if (e.toString().contains("java.io.EOFException") && !eofRetried) {
            	eofRetried = true;
            	// Resending getAuthAccess restarts the whole chain, because its success calls
            	// getFormData again.
            	getAuthAccess();
            } else if (e.toString().contains("java.io.EOFException")
                    || e.toString().contains("java.net.UnknownHostException")
                    || e.toString().contains("java.net.SocketTimeoutException")
                    || e.toString().contains("javax.net.ssl.SSLException")
                    || e.toString().contains("java.net.ConnectException")) {
                UtilityDialog.openAlert(LoginActivity.this,
                        getResources().getString(R.string.newrok_failure),
                        getResources().getString(R.string.check_internet));
            } 
			break;
		case AUTH_TOKEN:
			 btnLogin.setBackgroundResource(R.drawable.blue_background_with_radius);
			 String error = UtilitySingleton.getInstance(LoginActivity.this)
                     .getResponse(e.getResponse());
                if (error != null) {
                  try {
                      JSONObject jsonObject1 = new JSONObject(error);
                      String message = jsonObject1
                              .getString("message");
                      UtilityDialog.openAlert(LoginActivity.this, "Failure", message);
                  } catch (Exception e1) {
                      e1.printStackTrace();
                  }
              }
              if (e.toString().contains("java.io.EOFException") && !eofRetried) {
            	  eofRetried = true;
            	  // The retry re-reads the form fields and reuses the token already in the header,
            	  // so it does not repeat the access step.
            	  getFormData();
              } else if (e.toString().contains("java.io.EOFException")
                      || e.toString().contains("java.net.UnknownHostException")
                      || e.toString().contains("java.net.SocketTimeoutException")
                      || e.toString().contains("javax.net.ssl.SSLException")
                      || e.toString().contains("java.net.ConnectException")) {
                  UtilityDialog.openAlert(LoginActivity.this,
                          getResources().getString(R.string.newrok_failure),
                          getResources().getString(R.string.check_internet));
              } 
			break;
			
		default:
			break;
		}
	}
	@Override
	public void onSuccess(Object data, Response response,
			SERVICE_MODE serviceMode) {
		switch (serviceMode) {
		case AUTH_ACCESS:
			// The token is stored only on an OK code, but getFormData runs either way; after a
			// non-OK reply the token request is signed with the token that getAuthAccess cleared.
			PostAuthAccessModel postAuthAccessModel=(PostAuthAccessModel)data;
			eofRetried = false;
			if(postAuthAccessModel.getCode().equals(GlobalVariables.HTTP_STATUS_OK)){
                accessToken = postAuthAccessModel.getData().getToken();
                CustomHeader.header = CustomHeader.getInstance();
        		CustomHeader.header.setToken(accessToken);
                
			}
			getFormData();
			break;
		case AUTH_TOKEN:
			// On an OK code, the whole response is saved as pretty-printed JSON in place of the
			// previous login row, and its token becomes the header token for the user-info
			// request. Saved work orders and the user response are cleared before the user's data
			// is fetched. A non-OK code ends the chain without any message.
			PostAuthTokenModel postAuthTokenModel=(PostAuthTokenModel)data;
			eofRetried = false;
			if(postAuthTokenModel.getCode().equals(GlobalVariables.HTTP_STATUS_OK)){
				String jsonString = new GsonBuilder().setPrettyPrinting().create().toJson(postAuthTokenModel);
				trans.deleteLogin();
				trans.insertLoginResponse(jsonString);
				
				accessToken = postAuthTokenModel.getData().getToken();
				CustomHeader.header = CustomHeader.getInstance();
        		CustomHeader.header.setToken(accessToken);
        		
				trans.deleteWorkOrder();
				trans.deleteUserResponse();
				getUserInfo(postAuthTokenModel.getData().getUserId().toString());
			}
			break;
		case USER_INFO:
			UserInfoModel userInfoModel = (UserInfoModel)data;
			if(userInfoModel.getCode().equals(GlobalVariables.HTTP_STATUS_OK)) {
				String jsonString = new GsonBuilder().setPrettyPrinting().create().toJson(userInfoModel);
					int resp ;
					// The stored JSON is whatever saveProfileImage returns, saved together with
					// the value getLastModified reads from the response headers.
					String lastModified = UtilitySingleton.getLastModified(response);
					jsonString = trans.saveProfileImage(LoginActivity.this, jsonString, userInfoModel);
					trans.deleteUserResponse();
					resp=trans.insertUserResponse(jsonString,lastModified);
					trans.deleteUserId();
					trans.insertUserId(userInfoModel.getData().getId().toString());
					// An insert result of -1 is treated as data too large: the user sees a toast,
					// the saved user response, login and extra tables are removed, and the user
					// stays on this screen.
					if(resp==-1) {
						String message = getResources().getString(R.string.data_too_big);
						Toast.makeText(LoginActivity.this,message,Toast.LENGTH_LONG).show();
						Transaction trans = new Transaction(LoginActivity.this);
						trans.deleteUserResponse();
						trans.deleteLogin();
		                trans.deleteFromExtraTables();
				}
					else if("applicant".equals(userInfoModel.getData().getRole())){
						String message = getResources().getString(R.string.role_not_assigned);
						Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
						getAppStatus(userInfoModel.getData().getId(), accessToken);
					}else {
						if("installer".equals(userInfoModel.getData().getRole())){
							Intent in = new Intent(this, LocationUpdateService.class);
							startService(in);
						}
						Intent intent = new Intent(LoginActivity.this,HomeActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
						finish();
					}
			}
			break;
			
			case GET_APP_STATUS:
				String jsonResponse;
				JSONObject jsonObject;
				try {
					jsonResponse = UtilitySingleton.getInstance(LoginActivity.this).getResponse(response);
					jsonObject = new JSONObject(jsonResponse);
					JSONObject json = jsonObject.getJSONObject("data");
					// pass becomes true only when "issues" exists and is an empty array. Example:
					// readyToSubmit 0 with issues [] opens SubmissionCompleteActivity;
					// readyToSubmit 0 with one issue and step "skills" opens
					// InstallerSkillActivity; an unrecognised step opens nothing.
					boolean pass = false;
					String step = json.getString("step");
					int readyToSubmit = json.getInt("readyToSubmit");
					if(json.has("issues") && (json.get("issues") instanceof JSONArray && json.getJSONArray("issues").length()==0)){
						pass = true;
					}
					if((readyToSubmit == 1) || pass){
						Intent intent = new Intent(LoginActivity.this, SubmissionCompleteActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
					}else {
						if(step.equals("info")){
							startActivity(new Intent(LoginActivity.this, BusinessInfoActivity.class));
						}else if(step.equals("agree_hse")){
							startActivity(new Intent(LoginActivity.this, HSEAgreementActivity.class));
						}else if(step.equals("agree_tech")){
							startActivity(new Intent(LoginActivity.this, TechAgreementActivity.class));
						}else if(step.equals("agree_tool")){
							startActivity(new Intent(LoginActivity.this, ToolsAgreementActivity.class));
						}else if(step.equals("skills")){
							startActivity(new Intent(LoginActivity.this, InstallerSkillActivity.class));
						}else if(step.equals("docs")){
							startActivity(new Intent(LoginActivity.this, WorkDocumentsActivity.class));
						}
					}
				} catch (Exception e) {
					// A missing data, step or readyToSubmit field throws before any screen opens,
					// so the user stays on login with only a printed trace.
					e.printStackTrace();
				}
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches the profile with the token set in the AUTH_TOKEN branch; it is a GET with an empty
	 * parameter, signed the same way as the other requests.
	 */
	private void getUserInfo(String userId){
		CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setMethod("GET");
        CustomHeader.header.setUri("/api/1/user/"+userId);
        String timeStamp = CustomHeader.header.getTimestamp();
        CustomHeader.header.setParameter("");
        String signature = CustomHeader.header.getSignature(timeStamp);
        signature = ConvertStringToMD5.getMd5Hash(signature);
        String authorization = CustomHeader.header.getToken()+":"+timeStamp+":"+signature;
        CustomHeader.header.setxAuthorization(authorization);
        getRestAdaptor().create(RestService.class).getUserInfo(userId,
				new MyCallback<UserInfoModel>(this,this,true,null,"Loading...",SERVICE_MODE.USER_INFO));
		
				
	}
	
	/**
	 * Starts the chain. Any token left from an earlier login is cleared so the access request is
	 * signed without one, then a new access token is requested.
	 */
	private void getAuthAccess() {
	CustomHeader.header = CustomHeader.getInstance();
	CustomHeader.header.setMethod("POST");
	CustomHeader.header.setToken("");
	CustomHeader.header.setParameter("");
	CustomHeader.header.setUri("/api/1/auth/access");
	String timeStamp = CustomHeader.header.getTimestamp();
	String signature = CustomHeader.header.getSignature(timeStamp);
	signature = ConvertStringToMD5.getMd5Hash(signature);
	String authorization = CustomHeader.header.getToken()+":"+timeStamp+":"+signature;
	CustomHeader.header.setxAuthorization(authorization);
	getRestAdaptor().create(RestService.class).getAccessToken(
	new MyCallback<PostAuthAccessModel>(this,this, true,null, "Loading...",SERVICE_MODE.AUTH_ACCESS));
	}
	
	/**
	 * Unlike the other requests, this one sets the token explicitly from its argument, the
	 * accessToken from the token step, before signing.
	 */
	private void getAppStatus(Integer userId,String accessId){
		CustomHeader.header = CustomHeader.getInstance();
		CustomHeader.header.setMethod("GET");
		CustomHeader.header.setToken(accessId);
		CustomHeader.header.setParameter("");
		CustomHeader.header.setUri("/api/1/application/"+userId);
		String timeStamp = CustomHeader.header.getTimestamp();
		String signature = CustomHeader.header.getSignature(timeStamp);
		signature = ConvertStringToMD5.getMd5Hash(signature);
		String authorization = CustomHeader.header.getToken()+":"+timeStamp+":"+signature;
		CustomHeader.header.setxAuthorization(authorization);
		getRestAdaptor().create(RestService.class).getApplicationStatus(userId+"",
				new MyCallback<>(this, this, true, null,"Loading...", SERVICE_MODE.GET_APP_STATUS));
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Restores the sign-up button's normal background after the default back handling.
		btnSignup.setBackgroundResource(R.drawable.blue_background_with_radius);
	}
}
