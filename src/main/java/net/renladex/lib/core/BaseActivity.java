/*
 * Base screen for the app's activities: it builds a custom action bar, a sliding side menu filled
 * from the stored user profile, and shared navigation and back-press helpers. onCreate stores the
 * activity in the context field, and the menu, its ButtonListeners and the navigation helpers read
 * that field, so subclasses must call super.onCreate before setSlidingMenu or
 * setupCustomActionBar. The menu items start other screens and finish the current one, while
 * logout clears stored login data and stops the location service. Site records are read from the
 * local database once and kept for later lookups by id.
 */
package net.renladex.lib.core;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import net.simonvt.menudrawer.MenuDrawer;
import net.rallalia.mobi.R;
import net.rallalia.mobi.TechLinkApplication;
import net.rallalia.mobi.activity.AvailableJobsActivity;
import net.rallalia.mobi.activity.HomeActivity;
import net.rallalia.mobi.activity.LoginActivity;
import net.rallalia.mobi.activity.SitesActivity;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.SiteModel;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.services.LocationUpdateService;
import net.rallalia.mobi.utils.UtilityDialog;

import retrofit.RestAdapter;

public class BaseActivity extends FragmentActivity {
	/**
	 * Set to this activity in onCreate; the drawer, the menu listener and the class-name checks
	 * all go through it, so it is null until onCreate has run.
	 */
	public Context context;
	public ImageView imageButtonBack, imageActionSetting;
	private ButtonListeners listeners;
	private MenuDrawer sMenu;
	public TechLinkApplication app;
	private TextView availableWorkOrder, clientGuide, techGuide, privacyPolicy;
	/**
	 * Menu view ids that share one ButtonListeners instance; each id here needs a matching case in
	 * ButtonListeners.onClick or its click does nothing.
	 */
	private int relID[] = { R.id.availableWorkOrder, R.id.logout, R.id.workOrders, R.id.sites };
	/**
	 * Cached parsed site list, loaded lazily by getSiteInfo and replaced only by updateSiteInfo.
	 */
	private SiteModel mSiteDataFromDB;
	/**
	 * Window in milliseconds for the second back press to count as an exit; mBackPressed starts at
	 * 0, so the first press always falls outside it.
	 */
	private static final int TIME_INTERVAL = 2000;
	private long mBackPressed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		context = this;

	}

	/**
	 * Returns the single adapter held by the application object; the cast requires the manifest's
	 * application class to be TechLinkApplication.
	 */
	public RestAdapter getRestAdaptor() {
		return (((TechLinkApplication) getApplicationContext()).getRestAdapter());

	}

	/**
	 * This method is used to setup action bar view
	 * 
	 * @param activity
	 * @param classNameToNavigateOnFinishTask
	 * @param classNameToNavigateBack
	 */
	public void setupCustomActionBar(Context activity, Class classNameToNavigateOnFinishTask, Class classNameToNavigateBack) {
		inflateCustomActionBar(activity, classNameToNavigateOnFinishTask, classNameToNavigateBack);
	}

	public void setupCustomActionBar(Context activity, CallOnBackPressed callOnBackPressed) {
		inflateCustomActionBar(activity, callOnBackPressed);
	}

	/**
	 * Picks the settings icon by substring tests on Class.toString, which reads "class <full
	 * name>", so any class whose name contains "LoginActivity" or "SubmissionComplete" gets a
	 * hidden icon. The tests run in order, so a name matching both groups is hidden.
	 */
	private void inflateCustomActionBar(Context context, Class classNameToNavigateOnFinishTask, Class classNameToNavigateBack) {

		ActionBar actionBar = getActionBar();
		View mCustomView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
		imageActionSetting = (ImageView) mCustomView.findViewById(R.id.imageView_setting);
		imageButtonBack = (ImageView) mCustomView.findViewById(R.id.imageView1);
		// The back image is hidden whatever the calling screen is.
		imageButtonBack.setVisibility(View.INVISIBLE);

		if (context.getClass().toString().contains("LoginActivity") || context.getClass().toString().contains("SubmissionCompleteActivity")
				|| context.getClass().toString().contains("SubmissionComplete"))
			imageActionSetting.setVisibility(View.INVISIBLE);
		else if (context.getClass().toString().contains("AccountCreationActivity")) {
			imageActionSetting.setVisibility(View.VISIBLE);
			imageActionSetting.setBackgroundResource(R.mipmap.ic_plus);
		} else {
			imageActionSetting.setVisibility(View.VISIBLE);
			imageActionSetting.setBackgroundResource(R.mipmap.ic_done);
		}

		// The theme must supply an action bar, because getActionBar would return null and this
		// call would throw. The calls after this hide the home icon, logo and title so only the
		// custom view shows.
		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);

		actionBar.setIcon(null);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
	}

	/**
	 * Same layout and icon rules as the other overload; only the way back navigation is requested
	 * differs.
	 */
	private void inflateCustomActionBar(Context context, CallOnBackPressed callOnBackPressed) {
		ActionBar actionBar = getActionBar();
		View mCustomView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
		imageActionSetting = (ImageView) mCustomView.findViewById(R.id.imageView_setting);
		imageButtonBack = (ImageView) mCustomView.findViewById(R.id.imageView1);
		imageButtonBack.setVisibility(View.INVISIBLE);

		if (context.getClass().toString().contains("LoginActivity") || context.getClass().toString().contains("SubmissionCompleteActivity")
				|| context.getClass().toString().contains("SubmissionComplete"))
			imageActionSetting.setVisibility(View.INVISIBLE);
		else if (context.getClass().toString().contains("AccountCreationActivity")) {
			imageActionSetting.setVisibility(View.VISIBLE);
			imageActionSetting.setBackgroundResource(R.mipmap.ic_plus);
		} else {
			imageActionSetting.setVisibility(View.VISIBLE);
			imageActionSetting.setBackgroundResource(R.mipmap.ic_done);
		}

		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);

		actionBar.setIcon(null);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
	}

	/**
	 * Opens the target sliding up over a still current screen; the caller is not finished, so it
	 * stays on the back stack.
	 */
	public void callOnTaskFinish(Context context, Class classNameToNavigate) {
		Intent intent = new Intent(context, classNameToNavigate);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
	}

	public void callOnBackPress(CallOnBackPressed callOnBackPressed) {
		if (callOnBackPressed != null)
			callOnBackPressed.callOnBackPressed();
	}

	/**
	 * The intent is built from the context field set in onCreate, and the animation is the reverse
	 * of callOnTaskFinish: the current screen stays while the new one slides down out.
	 */
	public void callOnBackPress(Context navigationContext, Class classNameToNavigate) {
		Intent intent = new Intent(context, classNameToNavigate);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
	}

	/**
	 * Agreement dialog whose accept button is relabelled with the sign string. Cancel only
	 * dismisses. Accept dismisses and then opens classToNavigate with the slide-up animation. The
	 * back key can close it, but a touch outside cannot.
	 */
	private void showDialog(final Context context, final Class classToNavigate) {
		final Dialog dialog = new Dialog(BaseActivity.this);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.inflate_dialog_agreement);
		TextView tvCancel = (TextView) dialog.findViewById(R.id.textview_cancel);
		TextView tvAccept = (TextView) dialog.findViewById(R.id.textview_accept);
		tvAccept.setText(getResources().getString(R.string.sign_caps));
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		tvAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(context, classToNavigate);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_up, R.anim.stay);

			}
		});

		dialog.show();
	}

	public MenuDrawer setSlidingMenu(int layoutRes) {
		// Attaches the drawer to the activity in context, so context must already be set and must
		// be an Activity.
		sMenu = MenuDrawer.attach((Activity) context);
		sMenu.setContentView(layoutRes);
		sMenu.setMenuView(R.layout.split_screen);

		ImageView imageView = (ImageView) sMenu.getMenuView().findViewById(R.id.profileImage);
		TextView profileName = (TextView) sMenu.getMenuView().findViewById(R.id.profileName);
		TextView type = (TextView) sMenu.getMenuView().findViewById(R.id.type);
		availableWorkOrder = (TextView) sMenu.getMenuView().findViewById(R.id.availableWorkOrder);

		Transaction transaction = new Transaction(context);
		String jsonFromUnitDB = transaction.getUserResponse();
		// The profile is the user JSON saved in the local database, parsed with Gson; a later
		// getData call fails if nothing was stored.
		UserInfoModel userInfoModel = new Gson().fromJson(jsonFromUnitDB, UserInfoModel.class);
		// Any failure while reading or decoding the photo path is swallowed, which leaves the
		// image view unchanged.
		try {
			String photo = userInfoModel.getData().getPhoto();
			if (!photo.equals(""))
				imageView.setImageBitmap(BitmapFactory.decodeFile(photo));
		} catch (Exception e) {

		}

		profileName.setText(userInfoModel.getData().getFname() + " " + userInfoModel.getData().getLname());
		type.setText(userInfoModel.getData().getRole());
		privacyPolicy = (TextView) sMenu.getMenuView().findViewById(R.id.privacyPolicy);
		techGuide = (TextView) sMenu.getMenuView().findViewById(R.id.techGuide);
		clientGuide = (TextView) sMenu.getMenuView().findViewById(R.id.clientGuide);
		// Role decides which guides are made visible: "employee" shows both, "client" only the
		// client guide, and any other role only the tech guide; the match ignores case. This code
		// only ever makes them visible, never hides them.
		if (userInfoModel.getData().getRole().equalsIgnoreCase("employee")) {
			clientGuide.setVisibility(View.VISIBLE);
			techGuide.setVisibility(View.VISIBLE);
		} else if (userInfoModel.getData().getRole().equalsIgnoreCase("client"))
			clientGuide.setVisibility(View.VISIBLE);
		else
			techGuide.setVisibility(View.VISIBLE);
		privacyPolicy.setText(Html.fromHtml("Privacy Policy"));
		privacyPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String url = "https://portal.company.example/app/privacy";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		techGuide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://portal.company.example/app/techguide"));
				startActivity(i);
			}
		});

		clientGuide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://portal.company.example/app/clientguide"));
				startActivity(i);
			}
		});

		// Only the "installer" role sees the available work orders entry; every other role has it
		// removed from the layout.
		if (userInfoModel.getData().getRole().equalsIgnoreCase("installer"))
			availableWorkOrder.setVisibility(View.VISIBLE);
		else
			availableWorkOrder.setVisibility(View.GONE);
		listeners = new ButtonListeners();
		for (int id : relID)
			sMenu.getMenuView().findViewById(id).setOnClickListener(listeners);
		// for checkbox reminder notification
		final CheckBox cbReminder = (CheckBox) sMenu.getMenuView().findViewById(R.id.cb_reminder_toggle);

		// storing state of reminder toggle
		SharedPreferences prefs = getSharedPreferences("pref_notif", MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		// The setting is kept as a string. If it is missing, "true" is written and the box is
		// checked. "true" is rewritten and checked. An empty string becomes "false" and the box is
		// unchecked. Any other value, such as "false", leaves both the stored value and the box
		// untouched.
		String gcm_enabled = prefs.getString("enable_gcm", null);

		if (gcm_enabled == null) {
			editor.putString("enable_gcm", "true");
			editor.commit();
			cbReminder.setChecked(true);
		} else if ("true".equals(gcm_enabled)) {
			editor.putString("enable_gcm", "true");
			editor.commit();
			cbReminder.setChecked(true);

		} else if ("".equals(gcm_enabled)) {
			editor.putString("enable_gcm", "false");
			editor.commit();
			cbReminder.setChecked(false);

		}

		// The listener is attached only after the initial setChecked calls, so restoring the state
		// above does not trigger writes; each later toggle commits synchronously.
		cbReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					editor.putString("enable_gcm", "true");
					editor.commit();
				} else {
					editor.putString("enable_gcm", "false");
					editor.commit();
				}

			}
		});

		return sMenu;
	}

	/**
	 * Only the first stored JSON string is parsed. A null or empty result leaves any earlier
	 * cached list in place instead of clearing it.
	 */
	public void updateSiteInfo() {
		Transaction trans = new Transaction(this);
		String jsonFromDB = "";
		String[] jsonFromDBMs = trans.getSiteData();
		if (jsonFromDBMs != null && jsonFromDBMs.length > 0) {
			jsonFromDB = jsonFromDBMs[0];
		}
		if (jsonFromDB.length() > 0) {
			mSiteDataFromDB = new Gson().fromJson(jsonFromDB, SiteModel.class);
		}
	}

	/**
	 * Loads the cache on first use, then does a linear search comparing siteId with each record's
	 * id. siteId must not be null. The result is null when nothing matches, and a miss does not
	 * reload the cache.
	 */
	public SiteModel.Datum getSiteInfo(String siteId) {
		if (mSiteDataFromDB == null)
			updateSiteInfo();
		if (mSiteDataFromDB != null && mSiteDataFromDB.getData() != null) {
			for (int i = 0; i < mSiteDataFromDB.getData().size(); i++) {
				SiteModel.Datum sd = mSiteDataFromDB.getData().get(i);
				if (siteId.equals(sd.getId())) {
					Log.d("Site Found", siteId);
					return sd;
				}
			}
		}
		return null;
	}

	/**
	 * Handles the drawer items. If the current screen already is the target, judged by a
	 * class-name substring, the drawer is only toggled. Otherwise the target starts sliding in
	 * from the right and the current activity finishes, so drawer navigation does not stack
	 * screens.
	 */
	public class ButtonListeners implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.availableWorkOrder:
				if (context.getClass().toString().contains("AvailableJobsActivity"))
					sMenu.toggleMenu();
				else {
					Intent intent = new Intent(context, AvailableJobsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
					((Activity) context).finish();
				}
				break;
			case R.id.workOrders:
				if (context.getClass().toString().contains("HomeActivity"))
					sMenu.toggleMenu();
				else {
					Intent intentH = new Intent(context, HomeActivity.class);
					intentH.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					context.startActivity(intentH);
					((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
					((Activity) context).finish();
				}
				break;
			case R.id.sites:
				if (context.getClass().toString().contains("SitesActivity"))
					sMenu.toggleMenu();
				else {
					Intent intentH = new Intent(context, SitesActivity.class);
					intentH.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					context.startActivity(intentH);
					((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
					((Activity) context).finish();
				}
				break;
			// Stored login and extra tables are deleted and the location service is stopped before
			// the login screen opens and this one finishes.
			case R.id.logout:
				Transaction trans = new Transaction(context);
				trans.deleteLogin();
				trans.deleteFromExtraTables();
				context.stopService(new Intent(context, LocationUpdateService.class));
				Intent intent = new Intent(context, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				context.startActivity(intent);
				((Activity) context).finish();
				break;
			}
		}
	}

	public interface CallOnBackPressed {
		void callOnBackPressed();
	}

	/**
	 * Exit needs two presses within TIME_INTERVAL. For example, with a first press at 10000 ms, a
	 * press at 11500 passes 12000 > 11500 and exits, while a press at 12500 shows the toast again
	 * and restarts the window. Each non-exiting press also stores not_disp as false.
	 */
	public void backPressed() {
		if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
			super.onBackPressed();
		} else {
			Toast.makeText(getBaseContext(), "Tap back button in order to exit", Toast.LENGTH_SHORT).show();
			mBackPressed = System.currentTimeMillis();

			SharedPreferences prefs = getSharedPreferences("pref_notif", MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("not_disp", false);
			editor.commit();
		}
	}

	/**
	 * Asks for confirmation first. OK goes to the login screen with the slide-down animation and
	 * then dismisses the dialog, without finishing this activity.
	 */
	public void handleBackPressed() {
		DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				callOnBackPress(BaseActivity.this, LoginActivity.class);

				dialog.dismiss();
			}
		};

		UtilityDialog.openOK_CancelAlert(BaseActivity.this, okClickListener, "Exit Sign-Up Procedure?",
				getString(R.string.exit_installation_confirmation));

	}
}
