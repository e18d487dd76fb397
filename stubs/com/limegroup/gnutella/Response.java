// Stand-in for the Gnutella core: the file of a query result, read from its HIT line.
package com.limegroup.gnutella;

import com.limegroup.gnutella.xml.LimeXMLDocument;

import java.util.*;

public class Response {
	private String[] hit;
	private LimeXMLDocument document;

	public Response(String[] hit, LimeXMLDocument document) {
		this.hit = hit;
		this.document = document;
	}

	public long getIndex() {
		return Long.parseLong(hit[9]);
	}

	public long getSize() {
		return Long.parseLong(hit[10]);
	}

	public String getSha1() {
		return hit[11];
	}

	public String getName() {
		return hit[12];
	}

	public LimeXMLDocument getDocument() {
		return document;
	}

	public Set getUrns() {
		return Collections.singleton("urn:sha1:" + getSha1());
	}
}
