// Stand-in for the Gnutella core: the settings, held in memory.
package com.limegroup.gnutella;

import java.io.*;

public class SettingsManager {
	private static SettingsManager instance = new SettingsManager();

	private int port = 6346;
	private int maxUploads = 4;
	/** In kbit/s. */
	private int connectionSpeed = 1000;
	private File saveDirectory = new File("Saved").getAbsoluteFile();
	private File incompleteDirectory = new File("Incomplete").getAbsoluteFile();
	private String directories = "";

	public static SettingsManager instance() {
		return instance;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getMaxUploads() {
		return maxUploads;
	}

	public void setMaxUploads(int maxUploads) {
		this.maxUploads = maxUploads;
	}

	public int getConnectionSpeed() {
		return connectionSpeed;
	}

	public void setConnectionSpeed(int connectionSpeed) {
		this.connectionSpeed = connectionSpeed;
	}

	public File getSaveDirectory() {
		return saveDirectory;
	}

	public void setSaveDirectory(File saveDirectory) {
		this.saveDirectory = saveDirectory;
	}

	public File getIncompleteDirectory() {
		return incompleteDirectory;
	}

	public void setIncompleteDirectory(File incompleteDirectory) {
		this.incompleteDirectory = incompleteDirectory;
	}

	public String[] getDirectories() {
		return directories.split(";");
	}

	public void setDirectoriesWithString(String directories) {
		this.directories = directories;
	}
}
