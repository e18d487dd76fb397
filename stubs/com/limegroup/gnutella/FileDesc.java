// Stand-in for the Gnutella core: a shared file with its index and SHA-1.
package com.limegroup.gnutella;

import java.io.*;

public class FileDesc {
	private File file;
	private int index;
	private String sha1;

	public FileDesc(File file, int index) throws Exception {
		this.file = file;
		this.index = index;
		this.sha1 = RouterService.sha1(file);
	}

	public String getPath() {
		return file.getAbsolutePath();
	}

	public File getFile() {
		return file;
	}

	public String getName() {
		return file.getName();
	}

	public int getIndex() {
		return index;
	}

	public long getSize() {
		return file.length();
	}

	public String getSha1() {
		return sha1;
	}
}
