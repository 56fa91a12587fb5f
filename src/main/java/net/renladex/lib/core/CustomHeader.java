/*
 * Process-wide holder for the values used to build request headers: token, HTTP method, URI,
 * parameter, an authorization value and an If-Modified-Since value. The single instance is created
 * when the class loads and every accessor synchronizes on it, so all callers share one set of
 * fields. A caller sets the method, URI and parameter for a request, then builds its signature
 * from them with a fresh timestamp.
 */
package net.renladex.lib.core;

import android.util.Log;

import java.util.concurrent.TimeUnit;

public class CustomHeader {
	public static volatile CustomHeader header = null;
	public String token;
	private String timestamp;
	private String signature;
	public String method;
	private String uri;
	private String parameter;
	private String ifModifiedSince;
	private String xAuthorization;

	private CustomHeader() {
	}

	static {
		header = new CustomHeader();
	}

	public static CustomHeader getInstance() {
		return header;
	}

	/**
	 * Maps a missing token to an empty string, so signatures never contain the text "null" for it.
	 */
	public synchronized String getToken() {
		return token == null ? "" : token;
	}

	public synchronized void setToken(String token) {
		this.token = token;
	}

	/**
	 * Computed fresh on each call as whole epoch seconds, for example 1234567 ms gives "1234"; the
	 * value stored by setTimestamp is not used here.
	 */
	public synchronized String getTimestamp() {
		return String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
	}

	public synchronized void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Joins method, token, timestamp, URI and parameter with colons. getParameter turns null into
	 * "", so with no parameter set the result ends in a bare colon, e.g. "GET:tok:1234:/sites:".
	 */
	public synchronized String getSignature(String timestamp) {
		if (getParameter() == null)
			signature = getMethod() + ":" + getToken() + ":" + timestamp + ":" + getUri();
		else
			signature = getMethod() + ":" + getToken() + ":" + timestamp + ":" + getUri() + ":" + getParameter();
		return signature;
	}

	public synchronized void setSignature(String signature) {
		this.signature = signature;
	}

	public synchronized String getMethod() {
		return method;
	}

	public synchronized void setMethod(String method) {
		this.method = method;
	}

	public synchronized String getUri() {
		return uri;
	}

	public synchronized void setUri(String uri) {
		this.uri = uri;
	}

	public synchronized String getParameter() {
		return parameter == null ? "" : parameter;
	}

	public synchronized void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public synchronized String getxAuthorization() {
		return xAuthorization;
	}

	/**
	 * A new authorization value resets ifModifiedSince to empty, so an earlier conditional value
	 * is not sent with the new credentials.
	 */
	public synchronized void setxAuthorization(String xAuthorization) {
		ifModifiedSince = "";
		this.xAuthorization = xAuthorization;
	}

	public synchronized String getIfModifiedSince() {
		if (ifModifiedSince == null) {
			ifModifiedSince = "";
		}
		return ifModifiedSince;
	}

	public synchronized void setIfModifiedSince(String ifModifiedSince) {
		Log.i("HTTPRest", "uri: " + uri + ", ifModifiedSince: " + ifModifiedSince);
		this.ifModifiedSince = ifModifiedSince;
	}
}
