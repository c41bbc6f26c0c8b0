package com.valrorio.central;

import java.util.Properties;

import stubs.CentralApiGateway;

/**
 * The Central API gateway stand-in on an ephemeral loopback port, trusted through stubs/trust.p12.
 */
public class CentralApiStandIn {
	static {
		System.setProperty("javax.net.ssl.trustStore", "stubs/trust.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	public final CentralApiGateway gateway;
	private final Properties info = new Properties();

	public CentralApiStandIn() throws Exception {
		info.setProperty("client_id", "airrecorder");
		info.setProperty("client_secret", "s3cret");
		info.setProperty("access_token", "initial");
		info.setProperty("refresh_token", "rt-initial");
		gateway = new CentralApiGateway(0, info, "stubs/stubs.p12");
		info.setProperty("central_apigw", "127.0.0.1:" + gateway.port());
		info.setProperty("central_sso", "127.0.0.1:" + gateway.port());
	}

	/** A fresh copy of the API file's keys, as Main reads them. */
	public Properties info() {
		Properties copy = new Properties();
		copy.putAll(info);
		return copy;
	}
}
