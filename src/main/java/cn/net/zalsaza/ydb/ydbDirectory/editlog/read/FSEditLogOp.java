package cn.net.zalsaza.ydb.ydbDirectory.editlog.read;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.CRC32;

import org.apache.hadoop.io.DataOutputBuffer;

/**
 * One record of the edit log: a transaction id plus the fields the subclass writes after it. On
 * file a record is its length, the id and fields, and a CRC32 of those bytes.
 */
public abstract class FSEditLogOp {
	/**
	 * Not yet assigned; same sentinel as an unfinished segment's last id.
	 */
	private long txid = -12345;

	public long getTransactionId() {
		return txid;
	}

	public void setTransactionId(long txid) {
		this.txid = txid;
	}

	public abstract void writeFields(DataOutputStream out) throws IOException;

	public abstract void readFields(DataInputStream in) throws IOException;

	/**
	 * Larger lengths can only come from a torn or foreign file.
	 */
	static final int MAX_OP_SIZE = 256 * 1024 * 1024;

	public void writeRecord(DataOutputStream out) throws IOException {
		DataOutputBuffer body = new DataOutputBuffer();
		// A body is 8 txid bytes plus the fields. With 10 field bytes, len is 18 and the record
		// takes 4 + 18 + 4 = 26 bytes.
		body.writeLong(txid);
		writeFields(body);
		CRC32 crc = new CRC32();
		crc.update(body.getData(), 0, body.getLength());
		out.writeInt(body.getLength());
		out.write(body.getData(), 0, body.getLength());
		// The 32-bit CRC is kept as its low 32 bits, and readRecord compares it the same way.
		out.writeInt((int) crc.getValue());
	}

	/**
	 * Fills op from the next record; false at a clean end of file. A record cut short or failing
	 * its checksum throws.
	 */
	public static boolean readRecord(DataInputStream in, FSEditLogOp op) throws IOException {
		int len;
		try {
			len = in.readInt();
		} catch (EOFException e) {
			return false;
		}
		// 8 is the minimum because every body holds at least the txid.
		if (len < 8 || len > MAX_OP_SIZE) {
			throw new IOException("corrupt edit log op length " + len);
		}
		byte[] body = new byte[len];
		// A body or checksum cut short throws EOFException here.
		in.readFully(body);
		int sum = in.readInt();
		CRC32 crc = new CRC32();
		crc.update(body, 0, len);
		if ((int) crc.getValue() != sum) {
			throw new IOException("edit log op checksum mismatch");
		}
		// Fields are parsed from the checked copy, so readFields cannot read past its record.
		DataInputStream bodyIn = new DataInputStream(new ByteArrayInputStream(body));
		op.setTransactionId(bodyIn.readLong());
		op.readFields(bodyIn);
		return true;
	}
}
