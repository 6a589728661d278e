/*
 * Builds fixed-layout request frames for a hardware security module, sends each one through the
 * shared MySock connection, and copies key, check-value or MAC bytes out of the reply at fixed
 * offsets. Each public method returns 0 on success and otherwise a negative validation code or the
 * nonzero status from SockProcess, and it writes its output arrays only after the exchange
 * succeeds. HSMGenerateMac splits long data into chunks and calls _HSMGenerateDESMac once per
 * chunk, feeding each chunk's MAC back in as the next initial vector. HSMVerifyMac recomputes a
 * MAC through that path and compares it byte by byte.
 */
package JALROREX;

import ApiSub.MySock;

public class POSAPI {
	// --------------------------- HSM 连接 -------------------------

	MySock conn = MySock.getInstance();
	final int MAX_DATALEN = 64 * 1024;
	/**
	 * The limit is 65472, a multiple of 8, so every chunk in HSMGenerateMac stays 8-byte aligned
	 * and fits under the 65496-byte limit of _HSMGenerateDESMac.
	 */
	final int MAX_MAC_LEN = MAX_DATALEN - 64;

	// --------------------------- 密钥生成 -------------------------
	public int HSMGenerateKEK(int keyAlgorithm, byte[] key, byte[] kcv){

		byte reqinfo[] = new byte[100];
		byte retinfo[] = new byte[100];
		int retLen[] = new int[1];
		int keyLen = 8;


		int ret = 0;


		reqinfo[0] = (byte)0xB0;
		reqinfo[1] = (byte)keyAlgorithm;		//KEY AlGORITHM

		ret = conn.SockProcess(reqinfo, 2, retinfo, retLen);
		if (ret != 0) return ret;

		// The algorithm code is not range-checked here, so any value other than 2 or 3 yields an
		// 8-byte key. Callers must size key and kcv to match.
		if (keyAlgorithm == 2)	{		//双倍
			keyLen = 16;
		}
		else if(keyAlgorithm == 3)	{	//三倍
			keyLen = 24;
		}


		for (int i=0; i<keyLen; i++)	{	
			key[i] = retinfo[2+i];
		}
		for (int i=0; i<keyLen; i++)	{	
			kcv[i] = retinfo[26+i];
		}

		return 0;
	}

	public int HSMGenerateWorkingKey(int keyAlgorithm, int keyType, int keyLenType, byte keyIndexKey[], byte[] key, byte[] kcv){

		byte reqinfo[] = new byte[100];
		byte retinfo[] = new byte[100];
		int retLen[] = new int[1];
		int keyLen = 8;


		int ret = 0;
		int keyLenByte;


		//判断密钥算法
		if ((keyAlgorithm < 1) || (keyAlgorithm > 3)) return -5;
		
		//判断密钥长度类型
		if ((keyLenType < 1) || (keyLenType > 3)) return -5;
		//判断密钥类型
		if ((keyType<1) || (keyType > 4)) {
			return -6;        	
		}


		if (keyAlgorithm == 1)	{
			keyLen = 8;
		}
		else if (keyAlgorithm == 2)	{
			keyLen = 16;
		}
		else	{
			keyLen = 24;
		}

		if (keyLenType == 1)
			keyLenByte = 8;
		else if (keyLenType == 2)
			keyLenByte = 16;
		else
			keyLenByte = 24;

		//通讯
		reqinfo[0] = (byte)0xB1;
		reqinfo[1] = (byte)keyAlgorithm;		//KEY AlGORITHM
		reqinfo[2] = (byte)keyType;			//KEY TYPE	
		reqinfo[3] = (byte)keyLenType;		//KEY Length Type

		// keyLenType, not keyAlgorithm, decides how many index-key bytes are copied. The frame is
		// always sent as 28 bytes, which covers the largest 24-byte case starting at offset 4.
		for (int i=0; i<keyLenByte; i++)
			reqinfo[4+i] = keyIndexKey[i];

		ret = conn.SockProcess(reqinfo, 28, retinfo, retLen);

		if (ret != 0) return ret;

		for (int i=0; i<keyLen; i++)	{	
			key[i] = retinfo[2+i];
			kcv[i] = retinfo[26+i];
		}


		return 0;	

	}


	// endflag 为 1 表示最后一个分包
	public int _HSMGenerateDESMac(int endflag, int keyAlgorithm, int keyType, byte[] key, int dataLen, byte[] data, byte[] iVector, byte[] final_mac){

		byte reqinfo[] = new byte[MAX_DATALEN];
		byte retinfo[] = new byte[100];

		int retLen[] = new int[1];

		int keyLen = 8;

		int ret = 0;

		// 数据从第 40 字节开始，不能超出缓冲区
		if ((dataLen > MAX_DATALEN - 40)) return -10;


		reqinfo[0] = (byte)0xB2;
		reqinfo[1] = (byte)keyAlgorithm;		//KEY AlGORITHM
		reqinfo[2] = (byte)keyType;			//KEY TYPE	

		if (keyAlgorithm == 1){
			keyLen = 8;
		}else if (keyAlgorithm == 2)	{
			keyLen = 16;
		}else	{
			keyLen = 24;
		}
		for (int i=0; i<keyLen; i++)	{
			reqinfo[3+i] = key[i];
		}
		for (int i=0; i<8; i++)	{
			reqinfo[28+i] = iVector[i];
		}
		// The length is big-endian in two bytes, so dataLen 300 is sent as 1 and 44.
		reqinfo[36] = (byte)(dataLen / 256);
		reqinfo[37] = (byte)(dataLen % 256);
		reqinfo[38] = (byte)endflag;
		for (int i=0; i<dataLen; i++)	{
			reqinfo[40+i] = data[i];
		}

		ret = conn.SockProcess(reqinfo, 40+dataLen, retinfo, retLen);

		if (ret != 0)
			return ret;

		for (int i=0; i<8; i++)	{
			final_mac[i] = retinfo[2+i];
		}

		return 0;
	}


	public int HSMGenerateMac(int keyAlgorithm, int keyType, byte key[], int dataLen, byte[] data, byte[] mac)	{
		int ret = 0, i = 0;

		int dataoffset = 0;

		int totallen;

		int endflag, tmplen;

		byte local_data[] = new byte[MAX_DATALEN];
		byte final_mac[] = new byte[8];
		byte init_vector[] = new byte[8];



		//判断密钥算法
		if ((keyAlgorithm < 1) || (keyAlgorithm > 3))
			return -5;
		//判断密钥类型
		if ((keyType < 1) || (keyType > 4)) {
			return -11;        	
		}

		if (dataLen % 8 != 0) return -10;

		for(i=0; i<8; i++)
			init_vector[i] = 0;


		totallen = dataLen;
		tmplen = 0;

		endflag = 0;

		do {
			// For example, 100000 bytes are sent as one chunk of 65472 bytes with endflag 0 and
			// then one of 34528 bytes with endflag 1. A dataLen of 0 still makes a single call
			// with endflag 1.
			if(totallen <= MAX_MAC_LEN) {
				endflag = 1;
				tmplen = totallen;
				totallen = 0;
			}
			else {
				endflag = 0;
				tmplen = MAX_MAC_LEN;
				totallen -= MAX_MAC_LEN;
			}
			for(i = 0; i < tmplen; i++)
				local_data[i] = data[dataoffset + i];

			dataoffset += tmplen;

			// 最后一个分包置结束标志
			ret = _HSMGenerateDESMac(endflag, keyAlgorithm, keyType, key, tmplen, local_data, init_vector, final_mac);
			if(ret != 0)
				return ret;

			// 上一包的mac作为下一包的初始向量
			for(i = 0; i < 8; i++)
				init_vector[i] =  final_mac[i];
		} while(endflag == 0);

		for(i = 0; i < 8; i++)
			mac[i] =  final_mac[i];

		return 0;
	}

	public int HSMVerifyMac(int keyAlgorithm, int keyType, byte key[], byte mac_src[], int dataLen, byte[] data)	{
		int ret = 0, i = 0;
		byte mac_dst[] = new byte[8];
		ret = HSMGenerateMac(keyAlgorithm, keyType,key,dataLen,data, mac_dst);
		if (ret != 0)
			return ret;

		for(i = 0; i < 8; i++)
		{
			// If HSMGenerateMac fails, its error code is returned instead of -1, so callers can
			// tell a MAC mismatch apart from a failure to compute the MAC.
			if(mac_dst[i] != mac_src[i])
				return -1;	//	校验失败
		}

		return 0;
	}
}
