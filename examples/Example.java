import ApiSub.AllDef;
import CALROVIO.CMSAPI;
import JALROREX.POSAPI;

/**
 * Calls a few of the library's jobs against the HSM that host_cfg.dat points at, and prints each
 * return code and result. Run from the root: mvn -q compile && java -cp target/classes examples/Example.java
 */
public class Example {
	public static void main(String[] args) {
		AllDef def = new AllDef();
		CMSAPI cms = new CMSAPI();
		POSAPI pos = new POSAPI();

		byte[] message = "abc".getBytes();
		byte[] hash = new byte[20];
		System.out.println("HSMSha_1 returns " + cms.HSMSha_1(message.length, message, hash));
		def.Dump_char("SHA-1 of abc", hash, 20);

		byte[] kek = new byte[16];
		byte[] kcv = new byte[16];
		System.out.println("HSMGenerateKEK returns " + pos.HSMGenerateKEK(2, kek, kcv));
		def.Dump_char("KEK", kek, 16);
		def.Dump_char("KEK check value", kcv, 8);

		byte[] data = "sixteen byte msg".getBytes();
		byte[] mac = new byte[8];
		System.out.println("HSMGenerateMac returns " + pos.HSMGenerateMac(2, 1, kek, data.length, data, mac));
		def.Dump_char("MAC", mac, 8);
		System.out.println("HSMVerifyMac returns " + pos.HSMVerifyMac(2, 1, kek, mac, data.length, data));
	}
}
