/*
 * Reads a pack of chunks from an asset or a raw resource and hands them out as bytes or as decoded
 * Bitmaps, optionally recoloring the palette of PNG data. open or openChunkFile reads the header
 * into offset, and loadChunk reaches a chunk by skipping forward, or by reopening the source when
 * the target lies behind lPos. For recoloring, initMapping sets the mode and builds the CRC table,
 * and registerMap adds from/to color pairs. loadImage then rewrites the PLTE chunk and its CRC
 * before decoding, and releaseMap returns to plain loading.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.InputStream;

public class MSR {
	static final int MAP2NONE		=	0;
	static final int MAP2REGISTERED	=	1;
	static final int MAP2GREYSCALE	=	2;
	static final int MAP2SILHOUETTE	=	3;

	private int[] crc_table;

	InputStream is = null;
	/**
	 * Chunk start positions; chunk i spans offset[i] to offset[i+1], so there is one more entry
	 * than there are chunks.
	 */
	int[] offset = null;
	/**
	 * Position the stream is taken to be at, used to choose between skipping forward and
	 * reopening.
	 */
	int lPos = 0;
	int nSize = 0;
	String strChunkFile = "";
	/**
	 * -1 when the pack came from an asset; otherwise the raw resource id used to reopen it.
	 */
	int LastRID = -1;
	
	int fMappingType = MAP2NONE;
	int nColorMapSize;
	int[] fromColorMap;
	int[] toColorMap;
	int rgbSilhouette;

	// 총 이미지 수 얻기(!!!!!!얻은 사이즈에서 1을 뺀 size 사용해야함!!!!!)
	public int getSize(){
		return nSize - 1;
	}
	public boolean open(String fn){
		boolean result = true;

		// Opening the same name again does nothing, keeping the stream and its position.
		if(!(fn+".msr").equals(strChunkFile)){
			if(is != null){
				closeChunkFile();
			}
			strChunkFile = fn+".msr";
			try {
				is = Gcanvas.mC.getAssets().open(strChunkFile);
				// Header: a little-endian count n followed by n+1 little-endian offsets, so nSize
				// is n+1 and getSize returns n; e.g. n=3 gives offset[0..3] and chunks 0 to 2.
				nSize = readInt() + 1;
				offset = new int[nSize];
				for(int i = 0; i < nSize; i++)
					offset[i] = readInt();
			} catch (Exception e) {
				// Clearing the name lets a later open of the same file try again.
				strChunkFile = "";
				return false;
			}
			lPos = offset[0];
		}
		return result;
	}
	public boolean openChunkFile(int RID)  {
		boolean result = true;

		if(LastRID != RID){
			if(is != null){
				closeChunkFile();
			}
		
			try {
				is = Gcanvas.mC.getResources().openRawResource(RID);
				nSize = readInt() + 1;
				offset = new int[nSize];
				for(int i = 0; i < nSize; i++)
					offset[i] = readInt();
			} catch (Exception e) {
				return false;
			}
			lPos = offset[0];
			LastRID = RID;
		}
		return result;
	}

	public void loadChunk(int nIndex, byte[] buffer)  {
		try {
			// Moving forward or staying put skips only the gap. Moving backward reopens the stream
			// from its source and skips from zero, since the stream cannot rewind.
			if(lPos <= offset[nIndex] ){
				if(lPos < offset[nIndex])
					new DataInputStream(is).skipBytes(offset[nIndex] - lPos);
			}else{
				is.close();
				is = null;
				is = LastRID != -1 ? Gcanvas.mC.getResources().openRawResource(LastRID) : Gcanvas.mC.getAssets().open(strChunkFile);
				new DataInputStream(is).skipBytes(offset[nIndex]);
			}
			// A stream may skip or read less than asked in one call; these go on until it is all done.
			new DataInputStream(is).readFully(buffer);
			// Errors are swallowed, which can leave buffer partly or wholly unfilled.
			lPos = offset[nIndex + 1];
		} catch (Exception e) {}
	}

	public Bitmap loadImage(int nIndex){
		Bitmap bitmap;
		// Indices at or past getSize() give null.
		if(nIndex >= getSize())
			bitmap = null;
		else{
			byte[] buffer = new byte[offset[nIndex + 1] - offset[nIndex]];
			loadChunk(nIndex, buffer);

			if(fMappingType != MAP2NONE)
				changeColors(buffer);

			bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		}

		return bitmap;
	}

	public byte[] loadData(int nIndex){
		byte[] buffer;
		if(nIndex >= getSize())
			buffer = null;
		else{
			buffer = new byte[offset[nIndex + 1] - offset[nIndex]];
			loadChunk(nIndex, buffer);
		}
		return buffer;

	}

	/**
	 * Call this before registerMap and before recolored loads, because it builds the CRC table
	 * that changeColors needs. Resetting nColorMapSize drops earlier pairs but keeps the arrays.
	 */
	public void initMapping(int type, int silhouette){
		fMappingType = type;
		rgbSilhouette = silhouette;
		nColorMapSize = 0;
		
		if(crc_table == null)
			make_crc_table();
	}

	public void registerMap(int from, int to){
		// Holds at most 16 pairs; a 17th since the last initMapping throws
		// ArrayIndexOutOfBoundsException.
		if(fromColorMap == null){
			fromColorMap = new int[16];
			toColorMap = new int[16];
		}
		
		fromColorMap[nColorMapSize] = from;
		toColorMap[nColorMapSize++] = to;			
	}

	public void releaseMap(){
		fromColorMap = null;
		toColorMap = null;
		crc_table = null;

		fMappingType = MAP2NONE;
		nColorMapSize = 0;
	}

	protected void changeColors(byte[] buffer){
		int nIndex;
		int nPos, posPLTE;
		int nColors, i;
		boolean bChanged;
		int cSrc;
		
		nPos = posPLTE = findPos(buffer, "PLTE");
		// The 4-byte big-endian length sits just before the chunk type, and dividing it by 3 gives
		// the entry count, e.g. 48 gives 16 colors.
		nColors = readInt(buffer, nPos-4) / 3;

		nPos+=4;
		for(i=0; i < nColors; i++){
			bChanged = false;
			// Reads four bytes big-endian and drops the lowest, leaving the 24-bit RGB entry; e.g.
			// FF 80 00 xx gives 0xFF8000.
			cSrc = readInt(buffer, nPos) >>> 8;
		
			for(nIndex=0; nIndex < nColorMapSize; nIndex++){
				if(cSrc == fromColorMap[nIndex]){
					buffer[nPos] = (byte)((toColorMap[nIndex]>>>16) & 0xff);
					buffer[nPos+1] = (byte)((toColorMap[nIndex]>>>8) & 0xff);
					buffer[nPos+2] = (byte)(toColorMap[nIndex] & 0xff);
					bChanged = true;
					break;
				}
			}
				
			// For unmatched entries, greyscale averages the channels, e.g. (30+60+90)/3 = 60.
			// Every other nonzero type, MAP2REGISTERED included, paints them with rgbSilhouette.
			if(!bChanged && fMappingType > MAP2NONE){
				if(fMappingType == MAP2GREYSCALE){
					int c = (((cSrc >>> 16) & 0xff) + ((cSrc >>> 8) & 0xff) + (cSrc & 0xff)) / 3;
					buffer[nPos] = (byte)c;
					buffer[nPos+1] = (byte)c;
					buffer[nPos+2] = (byte)c;
				}else{
					buffer[nPos] = (byte)((rgbSilhouette>>>16) & 0xff);
					buffer[nPos+1] = (byte)((rgbSilhouette>>>8) & 0xff);
					buffer[nPos+2] = (byte)(rgbSilhouette & 0xff);
				}
			}
			nPos+=3;
		}
			
		// The PNG chunk CRC covers the type and the data, 4 + nColors*3 bytes starting at posPLTE,
		// and is stored right after the data; without this rewrite the stored CRC would no longer
		// match.
		int CRC = crc(buffer, posPLTE, nColors*3 + 4);
		writeInt(buffer, nColors*3 + posPLTE + 4, CRC);
	}
	
	/**
	 * Big-endian, as PNG fields are, whereas the stream readInt below is little-endian for the
	 * pack header.
	 */
	public int readInt(byte[] buffer, int offset){
		int nW = (buffer[offset]&0xff) << 24;
		nW += (buffer[offset+1]&0xff) << 16;
		nW += (buffer[offset+2]&0xff) << 8;
		nW += (buffer[offset+3]&0xff);
		return nW;
	}

	public void writeInt(byte[] buffer, int offset, int n){
		buffer[offset+3] = (byte)(n & 0xff);
		buffer[offset+2] = (byte)((n >> 8) & 0xff);
		buffer[offset+1] = (byte)((n >> 16) & 0xff);
		buffer[offset+0] = (byte)((n >> 24) & 0xff);
	}
	
	protected int findPos(byte[] target, String str){
		return findPos(target, str.getBytes());
	}

	/**
	 * Plain scan that returns the first match or -1; changeColors uses the result unchecked, so
	 * recoloring expects data containing "PLTE".
	 */
	protected int findPos(byte[] target, byte[] obj){
		int i, c;

		for(i = 0; i <= target.length - obj.length; i++){
			for(c = 0; c < obj.length; c++){
				if(target[i+c] != obj[c])
					break;
			}
			if(c == obj.length){
				return i;
			}
		}
		return -1;
	}

	/* Make the table for a fast crc. */
	protected void make_crc_table()
	{
		int c;
		int n, k;
		crc_table = new int[256];
		for (n = 0; n < 256; n++) {
			c = n;
			for (k = 0; k < 8; k++)
				c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
			crc_table[n] = c;
		}
	}

	/*
	 * Update a running crc with the bytes buf[start..start+len-1] and return the
	 * updated crc. Pre- and post-conditioning (one's complement) is left to the
	 * caller.
	 */
	protected int update_crc(int crc, byte[] buf, int start, int len)
	{
		int c = crc;
		int n;
		for (n = 0; n < len; n++) {
			c = crc_table[(c ^ buf[n + start]) & 0xff] ^ (c >>> 8);
		}
		return c;
	}

	protected int crc(byte[] buf, int start, int len){
		return ~update_crc(0xffffffff, buf, start, len);
	}
	
	/**
	 * Feeds each int into a CRC-32 as four big-endian bytes, building the table first if needed.
	 */
	public int getCRC(int[] buf, int start, int len){
		byte[] bbuf = new byte[4];
		
		if(crc_table == null)
			make_crc_table();

		int crc = 0xffffffff;
		for(int i=0; i < len; i++){
			bbuf[3] = (byte)(buf[i+start] & 0xff);
			bbuf[2] = (byte)((buf[i+start] >> 8) & 0xff);
			bbuf[1] = (byte)((buf[i+start] >> 16) & 0xff);
			bbuf[0] = (byte)((buf[i+start] >> 24) & 0xff);
			crc = update_crc(crc, bbuf, 0, 4);
		}
		return ~ crc;
	}
	
	public int readInt() throws Exception
	{
		int nW =  (is.read()) ;
		nW |= (is.read()) << 8;
		nW |= (is.read()) << 16;
		nW |= (is.read()) << 24;
		
		return nW;		
	}

	public void closeChunkFile()
	{
		if(is != null){
			offset = null;
			try {
				is.close();
			} catch (Exception e) {}
			is = null;
			// Clearing both the name and the id makes the next open or openChunkFile reload, even
			// for the same source.
			strChunkFile = null;
			LastRID = -1;
		}
	}
}
