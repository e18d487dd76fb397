// Stand-in for the Gnutella core: the upload settings; UPLOAD_SPEED is a percent of the connection speed.
package com.limegroup.gnutella.settings;

public class UploadSettings {
	public static final Setting UPLOADS_PER_PERSON = new Setting(2);
	public static final Setting UPLOAD_SPEED = new Setting(100);
}
