package com.valrorio.amonrecorder;

/**
 * A socket the recorder listens on for AMON datagrams: protocol (udp) and port.
 */
public class AmonSocket {

	private final String protocol;
	private final int port;

	public AmonSocket(String protocol, int port) {
		this.protocol = protocol;
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return protocol + ":" + port;
	}
}
