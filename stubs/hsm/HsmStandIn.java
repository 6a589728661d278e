/*
 * A plain stand-in for the hardware security module, not the device itself: it only lets the
 * library in src/main/java run and be tested on this machine. It listens on 127.0.0.1:9878, takes
 * one request per connection (a two-byte big-endian length, then the request) and answers the same
 * way; reply byte 0 echoes the command byte and byte 1 is the status, 0 for success. A command it
 * does not serve, or a request it cannot serve, gets status 0xFF (REFUSED).
 *
 * It keeps no master keys: a key block in a request is taken as the clear key, and key indexes
 * and check values in requests are read past. Ciphers come from javax.crypto: an 8-byte key is
 * DES, 16 two-key triple DES (K1 K2 K1), 24 triple DES, and AES-128 where the request says AES. A
 * key's check value is a zero block encrypted under it. SHA-1 comes from Bouncy Castle.
 *
 * Commands: 11 hash (HashApi); 0xB0 KEK, 0xB1 working key, 0xB2 DES MAC (POSAPI); 0xA0 0x03 key
 * import, 0xA0 0x02 0x01 MAC, 0xB3 data encryption and decryption (CMSAPI).
 */
package hsm;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA1Digest;

public class HsmStandIn {
	public static final int PORT = 9878;
	public static final int REFUSED = 0xFF;
	static final SecureRandom random = new SecureRandom();
	private static boolean started = false;

	/** Serves until stopped: mvn -q test-compile exec:java */
	public static void main(String[] args) throws IOException {
		ServerSocket server = bind();
		System.out.println("HSM stand-in listening on 127.0.0.1:" + PORT);
		serve(server);
	}

	/** Starts the stand-in once in this JVM, serving on a daemon thread. */
	public static synchronized void start() throws IOException {
		if (started) return;
		ServerSocket server = bind();
		Thread t = new Thread(() -> serve(server), "hsm-stand-in");
		t.setDaemon(true);
		t.start();
		started = true;
	}

	static ServerSocket bind() throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
		return server;
	}

	static void serve(ServerSocket server) {
		while (true) {
			try (Socket s = server.accept()) {
				s.setSoTimeout(5000); // a client that dies mid-request does not hold the others up
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] req = new byte[in.readUnsignedShort()];
				in.readFully(req);
				byte[] rsp = handle(req);
				byte[] out = new byte[rsp.length + 2];
				out[0] = (byte) (rsp.length >> 8);
				out[1] = (byte) rsp.length;
				System.arraycopy(rsp, 0, out, 2, rsp.length);
				s.getOutputStream().write(out);
			} catch (IOException e) {
				System.err.println("HSM stand-in: " + e);
			}
		}
	}

	/** Each command fills the reply from byte 2; byte 0 echoes the command and byte 1 is the status. */
	static byte[] handle(byte[] q) {
		byte[] r = null;
		try {
			switch (q[0] & 0xFF) {
				case 11: r = hash(q); break;
				case 0xB0: r = generateKek(q); break;
				case 0xB1: r = generateWorkingKey(q); break;
				case 0xB2: r = desMac(q); break;
				case 0xB3: r = encryptDecrypt(q); break;
				case 0xA0:
					if (q[1] == 3) r = importKey(q);
					else if (q[1] == 2 && q[2] == 1) r = macGen(q);
					break;
				default: break;
			}
		} catch (GeneralSecurityException | RuntimeException e) {
			r = null;
		}
		if (r == null) r = new byte[] {0, (byte) REFUSED};
		if (q.length > 0) r[0] = q[0];
		return r;
	}

	// Mode at 1, block flag little-endian at 2-5, carried state from 6, data length little-endian
	// at 106, data from 110. Modes 1, 2 and 4 are all SHA-1.
	static byte[] hash(byte[] q) {
		if (q[1] != 1 && q[1] != 2 && q[1] != 4) return null;
		int flag = le32(q, 2), len = le32(q, 106);
		SHA1Digest digest;
		if (flag == 256 || flag == 512) digest = new SHA1Digest();
		else if (flag == 1024 || flag == 2048) digest = new SHA1Digest(Arrays.copyOfRange(q, 6, 106));
		else return null;
		digest.update(q, 110, len);
		byte[] r = new byte[126];
		if (flag == 512 || flag == 1024) {
			byte[] state = digest.getEncodedState();
			System.arraycopy(state, 0, r, 2, state.length);
		} else {
			digest.doFinal(r, 106);
		}
		return r;
	}

	// Algorithm at 1. Reply: the key from 2, its check value from 26.
	static byte[] generateKek(byte[] q) throws GeneralSecurityException {
		byte[] key = new byte[keyLength(q[1])];
		random.nextBytes(key);
		byte[] r = new byte[50];
		System.arraycopy(key, 0, r, 2, key.length);
		System.arraycopy(checkValue(key), 0, r, 26, 8);
		return r;
	}

	// Algorithm at 1, key type at 2, protecting key length type at 3, protecting key from 4.
	// Reply: the new key encrypted under the protecting key from 2, its check value from 26.
	static byte[] generateWorkingKey(byte[] q) throws GeneralSecurityException {
		byte[] key = new byte[keyLength(q[1])];
		random.nextBytes(key);
		byte[] kek = Arrays.copyOfRange(q, 4, 4 + keyLength(q[3]));
		byte[] r = new byte[50];
		System.arraycopy(cipher(Cipher.ENCRYPT_MODE, kek, false, null).doFinal(key), 0, r, 2, key.length);
		System.arraycopy(checkValue(key), 0, r, 26, 8);
		return r;
	}

	// Algorithm at 1, key from 3, vector at 28-35, data length big-endian at 36-37, data from 40.
	static byte[] desMac(byte[] q) throws GeneralSecurityException {
		byte[] key = Arrays.copyOfRange(q, 3, 3 + keyLength(q[1]));
		byte[] data = Arrays.copyOfRange(q, 40, 40 + u16(q, 36));
		byte[] r = new byte[10];
		System.arraycopy(cbcMac(key, Arrays.copyOfRange(q, 28, 36), data), 0, r, 2, 8);
		return r;
	}

	// The layout of CMSAPI.SSC_HsmImportKey. Reply: length at 2-3, the key from 4, then 4 bytes
	// of its check value.
	static byte[] importKey(byte[] q) throws GeneralSecurityException {
		int p = 17;
		p += 1 + (q[p] & 0xFF); // sponsor's public key
		byte[] wrapped = Arrays.copyOfRange(q, p + 1, p + 1 + (q[p] & 0xFF));
		p += 1 + wrapped.length;
		p += 1 + (q[p] & 0xFF); // update block
		p += 1 + 8 * (q[p] & 0xFF); // check blocks
		p += 1 + (q[p] != 0 ? 8 : 0); // verify code
		byte[] kek = Arrays.copyOfRange(q, p + 1, p + 1 + 8 * (q[p] & 0xFF));
		byte[] key = cipher(Cipher.DECRYPT_MODE, kek, isAes(q[5], kek), null).doFinal(wrapped);
		byte[] r = new byte[8 + key.length];
		r[2] = (byte) (key.length >> 8);
		r[3] = (byte) key.length;
		System.arraycopy(key, 0, r, 4, key.length);
		System.arraycopy(checkValue(key), 0, r, 4 + key.length, 4);
		return r;
	}

	// The layout of CMSAPI.HsmMACGen: data length at 6-7, data from 8, then the vector, the key
	// block count and the key. Reply: the first 4 bytes of the MAC at 2-5.
	static byte[] macGen(byte[] q) throws GeneralSecurityException {
		int len = u16(q, 6), p = 8 + len;
		byte[] data = Arrays.copyOf(Arrays.copyOfRange(q, 8, p), (len + 7) / 8 * 8);
		byte[] key = Arrays.copyOfRange(q, p + 9, p + 9 + 8 * (q[p + 8] & 0xFF));
		byte[] r = new byte[6];
		System.arraycopy(cbcMac(key, Arrays.copyOfRange(q, p, p + 8), data), 0, r, 2, 4);
		return r;
	}

	// The layout of CMSAPI.HsmDataEncryptDecrypt: algorithm at 1, mode at 2 (1 ECB, 2 CBC), flag
	// at 3 (1 encrypt, 0 decrypt), key block count at 24, vector flag at 26, key from 28.
	// Reply: output length at 2-3, output from 4.
	static byte[] encryptDecrypt(byte[] q) throws GeneralSecurityException {
		if (q[2] != 1 && q[2] != 2 || q[3] != 1 && q[3] != 0) return null;
		byte[] key = Arrays.copyOfRange(q, 28, 28 + 8 * (q[24] & 0xFF));
		boolean aes = isAes(q[1], key);
		int p = 28 + key.length;
		byte[] iv = new byte[aes ? 16 : 8];
		if (q[26] != 0) {
			System.arraycopy(q, p, iv, 0, iv.length);
			p += iv.length;
		}
		int opmode = q[3] == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		byte[] out = cipher(opmode, key, aes, q[2] == 2 ? iv : null).doFinal(q, p + 4, u16(q, p + 2));
		byte[] r = new byte[4 + out.length];
		r[2] = (byte) (out.length >> 8);
		r[3] = (byte) out.length;
		System.arraycopy(out, 0, r, 4, out.length);
		return r;
	}

	/** Key length for POSAPI's algorithm and length types 1, 2 and 3. */
	static int keyLength(int type) {
		if (type < 1 || type > 3) throw new IllegalArgumentException("key type " + type);
		return 8 * type;
	}

	/** Checks a key against CMSAPI's algorithm (DES 1, DES2 4, DES3 5, AES128 20); true for AES. */
	static boolean isAes(int alg, byte[] key) {
		int want = alg == 1 ? 8 : alg == 4 || alg == 20 ? 16 : alg == 5 ? 24 : 0;
		if (key.length != want) throw new IllegalArgumentException("key for algorithm " + alg);
		return alg == 20;
	}

	/** No padding; ECB when iv is null, else CBC. */
	static Cipher cipher(int opmode, byte[] key, boolean aes, byte[] iv) throws GeneralSecurityException {
		String alg = aes ? "AES" : key.length == 8 ? "DES" : "DESede";
		if (!aes && key.length == 16) {
			key = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, key, 16, 8);
		}
		Cipher c = Cipher.getInstance(alg + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
		c.init(opmode, new SecretKeySpec(key, alg), iv == null ? null : new IvParameterSpec(iv));
		return c;
	}

	static byte[] checkValue(byte[] key) throws GeneralSecurityException {
		return cipher(Cipher.ENCRYPT_MODE, key, false, null).doFinal(new byte[8]);
	}

	/** The last block of the CBC encryption from iv; iv itself for no data. */
	static byte[] cbcMac(byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
		byte[] out = cipher(Cipher.ENCRYPT_MODE, key, false, iv).doFinal(data);
		return out.length == 0 ? iv : Arrays.copyOfRange(out, out.length - 8, out.length);
	}

	static int u16(byte[] b, int off) {
		return (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF;
	}

	static int le32(byte[] b, int off) {
		return b[off] & 0xFF | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}
}
