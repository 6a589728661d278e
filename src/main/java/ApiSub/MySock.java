/*
 * Sends request frames to the device over TCP and returns its status, from one process-wide
 * instance. The first getInstance call reads the device address from the config file, and every
 * later SockProcess call uses that address. Each call opens a new connection, writes a two-byte
 * big-endian length and the request, reads a reply framed the same way, and closes the socket. The
 * return value is 0, a device status byte, or a negative local code.
 */
package ApiSub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;

public class MySock {
	static boolean DEBUG = false;
	
	AllDef	def = new AllDef();
	String ipaddr = "";
	
	private static MySock instance = null;
	
	/**
	 * Synchronized, so concurrent first calls create and configure one instance.
	 */
	public static synchronized MySock getInstance(){
		if(instance == null) instance = new MySock();
		return instance;
	}
	private MySock(){
		init();		
	}
	
	// 读取配置文件第 6 行作为加密机地址
	private int init(){
		int		count = 0;
		String	cfgFileName = "host_cfg.dat";
		String	line = "";
		try{
			File 	f = new File(cfgFileName);
			BufferedReader br = new BufferedReader(new FileReader(f));
			while(count < 6){
				line = br.readLine();
				count++;
			}
			ipaddr = line;
			br.close();
			return 0;
		}catch(FileNotFoundException fe){
			System.err.println("Can't find config File!");
			return -16;
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
		return -16;
	}

	public int SockProcess (byte[] reqBlk ,	// 向加密机请求块
            int reqLen,	// 请求块长度
            byte[] rspBlk,	// 加密机返回块
            int[] rspLen){		// 返回块长度
		//变量定义
		byte[] sBuf = new byte[0xFFFF + 2];
		byte[] rBuf = new byte[0x400];
		int	i = 0;
		int packlen = 0;
		
		// The two-byte length prefix cannot carry a longer request.
		if (reqLen > 0xFFFF) return -1;
		Socket socket = null;
		try{
			long stime = 0;
			long etime = 0;
			if (DEBUG){
				stime = System.currentTimeMillis();
			}
			socket = new Socket(ipaddr, 9878);
			// Linger on with timeout 0 makes close drop the connection at once instead of a
			// graceful shutdown.
			socket.setSoLinger(true, 0);
			
			if (DEBUG){
				etime = System.currentTimeMillis() - stime;
				System.out.println("Elapse time = " + etime + " MilliSeconds");
			}
			OutputStream	osOut = socket.getOutputStream();
			// Big-endian length: reqLen 300 goes out as 0x01 0x2C.
			sBuf[0] = (byte)(reqLen / 256);
			sBuf[1] = (byte)(reqLen % 256);
			
			for ( i = 0 ; i < reqLen ; i++)
				sBuf[i + 2] = reqBlk[i];
			
			osOut.write(sBuf, 0, reqLen + 2);
			
			InputStream	isIn = socket.getInputStream();
			isIn.readNBytes(rBuf , 0 , 2);
			// rBuf only receives the two length bytes; the body goes straight into the caller's
			// rspBlk.
			packlen = def.int_to_unsigned(rBuf[0]) * 256 + def.int_to_unsigned(rBuf[1]);
			if(packlen <= 0 || packlen > rspBlk.length) return -1;
			// Reads until packlen bytes arrive; a reply cut short fails with -1 below.
			rspLen[0] = isIn.readNBytes(rspBlk , 0 , packlen);
			if (rspLen[0] != packlen) return -1;
			
			// Byte 1 of the reply is the status. 0x3d maps to -1, 0x4c, 0x50 and 0xea to -8, and
			// any other nonzero value is returned as is, from 1 to 255.
			if (rspBlk[1] != 0)
			{
				switch (def.int_to_unsigned(rspBlk[1]))
				{
					case 0x3d:
						return -1;
					case 0x4c:
					case 0x50:
					case 0xea:
						return -8;
					default:
						break;
				}
				
			}
			return def.int_to_unsigned(rspBlk[1]);
		} 
		
		catch(ConnectException ce){
			if(ipaddr.equals("")){
				System.err.println("配置文件host_cfg.dat读取失败!"); 
				return -16;
			}
			else{
				System.err.println("加密机"+ipaddr+"连接失败!"); 
				return -1;
			}
		}
		catch(IOException ioe){
			System.err.println("加密机IO异常!");
			ioe.printStackTrace() ;
			return -20;
		}
		finally{
			// Closing the socket closes its streams, on every path out of the try.
			try{ if (socket != null) socket.close(); }catch(IOException e){}
		}
	}
}
