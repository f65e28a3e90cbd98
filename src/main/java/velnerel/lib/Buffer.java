/*
 * Reads and writes little-endian primitives, zero-terminated strings and arrays over one byte
 * array. focus is the shared read/write cursor, length is the highest byte written or loaded, and
 * max_len is the capacity; writes are checked against max_len, reads against length, and each
 * moves focus forward. A buffer starts empty with a capacity, wraps an existing array, or is
 * filled from an asset or a stream.
 */
package velnerel.lib;

import java.io.IOException;
import java.io.InputStream;

public class Buffer {

	int max_len;
	int focus, length;
	public byte[] buffer;

	public Buffer( int size )
	{
		max_len = size;
		length  = 0;
		focus	= 0;
		buffer = new byte[size];
	}
	
	public Buffer( byte[] src )
	{
		buffer = src;
		max_len = length = buffer.length;
		focus	= 0;
	}
	
	public Buffer(String file){
		// Loads the whole asset into the array; on any exception the buffer array stays null.
		try (InputStream is = Gcanvas.mC.getAssets().open(file)) {
			length = is.available();
			buffer =  new byte[length];
			is.read(buffer);
			
		} catch (Exception e) {
		}  
		
	}
	public Buffer(InputStream ism){
		try {
			// available() is taken as the stream size and one read call fills the array; on
			// IOException the array keeps whatever was read.
			buffer = new byte[ism.available()];
			ism.read(buffer);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		max_len = length = buffer.length;
		focus	= 0;
	}

	/**
	 * Rewinds to empty without zeroing bytes; capacity is kept.
	 */
	void clear()
	{
		focus	= 0;
		length  = 0;
	}

	/**
	 * Capacity still unused beyond the written length.
	 */
	int available () {
		return max_len - length;
	}
	
	// data write
	public void put( byte[] value ) {
		put( value, 0, value.length );
	}
	
	public void put( int[] value ) {
		for( int i = 0; i < value.length; i++ )
			put( value[i] );
	}
	
	public void put( short[] value ) {
		for( int i = 0; i < value.length; i++ )
			put( value[i] );
	}
	
	/**
	 * Writes the string's bytes in the platform default charset followed by a 0 terminator, the
	 * format getString reads back.
	 */
	public void put( String value ) {
		put( value.getBytes() );
		put( (byte)0 );
	}
	
	public void put( byte[] value, int off, int len ) {
		// The whole span is checked first, so an overflowing put writes nothing.
		if( (focus + len) > max_len )
			throw new IllegalArgumentException( "Buffer overflow!!! " + max_len );
		
		System.arraycopy( value, off, buffer, focus, len );
		focus += len;
		if( focus > length )
			length = focus;
	}
		
	public void put( byte value ) {
		if( (focus + 1) > max_len )
			throw new IllegalArgumentException( "Buffer overflow!!! " + max_len );
		
		buffer[ focus++ ] = value;
		if( focus > length )
			length = focus;
	}

	public void put( boolean value ) {
		if( (focus + 1) > max_len )
			throw new IllegalArgumentException( "Buffer overflow!!! " + max_len );
		
		buffer[ focus++ ] = (byte)( value ? 1 : 0 );
		if( focus > length )
			length = focus;
	}

	/**
	 * Low byte first: 0x1234 is stored as 0x34 then 0x12.
	 */
	public void put( short value ) {
		if( (focus + 2) > max_len )
			throw new IllegalArgumentException( "Buffer overflow!!! " + max_len );
		
		buffer[ focus++ ] = (byte)( value & 0x00ff );
		buffer[ focus++ ] = (byte)( value >> 8 );
		if( focus > length )
			length = focus;
	}

	/**
	 * 0x01020304 becomes bytes 04 03 02 01.
	 */
	public void put( int value ) {
		if( (focus + 4) > max_len )
			throw new IllegalArgumentException( "Buffer overflow!!! " + max_len );
		
		buffer[ focus++ ] = (byte)( (value & 0x000000ff)       );
		buffer[ focus++ ] = (byte)( (value & 0x0000ff00) >> 8  );
		buffer[ focus++ ] = (byte)( (value & 0x00ff0000) >> 16 );
		buffer[ focus++ ] = (byte)( (value & 0xff000000) >> 24 ); 
		if( focus > length )
			length = focus;
	}
	/**
	 * Returns a copy trimmed to length, not the backing array.
	 */
	byte[] getBuffer(){
		byte [] temp = new byte[length];
		System.arraycopy(buffer, 0, temp, 0, length);
		return temp;
	}
	
	/**
	 * Same little-endian layout as put(int), extended to eight bytes.
	 */
	public void put( long value ) {
		if( (focus + 8) > max_len )
			throw new IllegalArgumentException( "Buffer overflow!!! " + max_len );
		
		buffer[ focus++ ] = (byte)( (value & 0x00000000000000ff)       );
		buffer[ focus++ ] = (byte)( (value & 0x000000000000ff00) >> 8  );
		buffer[ focus++ ] = (byte)( (value & 0x0000000000ff0000) >> 16 );
		buffer[ focus++ ] = (byte)( (value & 0x00000000ff000000L) >> 24 ); 
		
		buffer[ focus++ ] = (byte)( (value & 0x000000ff00000000L) >> 32 );
		buffer[ focus++ ] = (byte)( (value & 0x0000ff0000000000L) >> 40 );
		buffer[ focus++ ] = (byte)( (value & 0x00ff000000000000L) >> 48 );
		buffer[ focus++ ] = (byte)( (value & 0xff00000000000000L) >> 56 );
		
		if( focus > length )
			length = focus;
	}
	
	// data read
	public void get( byte[] value ) {
		get( value, 0, value.length );
	}
	
	public void get( int[] value ) {
		for( int i = 0; i < value.length; i++ )
			value[i] = getInt();
	}

	public void get( short[] value ) {
		for( int i = 0; i < value.length; i++ )
			value[i] = getShort();
	}

	public void get( byte[] value, int off, int len ) {
		if( (focus+len) > length )
			throw new IllegalArgumentException( "Buffer overflow!!! " + length );
		
		System.arraycopy( buffer, focus, value, off, len );
		focus += len;
	}
	
	public byte getByte() {
		if( (focus + 1 ) > length )
			throw new IllegalArgumentException( "Buffer overflow!!! " + length );
		
		return buffer[ focus++ ];
	}
	
	public byte get() {
		if( (focus + 1 ) > length )
			throw new IllegalArgumentException( "Buffer overflow!!! " + length );
		
		return buffer[ focus++ ];
	}
	
	public boolean getBool(){
		if( (focus + 1 ) > length )
			throw new IllegalArgumentException( "Buffer overflow!!! " + length );
		
		return buffer[ focus++ ]==1 ? true : false;
	}
	
	public short getShort() {
		if( (focus + 2 ) > length )
			throw new IllegalArgumentException( "Buffer overflow!!! " + length );
		
		// The low byte is masked to stay unsigned; the high byte's sign extension is dropped by
		// the short cast, so 0xFF 0xFF reads as -1.
		return (short)( ( buffer[ focus++ ] & 0xff ) | ( buffer[ focus++ ] << 8 ) );
	}
	
	/**
	 * Counts bytes up to and including the 0 terminator; trim then removes the terminator along
	 * with any leading or trailing whitespace, and focus moves past the terminator.
	 */
	public String getString() {
		int cnt = 0;
		while( buffer[ focus + cnt ] != 0 )
			cnt++;
		cnt++;
		
		if( (focus + cnt ) > length )
			throw new IllegalArgumentException( "Buffer overflow!!! " + length );
		
		String getS = new String( buffer, focus, cnt ).trim();
		focus += cnt;
			
		return getS;
	}
	
	public int getInt() {
		if( (focus + 4 ) > length )
			throw new IllegalArgumentException( "Buffer overflow!!! " + length );
		
		// Each byte is masked to 0..255 before shifting so sign extension cannot spill into higher
		// bytes.
		return ((buffer[focus++] & 0x000000ff)      ) | 
        	   ((buffer[focus++] & 0x000000ff) << 8 ) | 
        	   ((buffer[focus++] & 0x000000ff) << 16) | 
        	   ((buffer[focus++] & 0x000000ff) << 24) ; 
	}
	
	public long getLong() {
		if( (focus + 8 ) > length )
			throw new IllegalArgumentException( "Buffer overflow!!! " + length );
		
		// Masking with a long constant keeps the shifts past 31 in 64-bit arithmetic.
		return ((buffer[focus++] & 0x00000000000000ffL)       ) | 
        	   ((buffer[focus++] & 0x00000000000000ffL) << 8  ) | 
        	   ((buffer[focus++] & 0x00000000000000ffL) << 16 ) | 
        	   ((buffer[focus++] & 0x00000000000000ffL) << 24 ) | 
        	   ((buffer[focus++] & 0x00000000000000ffL) << 32 ) | 
        	   ((buffer[focus++] & 0x00000000000000ffL) << 40 ) | 
        	   ((buffer[focus++] & 0x00000000000000ffL) << 48 ) | 
        	   ((buffer[focus++] & 0x00000000000000ffL) << 56 ) ; 
    }
	
}
