// Stand-in for the Gnutella core: the peer that sent a query result, read from its HIT line.
package com.limegroup.gnutella.search;

import java.util.*;

public class HostData {
	private String[] hit;

	public HostData(String[] hit) {
		this.hit = hit;
	}

	public byte[] getMessageGUID() {
		return HexFormat.of().parseHex(hit[1]);
	}

	public String getIP() {
		return hit[2];
	}

	public int getPort() {
		return Integer.parseInt(hit[3]);
	}

	public byte[] getClientGUID() {
		return HexFormat.of().parseHex(hit[4]);
	}

	public int getSpeed() {
		return Integer.parseInt(hit[5]);
	}

	public int getQuality() {
		return Integer.parseInt(hit[6]);
	}

	public boolean isMeasuredSpeed() {
		return Boolean.parseBoolean(hit[7]);
	}

	public boolean isBrowseHostEnabled() {
		return Boolean.parseBoolean(hit[8]);
	}

	public boolean isChatEnabled() {
		return false;
	}
}
