/*
 * Receives callbacks from the core and prints each event as one line on standard output: the event
 * number first, then fields joined by kSep. It also holds the public static collections that
 * AqDispatcher indexes into. responses gets one entry per printed query result, downloads one per
 * added downloader, queries one GUID string per query sent by the dispatcher, and hosts maps IP
 * plus port to a client GUID. The callbacks filter connections and results before calling
 * signalEvent. signalEvent is synchronized, so lines from different threads are printed one at a
 * time, and nothing is printed while shouldSignalEvents is false.
 */
import com.limegroup.gnutella.ActivityCallback;
import com.limegroup.gnutella.Connection;
import com.limegroup.gnutella.ConnectionManager;
import com.limegroup.gnutella.Downloader;
import com.limegroup.gnutella.Endpoint;
import com.limegroup.gnutella.FileDesc;
import com.limegroup.gnutella.GUID;
import com.limegroup.gnutella.ManagedConnection;
import com.limegroup.gnutella.RemoteFileDesc;
import com.limegroup.gnutella.Response;
import com.limegroup.gnutella.RouterService;
import com.limegroup.gnutella.Uploader;
import com.limegroup.gnutella.downloader.ManagedDownloader;
import com.limegroup.gnutella.search.HostData;
import com.limegroup.gnutella.security.User;
import com.limegroup.gnutella.xml.LimeXMLDocument;

import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Generates events for Acquisition, written as lines to standard output.
 */
public class AqEventHandler implements ActivityCallback {

	/**
	 * While false, signalEvent returns before printing and before a query result is stored, so
	 * responseIds do not advance.
	 */
	public static boolean shouldSignalEvents = true;

	/**
	 * The string used to separate data fields in the event lines.
	 */
	public static final String kSep = "<aq/>";

	/**
	 * These numbers form the first field of every line. They are not declared in numeric order;
	 * for example, ConnectionsUpdated is 14.
	 */
	public static final int kLWEventConnectionInitialized = 1;
	public static final int kLWEventConnectionClosed = 2;
	public static final int kLWEventUpdateConnectionStats = 3;
	public static final int kLWEventConnectionsUpdated = 14;
	public static final int kLWEventQueryResult = 5;
	public static final int kLWEventAddUpload = 6;
	public static final int kLWEventRemoveUpload = 7;
	public static final int kLWEventUpdateUploadStats = 8;
	public static final int kLWEventUploadsUpdated = 12;
	public static final int kLWEventAddDownload = 9;
	public static final int kLWEventRemoveDownload = 10;
	public static final int kLWEventUpdateDownloadStats = 11;
	public static final int kLWEventDownloadsUpdated = 13;

	public static final int kLWEventAddSharedFile = 15;
	public static final int kLWEventAddSharedDirectory = 16;

	/**
	 * Writes a line to standard output. Each 'line' comprises the event type
	 * and event-related data, with the data fields separated by the separator
	 * string above.
	 */
	public static synchronized void signalEvent(int type, Object data) {
		signalEvent(type, data, null, null);
	}

	/**
	 * The meaning of the data arguments depends on type. Query results pass HostData, Response and
	 * a metadata List; every other type reads only data1. A type that matches no case prints
	 * nothing.
	 */
	public static synchronized void signalEvent(int type, Object data1,
			Object data2, Object data3) {

		if (!shouldSignalEvents)
			return;

		PrintStream out = System.out;

		switch (type) {

		case kLWEventQueryResult:
			HostData hd = (HostData) data1;
			Response r = (Response) data2;
			List metaData = (List) data3;
			int quality = hd.getQuality();
			String type2 = null;
			int bitrate = 0;
			String artist = null;
			String album = null;
			String year = null;

			// Negative quality prints as 0.
			if (quality < 0)
				quality = 0;

			// A quality of 3 is raised to 4 when the speed is measured and above 2000. For
			// example, quality 3 with a measured speed of 2500 prints 4, and with an unmeasured
			// speed it stays 3.
			if ((quality == 3) && (hd.getSpeed() > 2000)
					&& (hd.isMeasuredSpeed()))
				quality = 4;

			String guidstr = new GUID(hd.getMessageGUID()).toString();
			// searchId is -1 when the result's message GUID was never added to queries.
			int searchId = AqEventHandler.queries.indexOf(guidstr);

			// The stored descriptor keeps the raw quality from the host data rather than the
			// adjusted value, and the size is narrowed to int.
			RemoteFileDesc rfd = new RemoteFileDesc(hd.getIP(), hd.getPort(), r
					.getIndex(), r.getName(), (int) r.getSize(), hd
					.getClientGUID(), hd.getSpeed(), hd.isChatEnabled(), hd
					.getQuality(), hd.isBrowseHostEnabled(), r.getDocument(),
					r.getUrns());

			AqEventHandler.responses.add(rfd);
			// responseId is the new descriptor's index, the number the dispatcher's download
			// command takes back.
			int responseId = AqEventHandler.responses.size() - 1;

			// Only the first metadata document is read. An unparsable bitrate becomes 0.
			if ((metaData != null) && (metaData.size() > 0)) {
				LimeXMLDocument document = (LimeXMLDocument) metaData.get(0);
				String tmp = document.getValue("audios__audio__bitrate__");
				if (tmp != null)
					try {
						bitrate = Integer.parseInt(tmp);
					} catch (Exception ex) {
						bitrate = 0;
					}
				artist = document.getValue("audios__audio__artist__");
				album = document.getValue("audios__audio__album__");
				year = document.getValue("audios__audio__year__");
			}

			// Bitrates above 1000 are printed as 0.
			if (bitrate > 1000) {
				bitrate = 0;
			}

			if (artist == null)
				artist = "";
			if (album == null)
				album = "";
			if (year == null)
				year = "";

			GUID clientGUID = new GUID(hd.getClientGUID());
			int browseEnabled = 0;
			if (hd.isBrowseHostEnabled())
				browseEnabled = 0x1;

			// Once a key is stored, later results from the same IP and port keep the first client
			// GUID.
			String hostString = hd.getIP() + hd.getPort();
			if (!AqEventHandler.hosts.containsKey(hostString)) {
				AqEventHandler.hosts.put(hostString, clientGUID);
			}

			// The field order is fixed for the reader, which splits on kSep. type2 is never
			// assigned, so its field always prints as null.
			out.println(type + kSep + searchId + kSep + hd.getIP() + kSep
					+ hd.getPort() + kSep + type2 + kSep + quality + kSep
					+ hd.getSpeed() + kSep + r.getIndex() + kSep + r.getSize()
					+ kSep + clean(r.getName()) + kSep + r.getSha1() + kSep + bitrate
					+ kSep + responseId + kSep + browseEnabled + kSep + clean(artist)
					+ kSep + clean(album) + kSep + clean(year));
			break;

		case kLWEventConnectionInitialized:
			ManagedConnection mc = (ManagedConnection) data1;
			String agent = mc.getUserAgent();
			String connectionType = "Peer";
			// Ultrapeer roles are checked first, then leaf. After that, a missing user agent marks
			// the peer as "0.4 Peer".
			if ((mc.isClientSupernodeConnection())
					|| (mc.isSupernodeConnection())) {
				connectionType = "Ultrapeer";
			} else if (mc.isSupernodeClientConnection()) {
				connectionType = "Leaf";
			} else if (agent != null) {
				connectionType = "Peer";
			} else {
				connectionType = "0.4 Peer";
			}
			if (agent == null)
				agent = "";
			out.println(type + kSep + mc.getOrigHost() + kSep + mc.getOrigPort()
					+ kSep + clean(agent) + kSep + connectionType);
			break;

		case kLWEventConnectionClosed:
			mc = (ManagedConnection) data1;
			out.println(type + kSep + mc.getOrigHost() + kSep
					+ mc.getOrigPort());
			break;

		case kLWEventUpdateConnectionStats:
			mc = (ManagedConnection) data1;
			ConnectionManager mgr = RouterService.getConnectionManager();
			// Connections not yet initialized are counted as the total minus both initialized
			// counts, floored at 0. For example, 10 connections with 6 + 3 initialized gives 1.
			int initialized = mgr.getNumInitializedConnections()
					+ mgr.getNumInitializedClientConnections();
			int nonInitialized = mgr.getNumConnections() - initialized;
			if (nonInitialized < 0)
				nonInitialized = 0;
			out.println(type + kSep + mc.getOrigHost() + kSep
					+ mc.getOrigPort() + kSep + mc.getNumFiles() + kSep + nonInitialized);
			break;

		case kLWEventAddUpload:
			Uploader upLoader = (Uploader) data1;
			String upAgent = upLoader.getUserAgent();
			String upFileName = "";
			// The local path of the shared file is printed when a file descriptor exists;
			// otherwise the field is empty.
			if (upLoader.getFileDesc() != null) {
				upFileName = upLoader.getFileDesc().getPath();
			}
			if (upAgent == null) {
				upAgent = "";
			}
			out.println(type + kSep + upLoader.getHost() + kSep
					+ upLoader.getIndex() + kSep + upLoader.getFileName() + kSep
					+ clean(upAgent) + kSep + upLoader.getState() + kSep
					+ upLoader.getAmountRequested() + kSep + upFileName + kSep
					+ ((upLoader.isBrowseHostEnabled()) ? 0x1 : 0x0) + kSep
					+ upLoader.getGnutellaPort());

			break;

		case kLWEventRemoveUpload:
			upLoader = (Uploader) data1;
			out.println(type + kSep + upLoader.getHost() + kSep
					+ upLoader.getIndex() + kSep + upLoader.getFileName()
					+ kSep + upLoader.getState());
			break;

		case kLWEventUpdateUploadStats:

			upLoader = (Uploader) data1;
			float upSpeed = 0;
			float upAverageSpeed = 0;
			try {
				// Both bandwidth values are multiplied by 1024. If a getter throws, the speeds not
				// yet assigned stay 0.
				upSpeed = 1024 * upLoader.getMeasuredBandwidth();
				upAverageSpeed = 1024 * upLoader.getAverageBandwidth();
			} catch (Exception ex) {
			}

			out.println(type + kSep + upLoader.getHost() + kSep
					+ upLoader.getIndex() + kSep + upLoader.getFileName()
					+ kSep + upLoader.getState() + kSep
					+ upLoader.getFileSize() + kSep
					+ upLoader.getTotalAmountUploaded() + kSep + upSpeed + kSep
					+ upAverageSpeed);
			break;

		// These three update events carry no fields beyond the type.
		case kLWEventUploadsUpdated:
			out.println(type);
			break;

		case kLWEventConnectionsUpdated:
			out.println(type);
			break;

		case kLWEventDownloadsUpdated:
			out.println(type);
			break;

		case kLWEventAddDownload:
			ManagedDownloader downLoader = (ManagedDownloader) data1;
			// downIndex is the downloader's position in downloads, or -1 if it was never added
			// there.
			int downIndex = AqEventHandler.downloads.indexOf(downLoader);
			out.println(type + kSep + downIndex + kSep + clean(downLoader.getFileName())
					+ kSep + downLoader.getState() + kSep
					+ downLoader.getContentLength() + kSep
					+ downLoader.getAmountRead());
			break;

		case kLWEventRemoveDownload:
			downLoader = (ManagedDownloader) data1;
			downIndex = AqEventHandler.downloads.indexOf(downLoader);
			out.println(type + kSep + downIndex);
			break;

		case kLWEventUpdateDownloadStats:
			downLoader = (ManagedDownloader) data1;
			downIndex = AqEventHandler.downloads.indexOf(downLoader);
			String downIncompleteFilePath = "";
			if (downLoader.getDownloadFragment() != null) {
				downIncompleteFilePath = downLoader.getDownloadFragment()
						.getAbsolutePath();
			}
			float downSpeed = 0;
			float downAverageSpeed = 0;
			try {
				downSpeed = 1024 * downLoader.getMeasuredBandwidth();
				downAverageSpeed = 1024 * downLoader.getAverageBandwidth();
			} catch (Exception ex) {
			}
			String downQueue = "0";
			// The queue position is printed only in state 10; in every other state the field is
			// "0".
			if (downLoader.getState() == 10) {
				downQueue = downLoader.getQueuePosition();
			}
			int l = downLoader.getContentLength();
			// A negative content length prints as 1.
			if (l < 0)
				l = 1;

			// Each source is written as "host:port," with a trailing comma. The field is empty
			// when there are no sources.
			String hosts = "";
			for (Iterator i = downLoader.getHosts(); i.hasNext();) {
				Endpoint e = (Endpoint) i.next();
				hosts = hosts + e.getHostname() + ":" + e.getPort() + ",";
			}

			out.println(type + kSep + downIndex + kSep + downLoader.getState()
					+ kSep + l + kSep + downLoader.getAmountRead() + kSep
					+ downSpeed + kSep + downAverageSpeed + kSep
					+ downLoader.numberOfDownloaders() + kSep
					+ downLoader.numberOfThreads() + kSep
					+ downLoader.numberOfBusy() + kSep
					+ downLoader.numberOfFiles() + kSep
					+ downLoader.numberOfQueued() + kSep + clean(downIncompleteFilePath)
					+ kSep + downQueue + kSep + hosts);
			break;

		case kLWEventAddSharedDirectory:
			File dir = (File) data1;
			out.println(type + kSep + dir.getAbsolutePath());
			break;

		case kLWEventAddSharedFile:
			FileDesc fdesc = (FileDesc) data1;
			out.println(type + kSep + fdesc.getPath());
			break;
		}

	}

	/**
	 * Remote text is printed with line breaks and kSep as spaces, so it stays one field.
	 */
	private static String clean(String s) {
		// String.valueOf turns null into "null". For example, "a<aq/>b\n" becomes "a b ".
		return String.valueOf(s).replace(kSep, " ").replace('\n', ' ').replace('\r', ' ');
	}

	public static Vector responses = new Vector();

	public static Vector downloads = new Vector();

	public static Vector queries = new Vector();

	public static Map hosts = new HashMap();

	/**
	 * Only connections that were reported as initialized are held here, so close events are
	 * printed only for them.
	 */
	public static Vector connections = new Vector();

	public void connectionInitializing(Connection c) {
		if (c.getOrigHost().equals("0.0.0.0"))
			c.close();
	}

	public void connectionInitialized(Connection conn) {

		ManagedConnection c = (ManagedConnection) conn;

		if (c.getOrigHost().equals("0.0.0.0")) {
			c.close();
			return;
		}

		if (c.getUserAgent() == null) {
			c.close();
			return;
		}

		String userAgent = c.getUserAgent();

		if ((userAgent.startsWith("Gnutella")) || (userAgent.startsWith("Morpheus"))
				|| (userAgent.startsWith("Gnucleus"))
				|| (userAgent.startsWith("BearShare"))) {
			c.close();
			return;
		}

		// Temporary connections stay open but are neither tracked nor printed.
		if (c.isTempConnection()) {
			return;
		}

		connections.add(c);
		signalEvent(kLWEventConnectionInitialized, c);

	}

	public void connectionClosed(Connection c) {
		// The close line is printed before removal, and only for tracked connections.
		if (connections.contains(c)) {
			signalEvent(kLWEventConnectionClosed, c);
			connections.remove(c);
		}
	}

	public void knownHost(Endpoint e) {

	}

	public void handleQueryResult(HostData data, Response response, List metadata) {

		// Results are dropped by simple tests on the dotted address string and on the file name,
		// so only results that pass every test reach signalEvent.
		String ip = data.getIP();
		String fileName = response.getName();

		// These are string tests on the dotted address.
		if (ip.startsWith("0"))
			return; // no results from non connectable hosts
		if (ip.startsWith("192.168"))
			return; // no results from Private IP
		if (ip.startsWith("10."))
			return; // no results from Private IP
		if (ip.matches("172\\.(1[6-9]|2\\d|3[01])\\..*"))
			return; // no results from Private IP
		if (ip.startsWith("203.0.113"))
			return;
		// Results with negative quality, zero size, or names starting with "!", "._" or "_" are
		// dropped.
		if (data.getQuality() < 0) {
			return;
		}
		if (response.getSize() == 0) {
			return;
		}
		if (fileName.startsWith("!")) {
			return;
		}
		if (fileName.startsWith("._")) {
			return;
		}
		if (fileName.startsWith("_")) {
			return;
		}

		signalEvent(kLWEventQueryResult, data, response, metadata);
	}

	public void handleQueryString(String query) {
	}

	public void addDownload(Downloader downloader) {
		AqEventHandler.downloads.add(downloader);
		signalEvent(kLWEventAddDownload, downloader);
	}

	public void removeDownload(Downloader downloader) {
		// A final stats line comes before the removal line. The downloader is not removed from
		// downloads here, so its index keeps resolving.
		signalEvent(kLWEventUpdateDownloadStats, downloader);
		signalEvent(kLWEventRemoveDownload, downloader);
	}

	public void downloadsComplete() {
	}

	public void addUpload(Uploader uploader) {
		int state = uploader.getState();
		// Uploads in state 2, 4 or 7 are not announced.
		if ((state == 2) || (state == 4) || (state == 7)) {
			return;
		}
		signalEvent(kLWEventAddUpload, uploader);
	}

	public void removeUpload(Uploader uploader) {
		signalEvent(kLWEventRemoveUpload, uploader);
	}

	public void uploaderStateChanged(Uploader uploader) {
		signalEvent(kLWEventUpdateUploadStats, uploader);
	}

	public void uploadsComplete() {
	}

	public void browseHostFailed(GUID g) {
		System.err.println("browseHostFailed: " + g);
	}

	public void addSharedDirectory(File directory, File parent) {
		signalEvent(kLWEventAddSharedDirectory, directory);
	}

	public void addSharedFile(FileDesc fileDesc, File parent) {
		signalEvent(kLWEventAddSharedFile, fileDesc);
	}

	public void handleSharedFileUpdate(File file) {
	}

	public void clearSharedFiles() {
	}

	public void fileManagerLoaded() {
	}

	public void restoreApplication() {
	}

	public void showDownloads() {
	}

	/**
	 * No authentication details are returned for any host.
	 */
	public User getUserAuthenticationInfo(String host) {
		return null;
	}

	public void promptAboutCorruptDownload(Downloader downloader) {
		// Corrupt downloads are discarded without asking, because true is passed.
		downloader.discardCorruptDownload(true);
	}

	public void setAnnotateEnabled(boolean b) {
	}

	public String getHostValue(String key) {
		return null;
	}

}
