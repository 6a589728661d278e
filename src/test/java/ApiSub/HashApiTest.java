package ApiSub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.util.Random;

import org.junit.Test;

import CALROVIO.CMSAPI;

public class HashApiTest extends StandInTest {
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
	public void unsupportedModeSendsNothing() {
		assertEquals(82, new HashApi().HSMGeneral_Hash(3, new byte[8], new byte[20], 8));
	}
}
