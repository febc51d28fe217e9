/*
 * Data holder for a named, labeled set of rows, also kept as a Spark broadcast.
 */
package cn.net.zalsaza.blockcache;

import java.util.ArrayList;

import org.apache.spark.broadcast.Broadcast;

public class RowBatch {
	public ArrayList<Object[]> rows;
	public String name;
	public String label;
	public Broadcast<ArrayList<Object[]>> broadcastRows;
}
