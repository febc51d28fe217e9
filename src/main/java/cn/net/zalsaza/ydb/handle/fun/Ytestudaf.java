package cn.net.zalsaza.ydb.handle.fun;

import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFCount;

/**
 * Ytestudaf(x): a test aggregate, it counts like count(x).
 */
public class Ytestudaf extends GenericUDAFCount {
}
