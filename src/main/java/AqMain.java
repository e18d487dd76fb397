/*
 * Bridges the Gnutella core to standard streams: after the integrity check the core runs with an
 * AqEventHandler as its callback, a daemon thread walks the connection, download and upload
 * collections for stats, and the main thread feeds each input line to AqDispatcher.
 */
import com.limegroup.gnutella.RouterService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Starts the core, writes the stats events once a second and runs the commands read from standard
 * input until its end.
 */
public class AqMain {

	public static void main(String[] args) throws Exception {
		AqIntegrityCheck.integrityCheck();

		new RouterService(new AqEventHandler()).start();

		Thread stats = new Thread() {
			public void run() {
				for (;;) {
					try {
						Thread.sleep(1000L);
						// Each round signals one event per item, then one updated event for the
						// whole collection; a failure in a round is printed and the next round
						// still comes.
						signalEach(AqEventHandler.connections, AqEventHandler.kLWEventUpdateConnectionStats,
								AqEventHandler.kLWEventConnectionsUpdated);
						signalEach(AqEventHandler.downloads, AqEventHandler.kLWEventUpdateDownloadStats,
								AqEventHandler.kLWEventDownloadsUpdated);
						signalEach(RouterService.getUploadManager().getUploads(),
								AqEventHandler.kLWEventUpdateUploadStats, AqEventHandler.kLWEventUploadsUpdated);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		};
		stats.setDaemon(true);
		stats.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			try {
				// A limit of -1 keeps trailing empty fields, so a line ending in the separator
				// still gives its last, empty field.
				AqDispatcher.dispatchCommand(new Vector(Arrays.asList(line
						.split(AqEventHandler.kSep, -1))));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		System.exit(0);
	}

	/**
	 * Iterates a Vector copy of items, not items itself.
	 */
	private static void signalEach(Collection items, int each, int after) {
		for (Iterator i = new Vector(items).iterator(); i.hasNext();)
			AqEventHandler.signalEvent(each, i.next());
		AqEventHandler.signalEvent(after, null);
	}
}
