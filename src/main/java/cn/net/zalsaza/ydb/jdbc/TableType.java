/*
 * Lists the four table kinds a table can have.
 */
package cn.net.zalsaza.ydb.jdbc;

public enum TableType
{
	MANAGED_TABLE,
	EXTERNAL_TABLE,
	VIRTUAL_VIEW,
	INDEX_TABLE
}
