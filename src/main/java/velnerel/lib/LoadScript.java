/*
 * Reads indexed records from a binary script, which is either an asset file chosen by the language
 * setting or a byte array held in memory. The header is a little-endian 16-bit count followed by
 * count+1 little-endian 16-bit positions measured from the start of the data, so record i spans
 * point[i] to point[i+1]. goOffset loads one record into read and resets the cursor. getVString,
 * getString, getByte1, getByte2 and getInt then consume that record in order, each advancing
 * offset. The stream only moves forward, so reaching a record that lies behind the current
 * position means reopening the source.
 */
package velnerel.lib;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class LoadScript {
	InputStream is;
	/**
	 * Record start positions; it holds length+1 entries so that the last record's end is known.
	 */
	int[] point;
	int offset = 0;
	/**
	 * Byte position the stream is at; after the header this is (length+2)*2, e.g. 10 for length 3
	 * (2 count bytes plus four 2-byte entries).
	 */
	int focus = 0;
	public int length;
	String fileName;
	byte[] read;
	byte[] array; // source data when the script is read from memory instead of assets

	static LoadScript textScript;
	/**
	 * Lazily opens one shared reader over the "text" script and returns the NUL-terminated string
	 * at the start of record index.
	 */
	static String getText(int index) {
		if(textScript == null) {
			textScript = new LoadScript("text");
		}
		textScript.goOffset(index);
		return textScript.getVString();
	}
	
	public LoadScript(String file) {
		if(def.lang.equals("en")) {
			fileName = "dat/"+file+".dat";
		} else {
			fileName = "dat"+def.lang+"/"+file+".dat";
		}
		try {
			is = Gcanvas.mC.getAssets().open(fileName);
			
			byte[] array = new byte[2];
			is.read(array);
			length = getCShort(array,0);
			point = new int[length + 1];
			
			for(int a=0;a<=length;a++) {
				point[a] = is.read() + (is.read() << 8);
			}
			focus = (length + 2) * 2;
		}
		catch(Exception e) {
			System.out.println("readExcel error " + e);
		}
	}
	
	/**
	 * The local two-byte buffer below shadows the array field; the field keeps ba so that goOffset
	 * can rebuild the stream.
	 */
	public LoadScript(byte[] ba) {
		array = ba;
		
		try {
			is = new ByteArrayInputStream(ba);
			
			byte[] array = new byte[2];
			is.read(array);
			length = getCShort(array,0);
			point = new int[length + 1];
			
			for(int a=0;a<=length;a++) {
				point[a] = is.read() + (is.read() << 8);
			}
			focus = (length + 2) * 2;
		}
		catch(Exception e) {
			System.out.println("readExcel error " + e);
		}
	}		
	
	public void loadScript(String file) {
		if(def.lang.equals("en")) {
			fileName = "dat/"+file+".dat";
		} else {
			fileName = "dat"+def.lang+"/"+file+".dat";
		}
		close(); // the script read before
		try {
			is = Gcanvas.mC.getAssets().open(fileName);
			byte[] array = new byte[2];
			is.read(array);
			
			length = getCShort(array,0);
			point = new int[length + 1];
			
			for(int a=0;a<=length;a++) {
				point[a] = is.read() + (is.read() << 8);
			}
			focus = (length + 2) * 2;
		}
		catch(Exception e) {}
	}
	
	public void goOffset(int index) {
		// Valid indices run from 0 to length-1, because point[index+1] is read.
		read = new byte[point[index+1] - point[index]];
		try {
			// Once the stream has passed the record start it cannot go back, so the source is
			// reopened and skipped from zero; otherwise only the gap is skipped, e.g. focus 10 and
			// start 24 skips 14 bytes.
			if(focus > point[index]) {
				try { 
					is.close(); 
				} catch (Exception e) {
				}
				is = null;
				
				// reopen the source: in-memory data if present, otherwise the asset file
				if( array != null ) {
					is = new ByteArrayInputStream(array);
				} else {
					is = Gcanvas.mC.getAssets().open(fileName);
				}
				is.skip(point[index]);
			} else {
				is.skip(point[index] - focus);
			}
			is.read(read);
			// focus now marks the record end, which the next goOffset compares against.
			focus = read.length + point[index];
		}
		catch(Exception e) {
			System.out.println("readExcel error " + e);
		}
		offset = 0;
	}
	
	public void close() {
		try {
			is.close();
			is = null;
			read = null;
			System.gc();
		}
		catch(Exception e) {
		}
	}
	
	public String getVString() {
		int cnt = 0;
		// Counts bytes up to the NUL terminator and then includes it, so the cursor lands past it;
		// e.g. 'A','B',0 gives cnt 3. trim drops the NUL from the decoded MS949 text. If that
		// charset is unsupported, null is returned but the cursor still moves.
		while(read[offset + cnt]!=0)
			cnt++;
		cnt++;
		String getS = null;
		try{
			getS = new String(read,offset,cnt,"MS949").trim();
		}catch (UnsupportedEncodingException e) {	}
		
		
		offset += cnt;
		return getS;
	}
	public String getString(int length) {
		// Decodes with the platform default charset, unlike getVString, and reads exactly length
		// bytes with no terminator.
		String getS = new String(read,offset,length).trim();
		
		offset += length;
		return getS;
	}
	public byte getByte1() {
		byte getB = read[offset];
		offset++;
		return getB;
	}
	public short getByte2(){
		short getShort = getCShort(read,offset);
		offset += 2;
		return getShort;
	}
	public int getInt() {
		int getI = getCInt(read,offset);
		offset += 4;
		return getI;
	}
	static short getCShort(byte[] r,int a) {
		// Little-endian: the bytes {0x34, 0x12} give 0x1234.
		return (short)((r[a+1] << 8 & 0xff00) | (r[a+0] & 0xff));
	}
	static int getCInt(byte[] r,int a) {
		return ((r[a+3] << 24 & 0xff000000) | (r[a+2] << 16 & 0xff0000) | (r[a+1] << 8 & 0xff00) | (r[a+0] & 0xff));
	}
}
