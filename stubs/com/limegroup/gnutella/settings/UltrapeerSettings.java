// Stand-in for the Gnutella core: the ultrapeer setting.
package com.limegroup.gnutella.settings;

public class UltrapeerSettings {
	public static final Setting DISABLE_ULTRAPEER_MODE = new Setting(Boolean.FALSE);
}
