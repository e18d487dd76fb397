// Stand-in for the Gnutella core: a file on a peer, as a download's source.
package com.limegroup.gnutella;

import com.limegroup.gnutella.xml.LimeXMLDocument;

import java.util.*;

public class RemoteFileDesc extends Endpoint {
	private long index;
	private String fileName;
	private Set urns;

	/**
	 * Keeps only host, port, index, name and urns; the core's RemoteFileDesc keeps every argument.
	 */
	public RemoteFileDesc(String host, int port, long index, String fileName, int size, byte[] clientGUID,
			int speed, boolean chatEnabled, int quality, boolean browseHostEnabled, LimeXMLDocument document,
			Set urns) {
		super(host, port);
		this.index = index;
		this.fileName = fileName;
		this.urns = urns;
	}

	public long getIndex() {
		return index;
	}

	public String getFileName() {
		return fileName;
	}

	public String getSha1() {
		return ((String) urns.iterator().next()).substring(9);
	}
}
