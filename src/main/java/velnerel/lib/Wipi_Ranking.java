/*
 * Sends one request at a time to a ranking server on a background thread and fills RankList from
 * the reply. Each public request builds strLink and calls doNetwork, which resets the list, sets
 * fState to STATE_CONNECTING and starts run. run connects and sends the URL as an encrypted packet
 * through getURL. It then polls the input until a reply is parsed, a connect or send error occurs,
 * or 30 seconds pass, and finally disconnects. Callers poll fState for STATE_END_OF_DATA and then
 * read RankList.
 */
package velnerel.lib;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Wipi_Ranking extends Network implements Runnable {

    public static final int STATE_ERROR = -1;
    public static final int STATE_CONNECTING =1;
    public static final int STATE_WAIT_FOR_DATA=2;
    public static final int STATE_TRANSFER_DATA=3;
    public static final int STATE_END_OF_DATA=4;

    public final int RANK_KEY =231;
    final String strServer;

    public _ranker[] RankList;
    public int nReadRank;
    public Thread _commThread;
    public int fState;
    byte[] _rcvHeader;
    int nLastCommand;
    long tNoop;
    String strLink;

    public Wipi_Ranking()
    {
        strServer = "http://203.0.113.30/Taxi2/taxi2_";
        RankList = new _ranker[11];
        nReadRank =0;
        _commThread = null;
        _rcvHeader = new byte[4];

        for( int i=0;i<11;i++) {
            RankList[i] = new _ranker();
        }
        this.initComm(null,0);
        fState = STATE_CONNECTING;
    }

    /**
     * Resets nReadRank so the next reply fills RankList from index 0.
     */
    public void disconnect()
    {
        super.disconnect();
        nReadRank =0;
    }
    /**
     * RankList[0].nRank is set to -10 by run when connecting or sending fails.
     */
    public int  getResult() {
        return RankList[0].nRank;
    }

    public void cashReg(String strID, String pid, int val)
    {
        // strID is escaped through enc, while pid and val are appended as given.
        strLink = strServer + "cash.asp?id=" + enc(strID) + "&pid=" + pid + "&val=" + val;

        sendServerChargePacket("RECORD", val, pid);
        this.doNetwork();
    }

    public void idreg(String strID,String pass) {
        strLink = this.strServer + "id.asp?key=1&id="+ enc(strID) +"&pass="+ enc(pass) ;
        this.doNetwork();
    }

    public void login(String strID,String pass) {
        strLink = this.strServer + "id.asp?key=2&id="+ enc(strID) +"&pass="+ enc(pass);
        this.doNetwork();
    }

    public void getRank(String track,String id,int type,int record)
    {
        // The two forms differ only in the key parameter, 0 for type 0 and 1 for any other type.
        if( type == 0)
            strLink = this.strServer + "rec.asp?key=0&track="+track+"&id="+ enc(id) + "&rec=" + record;
        else strLink = this.strServer+ "rec.asp?key=1&track="+track+"&id="+ enc(id) + "&rec=" + record;

        this.doNetwork();
    }

    public void getReward (String id) {
        strLink = this.strServer + "reward.asp?key=2&getid="+enc(id);
        this.doNetwork();
    }

    /** A query value with its signs and spaces escaped, as the euc-kr bytes that the request carries. */
    static String enc(String value) {
        try {
            return URLEncoder.encode(value, "euc-kr");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public void getURL (String strURL) throws Exception {
    	
    	String strFullURL;
    	strFullURL = strURL;
    	String strPhone = this.getPhoneNumber();

        if ( strFullURL.indexOf('?') == -1)  
        strFullURL = strFullURL + "?MIN=";
        else strFullURL = strFullURL + "&MIN=";

        strFullURL += strPhone;

        // ROOT PACKET HEADER
        byte [] korBuffer = strFullURL.getBytes("euc-kr");
        int nLenURL = korBuffer.length;
        // Layout: a fixed leading byte, the incremented cKey, the phone number from offset 2, the
        // URL length at offsets 14 and 15, then the euc-kr URL from offset 16. A 40-byte URL gives
        // a 56-byte packet.
        byte [] buffer = new byte[nLenURL+16];

        int i=0;
        buffer[i++] = (byte)0x85;
        buffer[i++] = ++cKey;
        System.arraycopy(strPhone.getBytes(),0,buffer,i,strPhone.length());

        // phone number field is 12 bytes
        i = 14;
        // Low byte first, so a length of 300 is written as 44 then 1.
        buffer[i++] = (byte)(nLenURL &0x0ff);
        buffer[i++] = (byte)((nLenURL>>8) &0x0ff);
        System.arraycopy(korBuffer,0,buffer,i,nLenURL);

        // Only the phone field and the URL go through EncryptBuffer; bytes 0, 1, 14 and 15 are
        // sent as they are.
        this.EncryptBuffer(buffer,2,12);
        this.EncryptBuffer(buffer,16,nLenURL);
        dos.write(buffer);
        dos.flush();

        this.fState = this.STATE_WAIT_FOR_DATA;
    }

    /**
     * Cuts one record at commas, or at the slash that ends it, taking field 0 as the rank, 1 as
     * the name and 2 as the score. A number that fails to parse leaves the old value. For example,
     * "3,ACE,1200/" gives rank 3, name ACE and score 1200.
     */
    public void put(_ranker r, String strData)
    {
        int i,n; String strItem;
        for(i=0;i<6;i++) {
            n = strData.indexOf(","); if(n == -1 )n = strData.indexOf("/");if(n == -1 )break;
            strItem = strData.substring(0,n);
            switch( i ) {
                case 0: try { r.nRank =Integer.parseInt(strItem); } catch (Exception e) { } break;
                case 1: r.strName = strItem.trim(); break;
                case 2: try { r.nScore = Integer.parseInt(strItem); } catch (Exception e) { } break;
            }
            strData = strData.substring(n+1);

        }
    }

    public void parse(int nLen) throws Exception
    {
        byte[] szData = new byte[nLen];
        read(szData);

        String strList = new String(szData,0,nLen,"euc-kr").trim();

        int nD;
        String strRank;
        while(strList.length()>0 && nReadRank < RankList.length) {
            // Each record ends with "/". The loop stops when the next "/" falls within the first
            // ten characters, including when there is none, since indexOf gives -1 and nD becomes
            // 0.
            nD = strList.indexOf("/")+1;
            if( nD <= 10 ) break;

            strRank = strList.substring(0,nD);
            this.put(RankList[nReadRank],strRank);
            strList = strList.substring(nD);
            nReadRank++;
        }
    }

    public void doNetwork()
    {
        this.fState = this.STATE_CONNECTING;
        for(int i =0;i<11;i++) {
            // New _ranker objects replace the old ones, so an entry a caller kept from an earlier
            // request keeps its old data.
            RankList[i] = new _ranker();
        }
        _commThread = new Thread(this);
        _commThread.start();
    }

    public void run()
    {
        try {
            this.connect();
            this.getURL(this.strLink);
        } catch( Exception e) {
            this.fState = this.STATE_END_OF_DATA;
            this.bConnect = false;
            RankList[0].nRank = -10;
        }
        // Deadline for the whole reply: 30 seconds after the request was sent or failed.
        tNoop = System.currentTimeMillis() + 30000;

        // Busy loop that reads only when bytes are available and otherwise yields. It ends when
        // AckReqURL, a failure above or the deadline clears bConnect, and read errors inside it
        // are ignored.
        while(bConnect) {
            if( tNoop < System.currentTimeMillis()) {
                fState = STATE_END_OF_DATA;
                bConnect = false;
            }

            try {
                synchronized(dis) {
                    if( dis.available()>0)
                        _Read();
                    else Thread.yield();
                }
            } catch( Exception e) { }
        }

        disconnect();
        _commThread = null;
    }

    public int _Read() throws Exception
    {
        int cCmd;
        read(_rcvHeader,0,1);
        cCmd = _rcvHeader[0] ;

        // A single 0x7e byte is consumed with nothing more read. Any other first byte is followed
        // by three more: the key at 1 and the length at 2, taken through getShort.
        if( cCmd != (byte)0x7e) {
            read(_rcvHeader,1,3);
            int cArrivedKey = _rcvHeader[1];
            int wLength = getShort(_rcvHeader,2);


            this.nLastCommand = cCmd;

            switch(cCmd) {
                // Only command 0x01 whose key equals the cKey sent is parsed. Anything else is
                // kept in nLastCommand, and the loop keeps waiting.
                case 0x01: if(cArrivedKey == cKey) AckReqURL(wLength);
                    break;
                default:
                    break;
            }
        }
        return cCmd;
    }

    public void AckReqURL(int nLen)
    {
        try {
            // Either way the session ends here, and after a parse error RankList keeps whatever
            // records were read before it.
            this.parse(nLen);
        } catch( Exception e) {
            this.fState = this.STATE_END_OF_DATA;
            this.bConnect = false;
            return ;
        }

        this.fState = this.STATE_END_OF_DATA;
        this.bConnect = false;
    }
}
