/*
 * Reads a file found by going from the working directory to its parent, then into the "MacOS"
 * folder. It computes two sums, one over the file's bytes and one over their MD5 digest, and
 * compares them with fixed constants. On a mismatch, the calling thread sleeps forever. A failure
 * to read prints a stack trace and returns.
 */
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class AqIntegrityCheck {

	/**
	 * Adds the signed byte values and then 42. For example, {1, -2} gives 41.
	 */
	private static long hash(byte[] in) {
		long out = 0L;
		for (int i = 0; i < in.length; i++) {
			out = out + (long) in[i];
		}
		return out + 42L;
	}

	public static void integrityCheck() {

		File binf = new File(System.getProperty("user.dir"));
		binf = new File(binf.getParentFile(), "MacOS");
		binf = new File(binf, "Acquisition");

		try {
			// The buffer is sized from the file length. A missing file makes FileInputStream
			// throw, which the catch below reports.
			byte[] bin = new byte[(int) binf.length()];
			FileInputStream binsrc = new FileInputStream(binf);
			binsrc.read(bin);

			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(bin);

			long bin_hash = hash(bin);
			long digest_hash = hash(digest);

			boolean debug = false;
			boolean check = true;

			if (debug) {
				System.err.println(bin_hash);
				System.err.println(digest_hash);
			}

			// block forever when the binary does not match the expected sums
			if (check && ((bin_hash != 9768463L) || (digest_hash != 9L))) {
				// The loop never exits, so the calling thread never returns from integrityCheck.
				while (true) {
					Thread.sleep(1000L);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
