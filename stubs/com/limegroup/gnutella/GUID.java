// Stand-in for the Gnutella core: a 16-byte identifier, 32 hex digits.
package com.limegroup.gnutella;

import java.util.*;

public class GUID {
	private byte[] bytes;

	public GUID(byte[] bytes) {
		this.bytes = bytes;
	}

	public String toString() {
		return HexFormat.of().formatHex(bytes);
	}
}
