/*
 * States written to async status records; getStatus reports miss when nothing is stored.
 */
package cn.net.zalsaza.blockcache;

public enum RequestState {
	init, running, error, finish, miss
}
