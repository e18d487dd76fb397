// Stand-in for the Gnutella core: a peer connection, see ManagedConnection.
package com.limegroup.gnutella;

public abstract class Connection {
	public abstract String getOrigHost();

	public abstract void close();
}
