// Stand-in for the Gnutella core: a download on its own thread; GETs the file from each source in turn, checks
// its SHA-1 and moves it into the save directory.
package com.limegroup.gnutella.downloader;

import com.limegroup.gnutella.Downloader;
import com.limegroup.gnutella.GUID;
import com.limegroup.gnutella.Meter;
import com.limegroup.gnutella.RemoteFileDesc;
import com.limegroup.gnutella.RouterService;
import com.limegroup.gnutella.SettingsManager;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

public class ManagedDownloader implements Downloader, Runnable {
	public static final int CONNECTING = 0;
	public static final int DOWNLOADING = 1;
	public static final int BUSY = 2;
	public static final int COMPLETE = 3;
	public static final int ABORTED = 4;
	public static final int WAITING_FOR_SOURCES = 5;

	private static Vector requeried = new Vector();

	private String name;
	private String sha1;
	private String requeryGuid;
	private Vector sources = new Vector();
	private int state = CONNECTING;
	private boolean stopped;
	private boolean retry;
	private int busy;
	private int contentLength = -1;
	private Socket socket;
	private File fragment;
	private Meter meter = new Meter();

	public ManagedDownloader(String name, String sha1, RemoteFileDesc[] rfds) {
		this.name = new File(name).getName();
		this.sha1 = sha1;
		sources.addAll(Arrays.asList(rfds));
		RouterService.getCallback().addDownload(this);
		new Thread(this).start();
	}

	public void run() {
		while (!stopped && state != COMPLETE) {
			busy = 0;
			// Sources are tried one at a time in this stub, unlike the Gnutella core, which swarms
			// one download over several hosts at once.
			for (Iterator i = new Vector(sources).iterator(); i.hasNext() && !stopped && state != COMPLETE;)
				tryDownload((RemoteFileDesc) i.next());
			synchronized (this) {
				try {
					if (!stopped && state != COMPLETE && !retry) {
						state = (busy > 0) ? BUSY : WAITING_FOR_SOURCES;
						wait();
					}
				} catch (InterruptedException ex) {
				}
				retry = false;
			}
		}
		if (stopped)
			state = ABORTED;
		requeried.remove(this);
		RouterService.getCallback().removeDownload(this);
	}

	private void tryDownload(RemoteFileDesc rfd) {
		try (Socket s = new Socket(rfd.getHostname(), rfd.getPort())) {
			socket = s;
			state = CONNECTING;
			InputStream in = RouterService.open(s, "GET\t" + rfd.getIndex());
			String answer = RouterService.readLine(in);
			if ("BUSY".equals(answer)) {
				busy++;
				return;
			}
			contentLength = Integer.parseInt(answer);
			meter = new Meter();
			state = DOWNLOADING;
			File incomplete = SettingsManager.instance().getIncompleteDirectory();
			incomplete.mkdirs();
			fragment = new File(incomplete, name);
			// Each attempt rewrites the fragment from its start, unlike the Gnutella core, which
			// resumes an incomplete file from where it stopped.
			try (OutputStream out = new FileOutputStream(fragment)) {
				byte[] buf = new byte[8192];
				for (int n; meter.getAmount() < contentLength && (n = in.read(buf)) > 0; meter.add(n))
					out.write(buf, 0, n);
			}
			if (meter.getAmount() < contentLength)
				return;
			if (!RouterService.sha1(fragment).equalsIgnoreCase(sha1)) {
				RouterService.getCallback().promptAboutCorruptDownload(this);
				if (!fragment.exists()) {
					sources.remove(rfd);
					return;
				}
			}
			File save = SettingsManager.instance().getSaveDirectory();
			save.mkdirs();
			Files.move(fragment.toPath(), new File(save, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			state = COMPLETE;
		} catch (Exception ex) {
			System.err.println(ex);
		}
	}

	public synchronized void resume() {
		retry = true;
		notifyAll();
	}

	public synchronized void stop() {
		stopped = true;
		try {
			socket.close();
		} catch (Exception ex) {
		}
		notifyAll();
	}

	public void discardCorruptDownload(boolean delete) {
		if (delete)
			fragment.delete();
	}

	public synchronized void sendRequery() {
		if (!requeried.contains(this))
			requeried.add(this);
		requeryGuid = new GUID(RouterService.queryWithString2(name)).toString();
	}

	/** Whether a download requeried with the GUID; it takes a source with its SHA-1. */
	public static boolean takeSource(String guid, RemoteFileDesc rfd) {
		for (Iterator i = new Vector(requeried).iterator(); i.hasNext();)
			if (((ManagedDownloader) i.next()).take(guid, rfd))
				return true;
		return false;
	}

	private synchronized boolean take(String guid, RemoteFileDesc rfd) {
		if (!guid.equals(requeryGuid))
			return false;
		if (rfd.getSha1().equalsIgnoreCase(sha1)) {
			sources.add(rfd);
			resume();
		}
		return true;
	}

	public String getFileName() {
		return name;
	}

	public int getState() {
		return state;
	}

	public int getContentLength() {
		return contentLength;
	}

	public int getAmountRead() {
		return (int) meter.getAmount();
	}

	public File getDownloadFragment() {
		return fragment;
	}

	public float getMeasuredBandwidth() {
		return meter.bandwidth();
	}

	public float getAverageBandwidth() {
		return meter.bandwidth();
	}

	/** The protocol has no remote queue. */
	public String getQueuePosition() {
		return "0";
	}

	public Iterator getHosts() {
		return new Vector(sources).iterator();
	}

	public int numberOfDownloaders() {
		return (state == DOWNLOADING) ? 1 : 0;
	}

	public int numberOfThreads() {
		return (state == COMPLETE || state == ABORTED) ? 0 : 1;
	}

	public int numberOfBusy() {
		return busy;
	}

	public int numberOfFiles() {
		return sources.size();
	}

	/**
	 * Always 0 in this stub, unlike the Gnutella core, where a host can hold a request in a remote
	 * queue.
	 */
	public int numberOfQueued() {
		return 0;
	}
}
