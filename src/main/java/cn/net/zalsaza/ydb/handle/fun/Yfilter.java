package cn.net.zalsaza.ydb.handle.fun;

/**
 * Pushdown marker, true for every row. Yfilter('name', '<where>', ya100_pipe) carries the where clause
 * that the engine applies for that pipe.
 */
public class Yfilter extends PushdownMarker {
}
