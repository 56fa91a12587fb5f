/*
 * Collects an installer's skill levels from seventeen interval seek bars and posts them to the
 * server as one step of an application. onCreate looks up the bars, gives each the same five
 * labels and a listener that stores the bar's progress plus one in a matching int field and shows
 * that number in one shared toast. Tapping the action-bar image runs postApplicationData. That
 * method builds id:level pairs from every nonzero field through getSkillData, loads the user ID
 * and token from the local Transaction store, fills and signs the static CustomHeader, and sends
 * the request. onSuccess reads the "step" in the reply and opens WorkDocumentsActivity when it is
 * "docs".
 */
package net.rallalia.mobi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.customviews.SeekbarWithIntervals;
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
 * Implements RestCallback and passes itself into MyCallback, so the server's reply to this
 * screen's request comes back to onSuccess or onFailure tagged with a SERVICE_MODE.
 */
public class InstallerSkillActivity extends BaseActivity implements RestCallback {

    /**
     * One toast shared by all seventeen listeners. Each new value cancels the previous toast, so
     * dragging a bar shows only the latest number instead of queueing one toast per step.
     */
    private Toast mToast = null;

    SeekbarWithIntervals seekbar3G,seekbarFiber,seekbarCCTV,seekbarCAT,seekbarT1,seekbarVOIP,seekbarWiFi,seekbarVOIP_PBX,seekbar_vsat,seekbar_wimaxt,
            seekbar_mob_vsat,seekbar_net_eq,seekbar_sma_tv,seekbar_tvro,seekbar_rout_conf,seekbar_ac_el,seekbar_digisign;

    /**
     * Holds each bar's progress plus one once that bar has been moved, and 0 until its listener
     * first fires; getSkillData treats 0 as a skill not selected. The names do not always match
     * the bar fields: seekbarPBXValue belongs to seekbarVOIP_PBX.
     */
    int seekbar3GValue,seekbarFiberValue,seekbarCATValue,seekbarT1Value,seekbarVOIPValue,seekbarPBXValue,
            seekbarWiFiValue,seekbar_vsatvalue,seekbar_wimaxtvalue,seekbar_ac_elvalue,
            seekbar_net_eqvalue,seekbar_sma_tvvalue,seekbar_tvrovalue,seekbar_rout_confvalue,seekbarCCTVValue,
            seekbar_mob_vsatvalue,seekbar_digisignvalue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, including those inside
        // initializeSeekbars.
        setContentView(R.layout.activity_installer_skill);
        setupCustomActionBar(this, WorkDocumentsActivity.class, ToolsAgreementActivity.class);
        View progressView = findViewById(R.id.include_progress);
        ProgressBar simpleProgressBar = (ProgressBar) progressView.findViewById(R.id.progressBar);
        // The bar and its label both show a fixed 68 but are written separately, so changing one
        // means changing the other.
        simpleProgressBar.setProgress(68);
        TextView textView = (TextView) progressView.findViewById(R.id.textView_progress);
        textView.setText("68%");
        // Builds the bars, labels and listeners in one chain: initializeSeekbars calls
        // setSeekbarWithIntervals, which in turn calls getSeekbarValues.
        initializeSeekbars();
        // Tapping this action-bar image is the only place postApplicationData is called, so it is
        // the only way the selected skills leave this screen.
        imageActionSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postApplicationData();
            }
        });

    }

    /**
     * Looks up all seventeen bars before setting their labels. The lookup has to come first
     * because setSeekbarWithIntervals and getSeekbarValues dereference every field, and a bar left
     * null would throw there.
     */
    private void  initializeSeekbars(){

        seekbar3G = (SeekbarWithIntervals) findViewById(R.id.seekbarWithIntervals3g);
        seekbarCAT = (SeekbarWithIntervals) findViewById(R.id.seekbarWithIntervalscat);
        seekbarCCTV = (SeekbarWithIntervals) findViewById(R.id.seekbarWithIntervalscctv);
        seekbarFiber = (SeekbarWithIntervals) findViewById(R.id.seekbarWithIntervalsfiber);
        seekbarT1 = (SeekbarWithIntervals) findViewById(R.id.seekbarWithIntervalst1);
        seekbarVOIP = (SeekbarWithIntervals) findViewById(R.id.seekbarWithIntervalsvoip);
        seekbarVOIP_PBX = (SeekbarWithIntervals) findViewById(R.id.seekbarWithIntervalsvoip_pbx);
        seekbarWiFi = (SeekbarWithIntervals) findViewById(R.id.seekbarWithIntervalswifi);

        seekbar_digisign = (SeekbarWithIntervals) findViewById(R.id.seekbar_digisign);
        seekbar_mob_vsat = (SeekbarWithIntervals) findViewById(R.id.seekbar_mob_vsat);
        seekbar_rout_conf = (SeekbarWithIntervals) findViewById(R.id.seekbar_rout_conf);
        seekbar_vsat = (SeekbarWithIntervals) findViewById(R.id.seekbar_vsat);
        seekbar_wimaxt = (SeekbarWithIntervals) findViewById(R.id.seekbar_wimaxt);
        seekbar_ac_el = (SeekbarWithIntervals) findViewById(R.id.seekbar_ac_el);
        seekbar_net_eq = (SeekbarWithIntervals) findViewById(R.id.seekbar_net_eq);
        seekbar_sma_tv = (SeekbarWithIntervals) findViewById(R.id.seekbar_sma_tv);
        seekbar_tvro = (SeekbarWithIntervals) findViewById(R.id.seekbar_tvro);

        setSeekbarWithIntervals();

    }

    /**
     * Returns a new list of the labels "1" to "5" on each call. The list is an anonymous ArrayList
     * subclass whose initializer block adds the labels.
     */
    private List<String> getIntervals(){

        List<String> intervals = new ArrayList<String>(){{

            add("1");
            add("2");
            add("3");
            add("4");
            add("5");

        }};

        return intervals;

    }

    /**
     * Passes one list instance to every bar so all of them show the same five labels, then
     * attaches the listeners.
     */
    private void setSeekbarWithIntervals(){

        List<String> seekbarIntervals = getIntervals();

        seekbar3G.setIntervals(seekbarIntervals);
        seekbarFiber.setIntervals(seekbarIntervals);
        seekbarCCTV.setIntervals(seekbarIntervals);
        seekbarT1.setIntervals(seekbarIntervals);

        seekbarVOIP_PBX.setIntervals(seekbarIntervals);
        seekbarWiFi.setIntervals(seekbarIntervals);
        seekbarCAT.setIntervals(seekbarIntervals);
        seekbarVOIP.setIntervals(seekbarIntervals);

        seekbar_digisign.setIntervals(seekbarIntervals);
        seekbar_mob_vsat.setIntervals(seekbarIntervals);
        seekbar_rout_conf.setIntervals(seekbarIntervals);
        seekbar_vsat.setIntervals(seekbarIntervals);
        seekbar_wimaxt.setIntervals(seekbarIntervals);
        seekbar_ac_el.setIntervals(seekbarIntervals);
        seekbar_net_eq.setIntervals(seekbarIntervals);
        seekbar_sma_tv.setIntervals(seekbarIntervals);
        seekbar_tvro.setIntervals(seekbarIntervals);

        getSeekbarValues();

    }

    /**
     * Despite its name, this reads no values; it attaches one listener to each bar. Every listener
     * ignores touch start and stop. On each progress change, whether it comes from the user or
     * from code, the listener stores progress plus one in that bar's own field and shows the
     * number in the shared toast.
     */
    private void getSeekbarValues(){
        seekbarCAT.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Adding one means progress 0 stores 1 and progress 4 stores 5. A bar that has
                // been touched therefore never holds 0, so once moved it is always sent, even if
                // dragged back to the start.
                seekbarCATValue = progress+1;

                // Cancels the previous toast before making a new one; without this, each step of a
                // drag would queue its own toast and they would keep appearing after the drag
                // ends.
                if( mToast!=null ) mToast.cancel();
                mToast = Toast.makeText(InstallerSkillActivity.this,  seekbarCATValue+"" , Toast.LENGTH_SHORT);
                mToast.show();
            }
        });

        seekbar3G.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // getSkillData sends this field under id "1".
                seekbar3GValue = progress+1;


                if( mToast!=null ) mToast.cancel();
                mToast = Toast.makeText(InstallerSkillActivity.this,  seekbar3GValue+"", Toast.LENGTH_SHORT);
                mToast.show();
            }
        });

        seekbarCCTV.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Sent by getSkillData under id "24".
                seekbarCCTVValue = progress+1;

                if( mToast!=null ) mToast.cancel();
                mToast = Toast.makeText(InstallerSkillActivity.this,  seekbarCCTVValue+"", Toast.LENGTH_SHORT);
                mToast.show();
            }
        });

        seekbarWiFi.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Sent under id "13".
                seekbarWiFiValue = progress+1;

                if( mToast!=null ) mToast.cancel();
                mToast = Toast.makeText(InstallerSkillActivity.this,  seekbarWiFiValue+"" , Toast.LENGTH_SHORT);
                mToast.show();
            }
        });

        seekbarFiber.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Sent under id "25".
                seekbarFiberValue = progress+1;

                if( mToast!=null ) mToast.cancel();
                mToast = Toast.makeText(InstallerSkillActivity.this,  seekbarFiberValue+"" , Toast.LENGTH_SHORT);
                mToast.show();
            }
        });

        seekbarVOIP_PBX.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The VOIP_PBX bar writes to seekbarPBXValue, which is sent under id "26"; keep
                // this pairing intact if fields are renamed.
                seekbarPBXValue = progress+1;

                if( mToast!=null ) mToast.cancel();
                mToast = Toast.makeText(InstallerSkillActivity.this,  seekbarPBXValue+"" , Toast.LENGTH_SHORT);
                mToast.show();
            }
        });

        seekbarVOIP.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Sent under id "12".
                seekbarVOIPValue = progress+1;

                if( mToast!=null ) mToast.cancel();
                mToast = Toast.makeText(InstallerSkillActivity.this,  seekbarVOIPValue+"" , Toast.LENGTH_SHORT);
                mToast.show();
            }
        });


        seekbarT1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Sent under id "11".
                seekbarT1Value = progress+1;

                if( mToast!=null ) mToast.cancel();
                mToast = Toast.makeText(InstallerSkillActivity.this,  seekbarT1Value+"" , Toast.LENGTH_SHORT);
                mToast.show();
            }
        });

        seekbar_digisign.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Sent under id "2".
                seekbar_digisignvalue = progress+1;

                if( mToast!=null ) mToast.cancel();
                mToast = Toast.makeText(InstallerSkillActivity.this,  seekbar_digisignvalue+"" , Toast.LENGTH_SHORT);
                mToast.show();
            }
        });



        seekbar_mob_vsat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Sent under id "9".
                seekbar_mob_vsatvalue = progress+1;

                if( mToast!=null ) mToast.cancel();
                mToast = Toast.makeText(InstallerSkillActivity.this,  seekbar_mob_vsatvalue+"" , Toast.LENGTH_SHORT);
                mToast.show();
            }
        });

        seekbar_rout_conf.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Sent under id "10".
                seekbar_rout_confvalue = progress+1;

                if( mToast!=null ) mToast.cancel();
                mToast = Toast.makeText(InstallerSkillActivity.this,  seekbar_rout_confvalue+"" , Toast.LENGTH_SHORT);
                mToast.show();
            }
        });


        seekbar_vsat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Sent under id "6".
                seekbar_vsatvalue = progress+1;

                if( mToast!=null ) mToast.cancel();
                mToast = Toast.makeText(InstallerSkillActivity.this,  seekbar_vsatvalue+"" , Toast.LENGTH_SHORT);
                mToast.show();
            }
        });

        seekbar_wimaxt.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Sent under id "7".
                seekbar_wimaxtvalue = progress+1;

                if( mToast!=null ) mToast.cancel();
                mToast = Toast.makeText(InstallerSkillActivity.this,  seekbar_wimaxtvalue+"" , Toast.LENGTH_SHORT);
                mToast.show();
            }
        });



        seekbar_ac_el.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Sent under id "20".
                seekbar_ac_elvalue = progress+1;

                if( mToast!=null ) mToast.cancel();
                mToast = Toast.makeText(InstallerSkillActivity.this,  seekbar_ac_elvalue+"" , Toast.LENGTH_SHORT);
                mToast.show();
            }
        });



        seekbar_net_eq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Sent under id "3".
                seekbar_net_eqvalue = progress+1;

                if( mToast!=null ) mToast.cancel();
                mToast = Toast.makeText(InstallerSkillActivity.this,  seekbar_net_eqvalue+"" , Toast.LENGTH_SHORT);
                mToast.show();
            }
        });


        seekbar_sma_tv.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Sent under id "4".
                seekbar_sma_tvvalue = progress+1;

                if( mToast!=null ) mToast.cancel();
                mToast = Toast.makeText(InstallerSkillActivity.this,  seekbar_sma_tvvalue+"" , Toast.LENGTH_SHORT);
                mToast.show();
            }
        });


        seekbar_tvro.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Sent under id "5", the last of the seventeen fields that getSkillData and
                // checkNotNull test.
                seekbar_tvrovalue = progress+1;

                if( mToast!=null ) mToast.cancel();
                mToast = Toast.makeText(InstallerSkillActivity.this,  seekbar_tvrovalue+"" , Toast.LENGTH_SHORT);
                mToast.show();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the default back handling is replaced by the inherited
        // handleBackPressed.
        handleBackPressed();
    }

    @Override
    public void onFailure(RetrofitError error, GlobalVariables.SERVICE_MODE serviceMode) {

    }

    /**
     * Handles the reply to the request from postApplicationData, whose callback is tagged
     * POST_APPLICATION; the switch has no branch for any other mode.
     */
    @Override
    public void onSuccess(Object model, Response response, GlobalVariables.SERVICE_MODE serviceMode) {
        switch (serviceMode){
            case POST_APPLICATION:
                try{
                    // Reads the raw body through UtilitySingleton and expects a JSON object
                    // holding a "data" object with a "step" string. A missing key or malformed
                    // JSON throws and lands in the catch below, so the user stays on this screen.
                    String jsonData = UtilitySingleton.getInstance(InstallerSkillActivity.this)
                            .getResponse(response);
                    JSONObject jsonObject = new JSONObject(jsonData);
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    String step = dataObject.getString("step");
                    // Only the step "docs" moves on; any other value changes nothing on screen.
                    // For example, {"data":{"step":"docs"}} opens WorkDocumentsActivity.
                    if(step.equals("docs")){
                        Intent intent = new Intent(this,WorkDocumentsActivity.class);
                        // The no-animation flag suppresses the default transition, so the
                        // slide_in_up and stay pair given to overridePendingTransition is the
                        // animation used.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_up,
                                R.anim.stay);
                    }

                }
                catch (Exception e){
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Returns true when any skill field is nonzero, that is, when at least one bar has been moved.
     * When every field is zero, it shows "Select at least one skill" and returns false. Every
     * field must appear in this condition; otherwise a form where only that bar was moved would be
     * treated as empty.
     */
    private boolean checkNotNull(){
        boolean hasValue=false;

        if(seekbar3GValue==0 && seekbarPBXValue==0 && seekbarCCTVValue==0 && seekbarCATValue==0 &&
                seekbarFiberValue==0 && seekbarT1Value==0 && seekbarWiFiValue==0 && seekbarVOIPValue==0
                && seekbar_digisignvalue==0 && seekbar_mob_vsatvalue==0 && seekbar_rout_confvalue==0 && seekbar_vsatvalue==0 && seekbar_wimaxtvalue==0
                && seekbar_ac_elvalue==0 && seekbar_net_eqvalue ==0 && seekbar_sma_tvvalue==0 && seekbar_tvrovalue==0 ){
            hasValue=false;
            Toast.makeText(this,"Select at least one skill", Toast.LENGTH_SHORT).show();
        }
        else{
            hasValue=true;
        }
        return hasValue;
    }

    /**
     * Builds the skills parameter as comma-separated id:level pairs, or returns an empty string
     * when checkNotNull fails. The pairs follow the fixed order of the checks below, not the order
     * the bars were moved in.
     */
    private String getSkillData(){
        String skills="";
        if(checkNotNull()){
            StringBuffer sb = new StringBuffer();
            // Each block appends "id:level," only for a bar whose field is nonzero. For example,
            // 3G at 2 and CAT at 4 give "1:2,8:4," before the trailing comma is removed.
            if(seekbar3GValue!=0) {
                sb.append("1" + ":" + seekbar3GValue);
                sb.append(',');
            }
            if(seekbarPBXValue!=0) {
                sb.append("26" + ":" + seekbarPBXValue);
                sb.append(',');
            }
            if(seekbarCCTVValue!=0) {
                sb.append("24" + ":" + seekbarCCTVValue);
                sb.append(',');
            }
            if(seekbarCATValue!=0) {
                sb.append("8" + ":" + seekbarCATValue);
                sb.append(',');
            }
            if(seekbarFiberValue!=0) {
                sb.append("25" + ":" + seekbarFiberValue);
                sb.append(',');
            }
            if(seekbarT1Value!=0) {
                sb.append("11" + ":" + seekbarT1Value);
                sb.append(',');
            }
            if(seekbarWiFiValue!=0) {
                sb.append("13" + ":" + seekbarWiFiValue);
                sb.append(',');
            }
            if(seekbarVOIPValue!=0) {
                sb.append("12" + ":" + seekbarVOIPValue);
                sb.append(',');
            }
            if(seekbar_digisignvalue!=0) {
                sb.append("2" + ":" + seekbar_digisignvalue);
                sb.append(',');
            }
            if(seekbar_mob_vsatvalue!=0) {
                sb.append("9" + ":" + seekbar_mob_vsatvalue);
                sb.append(',');
            }
            if(seekbar_rout_confvalue!=0) {
                sb.append("10" + ":" + seekbar_rout_confvalue);
                sb.append(',');
            }
            if(seekbar_vsatvalue!=0) {
                sb.append("6" + ":" + seekbar_vsatvalue);
                sb.append(',');
            }
            if(seekbar_wimaxtvalue!=0) {
                sb.append("7" + ":" + seekbar_wimaxtvalue);
                sb.append(',');
            }
            if(seekbar_ac_elvalue!=0) {
                sb.append("20" + ":" + seekbar_ac_elvalue);
                sb.append(',');
            }
            if(seekbar_net_eqvalue!=0) {
                sb.append("3" + ":" + seekbar_net_eqvalue);
                sb.append(',');
            }
            if(seekbar_sma_tvvalue!=0) {
                sb.append("4" + ":" + seekbar_sma_tvvalue);
                sb.append(',');
            }
            if(seekbar_tvrovalue!=0) {
                sb.append("5" + ":" + seekbar_tvrovalue);
                sb.append(',');
            }
            // Drops the final comma, so the example becomes "1:2,8:4". Because checkNotNull
            // passed, at least one block ran and the buffer is not empty here.
            if (sb.length() > 0) {

                sb.deleteCharAt(sb.length()-1);

            }
            // The result holds only digits, colons and commas, so trim leaves it unchanged.
            skills=sb.toString().trim();
        }
        return skills;
    }

    /**
     * Flow: build the skills string, load the user ID and token from the local Transaction store,
     * fill and sign CustomHeader, then post with a callback that routes the reply to onSuccess.
     */
    private void postApplicationData(){
        String skills = getSkillData();
        // No bar was moved: getSkillData has shown the toast and nothing is sent.
        if (skills.isEmpty()) {
            return;
        }
        String userID="";
        String tokenKey="";
        // Uses the stored login response when it is non-empty. Otherwise it falls back to the
        // stored user info, where the token sits one level deeper under getToken().getToken().
        Transaction trans = new Transaction(this);
        String jsonFromLoginDB = trans.getLoginResponse();
        if(jsonFromLoginDB.length() >0){
            Gson gson = new Gson();
            PostAuthTokenModel postAuthTokenModel = gson.fromJson(jsonFromLoginDB, PostAuthTokenModel.class);
            userID = String.valueOf(postAuthTokenModel.getData().getUserId());
            tokenKey= postAuthTokenModel.getData().getToken();
        }
        else{
            String userInfoResponse = trans.getUserInfoData();
            Gson gson = new Gson();
            UserModel userModel = gson.fromJson(userInfoResponse, UserModel.class);
            userID = String.valueOf(userModel.getData().getUserId());
            tokenKey= userModel.getData().getToken().getToken();
        }
        // CustomHeader.header is a static field, so the values set below are seen by any later
        // code that reads it.
        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setToken(tokenKey);
        CustomHeader.header.setMethod("POST");
        // For example, user ID 42 gives the URI /api/1/application/42.
        String uri= "/api/1/application/"+userID;
        CustomHeader.header.setUri(uri);
        // The parameter that goes into the header is "skills=" plus the same string later passed
        // to postApplicationDataSkills, for example skills=1:2,8:4.
        String parameter="skills="+skills;
        LogUtils.v("USER",parameter);
        CustomHeader.header.setParameter(parameter);
        // The token, method, URI and parameter are all set on the header before the timestamp and
        // signature are taken from it.
        String timeStamp= CustomHeader.header.getTimestamp();
        LogUtils.v("USER",timeStamp);
        String signature= CustomHeader.header.getSignature(timeStamp);
        // The header's signature string is hashed with MD5. The authorization value is
        // token:timestamp:hash, built with the same timestamp that was passed to getSignature.
        signature= ConvertStringToMD5.getMd5Hash(signature);
        String  authorization = CustomHeader.header.getToken()+":"+timeStamp+":"+ signature;
        CustomHeader.header.setxAuthorization(authorization);
        // The callback carries POST_APPLICATION, the mode that onSuccess switches on, so the reply
        // reaches that case.
        getRestAdaptor().create(RestService.class)
                .postApplicationDataSkills(userID, skills, new MyCallback<Response>(this, this,
                        true, null, "Loading...", GlobalVariables.SERVICE_MODE.POST_APPLICATION));
    }
}
