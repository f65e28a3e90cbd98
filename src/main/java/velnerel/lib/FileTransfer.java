/*
 * Runs one server file operation per call on a background thread: create uploads a local file,
 * link downloads into a local file, and delete and isExist only query. Each entry point sets
 * strLink and the request kind stat and opens any local stream it needs. doNetwork then starts
 * run, which connects, sends the request with getURL(String) and polls dis until bConnect drops or
 * 30 seconds pass. _Read decodes replies: it feeds upload chunks through transData and writes
 * download chunks through AckReqURL. fState is the progress other code can watch.
 */
package velnerel.lib;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileTransfer extends Network implements Runnable {
	/**
	 * The first four values are fState progress values. 51 to 55 are request kinds kept in stat,
	 * and also the command codes _Read matches in replies.
	 */
	public static final int

	STATE_ERROR = -1,
	STATE_CONNECTING = 1,
	STATE_WAIT_FOR_DATA = 2, 
	STATE_TRANSFER_DATA=3,
	STATE_END_OF_DATA=4, 
	STATE_CREATE_FILE=51, STATE_DELETE_FILE=52, STATE_ADD_DATA=53, STATE_ISEXIST_FILE=54 , STATE_TRANS_FILE=55;
	public final int RANK_KEY = 260;
	final String strFolder = "bfp://taxi2\\", makeFolder="taxi2/";
	public _ranker[] RankList = new _ranker[11];
	public int nReadRank = 0, fState;
	int nLastCommand;
	public Thread _commThread = null;
	byte[] _rcvHeader = new byte[4];
	FileInputStream fileI;
	FileOutputStream fileO;
	String fileName, strLink;
	/**
	 * Absolute deadline in milliseconds, set once in run.
	 */
	long tNoop;
	int stat;
	public FileTransfer()
	{
		GameServerIP = GAMESERVER_IP;
		GameServerPort = GAMESERVER_PORT;
		fState = STATE_CONNECTING;
	}

	public void link(String str)
	{
		// The remote path is makeFolder plus the name; the download lands in a private app file of
		// the same name.
		strLink=makeFolder+str;
		stat= STATE_TRANS_FILE;
		
		ContextWrapper cw = new ContextWrapper(Gcanvas.mC);
		try {
			// If the file cannot be opened, the trace is printed and the request still goes out.
			fileO = cw.openFileOutput(str, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		doNetwork();
	}
	public void link(String str, String newStr)
	{
		// Same as link(str), but the local copy is stored as newStr.
		strLink=makeFolder+str;
		stat= STATE_TRANS_FILE;
		
		ContextWrapper cw = new ContextWrapper(Gcanvas.mC);
		try {
			fileO = cw.openFileOutput(newStr, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		doNetwork();
	}
	private void transData()
	{
		stat = STATE_TRANS_FILE;
		try {
			// Sends at most 16 KiB per call, and each call follows a result-0 reply. A 40000-byte
			// file goes out as 16384, 16384 and 7232 bytes; the next call finds nothing left and
			// closes.
			if(fileI.available() > 0) {
				byte[] read;
				if(fileI.available() < 1024*16) {
					read = new byte[fileI.available()];
				} else {
					read = new byte[1024*16];
				}
				fileI.read(read);
				getURL(read);	
			} else {
				close();
			}
		} catch(Exception e) {
			try {
				fileI.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// A read or send failure ends the poll loop by clearing bConnect.
			fileI = null;
			bConnect = false;
			e.printStackTrace();
		}
	}
	public void create(String str, String newStr)
	{
		// Uploads local file str under the remote name newStr.
		strLink=makeFolder+newStr;
		stat=STATE_CREATE_FILE;
		
		ContextWrapper cw = new ContextWrapper(Gcanvas.mC);
		try {
	      fileI = cw.openFileInput(str);
		} catch(FileNotFoundException e)  {
			e.printStackTrace();
			// A missing local file records the error and returns before any connection is made.
			fState = STATE_ERROR;
			return;
		} catch(IOException  e) {
			e.printStackTrace();
		}
		doNetwork();
	}
	public void create(String str)
	{
		strLink=makeFolder+str;
		stat=STATE_CREATE_FILE;
		
		ContextWrapper cw = new ContextWrapper(Gcanvas.mC);
		try {
	      fileI = cw.openFileInput(str);
		} catch(FileNotFoundException e)  {
			e.printStackTrace();
			fState = STATE_ERROR;
			return;
		} catch(IOException  e) {
			e.printStackTrace();
		}
		doNetwork();
	}
	public void isExist(String str)
	{
		strLink=makeFolder+str;
		// No local file is opened; the reply only ends the connection.
		stat=STATE_ISEXIST_FILE;

		doNetwork();
	}
	void close()
	{
		try {
			if(fileI != null) fileI.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if(fileO != null)fileO.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		fileO = null;
		fileI = null;
		// Clearing bConnect stops run's poll loop.
		bConnect = false;
		// A failure already recorded stays; only a transfer that ran out ends with end-of-data.
		if(fState != STATE_ERROR) fState = STATE_END_OF_DATA;
	}
	public void delete(String str)
	{
		strLink=makeFolder+str;
		stat=STATE_DELETE_FILE;

		doNetwork();
	}
	public void getURL(byte[] tempbuf) throws Exception {
		String strPhone = getPhoneNumber();
		int nLenURL = tempbuf.length;

		// Packet layout: two command bytes, the getPhoneNumber string in bytes 2 to 13
		// (encrypted), a little-endian 16-bit length in bytes 14 and 15, then the chunk. A
		// 16384-byte chunk writes 0x00, then 0x40.
		byte[] buffer = new byte[16+nLenURL];
		buffer[0] = (byte) 0xB5;
		buffer[1] = (byte) 0x00;
		
		System.arraycopy(strPhone.getBytes(), 0, buffer, 2, strPhone.length()); 

		EncryptBuffer(buffer, 2, 12);

		buffer[14] = (byte)(nLenURL & 0xFF);
		buffer[15] = (byte)(nLenURL >> 8 & 0xFF);
		
		// Unlike the path request, the file bytes go out without EncryptBuffer.
		System.arraycopy(tempbuf, 0, buffer, 16, nLenURL);
		dos.write(buffer);
		
		dos.flush();
		fState = STATE_WAIT_FOR_DATA;
	}
	public void getURL(String strURL) throws Exception {

		String strFullURL = strURL;
		String strPhone = getPhoneNumber();
		// The path is sent as EUC-KR bytes, and its byte count, not its character count, goes in
		// the header.
		byte[] korBuffer = strFullURL.getBytes("euc-kr");
		int nLenURL =  korBuffer.length;
		byte[] buffer = new byte[16+nLenURL];
		
		// The first byte is picked from stat. For any other stat the key byte cKey is advanced,
		// and _Read's command 1 accepts only replies carrying that key.
		if(stat == STATE_CREATE_FILE) {
			buffer[0] = (byte) 0xB3;
			buffer[1] = (byte) 0x00;
		} else if (stat == STATE_TRANS_FILE) {
			buffer[0] = (byte) 0xB7;
			buffer[1] = (byte) 0x00;
		} else if (stat == STATE_DELETE_FILE) {
			buffer[0] = (byte) 0xB4;
			buffer[1] = (byte) 0x00;
		} else if (stat == STATE_ISEXIST_FILE) {
			buffer[0] = (byte) 0xB6;
			buffer[1] = (byte) 0x00;
		} else {
			buffer[0] = (byte) 0x85;
			buffer[1] = ++cKey;
		}

		System.arraycopy(strPhone.getBytes(), 0, buffer, 2, strPhone.length()); 
		EncryptBuffer(buffer, 2, 12);

		buffer[14] = (byte)(nLenURL & 0xFF);
		buffer[15] = (byte)(nLenURL >> 8 & 0xFF);
		
		System.arraycopy(korBuffer, 0, buffer, 16, nLenURL);
		// The path payload is encrypted as well.
		EncryptBuffer(buffer, 16, nLenURL);
		
		dos.write(buffer);

		dos.flush();
		fState = STATE_WAIT_FOR_DATA;
	}

	public void parse(int nLen) throws Exception {
		int readLen = 0, read;
		byte[] szData = new byte[nLen];
		
		// dis.read can return fewer bytes than asked, so this loops until nLen bytes arrive or the
		// stream ends; only what arrived is written.
		while(readLen < nLen) {
			read = dis.read(szData, readLen, nLen - readLen);
			if(read == -1) break;
			readLen += read;
		}
		
		fileO.write(szData, 0, readLen);
	}

	public void doNetwork() {
		// The loading indicator stays on until run finishes.
		MainViewT.setLoading(true);
		_commThread = new Thread(this);
		_commThread.start();
	}
	@Override
	public void run() {
		try {
			connect();
			getURL(strLink);
		}
		catch(Exception e) {
			fState = STATE_ERROR;
			stateMsg = "접속 장애" + e;
		}

		// The deadline is set once, so the whole exchange must end within 30 seconds of the
		// request or fState becomes ERROR.
		tNoop = System.currentTimeMillis() + 30000;
		while(bConnect) {
			if (tNoop < System.currentTimeMillis()) {
				bConnect = false;
				fState = STATE_ERROR;
			}
			try {
				// A reply is read only once bytes are waiting; otherwise the thread yields and
				// polls again.
				synchronized(dis) { 
					if(dis.available() > 0) {
						_Read();
					} else
						Thread.yield();
				}
			}
			catch(Exception e) {
				// Failures after the loop has already been told to stop leave fState unchanged.
				if (bConnect) {
					fState = STATE_ERROR;
					close();
				}
			}
		}
		// This runs however the loop ended; a failed transfer's local file is closed here.
		if(fState == STATE_ERROR) close();
		// Loading is switched off and the connection dropped only after the loop ends, whatever
		// the outcome.
		MainViewT.setLoading(false);
		disconnect();
		_commThread = null;
	}

	public int _Read() throws Exception {
		read(_rcvHeader, 0, 1);
		int cCmd = _rcvHeader[0], cArrivedKey;

		// A 0x7E byte is taken alone with nothing more read. Any other command is followed by a
		// key byte and a 16-bit payload length.
		if(cCmd != 0x7E) {
			read(_rcvHeader, 1, 3);
			cArrivedKey = _rcvHeader[1];
			int wLength = getShort(_rcvHeader, 2);
			nLastCommand = cCmd;
//1이면 가져오기
			
			switch(cCmd)
			{
			case 1:
				if(cArrivedKey == cKey) AckReqURL(wLength);
				break;				
			// Upload acknowledgements carry a 4-byte result: 0 sends the next chunk, and anything
			// else throws, so run records ERROR and closes.
			case STATE_CREATE_FILE:
			case STATE_ADD_DATA:
				read(_rcvHeader, 0, 4);
				int result = getInt(_rcvHeader, 0);
				if(result == 0) {
					transData();
				} else {
					throw new Exception();
				}
				break;			
			// Download chunk: wLength bytes of file data follow.
			case STATE_TRANS_FILE:
				AckReqURL(wLength);
				break;
			// Delete and existence replies read a 4-byte result and end the connection.
			case STATE_DELETE_FILE:
			case STATE_ISEXIST_FILE:
				read(_rcvHeader, 0, 4);
				getInt(_rcvHeader, 0);
				bConnect=false;
				break;			

			}

		}
		return cCmd;
	}
	
	public void AckReqURL(int nLen) {
		try {
			// A non-zero length is one more chunk, and the loop keeps waiting. A zero-length reply
			// marks the end: it closes the files and finishes with END_OF_DATA.
			if(nLen != 0) {
				parse(nLen);
				return;
			}
			else {
				close();
			}
		}
		catch(Exception e) {
			// Any read or write failure here ends the transfer with ERROR.
			fState = STATE_ERROR;
			bConnect = false;
			return;
		}
		fState = STATE_END_OF_DATA;
		bConnect = false;
	}

}
