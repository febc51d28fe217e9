/*
 * Holds a running long count plus a list of debug messages, and converts to and from a two-element
 * Object array for transport. Partial counts from several producers are combined with merge.
 */
package cn.net.zalsaza.blockcache;

import java.util.ArrayList;
import java.util.Collection;

public class RecordCount {
	private long count = 0;
	private ArrayList<String> debugMessages = new ArrayList<String>();

	public ArrayList<String> getDebugMessages() {
		return debugMessages;
	}

	@Override
	public String toString() {
		return "TopNRecordCount [count=" + count + ",debugmsg="
				+ debugMessages.toString() + "]";
	}

	public RecordCount() {
		super();
	}

	/**
	 * Rebuilds an instance from the toArray form: element 0 must be a Long and element 1 a
	 * collection of Strings, otherwise the casts throw ClassCastException.
	 */
	public RecordCount(Object[] tmp) {
		this.count = (Long) tmp[0];
		this.debugMessages.addAll((Collection<? extends String>) tmp[1]);

	}

	public long getCount() {
		return count;
	}

	/**
	 * Merging adds the other count and appends its messages in order; the other instance is left
	 * unchanged.
	 */
	public void merge(RecordCount other) {
		this.count += other.count;
		this.debugMessages.addAll(other.debugMessages);
	}

	public void addDebugMessage(String message) {
		this.debugMessages.add(message);
	}

	public void increment() {
		this.count++;
	}

	public void addCount(int num) {
		this.count += num;
	}

	/**
	 * SocketExportSegmentTask stores this array under the "count" key of its result map.
	 */
	public Object[] toArray() {
		return new Object[] { count, debugMessages };
	}
}
