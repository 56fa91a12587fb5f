package net.rallalia.mobi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.RestCallback;
import net.rallalia.mobi.R;
import net.rallalia.mobi.utils.GlobalVariables;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows a completed progress bar and a button back to the login screen.
 */
public class SubmissionCompleteActivity extends BaseActivity implements RestCallback {

    public static TextView mTitleTextView;
    private Button btnGoToLogin;

    /**
     * Uses the same layout as SubmissionComplete but sends no request, so the Done button is left
     * visible from the start.
     */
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

        // Add an Event Listener to the button
        btnGoToLogin.setOnClickListener(new View.OnClickListener() {
            // CLEAR_TASK only works together with NEW_TASK. Together they leave login as the sole
            // activity in the task.
            @Override
            public void onClick(View v) {
                // Create an intent back to the login screen
                Intent intent = new Intent(SubmissionCompleteActivity.this, LoginActivity.class)
                        // Clears the existing task
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        // Starts it in a new task
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Start the intent
                startActivity(intent);
            }
        });
    }

    /**
     * Back is ignored, so leaving goes through Done.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Both callbacks are empty because this screen starts no request.
     */
    @Override
    public void onSuccess(Object model, Response response, GlobalVariables.SERVICE_MODE Request) {

    }

    @Override
    public void onFailure(RetrofitError error, GlobalVariables.SERVICE_MODE Request) {

    }
}
