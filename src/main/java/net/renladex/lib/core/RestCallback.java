/*
 * Listener passed to MyCallback; both methods get back the SERVICE_MODE that was given for the
 * request.
 */
package net.renladex.lib.core;

import net.rallalia.mobi.utils.GlobalVariables;

import retrofit.RetrofitError;
import retrofit.client.Response;

public interface RestCallback<T> { 
    public void onSuccess(T model, Response response, GlobalVariables.SERVICE_MODE mode);
    public void onFailure(RetrofitError error, GlobalVariables.SERVICE_MODE mode);
}
