package JALROREX;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;

import org.junit.Test;

import ApiSub.StandInTest;

public class POSAPITest extends StandInTest {
	POSAPI api = new POSAPI();

	@Test
	public void kekComesWithItsCheckValue() throws Exception {
		byte[] key = new byte[24], kcv = new byte[24];
		assertEquals(0, api.HSMGenerateKEK(2, key, kcv));
		assertArrayEquals(checkValue("DESede", Arrays.copyOf(key, 16)), Arrays.copyOf(kcv, 8));
	}

	@Test
	public void workingKeyDecryptsToItsCheckValue() throws Exception {
		byte[] kek = new byte[16];
		new Random(1).nextBytes(kek);
		byte[] key = new byte[24], kcv = new byte[24];
		assertEquals(0, api.HSMGenerateWorkingKey(1, 1, 2, kek, key, kcv));
		// The new key comes back encrypted under kek in ECB; decrypting its first block gives the
		// 8-byte DES key whose check value must match.
		byte[] clear = crypt("DESede/ECB/NoPadding", Cipher.DECRYPT_MODE, kek, null, Arrays.copyOf(key, 8));
		assertArrayEquals(checkValue("DES", clear), Arrays.copyOf(kcv, 8));
	}

	@Test
	public void macOverTwoChunksIsCbcMacOfWholeDataAndVerifies() throws Exception {
		byte[] key = new byte[24], data = new byte[100000], mac = new byte[8];
		Random r = new Random(2);
		r.nextBytes(key);
		r.nextBytes(data);
		assertEquals(0, api.HSMGenerateMac(3, 1, key, data.length, data, mac));
		byte[] cbc = crypt("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, new byte[8], data);
		assertArrayEquals(Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length), mac);

		assertEquals(0, api.HSMVerifyMac(3, 1, key, mac, data.length, data));
		mac[5] ^= 1;
		// A MAC that is one bit off gives -1.
		assertEquals(-1, api.HSMVerifyMac(3, 1, key, mac, data.length, data));
	}

	@Test
	public void badArgumentsAreRefusedBeforeSending() {
		byte[] key = new byte[24], out = new byte[24];
		// A first argument of 4 or 0, or a third argument of 0, gives -5; a second argument of 5
		// gives -6, but 0 gives -11 for the MAC; a 12-byte length, not a multiple of 8, gives -10.
		assertEquals(-5, api.HSMGenerateWorkingKey(4, 1, 1, key, out, out));
		assertEquals(-5, api.HSMGenerateWorkingKey(1, 1, 0, key, out, out));
		assertEquals(-5, api.HSMGenerateMac(0, 1, key, 8, new byte[8], out));
		assertEquals(-6, api.HSMGenerateWorkingKey(1, 5, 1, key, out, out));
		assertEquals(-11, api.HSMGenerateMac(1, 0, key, 8, new byte[8], out));
		assertEquals(-10, api.HSMGenerateMac(1, 1, key, 12, new byte[12], out));
	}
}
