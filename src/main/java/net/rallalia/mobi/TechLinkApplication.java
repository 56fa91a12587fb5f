/*
 * Keeps a process-wide handle to the Application and lazily builds the one shared Retrofit
 * RestAdapter. onCreate stores the instance and the application context before anything else can
 * read them. Every request through the adapter reads the CustomHeader singleton when it is sent,
 * so callers must set the authorization value on it before each call. The application also owns
 * one AlarmManager, created on the first startAlarm.
 */
package net.rallalia.mobi;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.services.AlarmManager;
import net.rallalia.mobi.utils.UtilitySingleton;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class TechLinkApplication extends Application {
	
	private static TechLinkApplication instance;

    public static TechLinkApplication getInstance() {
        return instance;
    }
    @Override
    public void onCreate() {
        super.onCreate(); 
        instance = this;
        initSingletons();
    }
    private RestAdapter restAdapter;
    private RestService service;
	private Dialog mDialog;
    public static Context appContext;
    AlarmManager mAlarmManager;
    public void startAlarm()
    {
        // The manager is created lazily here, so a stopAlarm before any startAlarm reaches a null
        // field; stopAlarm catches and prints that NullPointerException.
        if(mAlarmManager==null)
        mAlarmManager = new AlarmManager();
        mAlarmManager.startAlarm(getApplicationContext());
    }
    public void stopAlarm()
    {
        try{
            mAlarmManager.stopAlarm(getApplicationContext());
        }catch(NullPointerException ex){
            ex.printStackTrace();
        }
    }
  
    protected void initSingletons()
    {
        UtilitySingleton.getInstance(getApplicationContext());
        appContext=this.getApplicationContext();
    }
    public RestAdapter getRestAdapter() {
    	// setRestAdaptor assigns the field, so only the first call builds an adapter and later
    	// calls reuse it.
    	return (restAdapter == null) ? setRestAdaptor() : restAdapter;
    }
    public RestAdapter setRestAdaptor()
    {
    	RequestInterceptor requestInterceptor = new RequestInterceptor() {
    	    @Override
    	    public void intercept(RequestFacade request) {
    	    	
                CustomHeader.header = CustomHeader.getInstance();

    	    	request.addHeader("X-Authorization", CustomHeader.header.getxAuthorization());
                
                String ifModifiedSince = CustomHeader.header.getIfModifiedSince();
    	    	// If-Modified-Since is added only when the shared header holds a non-empty value;
    	    	// X-Authorization is always added.
    	    	if(ifModifiedSince != null && !ifModifiedSince.equals(""))
    	    		request.addHeader("If-Modified-Since", ifModifiedSince);
    	    }
    	};
    	// The endpoint comes from the techlink.endpoint system property, with the built-in default
    	// used when that property is unset.
    	restAdapter = new RestAdapter.Builder()
        .setEndpoint(System.getProperty("techlink.endpoint", "https://portal.backend.example"))
        .setRequestInterceptor(requestInterceptor)
        .setLogLevel(RestAdapter.LogLevel.BASIC)
        .setClient(new OkClient(new OkHttpClient()))
        .build();
    	return restAdapter;
    }
}
