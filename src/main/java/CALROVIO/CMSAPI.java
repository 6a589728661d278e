/*
 * Builds request packets for the device, sends each through the shared MySock and unpacks the
 * reply. Every method fills a fresh zeroed buffer with a fixed header and then appends fields in a
 * set order, so the byte offsets depend on the lengths of the earlier variable fields. On success
 * the reply is read from offset 2 onward. Methods return 0 on success, the unchanged nonzero
 * result of SockProcess, or local codes: -12 for an unknown algorithm mode, -13 for a MAC mismatch
 * and -1 for a reply too short for the length it declares. HsmMACVerify, HsmImportKey and HSMSha_1
 * delegate to HsmMACGen, SSC_HsmImportKey and HashApi.
 */
package CALROVIO;

import ApiSub.AllDef;
import ApiSub.HashApi;
import ApiSub.MySock;

public class CMSAPI {
	HashApi	hashApi = new HashApi();
	MySock	conn = MySock.getInstance();
	AllDef def = new AllDef();
	
	/**
	 * Buffer size for requests and replies; SockProcess rejects requests over 65535 bytes, and any
	 * reply length from a two-byte prefix fits.
	 */
	final int MAX_DATALEN = 65536;
	final int MAX_NFC_KEY_INDEX	= 1000;
					
/*-----------------------------------------------------------------
	//加密机密钥算法的定义
------------------------------------------------------------------*/	
	final int DES = 1;
	final int ABX = 2;
	final int SSF10 = 3;
	final int DES2 = 4;
	final int DES3 = 5;
	final int IDEA = 6;
	final int CNAPSMYA = 7;
	final int SSF33 = 8;
	final int AES128 = 20;
	final int AES192 = 21;
	final int AES256 = 22;
	
/*-----------------------------------------------------------------
	//加密机密钥加密方式定义
------------------------------------------------------------------*/
	final int ECB = 1;
	final int CBC = 2;
	final int CFB = 3;
	final int OFB = 4;

/*-----------------------------------------------------------------
	//计算哈希
------------------------------------------------------------------*/
	public int HSMSha_1(int inDataLen,	       //待计算消息长度
			byte[] inDataBuf,          //输入，待计算消息
			byte[] gen_HashResult       //输出，计算结果
    			){	                          
		// Mode 2 in HSMGeneral_Hash writes a 20-byte digest, so gen_HashResult needs at least 20
		// bytes.
		int	 inType = 2;
	return hashApi.HSMGeneral_Hash(inType, inDataBuf, gen_HashResult, inDataLen);
}

/*-----------------------------------------------------------------
	//导入密钥
------------------------------------------------------------------*/

	public int HsmImportKey (int scheme1,
            int PkIdx,        // 用作加密保护导入密钥的主密钥索引
            int LmKeyNum,      // 密钥块个数(8字节为单位)
            byte[] LmKeyBlk,   // 密钥块
            int SmAlgType, // 用作加密保护导入密钥的算法类型
            int keyLen,
            int kcArrayNum,         // 校验块个数(8字节为单位)
            byte[] kCArray,         // 校验块
            int verifyFlag,         // 不为 0 时发送校验码
            byte[] keyVerifyCode,   // 校验码(8字节)
            int keyblklen,	 // 待导入密钥密文长度
            byte[] LmOutBlk,	 // 待导入密钥密文
            byte[] Sponsor,     // 导入密钥分发方标识(8字节)
            int sponsorPubLen,	 // 导入密钥分发方授权公钥长度
            byte[] sponsorPubKey,	 // 导入密钥分发方授权公钥
            int[] LmInBlkLen,	      // 导入密钥对应的密钥密文长度(单位：字节)
            byte[] LmInBlk,	      // 导入的密钥对应的密钥密文
            byte[] kcv		      // 导入后密钥的校验码
    			){
// Fixes scheme0 at 17 and sends an empty update block, so that field goes out as a single zero
// length byte.
return SSC_HsmImportKey (scheme1, PkIdx, LmKeyNum, LmKeyBlk, SmAlgType, keyLen, kcArrayNum, kCArray,
	 verifyFlag, keyVerifyCode, 17, keyblklen, LmOutBlk, 0, new byte[32], Sponsor, 
              sponsorPubLen, sponsorPubKey, LmInBlkLen, LmInBlk, kcv);
}

	public int SSC_HsmImportKey (int scheme1,
            int PkIdx,        // 用作加密保护导入密钥的主密钥索引号
            int LmKeyNum,      // 密钥块个数(8字节为单位)
            byte[] LmKeyBlk,   // 密钥块
            int SmAlgType, // 用作加密保护导入密钥的算法类型
            int keyLen,
            int kcArrayNum,         // 校验块个数(8字节为单位)
            byte[] kCArray,         // 校验块
            int verifyFlag,         // 不为 0 时发送校验码
            byte[] keyVerifyCode,   // 校验码(8字节)
            int scheme0,
            int keyblklen,	 // 待导入密钥密文长度
            byte[] LmOutBlk,	 // 待导入密钥密文
            int updKeyBlkLen,       // 密钥更新块长度
            byte[] updKeyBlk,	      // 密钥更新块
            byte[] Sponsor,     // 导入密钥分发方标识(8字节)
            int sponsorPubLen,	 // 导入密钥分发方授权公钥长度
            byte[] sponsorPubKey,	 // 导入密钥分发方授权公钥
            int[] LmInBlkLen,	      // 导入密钥对应的密钥密文长度(单位：字节)
            byte[] LmInBlk,	      // 导入的密钥对应的密钥密文
            byte[] kcv		      // 导入后密钥的校验码(4字节)
    			){
		byte[] sBuf = new byte[MAX_DATALEN];	
		byte[] rBuf = new byte[MAX_DATALEN];
		int ret = 0;
		int packlen = 0;
		int[] rLen = new int[1];
		
		sBuf[0] = (byte) 0xA0;
		sBuf[1] = (byte) 0x03;
		sBuf[2] = (byte) scheme0;
		// Two-byte fields are big-endian: keyLen 300 becomes 0x01 0x2C. Sponsor fills offsets 9 to
		// 16, so the variable fields start at 17.
		sBuf[3] = (byte) (keyLen / 256);
		sBuf[4] = (byte) (keyLen % 256);
		sBuf[5] = (byte) SmAlgType; 
		sBuf[6] = (byte) (PkIdx / 256);
		sBuf[7] = (byte) (PkIdx % 256);
		sBuf[8] = (byte) scheme1; 
		
		System.arraycopy(Sponsor, 0, sBuf, 9, 8);
		packlen = 17;
		
		// Each variable field is one length byte followed by its data. With sponsorPubLen 64 the
		// length sits at 17, the key at 18 to 81, and packlen becomes 82.
		sBuf[packlen + 0] = (byte) sponsorPubLen;
		System.arraycopy(sponsorPubKey, 0, sBuf, packlen + 1, sponsorPubLen);	
		packlen += (1 + sponsorPubLen);
		
		sBuf[packlen + 0] = (byte) keyblklen;
		System.arraycopy(LmOutBlk, 0, sBuf, packlen + 1, keyblklen);	
		packlen += (1 + keyblklen);
		
		sBuf[packlen + 0] = (byte) updKeyBlkLen;
		System.arraycopy(updKeyBlk, 0, sBuf, packlen + 1, updKeyBlkLen);	
		packlen += (1 + updKeyBlkLen);
		
		// The count is in 8-byte blocks, so kcArrayNum 2 copies 16 bytes.
		sBuf[packlen + 0] = (byte) kcArrayNum;
		System.arraycopy(kCArray, 0, sBuf, packlen + 1, kcArrayNum * 8);	
		packlen += (1 + kcArrayNum * 8);
		
		// The flag byte always goes out; the 8-byte verify code follows only when the flag is
		// nonzero.
		sBuf[packlen + 0] = (byte) verifyFlag;
		packlen += 1;
		
		if (verifyFlag != 0)
		{
			System.arraycopy(keyVerifyCode, 0, sBuf, packlen, 8);	
			packlen += 8;
		}
		
		sBuf[packlen + 0] = (byte) LmKeyNum;
		System.arraycopy(LmKeyBlk, 0, sBuf, packlen + 1, LmKeyNum * 8);	
		packlen += (1 + LmKeyNum * 8);
		

		ret = conn.SockProcess(sBuf, packlen, rBuf, rLen);
		
		if (ret != 0){ return ret;}
	
		// Reply layout: a big-endian length at offsets 2 to 3, that many ciphertext bytes from 4,
		// then a 4-byte check value.
		LmInBlkLen[0] = (def.int_to_unsigned(rBuf[2]) * 256) + def.int_to_unsigned(rBuf[3]);
		
		// Both checks must hold before copying. The reply must cover 4 header bytes, the
		// ciphertext and the 4-byte check value: a length of 16 needs rLen of at least 24, with
		// kcv taken from offsets 20 to 23.
		if (LmInBlkLen[0] + 8 > rLen[0] || LmInBlkLen[0] > LmInBlk.length) return -1;
		
		System.arraycopy(rBuf, 4, LmInBlk, 0, LmInBlkLen[0]);
		
		System.arraycopy(rBuf, 4 + LmInBlkLen[0], kcv, 0, 4);
		return 0;
	}

/*-----------------------------------------------------------------
       //计算MAC
------------------------------------------------------------------*/
	public int HsmMACGen (int SmKeyIdx,	 // 用作MAC计算密钥的密钥索引
            int SmKeyLen,
            int  macblklen,            //密钥密文块数(8字节为单位)
            byte[] Mac_lk,        //MAC 密钥密文
            int scheme,                //不为 0 时发送 kcArray
            byte[] kcArray,             //输入密钥密文的KCV(8字节)
            byte[] iv,                  //初始向量(8字节)
            int macdatalen,	//MAC数据长度
            byte[] macData,       //待运算数据
            byte[] macBlock            //输出MAC值(4字节)
	        ){
		byte[] sBuf = new byte[MAX_DATALEN];
		byte[] rBuf = new byte[MAX_DATALEN];
		int[] rLen = new int[1];
		int ret = 0;
		int packlen = 0;
		
		sBuf[0] = (byte) 0xa0;
		sBuf[1] = (byte) 0x02;
		sBuf[2] = (byte) 0x01;
		sBuf[3] = (byte) (SmKeyLen / 256);
		sBuf[4] = (byte) (SmKeyLen % 256);
		// Only the low 8 bits of the key index are sent, while the key length takes two big-endian
		// bytes.
		sBuf[5] = (byte) SmKeyIdx;
		sBuf[6] = (byte) (macdatalen / 256);
		sBuf[7] = (byte) (macdatalen % 256);
		System.arraycopy(macData, 0, sBuf, 8, macdatalen);
		// With macdatalen 24 the data fills 8 to 31, the IV 32 to 39, the key block count goes at
		// 40 and the key ciphertext starts at 41.
		packlen = 8 + macdatalen;
		System.arraycopy(iv, 0, sBuf, packlen, 8);
		packlen = packlen + 8;
		
		sBuf[packlen] = (byte) macblklen;
		packlen += 1;
		System.arraycopy(Mac_lk, 0, sBuf, packlen, macblklen * 8);
		packlen += (macblklen * 8);
		
		sBuf[packlen] = (byte) scheme;
		packlen += 1;
		
		if(scheme != 0){
			System.arraycopy(kcArray, 0, sBuf, packlen, 8);
			packlen += 8;
		}
		
		ret = conn.SockProcess(sBuf, packlen, rBuf, rLen);
		
		if (ret != 0) {return ret;}
		
		// The 4-byte MAC is read from reply offsets 2 to 5; macBlock needs at least 4 bytes.
		System.arraycopy(rBuf, 2, macBlock, 0, 4);
		
		return 0;
	
	}

/*-----------------------------------------------------------------
	//校验 MAC
------------------------------------------------------------------*/
	public int HsmMACVerify (int SmKeyIdx,
           int SmKeyLen,
           int macKblocklen,
           byte[] macKBlock,
           int scheme,
           byte[] kcArray,
           byte[] iv,
           int macdataLen,
           byte[] macData,
           byte[] macBlock
	        ){
		byte[] modBlock = new byte[4];
		int ret = 0;
	
		// Any transport or device error from the generation is passed back unchanged, before any
		// comparison.
		ret = HsmMACGen (SmKeyIdx, SmKeyLen, macKblocklen, macKBlock, scheme, kcArray, iv, macdataLen, macData, modBlock);
		if (ret != 0) return ret;
		
		// Only the first 4 bytes are compared; any difference returns -13.
		for (int i = 0; i < 4; i++)
		if (modBlock[i] != macBlock[i])
			return -13;
		
		return 0;
	}
	
	
	
	
/*-----------------------------------------------------------------
       //对标准数据做加密解密
------------------------------------------------------------------*/	
	public int HsmDataEncryptDecrypt (int SmKeyIdx,         // 密钥在加密机内的索引
            int SmKeyLen,
            int keyBlkNum,         // 密钥块个数(8字节为单位)
            byte[] keyBlk,         // 密钥块
            int ivFlag,            // 不为 0 时发送初始向量
            byte[] iv,             // 初始向量
            int flag,              // 加解密标识
            int algMode,           // 算法及模式选择
            byte[] kcv,            // 16字节
            int inlen,             // 明/密文长度(字节为单位)
            byte[] inBuf,          // 明/密文数据
            int[] outLen,          // 输出数据长度
            byte[] outBuf          // 输出加/解密后的明/密文
	        ){
		byte[] sBuf = new byte[MAX_DATALEN];
		byte[] rBuf = new byte[MAX_DATALEN];
		int packlen = 0;
		int shiftV = 0;
		int seedStrLen = 8;
		int[] rLen = new int[1];
		int ret = 0;
		
		sBuf[packlen++] = (byte) 0xb3;// 指令标识
		
		// Each accepted mode writes two selector bytes, with 128 and 131 giving the same pair.
		// Mode 136 also widens the IV to 16 bytes. Any other mode returns -12 before anything is
		// sent.
		switch (algMode)
		{
			case 128:
			case 131:
				sBuf[packlen++] = 1;
	 		    sBuf[packlen++] = 1; 
                break;
			case 129:
				sBuf[packlen++] = 4;  
			    sBuf[packlen++] = 1;            
                break;
			case 130:
				sBuf[packlen++] = 4;  
			    sBuf[packlen++] = 2;            
                break;
			case 132:
				sBuf[packlen++] = 1;  
			    sBuf[packlen++] = 2;            
                break;
			case 136:
			    sBuf[packlen++] = 0x14;  
 		        sBuf[packlen++] = 1;            
 		        seedStrLen = 16;
                break;
		default:
			return -12;
		}
		
		sBuf[packlen++] = (byte) flag;// 加解密标识
		sBuf[packlen++] = (byte) shiftV;//扩展，固定为 0
		sBuf[packlen++] = (byte) SmKeyIdx;// 所采用密钥在硬件加密机内的索引号
		sBuf[packlen++] = (byte) (SmKeyLen / 256);
		sBuf[packlen++] = (byte) (SmKeyLen % 256);
		
		// kcv must supply 16 bytes whatever the algorithm.
		System.arraycopy(kcv, 0, sBuf, packlen, 16);
		packlen += 16;
		
		// 两个字段之后各保留一个 0 字节
		sBuf[packlen] = (byte) keyBlkNum;
		sBuf[packlen + 2] = (byte) ivFlag;
		packlen += 4;
		
		System.arraycopy(keyBlk, 0, sBuf, packlen, keyBlkNum * 8);
		packlen += keyBlkNum * 8;
		
		if (ivFlag != 0){
			System.arraycopy(iv, 0, sBuf, packlen, seedStrLen);
			packlen += seedStrLen;
		}
		
		// Two skipped bytes stay zero, then the input length follows in big-endian. For mode 129
		// with ivFlag 1 and keyBlkNum 2, the key starts at 28, the IV at 44, the length at 54 and
		// the data at 56.
		packlen += 2;
		sBuf[packlen] = (byte) (inlen / 256);
		sBuf[packlen + 1] = (byte) (inlen % 256);
		packlen += 2;
        
		System.arraycopy(inBuf, 0, sBuf, packlen, inlen);
	        
		// packlen stops before the data, so the data length is added here instead of to packlen.
		ret = conn.SockProcess(sBuf, packlen + inlen, rBuf, rLen);
	    
	    if (ret != 0){ return ret;}
    
    	outLen[0] = (def.int_to_unsigned(rBuf[2]) * 256) + def.int_to_unsigned(rBuf[3]);    //返回数据长度
    	// The reply must hold the 4 header bytes plus outLen bytes, and outBuf must be large
    	// enough; otherwise -1 is returned.
    	if (outLen[0] + 4 > rLen[0] || outLen[0] > outBuf.length) return -1;
    	System.arraycopy(rBuf, 4, outBuf, 0, outLen[0]);
			return 0;
}
}
