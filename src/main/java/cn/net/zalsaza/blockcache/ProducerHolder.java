/*
 * Wraps a Kafka producer so it can be closed asynchronously, either by an explicit call or when
 * the holder is finalized.
 */
package cn.net.zalsaza.blockcache;

import com.alipay.bluewhale.core.utils.FinalizeThreads;

import org.apache.kafka.clients.producer.KafkaProducer;

public class ProducerHolder {
	public KafkaProducer<String, String> producer;

	public ProducerHolder(KafkaProducer<String, String> producer) {
		this.producer = producer;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		closeAsync();
	}

	public void closeAsync() {
		final KafkaProducer<String, String> producer = this.producer;
		// The field is taken and set to null before scheduling, so a later call, or finalize after
		// an explicit close, finds null and schedules nothing.
		this.producer = null;
		if (producer == null) {
			return;
		}
		FinalizeThreads.getPool().execute(
				new ProducerCloseTask(this, producer));
	}
}
