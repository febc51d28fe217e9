package cn.net.zalsaza.ydb.utils;

/**
 * Never thrown: made where a task is submitted, so a later report can show the submitter's stack.
 */
public class NothingException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The stack trace is captured at construction, which is where the task is submitted.
	 */
	public NothingException(String msg) {
		super(msg);
	}
}
