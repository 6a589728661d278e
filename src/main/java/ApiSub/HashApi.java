/*
 * Computes a hash on the device by streaming the input in chunks of at most MAX_DATALEN bytes
 * through the shared MySock connection, one request per chunk. Each request carries a mode byte, a
 * four-byte block flag, a fixed-size state area and the chunk. After every non-final chunk the
 * state area of the reply is copied back and sent with the next chunk, so the chunks must go in
 * order. The 20-byte result is read from the last reply.
 */
package ApiSub;

public class HashApi {
	MySock	conn = MySock.getInstance();
	/**
	 * Evaluates to 65408.
	 */
	final int MAX_DATALEN = 65536 - 128;	// 110-byte header + chunk fits MySock's 65535, a multiple of 64
	
	public int HSMGeneral_Hash(int HashMode,  //哈希操作模式
			byte[] gen_DataBuf,     //待计算哈希的数据
			byte[] gen_HashResult,  //返回哈希结果
            int gen_DataLen){       //数据长度
   
   //变量定义
		byte[] sBuf = new byte[MAX_DATALEN + 200];
		byte[] rBuf = new byte[MAX_DATALEN + 200];
		int i = 0;
		int ret = 0;
		int dataLen = 0;
		int[] rLen = new int[1];
		int packlen = 0;
		int blkmod = 0;
		int blkflag = 0;
		int totallen = 0;
		int inoff = 0;
		byte[] temp = new byte[100];
		int temp_len = 0;
		int	hashcode_len = 20;
		
   //初始化所有数据包
		switch (HashMode){
		// Modes 1 and 2 carry a 92-byte state area and mode 4 an 88-byte one; each returns 20
		// bytes. Any other mode returns 82 before anything is sent.
		case 1:
			sBuf[1] = 1;   
			hashcode_len = 20;
			temp_len = 92;  
			break;
		case 2:
			sBuf[1] = 2;   
			hashcode_len = 20;
			temp_len = 92;  
			break;
		case 4:
			sBuf[1] = 4;   
			hashcode_len = 20;
			temp_len = 88;  
			break;
		default:  
			return 82;
		}
   	 			
   	 //数据发送接收
		totallen = gen_DataLen;
   	
		// 150000 bytes go out as 65408 bytes (flag 512), 65408 bytes (1024) and 19184 bytes
		// (2048). Input up to 65408 bytes goes in one block flagged 256.
		do{
			// gen_DataLen never changes, so a short input takes this branch on every pass. Exactly
			// 65408 bytes is one block; 65409 bytes becomes a 65408-byte first block and then a
			// 1-byte final block.
			if (gen_DataLen <= MAX_DATALEN)
   	        {
   	            blkmod = 0;
   	            dataLen = gen_DataLen;
   	            blkflag = 256;  //:Only;
   	        }
			else if (totallen <= MAX_DATALEN)
			{
				blkmod = 0;
   	            dataLen = totallen;
   	            blkflag = 2048;  //Final;
			}
   	         else
   	        {
   	            blkmod = 1;
   	            dataLen = MAX_DATALEN;
   	            // This test runs before totallen is reduced, so only the first pass sees the two
   	            // values equal.
   	            if (totallen == gen_DataLen)
   	            	blkflag = 512;   //:First;
   	            else
   	            	blkflag = 1024;   //:Inter;
   	         totallen -=  MAX_DATALEN;
   	        }
   	     packlen =  100 + dataLen + 10;
   	     sBuf[0] = 11;
   	     // Flag is written little-endian at offsets 2 to 5; dataLen is written the same way at 106
   	     // to 109, and the chunk starts at 110.
   	     sBuf[2] = (byte)((blkflag) % 256);
   	     sBuf[3] = (byte)((blkflag >> 8) % 256);
   	     sBuf[4] = (byte)((blkflag >> 16) % 256);
   	     sBuf[5] = (byte)((blkflag >> 24) % 256);
   	     for (i = 0; i < temp_len; i++)
   	    	 sBuf[6 + i] = temp[i];
   	     sBuf[100 + 6] = (byte)((dataLen) % 256);
    	 sBuf[100 + 7] = (byte)((dataLen >> 8) % 256);
    	 sBuf[100 + 8] = (byte)((dataLen >> 16) % 256);
    	 sBuf[100 + 9] = (byte)((dataLen >> 24) % 256);
           
    	 for (i = 0; i < dataLen; i++)
    		 sBuf[100 + 10 + i] = gen_DataBuf[inoff + i];
           
    	 rLen[0] = 100 + 16 + 14;
           
    	 for (i = 0; i < rLen[0]; i++) 
    		 rBuf[i] = 0;
           
         ret = conn.SockProcess(sBuf, packlen, rBuf, rLen);
           
         if (ret != 0) {return ret;}
           //返回标志设置 '00'为正确返回， 不为'00'则做错误退出
           
         if (blkmod != 0)
         {
             // The final block sends the state taken from the reply before it, because temp is
             // only refreshed after non-final blocks.
             for (i = 0; i < temp_len; i++)
            	 temp[i] = rBuf[2 + i];
             inoff += dataLen;
         }
     
     }while (blkmod != 0);   //接收发送完毕退出
                                   
     // gen_HashResult must hold at least 20 bytes.
     for (i = 0; i < hashcode_len; i++)
    	 gen_HashResult[i] = rBuf[6 + 100 + i];
     
       return 0;
	}
}
