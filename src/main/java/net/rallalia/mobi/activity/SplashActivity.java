package net.rallalia.mobi.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.google.gson.Gson;

import net.rallalia.mobi.R;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.UserInfoModel;

/**
 * Clears the notification flag, then after a delay routes to login or home based on the stored
 * login and user data.
 */
public class SplashActivity extends Activity {
    // Splash screen timer
    private static int SPLASH_TIME_OUT = 3000;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        // "not_disp" in "pref_notif" is reset to false on every launch.
        SharedPreferences prefs = getSharedPreferences("pref_notif", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("not_disp", false);
        editor.commit();
        final Transaction trans = new Transaction(SplashActivity.this);
        final String loginRes = trans.getLoginResponse();
        final String jsonFromUnitDB = trans.getUserResponse();


        // 3000 ms is 3 seconds. With no login or no stored user the app goes to login. With a role
        // of "applicant" it also goes to login, and any other role goes to home. "applicant".equals
        // also copes with a null role.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start your app main activity
                if (loginRes.length() > 0 && jsonFromUnitDB.length() > 0) {
                    UserInfoModel userInfoModel = new Gson().fromJson(jsonFromUnitDB, UserInfoModel.class);
                    if ("applicant".equals(userInfoModel.getData().getRole())) {
                        Intent i = new Intent(SplashActivity.this, LoginActivity.class);

                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
                    } else {
                        Intent i = new Intent(SplashActivity.this, HomeActivity.class);

                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
                    }
                } else {
                    Intent i = new Intent(SplashActivity.this, LoginActivity.class);

                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.stay);

                }

                // close this activity
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        // Leaving before the delay ends starts no screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
