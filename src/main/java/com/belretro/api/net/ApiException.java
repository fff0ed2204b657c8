/*
 * Runtime exception that carries a numeric error code with description, debug text and URL
 * alongside the usual message. It is built in one of three ways: Gson fills it from a JSON error
 * body, the caller passes every field, or it wraps a cause. When it wraps a cause, I/O failures
 * are given client codes in the 20000 range. toString renders the code, description and message,
 * and getURI turns the url field into a URI when it can.
 */
package com.belretro.api.net;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.conn.ConnectTimeoutException;

@SuppressWarnings("serial")
public class ApiException extends RuntimeException {
	
	static final long serialVersionUID = 1435264151392907213L;
	
	/**
	 * Uncaught exceptions, for logging purposes
	 */
	public static final int API_UNTRAPPED = 99999;
	/**
	 * A general system message to be displayed to the user.
	 */
	public static final int API_SYSTEM_MESSAGE = 10000;
	/**
	 * issued from mog Web API
	 */
	public static final int API_NO_SUCH_RESOURCE                 = 10001;
	public static final int API_ACCESS_DENIED                    = 10002;
	public static final int API_AUTH_ERROR                       = 10003;

	public static final int API_TOKEN_MISSING                    = 10004;
	public static final int API_TOKEN_INVALID                    = 10005;
	public static final int API_KEY_MISSING                      = 10006;
	public static final int API_KEY_INVALID                      = 10007;
	public static final int API_DEVICE_ID_MISSING                = 10008;
	public static final int API_RESOURCE_ALREADY_EXISTS          = 10009;
	public static final int API_CLIENT_VERSION_MISSING           = 10010;
	public static final int API_CLIENT_VERSION_INVALID           = 10011;
	public static final int API_CLIENT_VERSION_UPGRADE_REQUIRED  = 10012;

	public static final int API_TOKEN_EXPIRED                    = 10013;
	public static final int API_LIMIT_EXCEEDED                   = 10014;
	public static final int API_PARAM_INVALID                    = 10015;
	public static final int API_PARAM_MISSING                    = 10016;
	public static final int API_LINKCODE_INVALID                 = 10017;
	public static final int API_LINKCODE_PENDING                 = 10018;
	
	public static final int API_NOT_LINKED                       = 10100;
	public static final int API_SUBSCRIPTION_PAST_DUE            = 10101;
	public static final int API_SUBSCRIPTION_EXPIRED             = 10102;
	public static final int API_NO_SUBSCRIPTION                  = 10103; 
	public static final int API_SUBSCRIPTION_UPGRADE_REQUIRED    = 10104;
	public static final int API_DEVICE_ALREADY_REGISTERED        = 10105;
	public static final int API_REGISTRATION_REQUIRED            = 10106;
	public static final int API_NO_MEDIA_NET_ID                  = 10107;
	/**
	 * Codes are not contiguous by group: this one sits among the 10000s while its neighbours are
	 * in the 10100s, so match against the constants rather than numeric ranges.
	 */
	public static final int API_CHANGE_REGION                    = 10022;
	public static final int API_STREAM_CONTENTION                = 10200;
	public static final int API_STREAM_RIGHTS_UNAVAILABLE        = 10201;
	public static final int API_ASSET_UNAVAILABLE                = 10202;
	public static final int API_MALFORMED_INPUT                  = 10080;
	
	/**
	 * Error codes greater than 20000 are reserved for the Client SDK
	 */
	public static final int CLIENT_SOCKET_TIMEOUT                = 20001;
	public static final int CLIENT_CONNECTION_TIMEOUT            = 20002;
	public static final int CLIENT_GENERIC_IO_EXCEPTION          = 20003;
	
	/**
	 * Stays 0 when the String constructors are used, when a wrapped cause is not an IOException,
	 * or when parsed JSON has no code member.
	 */
	public int code;
	public String description;
	public String debug;
	public String url;
	
	/**
	 * Gson matches JSON member names to these public fields (code, description, debug, url), so a
	 * body must use exactly those names for them to be filled.
	 */
	public static ApiException fromJSON(Reader r) {
		return new Gson().fromJson(r, ApiException.class);
	}
	
	public static ApiException fromJSON(JsonObject jr) {
		return new Gson().fromJson(jr, ApiException.class);
	}
	
	public ApiException(String desc) {
		super(desc);
	}
	
	/**
	 * The message and the description are kept apart: msg becomes getMessage(), while des is
	 * stored only in the description field.
	 */
	public ApiException(int code, String des, String msg, String debug, String url) {
		super(msg);
		this.code = code;
		this.description = des;
		this.debug = debug;
		this.url = url;
	}
	
	public ApiException(String desc, Throwable cause) {
		super(desc, cause);
	}
	
	/**
	 * Both timeout types are IOException subclasses, so they must be tested before the generic
	 * IOException branch or every timeout would get CLIENT_GENERIC_IO_EXCEPTION.
	 */
	public ApiException(Throwable cause) {
		super(cause);
		if ( cause instanceof SocketTimeoutException ) code = CLIENT_SOCKET_TIMEOUT; 
		else if ( cause instanceof ConnectTimeoutException ) code = CLIENT_CONNECTION_TIMEOUT; 
		else if ( cause instanceof IOException ) code = CLIENT_GENERIC_IO_EXCEPTION;
	}
	
	public String toString() {
		// With code 10005, description "bad token" and no message this gives
		// "<MogApiError:10005:bad token:null>".
		return String.format("<MogApiError:%s:%s:%s>", code, description, getMessage());
	}
	
	/**
	 * Returns null both when url is null and when it cannot be parsed; a parse failure is only
	 * printed, never thrown.
	 */
	public URI getURI() {
		try {
			if (url!=null)return new URI(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

}
