// Stand-in for the Gnutella core: what is asked of a download.
package com.limegroup.gnutella;

public interface Downloader {
	void resume();

	void stop();

	void discardCorruptDownload(boolean delete);
}
