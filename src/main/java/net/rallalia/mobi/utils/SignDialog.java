/*
 * Runs the technician sign-on and sign-off flow for a work order shown in WorkOrderDetailActivity,
 * whose static fields supply the work order, site, permissions and call number. showSignDialog
 * reads the current sign status and shows one of three things: a sign-on dialog, a sign-off dialog
 * with three outcome radio buttons, or, when the needed permission is off, the phone dialer.
 * Accepting flips the shared isSignOn flag and calls back into the activity. For the trip-required
 * and parts-needed outcomes it instead shows a second dialog that offers a call. The radio
 * listener and the accept handler share the static mSelectedDialog, so the choice made in the
 * dialog holds until Accept is pressed.
 */
package net.rallalia.mobi.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melnykov.fab.FloatingActionButton;

import net.renladex.lib.core.BaseActivity;
import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.model.SiteModel;

public class SignDialog {

    /**
     * Kept statically so the accept handler can pass a context to showCallDialog.
     */
    private static Context mContext;
    /**
     * Overwritten from checkSignStatus on every showSignDialog call, then flipped on Accept to
     * choose between sign-on and sign-off handling.
     */
    private static boolean isSignOn = false;
    public static boolean allow_tech_sign_on;
    public static boolean allow_tech_sign_off;
    public static String techlink_call_number;

    /**
     * The button whose icon and color briefly switch to the done state after a sign-off.
     */
    FloatingActionButton floatingActionButton;
    /**
     * The sign-off choices; the accept handler switches on them.
     */
    private static final int COMPLETED = 0;
    private static final int TRIP_REQUIRED = 1;
    private static final int PARTS_NEEDED = 2;

    /**
     * Holds -1 until the first showSignDialog. Each call resets it to COMPLETED, so pressing
     * Accept without touching a radio button signs off as completed.
     */
    private static int mSelectedDialog = -1;

    /**
     * context must be a WorkOrderDetailActivity, and it is also used as a BaseActivity for the
     * site lookup; the casts below fail otherwise.
     */
    public void showSignDialog(final Context context, FloatingActionButton floatingActionButton) {
        mContext = context;
        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mSelectedDialog = COMPLETED;
        this.floatingActionButton = floatingActionButton;

        String workOrderId = WorkOrderDetailActivity.workOrderId;
        String siteId = WorkOrderDetailActivity.siteId;

        WorkOrderDetailActivity wo_activity = ((WorkOrderDetailActivity) context);

        isSignOn = wo_activity.checkSignStatus(workOrderId);
        allow_tech_sign_on = WorkOrderDetailActivity.allow_tech_sign_on;
        allow_tech_sign_off = WorkOrderDetailActivity.allow_tech_sign_off;
        techlink_call_number = WorkOrderDetailActivity.techlink_call_number;

        // When set, no dialog is shown and only the dialer may open.
        boolean hideDialog = false;

        if (!isSignOn) {
            if (allow_tech_sign_on) {
                dialog.setContentView(R.layout.inflate_dialog_signon_site);
                TextView textview_signon_to_site_desc = (TextView) dialog.findViewById(R.id.textview_signon_to_site_desc);

                SiteModel.Datum siteData = ((BaseActivity)context).getSiteInfo(siteId);

                String companyInfo = "";
                if (siteData != null)
                    companyInfo = siteData.getCompany();

                // The layout's description text serves as the format string, taking the company
                // name and then the work order id. companyInfo stays empty when no site is found.
                String message  = String.format(textview_signon_to_site_desc.getText().toString(), companyInfo, workOrderId);

                textview_signon_to_site_desc.setText(message);

            } else {
                hideDialog = true;

                try {
                    // ACTION_DIAL only opens the dialer with the number filled in. A null or empty
                    // number does nothing, and a failure to start the dialer shows a toast.
                    if (techlink_call_number != null && techlink_call_number.length()>0) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + techlink_call_number));
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    UtilitySingleton.getInstance(context).ShowToast("Phone not valid", context);
                }
            }
        } else {
            if (allow_tech_sign_off) {

                dialog.setContentView(R.layout.inflate_dialog_signoff_site);

                RadioButton radComp = (RadioButton) dialog.findViewById(R.id.radBtn_complete);
                // All three buttons share the static listener, which records the chosen outcome in
                // mSelectedDialog.
                radComp.setOnClickListener(listener);

                RadioButton radTripRequired = (RadioButton) dialog.findViewById(R.id.radBtn_trip_required);
                radTripRequired.setOnClickListener(listener);

                RadioButton radPartsNeeded = (RadioButton) dialog.findViewById(R.id.radBtn_parts_needed);
                radPartsNeeded.setOnClickListener(listener);
            } else {
                hideDialog = true;
                try {
                    if (techlink_call_number != null && techlink_call_number.length()>0) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" +techlink_call_number));
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    UtilitySingleton.getInstance(context).ShowToast("Phone not valid", context);
                }
            }
        }

        if (!hideDialog) {
            TextView tvCancel = (TextView) dialog.findViewById(R.id.textview_cancel);
            TextView tvAccept = (TextView) dialog.findViewById(R.id.textview_accept);

            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            tvAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is flipped first, so true here means a new sign-on and false means
                    // a sign-off.
                    isSignOn = !isSignOn;

                    dialog.dismiss();

                    if (isSignOn) {
                        ((WorkOrderDetailActivity) context).getSignOn();
                    } else {
                        switch (mSelectedDialog) {
                            case COMPLETED:
                                ((WorkOrderDetailActivity) context).getSignOff();
                                break;
                            case TRIP_REQUIRED:
                                // Trip-required and parts-needed end with an offer to call instead
                                // of a call to getSignOff.
                                showCallDialog(mContext, mContext.getResources().getString(R.string.return_trip_required_detail));
                                break;
                            case PARTS_NEEDED:
                                showCallDialog(mContext, mContext.getResources().getString(R.string.parts_needed_detail));
                                break;
                        }

                        // after selection made to show "DONE" before going back to SIGN ON.
                        floatingActionButton.setImageResource(R.mipmap.ic_done);
                        floatingActionButton.setColorNormal(context.getResources().getColor(android.R.color.holo_green_dark));

                        // The Handler binds to the looper of the thread running this click. The
                        // reset 2000 ms later runs there and restores the sign-on icon and the
                        // blue color.
                        Handler handler = new Handler();

                        handler.postDelayed(new Runnable() {
                            public void run() {
                                floatingActionButton.setImageResource(R.mipmap.ic_sign_on);
                                floatingActionButton.setColorNormal(context.getResources().getColor(R.color.actionbar_blue));
                            }
                        }, 2000);

                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Static and shared by every sign-off dialog. A view id not listed leaves the choice
     * unchanged.
     */
    static View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.radBtn_complete:
                    mSelectedDialog = COMPLETED;
                    break;
                case R.id.radBtn_trip_required:
                    mSelectedDialog = TRIP_REQUIRED;
                    break;
                case R.id.radBtn_parts_needed:
                    mSelectedDialog = PARTS_NEEDED;
                    break;
            }
        }
    };

    /**
     * Shows a message with Cancel and Call buttons. Call opens the dialer with
     * GlobalVariables.TECH_PHONE_CALL, and a toast appears if starting the dialer throws.
     */
    private static void showCallDialog(final Context context, String dialogText) {
        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.inflate_dialog_call_techlink);

        TextView tvCancel = (TextView) dialog.findViewById(R.id.textview_canceldialog);
        TextView tvCall = (TextView) dialog.findViewById(R.id.textview_call);
        TextView tvdialog = (TextView) dialog.findViewById(R.id.textview_dialog);
        tvdialog.setText(dialogText);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + GlobalVariables.TECH_PHONE_CALL));
                    context.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(context, "Sorry! This device does not support phone calls", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }
}
