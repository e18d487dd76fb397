/*
 * End-to-end tests of AqMain. Each Aq starts the program as a separate JVM on the test's
 * classpath, writes command lines to its stdin, queues its stdout lines as events and keeps its
 * stderr in a file. Peer wraps a socket that speaks the core's tab-separated line protocol.
 * sharing() builds the usual setup: a ServerSocket named source that the program reaches through
 * -Dhosts, a share folder with two files, and save and incomplete folders. Each test then plays
 * the other side of a query, download, upload or browse and checks the events, replies and files;
 * stop() kills every process and closes source.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** The jobs typed into copies of the program started as the README says; the test's sockets are their peers. */
public class AqMainTest {
	static final String S = AqEventHandler.kSep;
	/**
	 * The SHA-1 carried by every HIT and magnet the tests send; the download test expects served
	 * bytes that don't match it to be dropped.
	 */
	static final String ABC = "a9993e364706816aba3e25717850c26c9cd0d89d";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	List started = new Vector();
	ServerSocket source;

	@After
	public void stop() throws Exception {
		for (Object p : started)
			((Process) p).destroy();
		if (source != null)
			source.close();
	}

	class Aq {
		LinkedBlockingQueue events = new LinkedBlockingQueue();
		File err;
		PrintStream in;
		/**
		 * Picked here and sent as the first command, so the test knows where the program listens
		 * before any peer connects.
		 */
		int port = freePort();

		Aq(File dir, String... properties) throws Exception {
			List command = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java",
					"-cp", System.getProperty("java.class.path")));
			command.addAll(Arrays.asList(properties));
			command.add("AqMain");
			dir.mkdirs();
			err = new File(dir, "stderr");
			// stderr goes to a file in the run folder, which err() reads back and await puts into
			// its failure message.
			final Process p = new ProcessBuilder(command).directory(dir).redirectError(err).start();
			started.add(p);
			in = new PrintStream(p.getOutputStream(), true);
			send("setPort", "" + port);
			// Reads stdout on its own thread so events queue up while the test waits; the thread
			// ends at end of stream.
			new Thread() {
				public void run() {
					BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
					try {
						for (String l; (l = r.readLine()) != null;)
							events.add(l);
					} catch (Exception ex) {
					}
				}
			}.start();
		}

		String err() throws Exception {
			return Files.readString(err.toPath());
		}

		void send(String... fields) {
			in.println(String.join(S, fields));
		}

		/**
		 * Takes events in arrival order and throws away any that don't start with prefix, so a
		 * later await can't see them; the 10 s limit applies to each wait for a line, not to the
		 * whole call.
		 */
		String await(String prefix) throws Exception {
			for (Object l; (l = events.poll(10, TimeUnit.SECONDS)) != null;)
				if (((String) l).startsWith(prefix))
					return (String) l;
			throw new AssertionError("no " + prefix + "; stderr:\n" + err());
		}

		/**
		 * Sleeps ms, then drains the queue, dropping lines whose code is 3, 8 or 11 to 14, bare or
		 * followed by fields, so the once-a-second stats lines don't make the result depend on
		 * timing.
		 */
		List eventsFor(long ms) throws Exception {
			Thread.sleep(ms);
			List result = new ArrayList();
			for (Object l; (l = events.poll()) != null;)
				if (!((String) l).matches("(1[1-4]|3|8)(<aq/>.*)?"))
					result.add(l);
			return result;
		}
	}

	static class Peer {
		BufferedReader r;
		PrintStream w;

		Peer(Socket socket) throws Exception {
			socket.setSoTimeout(10000);
			r = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			w = new PrintStream(socket.getOutputStream(), true);
		}

		String read() throws Exception {
			return r.readLine();
		}

		void send(String... fields) {
			w.println(String.join("\t", fields));
		}

		void hit(String guid, int port, String size, String name) {
			send("HIT", guid, "127.0.0.1", "" + port, guid, "1000", "3", "false", "true", "0", size, ABC, name);
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Tries 101 times, 100 ms apart, because the program may not be listening yet; the last
	 * failure is rethrown.
	 */
	static Socket connect(int port) throws Exception {
		for (int i = 0;; i++) {
			try {
				return new Socket("localhost", port);
			} catch (Exception ex) {
				if (i == 100)
					throw ex;
				Thread.sleep(100);
			}
		}
	}

	File file(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/**
	 * source is the one host in -Dhosts and also the serving side of downloads, since result()
	 * points its HITs at source's port.
	 */
	Aq sharing() throws Exception {
		source = new ServerSocket(0);
		source.setSoTimeout(10000);
		Aq aq = new Aq(tmp.newFolder("run"), "-Dhosts=localhost:" + source.getLocalPort());
		File share = file("share/note.txt", "note").getParentFile();
		file("share/song.mp3", "abc");
		aq.send("setDirectories", share.getPath());
		// Files are reported in sorted order, so song.mp3's event means note.txt was shared too
		// and the scan is done.
		aq.await("15" + S + share + "/song.mp3");
		aq.send("setSaveDirectory", tmp.getRoot() + "/save");
		aq.send("setIncompleteDirectory", tmp.getRoot() + "/incomplete");
		return aq;
	}

	Peer peer(Aq aq, String... hello) throws Exception {
		Peer p = new Peer(connect(aq.port));
		// The default hello: listen port 7000, ultrapeer, 5 files, agent Peer.
		p.send(hello.length > 0 ? hello : new String[] { "CONNECT", "7000", "true", "5", "Peer" });
		assertTrue(p.read().startsWith("CONNECT\t" + aq.port + "\t"));
		return p;
	}

	/**
	 * Answers the QUERY that command causes with one HIT for song.mp3 of size 3 served from
	 * source; for query it returns field 12 of the result event, the number the download command
	 * takes, while a magnet's requery feeds its download and gives no result event.
	 */
	String result(Aq aq, Peer p, String... command) throws Exception {
		aq.send(command);
		String[] query = p.read().split("\t");
		assertEquals("QUERY", query[0]);
		p.hit(query[1], source.getLocalPort(), "3", "song.mp3");
		return command[0].equals("query") ? aq.await("5" + S).split(S)[12] : null;
	}

	void serve(String answer) throws Exception {
		// Accepts the download's connection on source, expects a GET of index 0, answers with raw
		// text (a size line and bytes, or BUSY) and closes.
		Peer up = new Peer(source.accept());
		assertEquals("GET\t0", up.read());
		up.w.print(answer);
		up.w.close();
	}

	@Test
	public void integrityCheckRunsFirstAndStaysInForce() throws Exception {
		// Run without the checked file beside it: the check prints a FileNotFoundException and
		// commands still work.
		Aq aq = new Aq(new File(tmp.getRoot(), "plain"));
		aq.send("setDirectories", tmp.newFolder("empty").getPath());
		// Waiting for an event first makes sure stderr has been written.
		aq.await("16" + S);
		assertTrue(aq.err(), aq.err().startsWith("java.io.FileNotFoundException"));

		// With a file of other content there, setDirectories gives no event that eventsFor keeps
		// within 2 s.
		file("MacOS/Acquisition", "not the program");
		Aq blocked = new Aq(new File(tmp.getRoot(), "run"));
		blocked.send("setDirectories", tmp.getRoot().getPath());
		assertEquals(Arrays.asList(), blocked.eventsFor(2000));
	}

	@Test
	public void setDirectoriesSignalsEveryFolderAndFile() throws Exception {
		File share = file("share/a.txt", "a").getParentFile();
		file("share/sub/b.txt", "b");
		File empty = tmp.newFolder("empty");
		Aq aq = new Aq(tmp.newFolder("run"));
		aq.send("setDirectories", share + ";" + empty);
		// Each folder is announced before its files and subfolders, depth-first in sorted order,
		// for each folder of the semicolon-separated list.
		assertEquals(Arrays.asList("16" + S + share, "15" + S + share + "/a.txt", "16" + S + share
				+ "/sub", "15" + S + share + "/sub/b.txt", "16" + S + empty), aq.eventsFor(1500));
	}

	@Test
	public void setPortMovesTheListeningSocket() throws Exception {
		Aq aq = new Aq(tmp.newFolder("run"));
		connect(aq.port).close();
		int port = freePort();
		aq.send("setPort", "" + port);
		connect(port).close();
		// Binding the old port again shows the program let go of it.
		new ServerSocket(aq.port).close();
	}

	@Test
	public void badLinesGoToStderrAndStatsComeOnceASecond() throws Exception {
		Aq aq = new Aq(tmp.newFolder("run"));
		// A non-number port, a download of an unknown index, an empty line and an unknown command
		// each fail alone without ending the program.
		aq.send("setPort", "abc");
		aq.send("download", "99");
		aq.send("");
		aq.send("noSuchCommand", "1");
		Thread.sleep(3500);
		String all = String.join(",", aq.events);
		// With nothing open, each second gives only the three updated events, for connections,
		// downloads and uploads in that order, so 3.5 s holds three or four rounds.
		assertTrue(all, all.matches("(14,13,12,?){3,4}"));
		aq.send("setDirectories", tmp.newFolder("empty").getPath());
		aq.await("16" + S);
		assertTrue(aq.err(), aq.err().contains("NumberFormatException"));
		assertTrue(aq.err().contains("ArrayIndexOutOfBoundsException: 99"));
	}

	@Test
	public void connectionsAreAnnouncedCountedClosedAndFiltered() throws Exception {
		Aq aq = sharing();
		// Ultrapeer mode off and keep-alive 1 make the program dial source itself, and its hello
		// reports false and 2 shared files.
		aq.send("setEnableUltrapeer", "0");
		aq.send("setKeepAlive", "1");
		Peer p = new Peer(source.accept());
		assertEquals("CONNECT\t" + aq.port + "\tfalse\t2\tAqCore/1.0", p.read());
		p.send("CONNECT", "7000", "true", "5", "Peer");
		assertEquals("1" + S + "127.0.0.1" + S + "7000" + S + "Peer" + S + "Ultrapeer", aq.await("1" + S));
		assertEquals("3" + S + "127.0.0.1" + S + "7000" + S + "5" + S + "0", aq.await("3" + S));
		aq.send("closeConnection", "127.0.0.1");
		assertEquals("2" + S + "127.0.0.1" + S + "7000", aq.await("2" + S));
		assertNull(p.read());

		aq.send("setEnableUltrapeer", "1");
		// With ultrapeer mode on, a BearShare agent and a missing agent are both dropped right
		// after the handshake, while a non-ultrapeer peer is kept and shown as Leaf.
		assertNull(peer(aq, "CONNECT", "7001", "true", "0", "BearShare 4.2").read());
		assertNull(peer(aq, "CONNECT", "7002", "true", "0").read());
		peer(aq, "CONNECT", "7003", "false", "0", "Peer");
		assertEquals("1" + S + "127.0.0.1" + S + "7003" + S + "Peer" + S + "Leaf", aq.await("1" + S));
	}

	@Test
	public void queriesAreAnsweredAndResultsFiltered() throws Exception {
		Aq aq = sharing();
		Peer p = peer(aq);
		// Every word must appear in the name in any case, so SONG mp3 finds song.mp3, index 1
		// after note.txt, size 3.
		p.send("QUERY", ABC, "SONG mp3");
		String hit = p.read();
		assertTrue(hit, hit.startsWith(String.join("\t", "HIT", ABC, "127.0.0.1", aq.port + "\t")));
		assertTrue(hit, hit.endsWith("\ttrue\t1\t3\t" + ABC + "\tsong.mp3"));

		aq.send("query", "song");
		String guid = p.read().split("\t")[1];
		// None of these HITs gives an event (a private address with speed 1, a zero size, names
		// starting with !, _ or ._), so the next event is the one with metadata.
		p.send("HIT", guid, "192.168.0.9", "1", guid, "1", "3", "false", "true", "0", "3", ABC, "a.mp3");
		p.hit(guid, 1, "0", "empty.mp3");
		p.hit(guid, 1, "3", "!a.mp3");
		p.hit(guid, 1, "3", "_a.mp3");
		p.hit(guid, 1, "3", "._a.mp3");
		p.send("HIT", guid, "127.0.0.1", "1", guid, "1000", "3", "false", "true", "0", "3", ABC, "song.mp3",
				"audios__audio__bitrate__=128", "audios__audio__artist__=Art", "audios__audio__album__=Alb",
				"audios__audio__year__=1999");
		assertEquals(String.join(S, "5", "0", "127.0.0.1", "1", "null", "3", "1000", "0", "3", "song.mp3",
				ABC, "128", "0", "1", "Art", "Alb", "1999"), aq.await("5" + S));
		// A separator inside a name becomes a space, so the event keeps its field count.
		p.hit(guid, 1, "3", "a" + S + "b.mp3");
		assertEquals("a b.mp3", aq.await("5" + S).split(S)[9]);
	}

	@Test
	public void downloadsCheckTheSha1AndRetryAfterBusy() throws Exception {
		Aq aq = sharing();
		String response = result(aq, peer(aq), "query", "song");
		aq.send("download", response);
		// Bytes that don't match the SHA-1 leave only the added event: nothing is saved and no
		// incomplete file stays.
		serve("3\nabd");
		assertEquals(Arrays.asList("9" + S + "0" + S + "song.mp3" + S + "0" + S + "-1" + S + "0"),
				aq.eventsFor(1500));
		File saved = new File(tmp.getRoot(), "save/song.mp3");
		assertFalse(saved.exists());
		assertFalse(new File(tmp.getRoot(), "incomplete/song.mp3").exists());

		aq.send("download", response);
		serve("BUSY\n");
		// BUSY leaves download 1 in state 2 until retryDownload starts it again.
		aq.await("11" + S + "1" + S + "2" + S);
		aq.send("retryDownload", "1");
		serve("3\nabc");
		aq.await("10" + S + "1");
		assertEquals("abc", Files.readString(saved.toPath()));
	}

	@Test
	public void magnetsRequeryAndCanBeCancelled() throws Exception {
		Aq aq = sharing();
		Peer p = peer(aq);
		// The uppercase SHA-1 still works; the HIT feeds download 0 rather than making a result
		// event.
		result(aq, p, "handleMagnet", "magnet:?xt=urn:sha1:" + ABC.toUpperCase() + "&dn=song.mp3");
		aq.await("9" + S + "0" + S + "song.mp3");
		serve("3\nabc");
		aq.await("10" + S + "0");
		assertTrue(new File(tmp.getRoot(), "save/song.mp3").exists());

		aq.send("handleMagnet", "magnet:?xt=urn:sha1:" + ABC + "&dn=x.mp3");
		aq.await("9" + S + "1");
		aq.send("cancelDownload", "1");
		// Cancelling reports state 4 before the download is removed.
		aq.await("11" + S + "1" + S + "4" + S);
		aq.await("10" + S + "1");
	}

	@Test
	public void uploadsServeSharedFilesWithinTheLimits() throws Exception {
		Aq aq = sharing();
		Peer get = new Peer(connect(aq.port));
		get.send("GET", "1");
		// Index 1 is song.mp3: a size line, then its bytes.
		assertEquals(Arrays.asList("3", "abc"), Arrays.asList(get.read(), get.read()));
		String upload = "127.0.0.1" + S + "1" + S + "song.mp3" + S;
		// An upload gives events 6, 8 and 7 in that order, each with host, index and name.
		aq.await("6" + S + upload);
		aq.await("8" + S + upload);
		aq.await("7" + S + upload);

		// Each case is max uploads, uploads per person, index asked for and the expected reply: an
		// unknown index gives NOTFOUND and a zero limit gives BUSY.
		String[][] cases = { { "4", "2", "9", "NOTFOUND" }, { "0", "2", "1", "BUSY" }, { "4", "0", "1", "BUSY" } };
		for (int i = 0; i < cases.length; i++) {
			aq.send("setMaxUploads", cases[i][0]);
			aq.send("setUploadsPerPerson", cases[i][1]);
			Thread.sleep(300);
			get = new Peer(connect(aq.port));
			get.send("GET", cases[i][2]);
			assertEquals(cases[i][3], get.read());
		}
	}

	@Test
	public void uploadIsThrottledAndCancelled() throws Exception {
		Aq aq = sharing();
		// 20000 NUL characters, one byte each; big.bin sorts first, so it gets index 0.
		file("share/big.bin", new String(new char[20000]));
		aq.send("setDirectories", tmp.getRoot() + "/share");
		aq.send("setConnectionSpeed", "16");
		aq.send("setUploadSpeed", "50");
		// song.mp3's event shows the rescan with big.bin has finished.
		aq.await("15" + S + tmp.getRoot() + "/share/song.mp3");
		Peer get = new Peer(connect(aq.port));
		get.send("GET", "0");
		assertEquals("20000", get.read());
		aq.await("8" + S);
		// The second stats line comes after some sending, and its rate in field 7 must stay under
		// 1200.
		String stats = aq.await("8" + S);
		assertTrue(stats, Float.parseFloat(stats.split(S)[7]) < 1200);
		// Cancelling by host and file name removes the upload of index 0.
		aq.send("cancelUpload", "127.0.0.1", "big.bin");
		aq.await("7" + S + "127.0.0.1" + S + "0" + S + "big.bin");
	}

	@Test
	public void browseGoesBothWays() throws Exception {
		Aq aq = sharing();
		Peer browse = new Peer(connect(aq.port));
		browse.send("BROWSE", ABC);
		// BROWSE is answered with a HIT for each shared file in index order, then the socket
		// closes.
		assertTrue(browse.read().endsWith("\tnote.txt"));
		assertTrue(browse.read().endsWith("\tsong.mp3"));
		assertNull(browse.read());

		aq.send("doBrowseHost", "localhost", "" + source.getLocalPort());
		Peer host = new Peer(source.accept());
		// The program's BROWSE line carries the GUID in field 1; one HIT sent back becomes a
		// result event.
		host.hit(host.read().split("\t")[1], 1, "3", "song.mp3");
		host.w.close();
		assertTrue(aq.await("5" + S).startsWith("5" + S + "0" + S + "127.0.0.1" + S + "1" + S));
		source.close();
		// With source closed the connection fails and the failure shows up on stderr, polled for
		// up to 5 s.
		aq.send("doBrowseHost", "localhost", "" + source.getLocalPort());
		for (int i = 0; i < 50 && !aq.err().contains("browseHostFailed: "); i++)
			Thread.sleep(100);
		assertTrue(aq.err(), aq.err().contains("browseHostFailed: "));
	}
}
