/*
 * Loads a Java properties source and exposes its entries under fixed keys, then copies them onto a
 * RestAdapter in setup. host, api_key, username and password are required: their getters throw
 * RuntimeException when the key is absent. The other getters return null or false. setup reads
 * host and api_key, so it throws if either is missing.
 */
package com.belretro.api.net;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigLoader {

	private Properties properties = new Properties();
	
	public ConfigLoader(String filename) throws FileNotFoundException, IOException {
		this(new FileInputStream(filename));
	}
	
	public ConfigLoader(InputStream input) throws IOException {
		properties.load(input);
	}
	
	public String getHost() {
		String host = properties.getProperty("host");
		if (host==null) throw new RuntimeException("host property Not Found");
		return host;
	}
	public String getApiKey() {
		String apiKey = properties.getProperty("api_key");
		if ( apiKey == null ) throw new RuntimeException("api_key propperty Not Found");
		return apiKey;
	}
	public String getUserName() {
		String username = properties.getProperty("username");
		if ( username == null ) throw new RuntimeException("username propperty Not Found");
		return username;	
	}
	public String getUserPassword() {
		String password = properties.getProperty("password");
		if ( password == null ) throw new RuntimeException("password propperty Not Found");
		return password;	
	}
	
	public boolean getSSLNoCertVerify() {
		 String param = properties.getProperty("sslnocertverify");
		 // Only the exact lowercase string "true" enables this; "TRUE", "yes" or a missing key all
		 // give false.
		 return "true".equals(param) ? true : false;
	}
	
	public String getAuthHeader(){
		return properties.getProperty("authHeader");
	}
	
	public String getDeviceID(){
		return properties.getProperty("device_id");
	}
	
	public String getClientVersion(){
		return properties.getProperty("client_version");
	}
	
	public boolean getVerbose() {
		String param = properties.getProperty("verbose");
		return "true".equals(param);
	}
	
	/**
	 * The host is written before api_key is read, so a missing api_key throws after the adapter's
	 * host has already changed. sslValidateCert is only ever cleared here, never set back to true.
	 * The auth header and client version may be passed through as null.
	 */
	public void setup(RestAdapter clientSession) {
		clientSession.setApiHost(this.getHost());
		clientSession.setApiKey(this.getApiKey());
		clientSession.verbose = this.getVerbose();
		if (this.getSSLNoCertVerify()) {
			clientSession.sslValidateCert = false;
		}
		clientSession.setAuthHeader(this.getAuthHeader());
		clientSession.setClientVersion(this.getClientVersion());
	}
}
