package cn.net.zalsaza.ydb.handle.fun;

/**
 * Pushdown marker, true for every row. Ycombine('name', '<columns>', ya100_pipe) carries the
 * columns the engine aggregates that pipe by.
 */
public class Ycombine extends PushdownMarker {
}
