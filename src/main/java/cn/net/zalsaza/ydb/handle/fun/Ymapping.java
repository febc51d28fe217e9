package cn.net.zalsaza.ydb.handle.fun;

/**
 * Pushdown marker, true for every row. Ymapping('name', '<mapping>', ya100_pipe) carries the
 * column mapping of the dynamic table.
 */
public class Ymapping extends PushdownMarker {
}
