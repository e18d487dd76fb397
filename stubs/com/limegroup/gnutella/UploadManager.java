// Stand-in for the Gnutella core: answers GET sockets and holds the running uploads.
package com.limegroup.gnutella;

import com.limegroup.gnutella.settings.UploadSettings;

import java.io.*;
import java.net.*;
import java.util.*;

public class UploadManager {
	private Vector uploads = new Vector();

	public Collection getUploads() {
		return new Vector(uploads);
	}

	boolean isFull() {
		return uploads.size() >= SettingsManager.instance().getMaxUploads();
	}

	void upload(Socket s, int index) throws IOException {
		ActivityCallback callback = RouterService.getCallback();
		Uploader u;
		synchronized (this) {
			int fromHost = 0;
			for (Iterator i = getUploads().iterator(); i.hasNext();)
				if (((Uploader) i.next()).getHost().equals(s.getInetAddress().getHostAddress()))
					fromHost++;
			FileDesc fd = RouterService.getFileManager().get(index);
			int state = Uploader.UPLOADING;
			if (isFull() || fromHost >= (Integer) UploadSettings.UPLOADS_PER_PERSON.getValue())
				state = Uploader.BUSY;
			else if (fd == null)
				state = Uploader.NOTFOUND;
			u = new Uploader(s, fd, state);
			if (state == Uploader.UPLOADING)
				uploads.add(u);
		}
		callback.addUpload(u);
		if (u.getState() != Uploader.UPLOADING) {
			// Refusals go back as a bare BUSY or NOTFOUND line in this stub, unlike the Gnutella
			// core, which answers upload requests over HTTP.
			RouterService.send(s, (u.getState() == Uploader.BUSY) ? "BUSY" : "NOTFOUND");
			return;
		}
		u.upload();
		uploads.remove(u);
		callback.uploaderStateChanged(u);
		callback.removeUpload(u);
	}
}
