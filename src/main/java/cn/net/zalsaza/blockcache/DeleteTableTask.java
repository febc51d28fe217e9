/*
 * Carries one request's delete parameters into the thread pool. call runs runDeleteTask for each
 * table in order, sharing a single id and status, and then marks the status finished.
 */
package cn.net.zalsaza.blockcache;

import java.util.concurrent.Callable;

class DeleteTableTask implements Callable {

	final String[] dbtables;
	final String id;
	final DeleteTaskStatus status;
	final String sql;
	final boolean cleanfile_force;
	final String[] allpartitions2;
	final DeleteTableServlet outer;

	DeleteTableTask(DeleteTableServlet deleteTableServlet, String[] dbtables, String id, DeleteTaskStatus status,
			String sql, boolean cleanfile_force, String[] allpartitions2) {
		super();
		this.outer = deleteTableServlet;
		this.dbtables = dbtables;
		this.id = id;
		this.status = status;
		this.sql = sql;
		this.cleanfile_force = cleanfile_force;
		this.allpartitions2 = allpartitions2;
	}

	/**
	 * An exception on any table stops the remaining tables and skips the finish stage.
	 */
	public String run() throws Exception {
		for (String dbtable : this.dbtables) {
			DeleteTableServlet.runDeleteTask(this.id, this.status, dbtable, this.sql, this.cleanfile_force, this.allpartitions2);
		}
		this.status.setStage("finish@" + this.sql);
		return "";
	}

	@Override
	public Object call() throws Exception {
		return this.run();
	}

}
