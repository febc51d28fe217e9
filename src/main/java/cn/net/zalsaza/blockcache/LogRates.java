/*
 * Holds two LogRate objects built with the same arguments, for queue and socket logging.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.LogRate;

public class LogRates {
	LogRate queueLog = new LogRate(6, 10);
	LogRate socketLog = new LogRate(6, 10);
}
