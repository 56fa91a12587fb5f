/*
 * Adapts a Retrofit callback to a RestCallback, passing each success or failure on together with
 * the service mode given at construction, so one listener can tell which request a result belongs
 * to.
 */
package net.renladex.lib.core;

import android.content.Context;

import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.UtilitySingleton;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RestProcess<T> implements Callback<T> {

    private final RestCallback restCallback;
    /**
     * Tag handed back with every result; it is fixed for the life of this object.
     */
    private final GlobalVariables.SERVICE_MODE serviceMode;
    private final UtilitySingleton utilitySingleton;

    private Context context;

    public RestProcess(Context context, RestCallback restCallback, GlobalVariables.SERVICE_MODE serviceMode) {
        this.restCallback = restCallback;
        this.serviceMode = serviceMode;
        this.context = context;
        utilitySingleton = UtilitySingleton.getInstance(this.context);
    }

    @Override
    public void success(T t, Response response) {
        // With no listener set, the response is dropped.
        if (restCallback != null) {
            restCallback.onSuccess(t, response, serviceMode);
        }
    }

    @Override
    public void failure(RetrofitError retrofitError) {

        if(retrofitError.getKind() == RetrofitError.Kind.NETWORK){

        }

        if (restCallback != null) {
            restCallback.onFailure(retrofitError, serviceMode);
        }
    }


}
