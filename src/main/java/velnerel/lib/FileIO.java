package velnerel.lib;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 *  @brief Binary app-private files (.gcd records and ghost cars), written and read in order
 */
public class FileIO {
	DataInputStream in;
	DataOutputStream out;

	/**
	 *  @brief Opens file name; write creates or overwrites it. False when it cannot be opened (a missing file on read).
	 */
	public boolean open(String name, boolean write) {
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
	 *  @brief Closes the file; safe when nothing is open.
	 */
	public void close() {
		try {
			if(out != null) out.close();
			if(in != null) in.close();
		} catch(Exception e) { }
		out = null;
		in = null;
	}

	public void writeByte(byte v) { try { out.writeByte(v); } catch(Exception e) { } }
	public void writeInt(int v) { try { out.writeInt(v); } catch(Exception e) { } }
	public void writeByteArray(byte[] b) { try { out.write(b); } catch(Exception e) { } }

	public byte readByte() { try { return in.readByte(); } catch(Exception e) { return 0; } }
	public int readInt() { try { return in.readInt(); } catch(Exception e) { return 0; } }

	/**
	 *  @brief Fills b completely.
	 */
	public void readByteArray(byte[] b) { try { in.readFully(b); } catch(Exception e) { } }
}
