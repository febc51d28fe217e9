/*
 * Declares an empty public class with no fields or methods.
 */
package cn.net.zalsaza.blockcache;

public class ReservedE {
}
