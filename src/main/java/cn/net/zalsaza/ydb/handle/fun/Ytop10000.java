package cn.net.zalsaza.ydb.handle.fun;

/**
 * Pushdown marker, true for every row. Ytop10000('name', '<expr>', ya100_pipe) carries the
 * top-10000 setting of that pipe.
 */
public class Ytop10000 extends PushdownMarker {
}
