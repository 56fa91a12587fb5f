/*
 * Posts the application submit for the current user as soon as the screen opens and reveals a Done
 * button once the server answers with success; Done reopens login in a cleared new task. The
 * progress bar is fixed at 100% and the back key does nothing. The submitted flag is set as soon
 * as the request is enqueued, cleared on failure and saved with the instance state, so a recreated
 * screen decides between posting again and just showing the button.
 */
package net.rallalia.mobi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.UserModel;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Submits the application and then offers a way back to the login screen.
 */
public class SubmissionComplete extends BaseActivity implements RestCallback {

    private Button btnGoToLogin;
    /**
     * True from the moment the request is handed off until onFailure; saved in onSaveInstanceState
     * and read back in onCreate.
     */
    private boolean submitted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_submission_complete);

        setupCustomActionBar(this, LoginActivity.class, WorkDocumentsActivity.class);

        View progressView = findViewById(R.id.include_progress);
        ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.progressBar);
        progressBar.setProgress(100);
        TextView textViewProgress = (TextView) progressView.findViewById(R.id.textView_progress);
        textViewProgress.setText("100%");

        // Get the Done button
        btnGoToLogin = (Button) findViewById(R.id.button_goto_login);
        // Done stays hidden until a successful reply or a restore with submitted set, so it is not
        // offered before the request is answered.
        btnGoToLogin.setVisibility(View.GONE);

        // Add an Event Listener to the button
        btnGoToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create an intent back to the login screen
                Intent intent = new Intent(SubmissionComplete.this, LoginActivity.class)
                        // Clears the existing task
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        // Starts it in a new task
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Start the intent
                startActivity(intent);
            }
        });

        // A screen recreated once the submit was sent (a rotation while it is under way, say) shows
        // the Done button instead of posting the submit twice; after a failure it posts again.
        if (savedInstanceState != null && savedInstanceState.getBoolean("submitted")) {
            submitted = true;
            btnGoToLogin.setVisibility(View.VISIBLE);
        } else {
            postApplicationSubmit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one onCreate reads; the flag is already true while the request is
        // still in flight.
        outState.putBoolean("submitted", submitted);
    }

    /**
     * Picks credentials, signs a POST to the submit URI on the shared CustomHeader and enqueues it
     * with mode POST_APPLICATION.
     */
    private void postApplicationSubmit() {
        String userId;
        String token;

        Transaction trans = new Transaction(this);
        String jsonFromLoginDB = trans.getLoginResponse();
        // A non-empty stored login response supplies the user id and token; otherwise both come
        // from the stored user info, where the token sits one level deeper.
        if (jsonFromLoginDB.length() > 0) {
            PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB, PostAuthTokenModel.class);
            userId = String.valueOf(postAuthTokenModel.getData().getUserId());
            token = postAuthTokenModel.getData().getToken();
        } else {
            String userInfoResponse = trans.getUserInfoData();
            UserModel userModel = new Gson().fromJson(userInfoResponse, UserModel.class);
            userId = String.valueOf(userModel.getData().getUserId());
            token = userModel.getData().getToken().getToken();
        }
        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setToken(token);
        CustomHeader.header.setMethod("POST");
        // The user id goes both into the signed URI and into the call's path argument; for user 42
        // the URI is /api/1/application/42/submit.
        CustomHeader.header.setUri("/api/1/application/" + userId + "/submit");
        CustomHeader.header.setParameter("");

        String timeStamp = CustomHeader.header.getTimestamp();
        LogUtils.v("USER",timeStamp);

        String signature = CustomHeader.header.getSignature(timeStamp);
        LogUtils.v("USER",signature);

        // As in the other signed calls, every header field is set before getSignature, and the
        // hash is joined as token:timestamp:hash.
        signature = ConvertStringToMD5.getMd5Hash(signature);
        System.out.println("##### signature after md5 =======>"+signature);

        String authorization = CustomHeader.header.getToken() + ":" + timeStamp + ":" + signature;
        CustomHeader.header.setxAuthorization(authorization);
        getRestAdaptor().create(RestService.class).
                postApplicationSubmit(
                        userId,
                        new MyCallback<Response>(this, this, true, null,
                                "Submitting...", GlobalVariables.SERVICE_MODE.POST_APPLICATION)
                );
        // Set after the call is handed off but before any reply, so a recreation while waiting
        // does not post a second time.
        submitted = true;
    }

    /**
     * The back key is swallowed, so Done is the only way off this screen that this class offers.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onFailure(RetrofitError retrofitError, GlobalVariables.SERVICE_MODE serveMode) {
        // Only the flag and a toast change here; the button stays hidden and this screen does not
        // retry on its own.
        submitted = false;
        Toast.makeText(this,"Failure: "+retrofitError.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess(Object o, Response r, GlobalVariables.SERVICE_MODE serveMode) {
        // Modes other than POST_APPLICATION are ignored. A non-empty message from the body is
        // shown as a toast, and a body that is not JSON or lacks message ends in the catch.
        switch (serveMode) {
            case POST_APPLICATION:
                try {
                    String response = UtilitySingleton.getInstance(SubmissionComplete.this).getResponse(r);
                    JSONObject jsonObj = new JSONObject(response);
                    String message = jsonObj.getString("message");
                    if (!message.equals("")) {
                        UtilitySingleton.getInstance(SubmissionComplete.this).ShowToast(message, SubmissionComplete.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This sits outside the try, so the button appears for any successful reply,
                // readable body or not.
                btnGoToLogin.setVisibility(View.VISIBLE);

                break;
        }
    }

}
