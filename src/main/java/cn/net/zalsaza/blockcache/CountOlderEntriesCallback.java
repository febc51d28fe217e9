/*
 * PairVisitor that counts entries whose Long value is at or below the threshold, incrementing a
 * caller-supplied AtomicInteger so the count survives the traversal.
 */
package cn.net.zalsaza.blockcache;

import java.util.concurrent.atomic.AtomicInteger;

class CountOlderEntriesCallback implements PairVisitor
{

    final long threshold;
    final AtomicInteger counter;
    final DoclistFlusher owner;

    CountOlderEntriesCallback(DoclistFlusher owner, long seconds, AtomicInteger counter)
    {
	this.owner = owner;
	this.threshold = seconds;
	this.counter = counter;
    }

    public void accept(Long key, Long entry)
    {
	// Equality counts, e.g. a threshold of 1000 counts an entry recorded at 1000.
	if (entry <= this.threshold)
	{
	    this.counter.incrementAndGet();
	}
    }

    @Override
    public void each(Object key, Object value)
    {
	accept((Long) key, (Long) value);
    }
}
