/*
 * Retrofit callback that shows an optional progress HUD when it is constructed, dismisses it when
 * the call ends either way, logs the outcome, and then passes the result to a RestCallback. The
 * SERVICE_MODE given at construction is passed back with each result, so one listener can tell
 * several requests apart. Network failures are rebuilt so that the error's text names every cause.
 */
package net.renladex.lib.core;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.gson.GsonBuilder;

import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.ProgressHUD;
import net.rallalia.mobi.utils.UtilitySingleton;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyCallback<T> implements Callback<T> {

	private static String defaultMessage = "Loading";
	private RestCallback restCallback;
	private View v;
	private Context mContext;
	private ProgressHUD mProgressHUD;
	private GlobalVariables.SERVICE_MODE mode;

	/**
	 * The HUD starts as soon as the callback is built, so it should be created just before the
	 * request is sent. A null or empty loadingMessage falls back to "Loading".
	 */
	public MyCallback(Context context, RestCallback restCallback, boolean showLoading, View v, String loadingMessage, GlobalVariables.SERVICE_MODE mode) {
		this.restCallback = restCallback;
		this.mContext = context;
		this.mode = mode;
		if (v != null) {
			this.v = v;
			v.setClickable(true);
		}
		if (showLoading) {
			String message = defaultMessage;
			if (loadingMessage != null && !loadingMessage.equals(""))
				message = loadingMessage;
			StartProgress(message);
		}
	}

	/**
	 * This variant has no RestCallback, so success and failure only stop the progress and log.
	 */
	public MyCallback(Context context, boolean showLoading, View v) {
		this.mContext = context;
		mProgressHUD = new ProgressHUD(mContext);
		if (v != null) {
			this.v = v;
			v.setClickable(true);
		}
		if (showLoading) {
			StartProgress(defaultMessage);
		}
	}

	public MyCallback(Context context, RestCallback restCallback, boolean showLoading, View v, GlobalVariables.SERVICE_MODE mode) {
		this(context, restCallback, showLoading, v, defaultMessage, mode);
		if (v != null) {
			this.v = v;
			v.setClickable(true);
		}

	}

	@Override
	public void failure(RetrofitError error) {
		StopProgress();
		if (error.getKind() == RetrofitError.Kind.NETWORK) {
			// The screens tell network failures apart by the exception class names in the error's
			// text, which Retrofit leaves out; the error handed on names each cause in turn.
			String causes = "";
			for (Throwable cause = error.getCause(); cause != null; cause = cause.getCause()) {
				causes += cause + " ";
			}
			error = RetrofitError.networkError(error.getUrl(), new IOException(causes.trim(), error.getCause()));
		}
		ShowLogErr(error);
		if (restCallback != null) {
			restCallback.onFailure(error, mode);
		}
	}

	@Override

	public void success(T model, Response response) {
		StopProgress();
		ShowLog(model, response);
		// Results are passed on only when the status equals HTTP_STATUS_OK and the body parsed to
		// a non-null model. For any other status the listener gets neither onSuccess nor
		// onFailure.
		if (restCallback != null && GlobalVariables.HTTP_STATUS_OK == response.getStatus() && model != null) {
			restCallback.onSuccess(model, response, mode);
		}
	}

	/**
	 * Both texts are cut to their first 60 characters when longer than 61, so 61 characters are
	 * logged whole and 62 become 60. The model is logged instead when the body text is "null". Any
	 * exception, such as one from a null body, is logged under ParseErr instead of being thrown.
	 */
	private void ShowLog(T model, Response response) {
		try {

			String body = UtilitySingleton.getInstance(mContext).getResponse(response);
			String modelStr = new GsonBuilder().setPrettyPrinting().create().toJson(model);
			if (modelStr != null && modelStr.length() > 61) {
				modelStr = modelStr.substring(0, 60);
			}
			if (body != null && body.length() > 61) {
				body = body.substring(0, 60);
			}
			Log.d("HTTPRest", "URL==> " + response.getUrl());
			Log.d("HTTPRest", "ShowLog: " + (body.equalsIgnoreCase("null") ? ("Model==> " + modelStr) : ("Body==> " + body)));
		} catch (Exception e) {
			Log.e("ParseErr", "ShowLog: " + e.getMessage());
		}
	}

	private void ShowLogErr(RetrofitError e) {
		try {
			String status = "";
			if (e.getResponse() != null)
				status = e.getResponse().getStatus() + ", reason : " + e.getResponse().getReason();
			Log.e("HTTPRest", "ShowLogErr:" + "Error kind:" + e.getKind() + ", url: " + e.getUrl() + ", status : " + status);
		} catch (Exception er) {
			Log.e("ParseErr", "ShowLogErr: " + er.getMessage());
		}
	}

	/**
	 * Replaces the stored HUD; if showing fails, the exception is ignored and no progress appears.
	 */
	public void StartProgress(String message) {
		try {
			mProgressHUD = ProgressHUD.show(mContext, message, true, false, null);
		} catch (Exception e) {
		}
	}

	public void StopProgress() {
		try {
			if (mProgressHUD != null && mProgressHUD.isShowing()) {
				mProgressHUD.dismiss();
			}
		} catch (Exception e) {
		}
	}

}
