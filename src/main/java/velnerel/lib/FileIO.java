/*
 * Adds single-byte reads and writes to the record streams. As in MS_RMS, a failed read yields 0
 * and a failed write is ignored.
 */
package velnerel.lib;

/**
 *  @brief Binary app-private files (.gcd records and ghost cars), written and read in order; the
 *  same files as MS_RMS records, with single bytes besides
 */
public class FileIO extends MS_RMS {
	public void writeByte(byte v) { try { out.writeByte(v); } catch(Exception e) { } }

	public byte readByte() { try { return in.readByte(); } catch(Exception e) { return 0; } }
}
