/*
 * Keeps one TCP connection to the game server, opened over Wi-Fi when Wi-Fi is switched on and
 * usable, otherwise over the mobile network, and exposes its DataInputStream/DataOutputStream for
 * raw packets. Calls must run in order: construct (Gcanvas.mC must already hold a valid Context),
 * initComm to copy the server address into GameServerIP/GameServerPort, connect, then
 * sendGW/write/read, and finally disconnect or EOG. The static WifiMgr and bWifiEnable are shared
 * by every instance and by the static Wi-Fi checks. OnStart records the device's Wi-Fi switch
 * state and OnDestroy restores it. Little-endian helpers pack and unpack ints and shorts, and
 * makeServerChargePacket builds a charge request whose phone field is scrambled by EncryptBuffer.
 */
package velnerel.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

public class Network 
{
	byte cKey;
	/**
	 * 256 entries, always indexed with a value masked to 0..255.
	 */
	private int[] crc_table;
	/** host:port from the setting velnerel.server, read by each instance; the code's own address by default */
	private final String[] server = System.getProperty("velnerel.server", "203.0.113.30:17430").split(":");
	/** 서버 접속번호 */	
	public String GAMESERVER_IP = server[0];
	
	/**
	 * The setting must contain a colon followed by a decimal port, otherwise field initialisation
	 * throws and no instance is built.
	 */
	public int GAMESERVER_PORT = Integer.parseInt(server[1]);
	
	public static final boolean SERVER_TEST = false; // test(실서버접속)
	public static final boolean bLocal = false ; // local Test
	public static final boolean bTestGateway = false;
	
	/**
	 * High bit of the first packet byte; the charge packet's first byte 0x82 equals ENCRYPTED |
	 * CMD_REQ_CHARGE.
	 */
	public static final byte ENCRYPTED = (byte)0x80;
	
	public static final byte CMD_REQ_URL 			= 1;
	public static final byte ACK_REQ_URL 			= 1;
	public static final byte CMD_REQ_CHARGE 		= 2;
	
	public static final byte CMD_REQ_EURL 			= 5;
	public static final byte ACK_REQ_NOOP    		= 126;
	
	public  DataInputStream 		dis;
	public  DataOutputStream		dos;
	private boolean bDirect = true;                         // gateway 경유(false)/직접접속(true)
	protected boolean bConnect = false;                     // GameServer 접속 여부
	/**
	 * Set to true after a charge packet is sent; initComm and disconnect clear it.
	 */
	boolean bWait4Data = false;                             // 클라이언트 명령후, 완료
	
	/**
	 * Written only by isWiFiEnabled and read by connect to choose the network.
	 */
	static boolean bWifiEnable = true;
	
	/**
	 * strPhone holds the device number with a leading +82 turned into 0; str10Phone holds the
	 * 10-digit form built from it.
	 */
	protected String strPhone = "", str10Phone ="";
	
	protected String stateMsg;
	/**
	 * Recorded by OnStart so OnDestroy can put the Wi-Fi switch back.
	 */
	protected boolean bDefaultWifi;
	static WifiManager WifiMgr = null;
	Socket 				connServer;
	/**
	 * Snapshot taken by initComm; connect uses only these, so setServerInfo takes effect only
	 * after the next initComm.
	 */
	String 				GameServerIP;
	int 				GameServerPort;
	
	public String 			GW_URL;
	public int 				SKVM_PORT;
	public String 			MCID;
	public String 			strError;
	
	String	rtnURL;
	int		rtnPort;
	
	public Network() 
	{
		cKey = 0;

		// standard CRC-32 table, also used as the key stream in EncryptBuffer
		final int tabCRCTable[] = 
		{ 
				0, 1996959894, -301047508, -1727442502, 124634137, 1886057615, -379345611, -1637575261,
				249268274, 2044508324, -522852066, -1747789432, 162941995, 2125561021, -407360249, -1866523247,
				498536548, 1789927666, -205950648, -2067906082, 450548861, 1843258603, -187386543, -2083289657,
				325883990, 1684777152, -43845254, -1973040660, 335633487, 1661365465, -99664541, -1928851979,
				997073096, 1281953886, -715111964, -1570279054, 1006888145, 1258607687, -770865667, -1526024853,
				901097722, 1119000684, -608450090, -1396901568, 853044451, 1172266101, -589951537, -1412350631,
				651767980, 1373503546, -925412992, -1076862698, 565507253, 1454621731, -809855591, -1195530993,
				671266974, 1594198024, -972236366, -1324619484, 795835527, 1483230225, -1050600021, -1234817731,
				1994146192, 31158534, -1731059524, -271249366, 1907459465, 112637215, -1614814043, -390540237,
				2013776290, 251722036, -1777751922, -519137256, 2137656763, 141376813, -1855689577, -429695999,
				1802195444, 476864866, -2056965928, -228458418, 1812370925, 453092731, -2113342271, -183516073,
				1706088902, 314042704, -1950435094, -54949764, 1658658271, 366619977, -1932296973, -69972891,
				1303535960, 984961486, -1547960204, -725929758, 1256170817, 1037604311, -1529756563, -740887301,
				1131014506, 879679996, -1385723834, -631195440, 1141124467, 855842277, -1442165665, -586318647,
				1342533948, 654459306, -1106571248, -921952122, 1466479909, 544179635, -1184443383, -832445281,
				1591671054, 702138776, -1328506846, -942167884, 1504918807, 783551873, -1212326853, -1061524307,
				-306674912, -1698712650, 62317068, 1957810842, -355121351, -1647151185, 81470997, 1943803523,
				-480048366, -1805370492, 225274430, 2053790376, -468791541, -1828061283, 167816743, 2097651377,
				-267414716, -2029476910, 503444072, 1762050814, -144550051, -2140837941, 426522225, 1852507879,
				-19653770, -1982649376, 282753626, 1742555852, -105259153, -1900089351, 397917763, 1622183637,
				-690576408, -1580100738, 953729732, 1340076626, -776247311, -1497606297, 1068828381, 1219638859,
				-670225446, -1358292148, 906185462, 1090812512, -547295293, -1469587627, 829329135, 1181335161,
				-882789492, -1134132454, 628085408, 1382605366, -871598187, -1156888829, 570562233, 1426400815,
				-977650754, -1296233688, 733239954, 1555261956, -1026031705, -1244606671, 752459403, 1541320221,
				-1687895376, -328994266, 1969922972, 40735498, -1677130071, -351390145, 1913087877, 83908371,
				-1782625662, -491226604, 2075208622, 213261112, -1831694693, -438977011, 2094854071, 198958881,
				-2032938284, -237706686, 1759359992, 534414190, -2118248755, -155638181, 1873836001, 414664567,
				-2012718362, -15766928, 1711684554, 285281116, -1889165569, -127750551, 1634467795, 376229701,
				-1609899400, -686959890, 1308918612, 956543938, -1486412191, -799009033, 1231636301, 1047427035,
				-1362007478, -640263460, 1088359270, 936918000, -1447252397, -558129467, 1202900863, 817233897,
				-1111625188, -893730166, 1404277552, 615818150, -1160759803, -841546093, 1423857449, 601450431,
				-1285129682, -1000256840, 1567103746, 711928724, -1274298825, -1022587231, 1510334235, 755167117
		}; 
		 
		crc_table = tabCRCTable;
		
		// Called for its side effect on strPhone/str10Phone; the returned string is dropped.
		getPhoneNumber();
		
		if(WifiMgr == null)
		{
			WifiMgr = (WifiManager)Gcanvas.mC.getSystemService(Context.WIFI_SERVICE);
		}
		// WifiMgr is non-null by this point, which OnStart requires.
		OnStart();
	}
	
	/**
	 * Returns the fallback literal whenever any step throws, because the catch is empty; e.g.
	 * 01101234567 has '0' at index 3, so str10Phone becomes 011 + 1234567, while 01012345678
	 * becomes 1012345678 by dropping the first digit.
	 */
	public String getPhoneNumber()
	{
		String strName="01112345678";
		try {
			TelephonyManager tm = (TelephonyManager) Gcanvas.mC.getSystemService(Context.TELEPHONY_SERVICE);
			strPhone  = tm.getLine1Number();

			if(strPhone.indexOf("+82") == 0)
			{
				strPhone = strPhone.replace("+82", "0");
			}
			
			if(strPhone != null && strPhone.length() > 10) 
	        {
				if(strPhone.charAt(3) == '0')
					str10Phone = strPhone.substring(0,3) + strPhone.substring(4);
				else
					str10Phone = strPhone.substring(1);
	        }
			else
				str10Phone = strPhone;
			strName = strPhone;
		}
		catch(Exception e) {}
		return strName;
	}
	
	/**
	 * True when a Wi-Fi network exists and is available, even if it is not the active connection;
	 * isWiFiConnected instead checks the active network.
	 */
	public static boolean isWiFiAccessable() 
	{ 
		ConnectivityManager connectivityMgr = (ConnectivityManager)Gcanvas.mC.getSystemService(Context.CONNECTIVITY_SERVICE); 

		if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) 
		{ 
			NetworkInfo wifiNetwork = connectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 

			if (wifiNetwork != null && wifiNetwork.isAvailable()) 
			{ 
				return true;
			}     
		} 
		return false; 
	} 

	public static boolean isWiFiConnected() 
	{ 
		ConnectivityManager connectivityMgr = (ConnectivityManager)Gcanvas.mC.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo activeNetInfo = connectivityMgr.getActiveNetworkInfo();
		return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
	
	/**
	 * Returns true only when Wi-Fi is available and switched on, and stores the same answer in the
	 * static bWifiEnable on every path.
	 */
	public static boolean isWiFiEnabled() 
	{ 
		ConnectivityManager connectivityMgr = (ConnectivityManager)Gcanvas.mC.getSystemService(Context.CONNECTIVITY_SERVICE); 
		boolean bstate = false;

		if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) 
		{ 
			NetworkInfo wifiNetwork = connectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 

			if (wifiNetwork != null && wifiNetwork.isAvailable()) 
			{ 
				// Lazy lookup because this static method can run before any constructor has set
				// WifiMgr.
				if(WifiMgr == null)
					WifiMgr = (WifiManager)Gcanvas.mC.getSystemService(Context.WIFI_SERVICE);
				bstate = WifiMgr.isWifiEnabled();

				bWifiEnable = bstate;
			}     
			else
			{
				bWifiEnable = false;
			}
		} 
		else
		{
			bWifiEnable = false;
		}

		return bstate;
	} 

	public boolean isDirectConnection()
	{
		return bDirect ;
	}
	void setServerInfo(String ip, int port) 
	{
		GAMESERVER_IP = ip;
		GAMESERVER_PORT = port;
	}	
	
	/**
	 * A null ip keeps the current GAMESERVER_IP/GAMESERVER_PORT; the values are then copied for
	 * connect.
	 */
	protected void initComm(String ip, int port) 
	{
		if (ip != null) setServerInfo(ip, port);
		bWait4Data = false;
		GameServerIP = GAMESERVER_IP;
		GameServerPort = GAMESERVER_PORT;
	}

	/**
	 * stateMsg is set before the checks, so a thrown Exception, which carries no message, still
	 * leaves a text naming the network that failed; bConnect becomes true only after the socket
	 * and both streams exist.
	 */
	protected void connect() throws Exception
	{   
		bConnect = false;

		// Refreshes bWifiEnable, which decides the branch below.
		isWiFiEnabled();

		if(bWifiEnable) 
		{
			ConnectivityManager connectivityMgr = (ConnectivityManager)Gcanvas.mC.getSystemService(Context.CONNECTIVITY_SERVICE); 
			stateMsg = "WiFi망에  접속할 수 없습니다.";
			if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) 
			{ 
				NetworkInfo wifiNetwork = connectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 

				if (wifiNetwork != null && wifiNetwork.isAvailable()) 
				{ 
					connectivityMgr.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
				}     
				else
					throw new Exception();
			} 
			else
				throw new Exception();
		}
		else
		{
			ConnectivityManager connectivityMgr = (ConnectivityManager)Gcanvas.mC.getSystemService(Context.CONNECTIVITY_SERVICE); 
			stateMsg = "3G망에  접속할 수 없습니다.";

			if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_MOBILE)) 
			{

				NetworkInfo mobileNetwork = connectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 

				if (mobileNetwork == null || !mobileNetwork.isAvailable()) 
					throw new Exception();
			} 
			else
				throw new Exception();
		}

		// Blocks until the TCP connection is made or throws, leaving bConnect false.
		connServer = new Socket(GameServerIP, GameServerPort);
		dis = new DataInputStream (connServer.getInputStream());
		dos = new DataOutputStream(connServer.getOutputStream());

		bConnect = true;
	}


	public void OnStart()
	{
		bDefaultWifi = WifiMgr.isWifiEnabled();
	}
	
	public void OnDestroy()
	{
		WifiMgr.setWifiEnabled(bDefaultWifi);
	}
	/**
	 * Can be called more than once: every close is guarded by a null check and the fields are
	 * nulled afterwards, and close errors are ignored.
	 */
	public void disconnect() 
	{
		bConnect = false;
		try {
			if (dos != null) dos.close();
			if (dis != null) dis.close(); 
			if (connServer != null) connServer.close();
		} catch (Exception e)    {} 
		dis = null;
		dos = null;
		connServer = null;
		bWait4Data = false;
	}
	
	/**
	 * Disconnects only when connect completed.
	 */
	public void EOG()     // end of game
	{
		if (bConnect) disconnect();
	}

	/**
	 * DataInputStream.read may return fewer bytes than asked, so this loops until the buffer is
	 * full; end of stream throws EOFException, and an empty buffer returns at once.
	 */
	protected void read(byte buffer[]) throws Exception 
	{
		int byteReceived=0;
		while (byteReceived < buffer.length) 
		{
			int reads =dis.read(buffer, byteReceived, buffer.length  - byteReceived);
			if (reads == -1) throw new EOFException();
			byteReceived += reads;
		}
	}

	/**
	 * Fills only buffer[pos..pos+len) with the same looping rule.
	 */
	void read(byte buffer[], int pos, int len) throws Exception 
	{
		int byteReceived = 0;
		while (byteReceived < len) 
		{
			int reads = dis.read(buffer, pos + byteReceived,  len -  byteReceived);
			if (reads == -1) throw new EOFException();
			byteReceived += reads;
		}
	}

	/**
	 * Unlike sendGW this does not lock on dos.
	 */
	void write(byte buffer[]) throws Exception 
	{
		dos.write( buffer);
		dos.flush();
	}
	
	/**
	 * Little-endian: bytes 0x78, 0x56, 0x34, 0x12 at pos give 0x12345678.
	 */
	public int getInt(byte b[], int pos)
	{
		int nW=0;
		nW = ((b[pos+3] & 0xff) << 24);
		nW |= ((b[pos+2] & 0xff) << 16);
		nW |= ((b[pos+1] & 0xff) << 8);
		nW |= ( b[pos] & 0xff);
		
		return nW;
	}
	
	/**
	 * Little-endian; a high byte of 0x80 or more gives a negative short.
	 */
	public short getShort(byte b[], int pos)
	{
		short nW=0;
		nW = (short)((b[pos+1] & 255) << 8);
		nW |= (short)(b[pos] & 255);
		
		return nW;
	}
	
	/**
	 * Adds to each byte, in place, the low 8 bits of a table entry picked by the running sum of
	 * key bytes, which keeps growing across key repeats: with key bytes k0 and k1 the first byte
	 * gets table[k0] and the second table[(k0+k1)&0xFF]. Byte addition wraps mod 256, so
	 * subtracting the same sequence restores the data.
	 */
	public void EncryptBuffer(byte buf[], int offset, int n)
	{
		String strKey = "88Light";
		byte []key = strKey.getBytes();
		int k=0, prev = 0, i;
		byte b;
		int keyLen = key.length;
		int crcKey=0;

		for(i=0; i<n; i++)
		{
			b = buf[i+offset];
			k = key[i%keyLen];
			crcKey = prev + k;
			b = (byte)(b + crc_table[ crcKey & 0xFF ]);

			buf[i+offset] = b;
			prev = crcKey;
		}
	}
	
	/**
	 * Send failures are only logged; bWait4Data is set whether or not the send succeeded.
	 */
	public void sendServerChargePacket(String strMethod, int nPrice, String strPID)
	{
		try {
			sendGW(makeServerChargePacket(strMethod, nPrice, strPID));
		} catch (Exception e) {Log.e("velnerel.lib", "sendServerChargePacket error:"+e.toString());}	
		bWait4Data = true;
	}

	/**
	 * Layout: command byte, a zero byte, 12 phone bytes zero-padded or cut, a 2-byte little-endian
	 * data length, then the data. Only the phone field is encrypted, e.g. 20 data bytes give a
	 * 36-byte packet with 20 and 0 at offsets 14 and 15.
	 */
	public byte[] makeServerChargePacket(String strMethod, int nPrice, String strPID)
	{
		int nLenPID=0;
		
		String strCmd = strMethod+nPrice+"@TAXI2AD@"+strPID;
		// Length counts encoded bytes, not characters, so it matches what arraycopy places after
		// offset 16.
		nLenPID = strCmd.getBytes().length;
		byte buffer[] = new byte[2+12+2+nLenPID]; // CMD(2)+PHONE(12)+LEN(2)+DATA
		buffer[0] = (byte)0x82;
		buffer[1] = 0;

		makeString(buffer, 2, 12, strPhone);
		makeShort(buffer, 14, nLenPID);
		
		System.arraycopy(strCmd.getBytes(), 0, buffer, 16, nLenPID);
		EncryptBuffer(buffer, 2, 12);
		
		return buffer;
	}
	
	/**
	 * Zeroing first pads shorter strings; longer ones are cut to nLimit bytes; a null or empty
	 * string leaves all zeros.
	 */
	protected void makeString(byte arr[], int pos, int nLimit, String str) 
	{
		for (int i=0; i < nLimit; i++) arr[i + pos] = 0;
		if (str != null && str.length() > 0) 
		{
			byte strbuf[] = str.getBytes();
			System.arraycopy(strbuf, 0, arr, pos, Math.min(nLimit, strbuf.length));
		}
	}
	
	/**
	 * Mirror of getInt: lowest byte first.
	 */
	protected void makeInt(byte arr[], int pos, int n) 
	{
		arr[pos+0] = (byte) (n & 0xFF);
		arr[pos+1] = (byte) ((n>>>8) & 0xFF);
		arr[pos+2] = (byte) ((n>>>16) & 0xFF);
		arr[pos+3] = (byte) ((n>>>24) & 0xFF);
	}
	
	/**
	 * Keeps only the low 16 bits, e.g. 70000 is stored as 4464.
	 */
	protected void makeShort(byte arr[], int pos, int n) 
	{
		arr[pos+0] = (byte) (n & 0xFF);
		arr[pos+1] = (byte) ((n>>8) & 0xFF);
	}

	/**
	 * Locking on dos keeps concurrent sends from interleaving; it needs a successful connect,
	 * since locking on a null dos throws NullPointerException.
	 */
	protected void sendGW(byte []b) throws IOException
	{
		synchronized(dos)
		{
			dos.write(b, 0, b.length);
			dos.flush();
		}
	}
}
