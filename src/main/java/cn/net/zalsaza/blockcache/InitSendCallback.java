/*
 * Kafka send callback for the heartbeat record sent when a producer is created. It logs a failed
 * send through the receiver's logger and ignores success.
 */
package cn.net.zalsaza.blockcache;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;

class InitSendCallback implements Callback {
	private final ProducerInitTask initTask;

	InitSendCallback(ProducerInitTask initTask) {
		this.initTask = initTask;
	}

	@Override
	public void onCompletion(RecordMetadata metadata, Exception e2) {
		if (e2 != null) {
			SyslogDataReceiver.log.error("producer.send", e2);
		}
	}
};
