package cn.net.zalsaza.ydb.ydbDirectory.editlog;

import cn.net.zalsaza.ydb.core.util.YdbInputDocument;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.read.FSEditLogOp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Edit-log op that adds one document; the document travels as AddOpBuffer bytes, and a null
 * document (sync placeholder, or binlog off) is written as length -1.
 */
public class AddOp extends FSEditLogOp {
	private YdbInputDocument doc;

	public AddOp() {
	}

	public YdbInputDocument getDoc() {
		return doc;
	}

	public void setDoc(YdbInputDocument doc) {
		this.doc = doc;
	}

	@Override
	public void writeFields(DataOutputStream out) throws IOException {
		if (doc == null) {
			// -1 marks a null document; readFields takes any negative length as null.
			out.writeInt(-1);
			return;
		}
		byte[] b = AddOpBuffer.ser(doc);
		// The length prefix lets readFields take exactly the document's bytes.
		out.writeInt(b.length);
		out.write(b);
	}

	@Override
	public void readFields(DataInputStream in) throws IOException {
		int len = in.readInt();
		if (len < 0) {
			doc = null;
			return;
		}
		// When read through FSEditLogOp.readRecord, len is already bounded by a checksummed record
		// body.
		byte[] b = new byte[len];
		in.readFully(b);
		doc = AddOpBuffer.dec(b);
	}

	@Override
	public String toString() {
		return "AddOp(" + getTransactionId() + ")";
	}
}
