// Stand-in for the Gnutella core: the shared files and name searches.
package com.limegroup.gnutella;

import java.io.*;
import java.util.*;

public class FileManager {
	private Vector files = new Vector();

	/**
	 * Scans on the calling thread and ignores its argument; the core's loadSettings returns at
	 * once and loads on a thread of its own.
	 */
	public synchronized void loadSettings(boolean ignored) {
		files = new Vector();
		RouterService.getCallback().clearSharedFiles();
		String[] dirs = SettingsManager.instance().getDirectories();
		for (int i = 0; i < dirs.length; i++)
			scan(new File(dirs[i]), null);
		RouterService.getCallback().fileManagerLoaded();
	}

	private void scan(File dir, File parent) {
		File[] list = dir.listFiles();
		if (list == null)
			return;
		Arrays.sort(list);
		RouterService.getCallback().addSharedDirectory(dir, parent);
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory()) {
				scan(list[i], dir);
				continue;
			}
			try {
				FileDesc fd = new FileDesc(list[i], files.size());
				files.add(fd);
				RouterService.getCallback().addSharedFile(fd, dir);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public int getNumFiles() {
		return files.size();
	}

	public FileDesc get(int index) {
		Vector f = files;
		return (index >= 0 && index < f.size()) ? (FileDesc) f.get(index) : null;
	}

	/** The files whose names hold every word of the text, in any case; all of them for null. */
	public Vector query(String text) {
		Vector result = new Vector();
		for (Iterator i = new Vector(files).iterator(); i.hasNext();) {
			FileDesc fd = (FileDesc) i.next();
			String name = fd.getName().toLowerCase();
			boolean match = true;
			if (text != null) {
				String[] words = text.toLowerCase().split("\\s+");
				for (int w = 0; w < words.length; w++)
					match = match && name.contains(words[w]);
			}
			if (match)
				result.add(fd);
		}
		return result;
	}
}
