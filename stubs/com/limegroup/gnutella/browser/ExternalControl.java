// Stand-in for the Gnutella core: magnet links.
package com.limegroup.gnutella.browser;

import com.limegroup.gnutella.RemoteFileDesc;
import com.limegroup.gnutella.downloader.ManagedDownloader;

import java.net.*;
import java.nio.charset.*;

public class ExternalControl {
	/** magnet:?xt=urn:sha1:HEX&dn=NAME: a download with no source, which requeries. */
	public static void handleMagnetRequest(String magnet) {
		String sha1 = magnet.replaceAll(".*[?&]xt=urn:sha1:([^&]*).*", "$1");
		String name = URLDecoder.decode(magnet.replaceAll(".*[?&]dn=([^&]*).*", "$1"), StandardCharsets.UTF_8);
		new ManagedDownloader(name, sha1, new RemoteFileDesc[0]).sendRequery();
	}
}
