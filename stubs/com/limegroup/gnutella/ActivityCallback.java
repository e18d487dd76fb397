// Stand-in for the Gnutella core: the callbacks that it calls.
package com.limegroup.gnutella;

import com.limegroup.gnutella.search.HostData;

import java.io.*;
import java.util.*;

public interface ActivityCallback {
	void connectionInitializing(Connection c);

	void connectionInitialized(Connection c);

	void connectionClosed(Connection c);

	void handleQueryResult(HostData data, Response response, List metadata);

	void addDownload(Downloader d);

	void removeDownload(Downloader d);

	void addUpload(Uploader u);

	void removeUpload(Uploader u);

	void uploaderStateChanged(Uploader u);

	void browseHostFailed(GUID guid);

	void addSharedDirectory(File directory, File parent);

	void addSharedFile(FileDesc fileDesc, File parent);

	void clearSharedFiles();

	void fileManagerLoaded();

	void promptAboutCorruptDownload(Downloader d);
}
