/*
 * Runs the sign-up form in two server steps. The submit button first requests an access token;
 * only after that succeeds is the form read, validated, signed and posted as a new user. On
 * success the user response is stored locally as JSON and the screen moves to
 * BusinessInfoActivity. On a later resume that stored record refills and locks the identity
 * fields. All requests share the CustomHeader singleton, so each step sets method, URI, parameter
 * and authorization on it just before calling the RestService.
 */
package net.rallalia.mobi.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.PostAuthAccessModel;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.model.UserModel;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.UtilityDialog;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AccountCreationActivity extends BaseActivity implements
        RestCallback, net.renladex.lib.core.BaseActivity.CallOnBackPressed {

    private EditText etFirstName;
    private EditText etLastName;
    private EditText etCompanyName;
    private EditText etEmail;
    private EditText etPhone;
    private EditText etUsername;
    private EditText etPassword;
    private EditText etConfirmPassword;

    private EditText etReference;
    private EditText etAltPhone;
    private EditText etFax;

    private ImageView done;

    private String firstName;
    private String lastName;
    private String companyName;
    private String email;
    private String phone;
    private String userName;
    private String password;
    private String confirmPassword;
    private String reference;
    private String altPhone;
    private String fax;

    /**
     * Labels of the required fields, in the same order checkNotNull tests them. Each label gets a
     * red asterisk.
     */
    private int[] idsTextViews = { R.id.textview_firstName,
            R.id.textview_lastName, R.id.textview_companyName,
            R.id.textview_email, R.id.textview_phone, R.id.textview_username,
            R.id.textview_password, R.id.textview_confirmPassword };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_creation);

        setupCustomActionBar(this, this);
        initializeWidgets();
        setCompulsoryTextView();
        UtilitySingleton.getInstance(this).setupUI(this,
                findViewById(R.id.main_layout));
    }

    private void initializeWidgets() {
        etFirstName = (EditText) findViewById(R.id.editText_firstName);
        etLastName = (EditText) findViewById(R.id.editText_lastName);
        etCompanyName = (EditText) findViewById(R.id.editText_companyName);
        etEmail = (EditText) findViewById(R.id.editText_email);
        etPhone = (EditText) findViewById(R.id.editText_phone);
        etUsername = (EditText) findViewById(R.id.editText_username);
        etPassword = (EditText) findViewById(R.id.editText_password);
        etConfirmPassword = (EditText) findViewById(R.id.editText_confirmPassword);
        etReference = (EditText) findViewById(R.id.editText_reference);
        etAltPhone = (EditText) findViewById(R.id.editText_altphone);
        etFax = (EditText) findViewById(R.id.editText_fax);

        // The action-bar image acts as the submit button. It starts with the token request, and
        // account creation follows only from that request's success.
        imageActionSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UtilitySingleton.hideSoftKeyboard(AccountCreationActivity.this);
                getAuthAccess();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showUserInformation();
    }

    /**
     * Set once a stored user record has been shown. It turns a USER failure that carries a server
     * message into a move to BusinessInfoActivity instead of an alert.
     */
    private boolean sendToBusInfo = false;
    /**
     * Allows one automatic restart of the whole flow after an EOFException. Only a successful USER
     * response clears it.
     */
    private boolean eofRetried;

    private void showUserInformation() {
        Transaction trans = new Transaction(this);
        String jsonFromUnitDB = trans.getUserResponse();
        // An empty stored response means no user response has been saved yet, so the form stays
        // editable. Password and optional fields are never filled or locked here.
        if (jsonFromUnitDB.length() > 0) {
            sendToBusInfo = true;
            UserInfoModel userInfoModel = new Gson().fromJson(jsonFromUnitDB,
                    UserInfoModel.class);
            etFirstName.setText(userInfoModel.getData().getFname());
            etFirstName.setEnabled(false);
            etLastName.setText(userInfoModel.getData().getLname());
            etLastName.setEnabled(false);
            etCompanyName.setText(userInfoModel.getData().getCompany());
            etCompanyName.setEnabled(false);
            etEmail.setText(userInfoModel.getData().getEmail());
            etEmail.setEnabled(false);
            etPhone.setText(userInfoModel.getData().getPhone());
            etPhone.setEnabled(false);
            etUsername.setText(userInfoModel.getData().getUsername());
            etUsername.setEnabled(false);
            
        }
    }

    private void setCompulsoryTextView() {
        for (int i = 0; i < idsTextViews.length; i++) {
            TextView textview = (TextView) findViewById(idsTextViews[i]);
            String colored = " *";
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // The span starts at the old text length and covers only the two appended characters.
            // For a label "Email" it covers positions 5 to 7, and EXCLUSIVE_EXCLUSIVE keeps text
            // inserted at either edge uncoloured.
            builder.append(textview.getText().toString());
            int start = builder.length();
            builder.append(colored);
            int end = builder.length();
            builder.setSpan(new ForegroundColorSpan(Color.RED), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textview.setText(builder);
        }
    }

    private void getFormData() {
        // Only the first name is trimmed. The other fields are checked and sent exactly as typed,
        // including surrounding spaces.
        firstName = etFirstName.getText().toString().trim();
        lastName = etLastName.getText().toString();
        companyName = etCompanyName.getText().toString();
        email = etEmail.getText().toString();
        phone = etPhone.getText().toString();
        userName = etUsername.getText().toString();
        password = etPassword.getText().toString();
        confirmPassword = etConfirmPassword.getText().toString();

        reference = etReference.getText().toString();
        altPhone = etAltPhone.getText().toString();
        fax = etFax.getText().toString();
    }

    private boolean checkNotNull() {
        boolean flag = false;

        System.out.println("First Name: " + firstName);

        // Checks stop at the first failing field, which gets the error text and the focus. The
        // method returns true only when every required field passes and the confirmation equals
        // the password exactly.
        if (firstName.length() <= 0) {
            etFirstName.setError(getString(R.string.enter_first_name));
            etFirstName.requestFocus();
        } else if (lastName.length() <= 0) {
            etLastName.setError(getString(R.string.enter_last_name));
            etLastName.requestFocus();
        } else if (companyName.length() <= 0) {
            etCompanyName.setError(getString(R.string.enter_company_name));
            etCompanyName.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmail.setError(getString(R.string.enter_email));
            etEmail.requestFocus();
        } else if (phone.length() <= 0) {
            etPhone.setError(getString(R.string.enter_phone));
            etPhone.requestFocus();
        } else if (userName.length() <= 0) {
            etUsername.setError(getString(R.string.enter_username));
            etUsername.requestFocus();
        } else if (password.length() <= 0) {
            etPassword.setError(getString(R.string.enter_password));
            etPassword.requestFocus();
        } else if (confirmPassword.length() <= 0) {
            etConfirmPassword.setError(getString(R.string.enter_confirm_password));
            etConfirmPassword.requestFocus();
        } else if (!confirmPassword.equals(password)) {
            etConfirmPassword.setError(getString(R.string.password_mismatch));
            etConfirmPassword.requestFocus();
        } else
            flag = true;

        return flag;
    }

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }

    @Override
    public void onFailure(RetrofitError e, GlobalVariables.SERVICE_MODE mode) {
        switch (mode) {
            case AUTH_ACCESS: {
                
                // The server's JSON error body is parsed for its message. A body that is not JSON
                // is only printed, and the connection checks below still run.
                String errorRes = UtilitySingleton.getInstance(AccountCreationActivity.this).getResponse(e.getResponse());
                
                try {
                    JSONObject jsonObject = new JSONObject(errorRes);
                    
                    if(jsonObject != null){
                        String message = jsonObject.getString("message");
                        UtilityDialog.openAlert(AccountCreationActivity.this, "Failure", message);
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                
                // An EOFException triggers one silent restart from the token request. A second
                // EOFException, or any of the listed connection errors, shows the network alert
                // instead. The match is a substring test on class names inside e.toString().
                if (e.toString().contains("java.io.EOFException") && !eofRetried) {
                    eofRetried = true;
                    getAuthAccess();
                } else if (e.toString().contains("java.io.EOFException")
                        || e.toString().contains("java.net.UnknownHostException")
                        || e.toString().contains("java.net.SocketTimeoutException")
                        || e.toString().contains("javax.net.ssl.SSLException")
                        || e.toString().contains("java.net.ConnectException"))
               {
            	
				UtilityDialog.openAlert(this,
						getResources().getString(R.string.newrok_failure),
						getResources().getString(R.string.check_internet));
			}
                break;
            }
            case USER:
                String error = UtilitySingleton.getInstance(
                        AccountCreationActivity.this).getResponse(
                        e.getResponse());
                
                // With no error body no message alert appears, and only the connection checks
                // below can still report.
                if (error != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(error);
                        String message = jsonObject
                                .getString("message");
                        if(!sendToBusInfo){ // will be used in the case user type his data again 
                            UtilityDialog.openAlert(AccountCreationActivity.this, "Failure", message);
                        }
                        else{ // user data is already stored locally
                            Intent intent = new Intent(AccountCreationActivity.this, BusinessInfoActivity.class);
                            startActivity(intent);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                
                // A retry from here also starts again at the token request, because
                // createNewAccount needs a fresh token first.
                if (e.toString().contains("java.io.EOFException") && !eofRetried) {
                    eofRetried = true;
                    getAuthAccess();
                }
                else if (e.toString().contains("java.io.EOFException")
                        || e.toString().contains("java.net.UnknownHostException")
                        || e.toString().contains("java.net.SocketTimeoutException")
                        || e.toString().contains("javax.net.ssl.SSLException")
                        || e.toString().contains("java.net.ConnectException")) {
                    UtilityDialog.openAlert(this,
                            getResources().getString(R.string.newrok_failure),
                            getResources().getString(R.string.check_internet));
                }
               
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(Object model, Response response, GlobalVariables.SERVICE_MODE mode) {
        switch (mode) {
            case AUTH_ACCESS: {
                PostAuthAccessModel postAuthAccessModel = (PostAuthAccessModel) model;
                // When the code is not HTTP_STATUS_OK nothing further happens and no message is
                // shown.
                if (postAuthAccessModel.getCode().equals(GlobalVariables.HTTP_STATUS_OK)) {

                    String accessToken = postAuthAccessModel.getData().getToken();
                    CustomHeader.header = CustomHeader.getInstance();
                    // The token is kept on the shared header, so createNewAccount puts it at the
                    // front of its authorization value.
                    CustomHeader.header.setToken(accessToken);

                    createNewAccount();
                }
                break;
            }
            case USER:
                UserModel userModel = (UserModel) model;
                // A successful USER response re-arms the single EOF retry.
                eofRetried = false;
                
                String jsonResponse = new GsonBuilder().setPrettyPrinting().create().toJson(userModel);
                
                // Deleting before inserting replaces the stored user record, which
                // showUserInformation reads on the next resume.
                new Transaction(this).deleteUserInfo();
                new Transaction(this).insertUserInfoData(jsonResponse);
               
                Toast.makeText(
                        this,
                        "User ID: "
                                + userModel.getData().getUserId(),
                        Toast.LENGTH_SHORT).show();
                
                Intent intent = new Intent(AccountCreationActivity.this,BusinessInfoActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void createNewAccount() {

        getFormData();

        // Validation runs only after the token has arrived. On invalid input the token stays
        // stored but no user request is sent.
        if (checkNotNull()) {

            // Method, URI and parameter are all set on the shared header before the timestamp and
            // signature are taken from it.
            CustomHeader.header = CustomHeader.getInstance();
            CustomHeader.header.setMethod("POST");
            CustomHeader.header.setUri("/api/1/user");

            // Fields are joined in a fixed order, and empty optional ones are left out. For
            // example, first "A", last "B", company "C", no reference, email "e", phone "1", no
            // alt phone or fax, user "u", password "p" gives
            // "fname=A&lname=B&company=C&email=e&phone=1&username=u&password=p&create_token=1".
            String parameter = "fname=" + firstName + "&lname=" + lastName
                    + "&company=" + companyName;
            // Empty optional fields are set to null, so getUser below receives null for them,
            // matching their absence from the signed string.
            if (reference.length() <= 0)
                reference = null;
            else
                parameter += "&refer=" + reference;
            parameter += "&email=" + email + "&phone=" + phone;
            if (altPhone.length() <= 0)
                altPhone = null;
            else
                parameter += "&alt_phone=" + altPhone;
            if (fax.length() <= 0)
                fax = null;
            else
                parameter += "&fax=" + fax;
            parameter += "&username=" + userName + "&password=" + password;
            // create_token is always 1, matching the "1" passed to getUser.
            parameter += "&create_token=" + 1;

            CustomHeader.header.setParameter(parameter);
            String timeStamp = CustomHeader.header.getTimestamp();
            LogUtils.v("USER", timeStamp);
            String signature = CustomHeader.header.getSignature(timeStamp);
            LogUtils.v("USER", signature);
            signature = ConvertStringToMD5.getMd5Hash(signature);
            System.out.println("##### signature after md5 =======>" + signature);
            // The authorization has the form token:timestamp:hash, where hash is the MD5 of the
            // header's signature for this timestamp.
            String authorization = CustomHeader.header.getToken() + ":"
                    + timeStamp + ":" + signature;
            CustomHeader.header.setxAuthorization(authorization);

            getRestAdaptor().create(RestService.class).getUser(firstName,
                    lastName, companyName, reference, email, phone, altPhone,
                    fax, userName, password, "1",
                    new MyCallback<UserModel>(this, this, true, null, GlobalVariables.SERVICE_MODE.USER));
        }
    }

    private void getAuthAccess() {

        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setMethod("POST");
        // The token and parameter are cleared because this request is sent before any token exists
        // and carries no form data.
        CustomHeader.header.setToken("");
        CustomHeader.header.setParameter("");
        CustomHeader.header.setUri("/api/1/auth/access");

        String timeStamp = CustomHeader.header.getTimestamp();
        String signature = CustomHeader.header.getSignature(timeStamp);
        signature = ConvertStringToMD5.getMd5Hash(signature);
        String authorization = CustomHeader.header.getToken() + ":"
                + timeStamp + ":" + signature;
        CustomHeader.header.setxAuthorization(authorization);

        // The mode handed to MyCallback is the value that onSuccess and onFailure switch on.
        getRestAdaptor().create(RestService.class).getAccessToken(new MyCallback<PostAuthAccessModel>(this, this, true, null, "Loading...", GlobalVariables.SERVICE_MODE.AUTH_ACCESS));
    }

    @Override
    public void callOnBackPressed() {
        handleBackPressed();
    }

}
