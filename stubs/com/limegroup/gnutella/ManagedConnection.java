// Stand-in for the Gnutella core: a peer connection after the two CONNECT lines; answers QUERY lines with HITs
// and passes received HITs on.
package com.limegroup.gnutella;

import com.limegroup.gnutella.settings.UltrapeerSettings;

import java.io.*;
import java.net.*;
import java.util.*;

public class ManagedConnection extends Connection implements Runnable {
	private Socket socket;
	private InputStream in;
	private String[] peer;
	private boolean ultrapeer = !(Boolean) UltrapeerSettings.DISABLE_ULTRAPEER_MODE.getValue();

	/** peer is the peer's CONNECT line, split on tabs. */
	ManagedConnection(Socket socket, InputStream in, String[] peer) {
		this.socket = socket;
		this.in = in;
		this.peer = peer;
		RouterService.getConnectionManager().add(this);
	}

	public void run() {
		ActivityCallback callback = RouterService.getCallback();
		callback.connectionInitializing(this);
		callback.connectionInitialized(this);
		try {
			for (String line; (line = RouterService.readLine(in)) != null;) {
				String[] f = line.split("\t", -1);
				if (f[0].equals("QUERY"))
					for (Iterator i = RouterService.getFileManager().query(f[2]).iterator(); i.hasNext();)
						send(RouterService.hit(f[1], (FileDesc) i.next(), socket));
				if (f[0].equals("HIT"))
					RouterService.hit(f);
			}
		} catch (Exception ex) {
		}
		close();
		RouterService.getConnectionManager().remove(this);
		callback.connectionClosed(this);
	}

	synchronized void send(String line) throws IOException {
		RouterService.send(socket, line);
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException ex) {
		}
	}

	public String getOrigHost() {
		return socket.getInetAddress().getHostAddress();
	}

	public int getOrigPort() {
		return Integer.parseInt(peer[1]);
	}

	public int getNumFiles() {
		return Integer.parseInt(peer[3]);
	}

	public String getUserAgent() {
		return (peer.length > 4) ? peer[4] : null;
	}

	/** The peer is an ultrapeer. */
	public boolean isSupernodeConnection() {
		return Boolean.parseBoolean(peer[2]);
	}

	/** This node is a leaf of the peer. */
	public boolean isClientSupernodeConnection() {
		return isSupernodeConnection() && !ultrapeer;
	}

	/** The peer is a leaf of this node. */
	public boolean isSupernodeClientConnection() {
		return ultrapeer && !isSupernodeConnection();
	}

	public boolean isTempConnection() {
		return false;
	}
}
