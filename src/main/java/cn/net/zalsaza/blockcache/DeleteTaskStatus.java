/*
 * Tracks one delete run's progress. Every setter stores its value and moves endTime to now, so the
 * span from creation to the last update shows how long the run has taken.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.DateFormatUtils;

import java.util.Date;

public class DeleteTaskStatus {
	long startTime = System.currentTimeMillis();
	long endTime = System.currentTimeMillis();

	public void setSql(String sql) {
		this.sql = sql;
		this.endTime = System.currentTimeMillis();
	}

	public void setTable(String table) {
		this.table = table;
		this.endTime = System.currentTimeMillis();
	}

	public void setPartition(String partition) {
		this.partition = partition;
		this.endTime = System.currentTimeMillis();
	}

	public void setStage(String stage) {
		this.stage = stage;
		this.endTime = System.currentTimeMillis();
	}

	String sql = "";
	String table = "";
	String partition = "";
	String stage = "";

	@Override
	public String toString() {
		// The span is in whole seconds. It is shown as a red warning when it exceeds 300 or the
		// stage lacks "finish". For example, a run finished after 120 seconds takes the finish
		// branch, where the SQL is hidden inside an HTML comment.
		long span = (endTime - startTime) / (1000);
		if (span > 300 || String.valueOf(stage).indexOf("finish") < 0) {
			return ("<font color=red>waring</font>[" + span + " "
					+ DateFormatUtils.DateFormat.get_yyyy_MM_dd_HH_mm_ss().format(new Date(startTime)) + ":"
					+ DateFormatUtils.DateFormat.get_yyyy_MM_dd_HH_mm_ss().format(new Date(endTime)) + "]" + " "
					+ partition + "," + table + " <br>" + stage + "," + sql);
		} else {
			return ("finish[" + span + " "
					+ DateFormatUtils.DateFormat.get_yyyy_MM_dd_HH_mm_ss().format(new Date(startTime)) + " "
					+ DateFormatUtils.DateFormat.get_yyyy_MM_dd_HH_mm_ss().format(new Date(endTime)) + "]" + " "
					+ partition + "," + table + " <br>" + stage + "<!--" + sql + "-->");
		}
	}

}
