/*
 * Immutable key made of execId and indexId, with null-tolerant equality and hashing so it can
 * serve in hash-based collections.
 */
package com.alipay.bluewhale.core.cluster;

import java.io.Serializable;

public class YdbWorkMallocInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public final Integer execId;
	public final Integer indexId;

	
	@Override
	public String toString() {
		return "YdbWorkMallocInfo [execId=" + execId + ", indexId=" + indexId + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With the multiplier 31, execId 2 and indexId 3 give 31*(31*1+2)+3 = 1026; a null part
		// contributes 0.
		result = prime * result + ((execId == null) ? 0 : execId.hashCode());
		result = prime * result + ((indexId == null) ? 0 : indexId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass rather than using instanceof means a subclass instance never equals a
		// YdbWorkMallocInfo.
		if (getClass() != obj.getClass())
			return false;
		YdbWorkMallocInfo other = (YdbWorkMallocInfo) obj;
		// Two null execIds count as equal; a null and a non-null value do not.
		if (execId == null) {
			if (other.execId != null)
				return false;
		} else if (!execId.equals(other.execId))
			return false;
		if (indexId == null) {
			if (other.indexId != null)
				return false;
		} else if (!indexId.equals(other.indexId))
			return false;
		return true;
	}

	public YdbWorkMallocInfo(Integer execId, Integer indexId) {
		this.execId = execId;
		this.indexId = indexId;
	}


}
