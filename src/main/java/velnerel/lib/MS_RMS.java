/*
 * Wraps one DataInputStream or DataOutputStream over an app-private file. open picks the
 * direction, each read and write catches its own exceptions, and close resets both streams.
 * Callers must read fields in exactly the order and widths they were written, since the file has
 * no field markers.
 */
package velnerel.lib;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

/**
 *  @brief Named save records: one record is one app-private file, written and read in order
 */
public class MS_RMS {
	DataInputStream in;
	DataOutputStream out;

	/**
	 *  @brief Opens record name; write creates or overwrites it. False when it cannot be opened (a missing record on read).
	 */
	public boolean open(String name, boolean write) {
		// Closing first lets one object open record after record without leaving the previous
		// stream open.
		close();
		try {
			if(write) out = new DataOutputStream(new BufferedOutputStream(Gcanvas.mC.openFileOutput(name, Context.MODE_PRIVATE)));
			else in = new DataInputStream(new BufferedInputStream(Gcanvas.mC.openFileInput(name)));
			return true;
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 *  @brief Closes the record; safe when nothing is open.
	 */
	public void close() {
		try {
			if(out != null) out.close();
			if(in != null) in.close();
		} catch(Exception e) { }
		// Nulling both streams makes a second close do nothing.
		out = null;
		in = null;
	}

	/**
	 *  @brief Deletes record or file name.
	 */
	public static void delete(String name) {
		Gcanvas.mC.deleteFile(name);
	}

	public void writeInt(int v) { try { out.writeInt(v); } catch(Exception e) { } }
	public void writeBool(boolean v) { try { out.writeBoolean(v); } catch(Exception e) { } }
	public void writeLong(long v) { try { out.writeLong(v); } catch(Exception e) { } }
	/**
	 * A write after a failed open hits a null stream, and the exception is caught, so nothing is
	 * written.
	 */
	public void writeByteArray(byte[] b) { try { out.write(b); } catch(Exception e) { } }

	/**
	 *  @brief Writes s in exactly len bytes, padded with zeros.
	 */
	public void writeString(String s, int len) {
		byte[] b = new byte[len];
		byte[] t = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(t, 0, b, 0, Math.min(len, t.length));
		writeByteArray(b);
	}

	/**
	 * On a missing or short record, reads return 0 or false instead of throwing.
	 */
	public int readInt() { try { return in.readInt(); } catch(Exception e) { return 0; } }
	public boolean readBool() { try { return in.readBoolean(); } catch(Exception e) { return false; } }
	public long readLong() { try { return in.readLong(); } catch(Exception e) { return 0; } }

	/**
	 *  @brief Fills b completely.
	 */
	public void readByteArray(byte[] b) { try { in.readFully(b); } catch(Exception e) { } }

	/**
	 *  @brief Reads a string written by writeString(s, len); returns it trimmed ("" when empty).
	 */
	public String readString(int len) {
		byte[] b = new byte[len];
		readByteArray(b);
		// trim removes the NUL padding, because it strips every char up to U+0020. Leading or
		// trailing spaces in the stored text are lost as well.
		return new String(b, StandardCharsets.UTF_8).trim();
	}
}
