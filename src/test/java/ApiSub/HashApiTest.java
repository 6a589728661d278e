package ApiSub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.Test;

import CALROVIO.CMSAPI;

public class HashApiTest extends StandInTest {
	/**
	 * Asserts a return code of 0 and returns the 20-byte digest written into out; every SHA-1 call
	 * in this class goes through it.
	 */
	static byte[] sha1(CMSAPI api, byte[] data) {
		byte[] out = new byte[20];
		assertEquals(0, api.HSMSha_1(data.length, data, out));
		return out;
	}

	@Test
	public void sha1OfShortAndChunkedInput() throws Exception {
		CMSAPI api = new CMSAPI();
		byte[] abc = "abc".getBytes("US-ASCII");
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(abc), sha1(api, abc));

		// 150000 bytes go in three chunks, the state carried between them.
		byte[] big = new byte[150000];
		new Random(7).nextBytes(big);
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(big), sha1(api, big));
	}

	@Test
	public void replyArrivingInPiecesIsReadWhole() throws Exception {
		byte[] abc = "abc".getBytes("US-ASCII"), reply = new byte[128];
		reply[1] = 126;
		System.arraycopy(MessageDigest.getInstance("SHA-1").digest(abc), 0, reply, 108, 20);
		MySock sock = MySock.getInstance();
		String device = sock.ipaddr;
		// A device on 127.0.0.2 that sends its reply in three pieces, 50 ms apart.
		try (ServerSocket server = new ServerSocket(9878, 1, InetAddress.getByName("127.0.0.2"))) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					s.setTcpNoDelay(true);
					DataInputStream in = new DataInputStream(s.getInputStream());
					// Reads the two-byte length and discards the request, since the reply is
					// fixed.
					in.readFully(new byte[in.readUnsignedShort()]);
					OutputStream out = s.getOutputStream();
					int from = 0;
					// Sends byte 0, then bytes 1-63, then bytes 64-127; the first piece splits the
					// length prefix itself, so the client must keep reading until both the length
					// and the body are complete.
					for (int to : new int[] {1, 64, 128}) {
						out.write(reply, from, to - from);
						Thread.sleep(50);
						from = to;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			// The ServerSocket is already bound with a backlog of 1, so a connection made before
			// the thread reaches accept waits in the queue.
			sock.ipaddr = "127.0.0.2";
			assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(abc), sha1(new CMSAPI(), abc));
		} finally {
			sock.ipaddr = device;
		}
	}

	@Test
	public void unsupportedModeSendsNothing() {
		assertEquals(82, new HashApi().HSMGeneral_Hash(3, new byte[8], new byte[20], 8));
	}
}
