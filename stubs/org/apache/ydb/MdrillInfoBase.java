// Stands in for org.apache.ydb.MdrillInfoBase of the Spark 1.6.2 thrift-server build this code was
// written for (not obtainable): the marker type of what an adapter's AdapterMdrill returns.
package org.apache.ydb;

public interface MdrillInfoBase {
}
