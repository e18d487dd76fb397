// Stand-in for the Gnutella core: a host and port.
package com.limegroup.gnutella;

public class Endpoint {
	private String hostname;
	private int port;

	public Endpoint(String hostname, int port) {
		this.hostname = hostname;
		this.port = port;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}
}
