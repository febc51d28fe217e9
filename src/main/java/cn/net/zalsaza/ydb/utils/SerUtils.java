/*
 * Declares a public class with no members of its own, only the implicit default constructor.
 */
package cn.net.zalsaza.ydb.utils;

public class SerUtils {
}
