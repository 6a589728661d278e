package ApiSub;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;

import hsm.HsmStandIn;

/** Starts the HSM stand-in once for the tests, and computes expected values with javax.crypto. */
public abstract class StandInTest {
	@BeforeClass
	public static void startStandIn() throws Exception {
		HsmStandIn.start();
	}

	/** transformation such as "DESede/CBC/NoPadding"; a 16-byte DESede key is used as K1 K2 K1. */
	public static byte[] crypt(String transformation, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
		String alg = transformation.substring(0, transformation.indexOf('/'));
		if (alg.equals("DESede") && key.length == 16) {
			byte[] k = new byte[24];
			System.arraycopy(key, 0, k, 0, 16);
			System.arraycopy(key, 0, k, 16, 8);
			key = k;
		}
		Cipher c = Cipher.getInstance(transformation);
		c.init(mode, new SecretKeySpec(key, alg), iv == null ? null : new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	/** The first 8 bytes of a zero block encrypted under the key. */
	public static byte[] checkValue(String alg, byte[] key) throws Exception {
		return crypt(alg + "/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, new byte[8]);
	}
}
