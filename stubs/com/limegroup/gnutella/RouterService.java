// Stand-in for the Gnutella core: holds the callback, the managers and the listening socket. Protocol: one
// tab-separated line a message; a socket's first line says what it is for: CONNECT listenPort ultrapeer files
// agent (a peer connection, answered in kind; QUERY guid text and HITs follow), BROWSE guid (answered with HITs),
// GET index (BUSY, NOTFOUND, or the size on a line and the bytes). HIT guid ip port clientGuid speed quality
// measured browse index size sha1 name [field=value...].
package com.limegroup.gnutella;

import com.limegroup.gnutella.downloader.ManagedDownloader;
import com.limegroup.gnutella.search.HostData;
import com.limegroup.gnutella.settings.UltrapeerSettings;
import com.limegroup.gnutella.xml.LimeXMLDocument;

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.security.*;
import java.util.*;

public class RouterService {
	private static ActivityCallback callback;
	private static ConnectionManager connectionManager = new ConnectionManager();
	private static UploadManager uploadManager = new UploadManager();
	private static FileManager fileManager = new FileManager();
	private static byte[] clientGUID = newQueryGUID();
	private static ServerSocket server;

	public RouterService(ActivityCallback callback) {
		RouterService.callback = callback;
	}

	public void start() {
		setListeningPort(SettingsManager.instance().getPort());
		connectionManager.fill();
	}

	public static ActivityCallback getCallback() {
		return callback;
	}

	public static ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public static UploadManager getUploadManager() {
		return uploadManager;
	}

	public static FileManager getFileManager() {
		return fileManager;
	}

	/** A bind failure is printed and the program goes on. */
	public static synchronized void setListeningPort(int port) {
		// The core's setListeningPort throws the IOException to its caller instead.
		try {
			if (server != null)
				server.close();
			final ServerSocket s = server = new ServerSocket(port);
			new Thread() {
				public void run() {
					try {
						for (;;)
							serve(s.accept());
					} catch (IOException ex) {
					}
				}
			}.start();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private static void serve(final Socket s) {
		new Thread() {
			public void run() {
				try {
					InputStream in = new BufferedInputStream(s.getInputStream());
					String[] f = readLine(in).split("\t", -1);
					if (f[0].equals("CONNECT")) {
						send(s, hello());
						new ManagedConnection(s, in, f).run();
					} else if (f[0].equals("GET")) {
						uploadManager.upload(s, Integer.parseInt(f[1]));
					} else if (f[0].equals("BROWSE")) {
						for (Iterator i = fileManager.query(null).iterator(); i.hasNext();)
							send(s, hit(f[1], (FileDesc) i.next(), s));
					}
					s.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}

	static String hello() {
		return "CONNECT\t" + SettingsManager.instance().getPort() + "\t"
				+ !(Boolean) UltrapeerSettings.DISABLE_ULTRAPEER_MODE.getValue() + "\t" + fileManager.getNumFiles()
				+ "\tAqCore/1.0";
	}

	public static byte[] newQueryGUID() {
		byte[] guid = new byte[16];
		new Random().nextBytes(guid);
		return guid;
	}

	/** Sends the QUERY on its own thread. */
	public static byte[] queryWithString2(String text) {
		byte[] guid = newQueryGUID();
		final String query = "QUERY\t" + new GUID(guid) + "\t" + text;
		new Thread() {
			public void run() {
				connectionManager.send(query);
			}
		}.start();
		return guid;
	}

	/**
	 * overwrite is ignored and nothing is returned; the core's download hands back the Downloader
	 * and throws when the file exists or is already being downloaded.
	 */
	public static void download(RemoteFileDesc[] rfds, boolean overwrite) {
		new ManagedDownloader(rfds[0].getFileName(), rfds[0].getSha1(), rfds);
	}

	public static void doBrowseHost(String host, int port, GUID guid, GUID servantGuid, Object ignored) {
		try (Socket s = new Socket(host, port)) {
			InputStream in = open(s, "BROWSE\t" + guid);
			for (String line; (line = readLine(in)) != null;)
				hit(line.split("\t", -1));
		} catch (Exception ex) {
			callback.browseHostFailed(guid);
		}
	}

	static String hit(String guid, FileDesc fd, Socket s) {
		return "HIT\t" + guid + "\t" + s.getLocalAddress().getHostAddress() + "\t"
				+ SettingsManager.instance().getPort() + "\t" + new GUID(clientGUID) + "\t"
				+ SettingsManager.instance().getConnectionSpeed() + "\t" + (uploadManager.isFull() ? 2 : 3)
				+ "\tfalse\ttrue\t" + fd.getIndex() + "\t" + fd.getSize() + "\t" + fd.getSha1() + "\t"
				+ fd.getName();
	}

	/** To the download that requeried with its GUID, else to the callback. */
	static void hit(String[] f) {
		Map fields = new HashMap();
		for (int i = 13; i < f.length; i++)
			fields.put(f[i].substring(0, f[i].indexOf('=')), f[i].substring(f[i].indexOf('=') + 1));
		LimeXMLDocument doc = fields.isEmpty() ? null : new LimeXMLDocument(fields);
		Response r = new Response(f, doc);
		if (ManagedDownloader.takeSource(f[1], new RemoteFileDesc(f[2], Integer.parseInt(f[3]), r.getIndex(),
				r.getName(), (int) r.getSize(), null, 0, false, 0, true, doc, r.getUrns())))
			return;
		Vector metadata = new Vector();
		if (doc != null)
			metadata.add(doc);
		callback.handleQueryResult(new HostData(f), r, metadata);
	}

	public static InputStream open(Socket s, String line) throws IOException {
		send(s, line);
		return new BufferedInputStream(s.getInputStream());
	}

	static void send(Socket s, String line) throws IOException {
		s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
	}

	public static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n'; line.write(c))
			if (c < 0)
				return line.size() > 0 ? line.toString(StandardCharsets.UTF_8) : null;
		return line.toString(StandardCharsets.UTF_8);
	}

	public static String sha1(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		try (InputStream in = new DigestInputStream(new FileInputStream(file), md)) {
			in.transferTo(OutputStream.nullOutputStream());
		}
		return HexFormat.of().formatHex(md.digest());
	}
}
