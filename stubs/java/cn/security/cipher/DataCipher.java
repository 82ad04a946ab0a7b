package cn.security.cipher;

/**
 * Stand-in for the outside cipher library behind cn.security.cipher.DataCipher, which can't be
 * had: our own keyed, reversible stream cipher with the same calls and byte layout.
 * <p>
 * encrypt returns header (8 bytes) + payload + trailer (2 bytes):
 * <ul>
 * <li>header[0] is the mode the caller passes; header[1..8) are a nonce hashed from the plain
 * bytes (equal input, equal output);</li>
 * <li>the payload is the plain bytes XORed with an xorshift128 keystream seeded from the key words
 * and the whole header;</li>
 * <li>the trailer is a Fletcher-16 checksum of the plain bytes, XORed with the next two keystream
 * bytes.</li>
 * </ul>
 * decrypt works in place: afterwards the plain bytes are at [8, length - 2). Stateless and
 * self-contained (no Android classes), so other code may reuse it.
 */
public final class DataCipher {
	private static final int HEADER = 8;
	private static final int TRAILER = 2;

	private DataCipher() {
	}

	public static byte[] encrypt(int mode, byte[] input, int[] key) {
		byte[] out = new byte[HEADER + input.length + TRAILER];
		// The nonce is a hash of the plain bytes, so equal input gives equal output: the code
		// looks rows up by their encrypted key (database/CacheStore).
		byte[] nonce = new byte[HEADER - 1];
		long h = 0xcbf29ce484222325L;
		for (byte b : input) {
			h = (h ^ (b & 0xff)) * 0x100000001b3L;
		}
		for (int i = 0; i < nonce.length; i++) {
			nonce[i] = (byte) (h >>> (8 * i));
		}
		out[0] = (byte) mode;
		System.arraycopy(nonce, 0, out, 1, nonce.length);
		Keystream ks = new Keystream(key, out);
		for (int i = 0; i < input.length; i++) {
			out[HEADER + i] = (byte) (input[i] ^ ks.next());
		}
		int sum = fletcher16(input, 0, input.length);
		out[out.length - 2] = (byte) ((sum >>> 8) ^ ks.next());
		out[out.length - 1] = (byte) (sum ^ ks.next());
		return out;
	}

	/**
	 * Decrypts data[8, length - 2) in place. Returns whether the checksum matched; data shorter
	 * than header and trailer is left alone and gives false.
	 */
	public static boolean decrypt(byte[] data, int[] key) {
		if (data == null || data.length < HEADER + TRAILER) {
			return false;
		}
		Keystream ks = new Keystream(key, data);
		int end = data.length - TRAILER;
		for (int i = HEADER; i < end; i++) {
			data[i] = (byte) (data[i] ^ ks.next());
		}
		int hi = (data[end] ^ ks.next()) & 0xff;
		int lo = (data[end + 1] ^ ks.next()) & 0xff;
		return ((hi << 8) | lo) == fletcher16(data, HEADER, end - HEADER);
	}

	private static int fletcher16(byte[] d, int off, int len) {
		int a = 0, b = 0;
		for (int i = off; i < off + len; i++) {
			a = (a + (d[i] & 0xff)) % 255;
			b = (b + a) % 255;
		}
		return (b << 8) | a;
	}

	/**
	 * xorshift128 keystream, 4 bytes per step.
	 */
	private static final class Keystream {
		private int x, y, z, w;
		private int word;
		private int left;

		Keystream(int[] key, byte[] header) {
			int[] s = { 0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a };
			if (key != null) {
				for (int i = 0; i < key.length; i++) {
					s[i & 3] = Integer.rotateLeft((s[i & 3] ^ key[i]) * 0x9e3779b1, 13) + i;
				}
			}
			for (int i = 0; i < HEADER; i++) {
				s[i & 3] = Integer.rotateLeft((s[i & 3] ^ (header[i] & 0xff)) * 0x85ebca6b, 7) ^ s[(i + 1) & 3];
			}
			x = s[0];
			y = s[1];
			z = s[2];
			w = s[3];
			if ((x | y | z | w) == 0) {
				w = 1;
			}
			// Discards the first outputs so every key word and nonce byte reaches every state word.
			for (int i = 0; i < 16; i++) {
				step();
			}
		}

		private int step() {
			int t = x ^ (x << 11);
			x = y;
			y = z;
			z = w;
			w = w ^ (w >>> 19) ^ t ^ (t >>> 8);
			return w;
		}

		int next() {
			if (left == 0) {
				word = step();
				left = 4;
			}
			int b = word & 0xff;
			word >>>= 8;
			left--;
			return b;
		}
	}
}
