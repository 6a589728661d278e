package CALROVIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;

import org.junit.Test;

import ApiSub.StandInTest;
import hsm.HsmStandIn;

public class CMSAPITest extends StandInTest {
	CMSAPI api = new CMSAPI();
	Random random = new Random(3);

	byte[] bytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	@Test
	public void importRecoversKeyAndCheckValue() throws Exception {
		byte[] kek = bytes(16), key = bytes(16);
		byte[] wrapped = crypt("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, kek, null, key);
		int[] outLen = new int[1];
		byte[] out = new byte[64], kcv = new byte[4];
		assertEquals(0, api.HsmImportKey(0, 1, 2, kek, 4, 16, 0, new byte[0], 0, null, wrapped.length, wrapped,
				new byte[8], 0, new byte[0], outLen, out, kcv));
		assertEquals(16, outLen[0]);
		assertArrayEquals(key, Arrays.copyOf(out, 16));
		assertArrayEquals(Arrays.copyOf(checkValue("DESede", key), 4), kcv);
	}

	@Test
	public void macIsCbcMacOfZeroPaddedDataAndVerifies() throws Exception {
		byte[] key = bytes(16), iv = bytes(8), data = bytes(20), mac = new byte[4];
		assertEquals(0, api.HsmMACGen(1, 16, 2, key, 0, null, iv, data.length, data, mac));
		byte[] cbc = crypt("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, iv, Arrays.copyOf(data, 24));
		assertArrayEquals(Arrays.copyOfRange(cbc, 16, 20), mac);

		// 65501 bytes make a 65535-byte request, the longest the two-byte length carries.
		data = bytes(65501);
		assertEquals(0, api.HsmMACGen(1, 16, 2, key, 0, null, iv, data.length, data, mac));
		// 65501 bytes pad to 65504, which is 8188 blocks; the last block starts at 65496, so the
		// MAC is bytes 65496 to 65499.
		cbc = crypt("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, iv, Arrays.copyOf(data, 65504));
		assertArrayEquals(Arrays.copyOfRange(cbc, 65496, 65500), mac);

		assertEquals(0, api.HsmMACVerify(1, 16, 2, key, 0, null, iv, data.length, data, mac));
		mac[3] ^= 1;
		// Flipping one bit of the MAC turns the result from 0 into -13.
		assertEquals(-13, api.HsmMACVerify(1, 16, 2, key, 0, null, iv, data.length, data, mac));
	}

	@Test
	public void encryptsAndDecryptsInTwoKeyTripleDesCbc() throws Exception {
		byte[] key = bytes(16), iv = bytes(8), plain = bytes(32), kcv = new byte[16];
		byte[] cipherText = new byte[64], back = new byte[64];
		int[] outLen = new int[1];
		// This call and the decrypt below differ only in the seventh argument (1 here, 0 there)
		// and in their data; with no padding, 32 bytes of plain text give 32 bytes of cipher text.
		assertEquals(0, api.HsmDataEncryptDecrypt(1, 16, 2, key, 1, iv, 1, 130, kcv, 32, plain, outLen, cipherText));
		assertEquals(32, outLen[0]);
		byte[] expected = crypt("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, iv, plain);
		assertArrayEquals(expected, Arrays.copyOf(cipherText, 32));

		assertEquals(0, api.HsmDataEncryptDecrypt(1, 16, 2, key, 1, iv, 0, 130, kcv, 32, cipherText, outLen, back));
		assertArrayEquals(plain, Arrays.copyOf(back, outLen[0]));
	}

	@Test
	public void badModeAndPartialBlockAreRefused() {
		byte[] key = bytes(8), out = new byte[64];
		int[] outLen = new int[1];
		assertEquals(-12, api.HsmDataEncryptDecrypt(1, 8, 1, key, 0, null, 1, 133, new byte[16], 8, new byte[8], outLen, out));
		assertEquals(HsmStandIn.REFUSED,
				api.HsmDataEncryptDecrypt(1, 8, 1, key, 0, null, 1, 128, new byte[16], 30, new byte[30], outLen, out));
		// 64 header bytes and 65472 of data make 65536, too long for the two-byte length.
		assertEquals(-1, api.HsmDataEncryptDecrypt(1, 16, 2, bytes(16), 1, new byte[16], 1, 136, new byte[16], 65472,
				new byte[65472], outLen, new byte[65536]));
	}
}
