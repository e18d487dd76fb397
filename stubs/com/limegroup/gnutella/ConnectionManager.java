// Stand-in for the Gnutella core: the open peer connections.
package com.limegroup.gnutella;

import java.io.*;
import java.net.*;
import java.util.*;

public class ConnectionManager {
	private Vector connections = new Vector();
	private int keepAlive;

	void add(ManagedConnection c) {
		connections.add(c);
	}

	void remove(ManagedConnection c) {
		connections.remove(c);
	}

	public List getConnections() {
		return new Vector(connections);
	}

	public int getNumConnections() {
		return connections.size();
	}

	public int getNumInitializedConnections() {
		return count(false);
	}

	public int getNumInitializedClientConnections() {
		return count(true);
	}

	private int count(boolean leaves) {
		int n = 0;
		for (Iterator i = getConnections().iterator(); i.hasNext();)
			if (((ManagedConnection) i.next()).isSupernodeClientConnection() == leaves)
				n++;
		return n;
	}

	public int getKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(int keepAlive) {
		this.keepAlive = keepAlive;
		fill();
	}

	/** Connects to the hosts of -Dhosts=host:port,... until keepAlive are open. */
	synchronized void fill() {
		// Hosts come only from the hosts system property, each tried once per call; the core's
		// ConnectionManager gets its hosts from its host catcher.
		String[] hosts = System.getProperty("hosts", "").split(",");
		for (int i = 0; i < hosts.length && connections.size() < keepAlive; i++) {
			try {
				String[] hp = hosts[i].split(":");
				Socket s = new Socket(hp[0], Integer.parseInt(hp[1]));
				InputStream in = RouterService.open(s, RouterService.hello());
				new Thread(new ManagedConnection(s, in, RouterService.readLine(in).split("\t"))).start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	void send(String line) {
		for (Iterator i = getConnections().iterator(); i.hasNext();) {
			try {
				((ManagedConnection) i.next()).send(line);
			} catch (IOException ex) {
			}
		}
	}
}
