/*
 * Attaches a MenuDrawer side menu to an activity and fills its header with the stored user's name
 * and role. Its entries move between the home, available jobs and sites screens, plus a logout
 * entry. A shared instance is kept statically: getInstance creates it only when none exists, and
 * setInstance replaces it, so the held context is the activity that created or set it.
 * setSlidingMenu must run before any tap, since the listener uses the drawer and context it
 * stores.
 */
package net.rallalia.mobi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import net.simonvt.menudrawer.MenuDrawer;
import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.AvailableJobsActivity;
import net.rallalia.mobi.activity.HomeActivity;
import net.rallalia.mobi.activity.LoginActivity;
import net.rallalia.mobi.activity.SitesActivity;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.services.LocationUpdateService;

public class SlidingMenu {

    private static volatile SlidingMenu instance = null;
    private Context context;
    private MenuDrawer sMenu;

    /**
     * Each id must exist in R.layout.split_screen, since the lookup result gets a listener without
     * a null check.
     */
    private int[] relID = new int[]{R.id.availableWorkOrder, R.id.logout, R.id.workOrders, R.id.sites};
    private ButtonListeners listeners;

    public SlidingMenu(Context context) {
        this.context = context;
    }

    public static void setInstance(SlidingMenu instance) {
        SlidingMenu.instance = instance;
    }

    public static SlidingMenu getInstance(Context context) {
        // Once an instance exists, the passed context is ignored, so the menu keeps acting on the
        // activity it was built with.
        if (instance == null) {
            synchronized (UtilitySingleton.class) {
                instance = new SlidingMenu(context);
            }
        }
        return instance;
    }

    public MenuDrawer setSlidingMenu(int resid) {

        // context must be an Activity, both for attach and for the finish calls in the listener.
        sMenu = MenuDrawer.attach((Activity) context);
        sMenu.setContentView(resid);
        sMenu.setMenuView(R.layout.split_screen);

        ImageView view = (ImageView) sMenu.getMenuView().findViewById(R.id.profileImage);
        TextView profileName = (TextView) sMenu.getMenuView().findViewById(R.id.profileName);
        TextView type = (TextView) sMenu.getMenuView().findViewById(R.id.type);

        Transaction trans = new Transaction(context);
        // The stored user response is JSON that Gson parses into UserInfoModel. Its data supplies
        // the first and last name, joined by a space, and the role.
        String jsonFromUnitDB = trans.getUserResponse();
        Gson gson = new Gson();
        UserInfoModel userInfoModel = gson.fromJson(jsonFromUnitDB, UserInfoModel.class);

        profileName.setText(userInfoModel.getData().getFname() + " " + userInfoModel.getData().getLname());
        type.setText(userInfoModel.getData().getRole());

        listeners = new ButtonListeners();
        for (int id : relID) {
            sMenu.getMenuView().findViewById(id).setOnClickListener(listeners);
        }
        return sMenu;
    }

    public class ButtonListeners implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.workOrders:
                    // The match is on the class name as text, so tapping the entry for the screen
                    // already shown only toggles the drawer instead of restarting that screen.
                    if (context.getClass().toString().contains("HomeActivity")) {
                        sMenu.toggleMenu();
                    } else {
                        // FLAG_ACTIVITY_NO_ANIMATION suppresses the default transition so the
                        // slide-in from overridePendingTransition is shown. finish then removes
                        // the current screen from the back stack.
                        Intent intentH = new Intent(context, HomeActivity.class);
                        intentH.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivity(intentH);
                        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
                        ((Activity) context).finish();
                    }
                    break;
                case R.id.availableWorkOrder:
                    if (context.getClass().toString().contains("AvailableJobsActivity")) {
                        sMenu.toggleMenu();
                    } else {
                        Intent intent = new Intent(context, AvailableJobsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
                        ((Activity) context).finish();
                    }
                    break;
                case R.id.sites:
                    if (context.getClass().toString().contains("SitesActivity")) {
                        sMenu.toggleMenu();
                    } else {
                        Intent intentH = new Intent(context, SitesActivity.class);
                        intentH.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivity(intentH);
                        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
                        ((Activity) context).finish();
                    }
                    break;

                case R.id.logout:
                    // Stops location updates before returning to login. The current activity is
                    // finished without a custom transition.
                    context.stopService(new Intent(context, LocationUpdateService.class));
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                    break;
            }
        }
    }
}
