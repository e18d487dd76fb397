/*
 * Turns a tokenized text command into calls on the peer-to-peer core. Token 0 names the command,
 * and later tokens are its string arguments, parsed as ints where a number is needed. Several
 * commands refer to results, downloads and hosts by position or key in the static collections that
 * AqEventHandler fills, so an index given here only means something against event lines already
 * printed by that class. A command name that matches no branch does nothing.
 */
import com.limegroup.gnutella.Connection;
import com.limegroup.gnutella.Downloader;
import com.limegroup.gnutella.GUID;
import com.limegroup.gnutella.RemoteFileDesc;
import com.limegroup.gnutella.RouterService;
import com.limegroup.gnutella.SettingsManager;
import com.limegroup.gnutella.Uploader;
import com.limegroup.gnutella.browser.ExternalControl;
import com.limegroup.gnutella.downloader.ManagedDownloader;
import com.limegroup.gnutella.settings.UltrapeerSettings;
import com.limegroup.gnutella.settings.UploadSettings;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

public class AqDispatcher {

	/**
	 * The Vector must hold the command name at element 0 and every argument the branch reads. A
	 * missing element throws ArrayIndexOutOfBoundsException, and a non-numeric value where a
	 * number is expected throws NumberFormatException; both reach the caller.
	 */
	public static void dispatchCommand(Vector tokens) throws Exception {
		String command = (String) tokens.elementAt(0);

		if (command.equals("handleMagnet")) {
			System.err.println(tokens);
			ExternalControl.handleMagnetRequest((String) tokens.elementAt(1));
		}

		if (command.equals("setEnableUltrapeer")) {
			int mode = Integer.parseInt((String) tokens.elementAt(1));
			System.err.println(tokens);
			// Argument 0 disables ultrapeer mode; any other number sets the disable flag to false.
			UltrapeerSettings.DISABLE_ULTRAPEER_MODE
					.setValue(mode == 0);
			return;
		}

		if (command.equals("query")) {
			String query = (String) tokens.elementAt(1);
			System.err.println(tokens);
			// The query's GUID string is appended to AqEventHandler.queries so that result lines
			// can report their searchId as its position there. For example, the third query sent
			// this way gets searchId 2.
			GUID guid = new GUID(RouterService.queryWithString2(query));
			AqEventHandler.queries.add(guid.toString());
			return;
		}

		if (command.equals("download")) {
			// Each argument after the command is a responseId from a query-result line, used as an
			// index into AqEventHandler.responses. "download 4 7" builds a two-element array from
			// responses 4 and 7 and starts both in one download call.
			RemoteFileDesc[] res = new RemoteFileDesc[tokens.size() - 1];
			for (int i = 1; i < tokens.size(); i++) {
				res[i - 1] = (RemoteFileDesc) AqEventHandler.responses
						.elementAt(Integer.parseInt((String) tokens.elementAt(i)));
			}
			System.err.println("dispatchCommand: download: " + res.length);
			RouterService.download(res, true);
			return;
		}

		if (command.equals("retryDownload")) {
			System.err.println(tokens);
			// The index is the downIndex printed in download events, which is a position in
			// AqEventHandler.downloads. The cast in the requeryDownload branch requires that entry
			// to be a ManagedDownloader.
			int index = Integer.parseInt((String) tokens.elementAt(1));
			((Downloader) AqEventHandler.downloads.get(index)).resume();
			return;
		}

		if (command.equals("requeryDownload")) {
			System.err.println(tokens);
			int index = Integer.parseInt((String) tokens.elementAt(1));
			((ManagedDownloader) AqEventHandler.downloads.get(index))
					.sendRequery();
			return;
		}

		if (command.equals("cancelDownload")) {
			int index = Integer.parseInt((String) tokens.elementAt(1));
			((Downloader) AqEventHandler.downloads.get(index)).stop();
			return;
		}

		if (command.equals("cancelUpload")) {

			// Every upload whose host equals argument 1 and whose file name equals argument 2 is
			// stopped, so all duplicates stop; if nothing matches, nothing happens.
			for (Iterator i = RouterService.getUploadManager().getUploads()
					.iterator(); i.hasNext();) {
				Uploader uploader = (Uploader) i.next();
				if (uploader.getHost().equals(tokens.elementAt(1))
						&& uploader.getFileName().equals(tokens.elementAt(2))) {
					uploader.stop();
				}
			}
			return;
		}

		if (command.equals("setMaxUploads")) {
			int n = Integer.parseInt((String) tokens.elementAt(1));
			SettingsManager.instance().setMaxUploads(n);
			return;
		}

		if (command.equals("setUploadsPerPerson")) {
			int n = Integer.parseInt((String) tokens.elementAt(1));
			UploadSettings.UPLOADS_PER_PERSON.setValue(n);
			return;
		}

		if (command.equals("setUploadSpeed")) {
			int n = Integer.parseInt((String) tokens.elementAt(1));
			UploadSettings.UPLOAD_SPEED.setValue(n);
			return;
		}

		if (command.equals("closeConnection")) {
			String host = (String) tokens.elementAt(1);
			// Every connection whose original host string equals the argument is closed, whatever
			// its port.
			for (Iterator i = RouterService.getConnectionManager()
					.getConnections().iterator(); i.hasNext();) {
				Connection c = (Connection) i.next();
				if (c.getOrigHost().equals(host)) {
					c.close();
				}
			}
			return;
		}

		if (command.equals("setKeepAlive")) {
			int n = Integer.parseInt((String) tokens.elementAt(1));
			// The connection manager is only told to change keep-alive when the requested count
			// differs from the current one.
			if (RouterService.getConnectionManager().getKeepAlive() != n) {
				RouterService.getConnectionManager().setKeepAlive(n);
			}
			return;
		}
		if (command.equals("setConnectionSpeed")) {
			int n = Integer.parseInt((String) tokens.elementAt(1));
			SettingsManager.instance().setConnectionSpeed(n);
			return;
		}
		if (command.equals("setPort")) {
			int n = Integer.parseInt((String) tokens.elementAt(1));
			// The stored setting and the live listening port change together, and only when the
			// requested port differs from the stored one.
			if (SettingsManager.instance().getPort() != n) {
				SettingsManager.instance().setPort(n);
				RouterService.setListeningPort(n);
			}
			return;
		}

		if (command.equals("doBrowseHost")) {
			final String host = (String) tokens.elementAt(1);
			final int port = Integer.parseInt((String) tokens.elementAt(2));
			final GUID servantGuid = (GUID) AqEventHandler.hosts.get(host + port);
			// A fresh query GUID is recorded in queries so that browse results come back as
			// query-result lines with their own searchId.
			final GUID queryGuid = new GUID(RouterService.newQueryGUID());
			AqEventHandler.queries.add(queryGuid.toString());
			// The browse runs on a new thread, so dispatchCommand returns without waiting for it.
			new Thread() {
				public void run() {
					RouterService.doBrowseHost(host, port, queryGuid, servantGuid,
							null);
				}
			}.start();
			return;
		}

		// The whole shared-directory list arrives as one string argument.
		if (command.equals("setDirectories")) {
			SettingsManager.instance().setDirectoriesWithString(
					(String) tokens.elementAt(1));
			// The file manager reloads its settings after the change so that sharing follows the
			// new directory list.
			RouterService.getFileManager().loadSettings(false);
			System.err.println(tokens);
			return;
		}

		if (command.equals("setSaveDirectory")) {
			String dirpath = (String) tokens.elementAt(1);
			// The path is used as given; nothing here checks that the directory exists.
			File dir = new File(dirpath);
			SettingsManager.instance().setSaveDirectory(dir);
			return;
		}

		if (command.equals("setIncompleteDirectory")) {
			String dirpath = (String) tokens.elementAt(1);
			File dir = new File(dirpath);
			SettingsManager.instance().setIncompleteDirectory(dir);
			System.err.println(tokens);
			return;
		}

	}

}
