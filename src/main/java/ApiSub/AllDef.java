package ApiSub;

public class AllDef {
	static boolean bOutput = true;

	/**
	 * Always gives two hex digits after "0x". A negative byte is first lifted into 0..255, so -1
	 * prints as 0xff.
	 */
	public String byte_hex(byte a)
	{
		String s;
		int v = a;

		if(v < 0) v += 256;

		s = "0x" + Integer.toHexString(v / 16) + Integer.toHexString(v % 16);

		return s;
	}

	/**
	 * Reads the first inputLen bytes, so inputLen must not exceed buffer.length. Output breaks the
	 * line after every eight bytes.
	 */
	public void Dump_char(String head , byte[] buffer , int inputLen)
	{
		int	i;

		if (bOutput)
		{
			System.out.println("\n**************************************************\nDumping buffer: " + head + " ...");
			for (i = 0; i < inputLen; i++)
			{
				System.out.print(byte_hex(buffer[i])+" ");
				if ((i + 1) % 8 == 0) System.out.println("");
			}
			System.out.print("\n");
		}
	}

	/**
	 * Writes four bytes starting at buf[offset]. With littleEndian true 0x12345678 becomes
	 * 78 56 34 12, otherwise 12 34 56 78.
	 */
	public void itob_memcpy(int value , byte[] buf , int offset , boolean littleEndian)
	{
		//用（字节型）强制转型，可将整型的高位丢失
		if(littleEndian)	//小印
		{
			buf[offset + 0] = (byte)((value) % 256);
			buf[offset + 1] = (byte)((value >> 8) % 256);
			buf[offset + 2] = (byte)((value >> 16) % 256);
			buf[offset + 3] = (byte)((value >> 24) % 256);
		}
		else
		{
			buf[offset + 3] = (byte)((value) % 256);
			buf[offset + 2] = (byte)((value >> 8) % 256);
			buf[offset + 1] = (byte)((value >> 16) % 256);
			buf[offset + 0] = (byte)((value >> 24) % 256);
		}
		return;
	}

	/**
	 * Adds 256 to a negative value, so a byte 0xEA read as -22 becomes 234.
	 */
	public int int_to_unsigned(int i)
	{
		if(i < 0) i += 256;
		return i;
	}


}
