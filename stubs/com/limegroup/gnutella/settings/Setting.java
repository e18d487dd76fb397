// Stand-in for the Gnutella core: a setting held in memory.
package com.limegroup.gnutella.settings;

public class Setting {
	private Object value;

	Setting(Object value) {
		this.value = value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
