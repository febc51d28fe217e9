package cn.net.zalsaza.ydb.handle.fun;

/**
 * Pushdown marker, true for every row. YSQL('from <table>', '<sql>', 'segment') carries the
 * engine statement of a ydb table scan.
 */
public class YSQL extends PushdownMarker {
}
