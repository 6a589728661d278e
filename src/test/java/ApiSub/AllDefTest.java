/*
 * Checks AllDef's hex formatting of a byte and its copy of a four-byte integer into an array at a
 * given offset.
 */
package ApiSub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AllDefTest {
	@Test
	public void hexAndByteOrder() {
		AllDef def = new AllDef();
		assertEquals("0xff", def.byte_hex((byte) -1));
		assertEquals("0x0a", def.byte_hex((byte) 10));

		byte[] b = new byte[6];
		// With true the least significant byte goes first: 0x12345678 at offset 1 fills bytes 1 to
		// 4 with 78 56 34 12.
		def.itob_memcpy(0x12345678, b, 1, true);
		assertArrayEquals(new byte[] {0, 0x78, 0x56, 0x34, 0x12, 0}, b);
		// With false the most significant byte goes first: -2 at offset 2 overwrites bytes 2 to 5
		// with ff ff ff fe.
		def.itob_memcpy(-2, b, 2, false);
		assertArrayEquals(new byte[] {0, 0x78, -1, -1, -1, -2}, b);
	}
}
