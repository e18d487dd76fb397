// Stand-in for the Gnutella core: the metadata of a result, field name to value.
package com.limegroup.gnutella.xml;

import java.util.*;

public class LimeXMLDocument {
	private Map fields;

	public LimeXMLDocument(Map fields) {
		this.fields = fields;
	}

	public String getValue(String field) {
		return (String) fields.get(field);
	}
}
