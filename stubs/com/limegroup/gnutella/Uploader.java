// Stand-in for the Gnutella core: one upload, sent at no more than the connection speed times UPLOAD_SPEED %.
package com.limegroup.gnutella;

import com.limegroup.gnutella.settings.UploadSettings;

import java.io.*;
import java.net.*;

public class Uploader {
	public static final int UPLOADING = 1;
	public static final int BUSY = 2;
	public static final int COMPLETE = 3;
	public static final int NOTFOUND = 4;
	public static final int INTERRUPTED = 5;

	private Socket socket;
	private FileDesc fd;
	private int state;
	private Meter meter = new Meter();

	Uploader(Socket socket, FileDesc fd, int state) {
		this.socket = socket;
		this.fd = fd;
		this.state = state;
	}

	void upload() {
		try (InputStream file = new FileInputStream(fd.getFile())) {
			OutputStream out = socket.getOutputStream();
			RouterService.send(socket, "" + getFileSize());
			byte[] buf = new byte[1024];
			for (int n; (n = file.read(buf)) > 0;) {
				out.write(buf, 0, n);
				meter.add(n);
				// kbit/s times 125 is bytes/s
				long rate = SettingsManager.instance().getConnectionSpeed() * 125L
						* (Integer) UploadSettings.UPLOAD_SPEED.getValue() / 100;
				long wait = meter.getAmount() * 1000 / Math.max(1, rate) - meter.elapsed();
				if (wait > 0)
					Thread.sleep(wait);
			}
			state = COMPLETE;
		} catch (Exception ex) {
			state = INTERRUPTED;
		}
	}

	public void stop() {
		state = INTERRUPTED;
		try {
			socket.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Always null in this stub, unlike the Gnutella core, which gives the User-Agent header sent
	 * by the requesting client.
	 */
	public String getUserAgent() {
		return null;
	}

	public FileDesc getFileDesc() {
		return fd;
	}

	public String getHost() {
		return socket.getInetAddress().getHostAddress();
	}

	public int getIndex() {
		return fd.getIndex();
	}

	public String getFileName() {
		return fd.getName();
	}

	public int getState() {
		return state;
	}

	public long getAmountRequested() {
		return getFileSize();
	}

	public long getFileSize() {
		return fd.getFile().length();
	}

	public long getTotalAmountUploaded() {
		return meter.getAmount();
	}

	public boolean isBrowseHostEnabled() {
		return true;
	}

	/** The GET line does not carry the peer's listening port. */
	public int getGnutellaPort() {
		return 0;
	}

	public float getMeasuredBandwidth() {
		return meter.bandwidth();
	}

	public float getAverageBandwidth() {
		return meter.bandwidth();
	}
}
