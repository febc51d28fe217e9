/*
 * Background task that flushes and closes a Kafka producer off the caller's thread, run on a named
 * pool.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.clients.producer.KafkaProducer;

class ProducerCloseTask extends NamedThreadPool.RunWithName {
	AtomicLong startTs = new AtomicLong(-1);
	final KafkaProducer producer;
	final ProducerHolder holder;

	ProducerCloseTask(ProducerHolder holder, KafkaProducer producer) {
		super();
		this.holder = holder;
		this.producer = producer;
	}

	@Override
	public long getStartTs() {
		// Before run starts, startTs is -1, so the reported start is the current time. Once run
		// begins, the start is fixed at that moment.
		if (startTs.get() > 0) {
			return startTs.get();
		}
		return MillisecondClock.CLOCK.now();
	};

	@Override
	public void run() {
		startTs.set(MillisecondClock.CLOCK.now());
		if (this.producer != null) {
			// Flushing first lets buffered records be sent before close.
			producer.flush();
			producer.close();
		}
	};

	@Override
	public String debugmsg() {
		return "SyslogSender_close";

	}
}
