/*
 * Feeds Kafka records into the import pipeline. init reads keyed settings and builds two consumers
 * with identical partition assignments, then starts one background thread. That thread polls a
 * batch, decodes each value as UTF-8 for the Parser, writes it to the ahead log through YdbImport,
 * and may commit. It then pushes each item into a bounded queue, which read() drains one item at a
 * time. A commit writes the directory log and then Kafka offsets, and is triggered by id or size
 * thresholds or by elapsed time. Each commit also tries a rate-limited partition reassignment.
 */
package cn.net.zalsaza.ydb.server.reader.kafka;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeExceptions;
import cn.net.zalsaza.ydb.server.YdbImport;
import cn.net.zalsaza.ydb.server.reader.Parser;
import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal;
import cn.net.zalsaza.ydb.server.reader.YdbParse;
import cn.net.zalsaza.ydb.server.reader.YdbRawDataReaderWithCommit;
import cn.net.zalsaza.ydb.utils.ConfigKVget;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.RefreshCheck;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;

public class KafkaByteDataReader implements YdbRawDataReaderWithCommit
{
  private static final Log LOG = LogFactory.getLog("KafkaByteDataReader");

  /**
   * Returns the configured value as a string. It falls back to def when the lookup throws, yields
   * null, or yields any casing of the text "null", and errors are only logged. A null def comes
   * back as the text "null" because of String.valueOf.
   */
  public static String getDefault(ConfigKVget vget, String prefix, String def)
  {
    Object obj = null;

    try
    {
      obj = vget.get(prefix);
    } catch (Throwable ex)
    {
      LOG.error("getDefault", ex);
    }
    if (obj == null || String.valueOf(obj).toLowerCase().equals("null"))
    {
      obj = def;
    }

    return String.valueOf(obj);
  }

  /**
   * Main consumer: polled by the background thread and used for offset commits and partition
   * assignment.
   */
  KafkaConsumer<String, byte[]> consumer;
  /**
   * Second consumer under the group id plus "_ydbkfk_stat". It is never polled here, only given
   * the same assignment and handed to KafkaMonitor along with the main one.
   */
  private KafkaConsumer<String, byte[]> consumer_stat;
  private String topic;
  private ExecutorService executor;

  /**
   * The poll thread holds the write side for each whole batch, and read() only tries it, so a
   * timeout commit from the reader thread never overlaps a poll on the shared consumer.
   */
  public ReadWriteLock offsetcommitlock = new ReentrantReadWriteLock();

  public void initKafka(String zookeeper, String groupId, String topic,
                        String autoOffsetReset, String conf)
  {
    // The first argument becomes bootstrap.servers in createConsumerConfig.
    consumer =
      new KafkaConsumer<String, byte[]>(createConsumerConfig(zookeeper, groupId,
                                                             autoOffsetReset, conf));
    consumer_stat =
      new KafkaConsumer<String, byte[]>(createConsumerConfig(zookeeper,
                                                             groupId +
                                                             "_ydbkfk_stat",
                                                             autoOffsetReset,
                                                             conf));
    this.topic = topic;
  }

  /**
   * Closes both consumers, then stops the executor and waits up to 5 seconds, only logging if the
   * wait times out or is interrupted.
   */
  public void kafkashutdown()
  {
    if (consumer != null)
    {
      consumer.close();
    }

    if (consumer_stat != null)
    {
      consumer_stat.close();
    }

    if (executor != null)
    {
      executor.shutdown();
    }

    if (executor != null)
    {
      try
      {
        if (!executor.awaitTermination(5000, TimeUnit.MILLISECONDS))
        {
          LOG.info("Timed out waiting for consumer threads to shut down, exiting uncleanly");
        }
      } catch (InterruptedException e)
      {
        LOG.info("Interrupted during shutdown, exiting uncleanly");
      }
    }
  }

  /**
   * Per-topic sorted partition lists from the last lookup. It is null until the first one, and a
   * null value bypasses the rate limit.
   */
  ArrayList<ArrayList<TopicPartition>> topicPartionList = null;
  ArrayList<TopicPartition> assignlistLast = null;
  Object rebalanceLock = new Object();
  /**
   * Minimum milliseconds between two partition lookups; rebalance returns early inside this
   * window.
   */
  long rebalance_rolltimelen =
    UniqConfig.INSTANCE().logkafkaRebalanceTimelen();
  private AtomicLong rebalance_editlogtime =
    new AtomicLong(MillisecondClock.CLOCK.now());

  /**
   * Looks up partitions for each comma-separated topic, sorts them and deals them out across
   * readers. consumer.assign runs only when the lookup differs from the previous one, and
   * KafkaMonitor is updated either way. Because the timestamp is set before the work, a failed
   * attempt still counts against the rate limit once an earlier lookup exists. Failures are
   * reported and rethrown.
   */
  public void rebalance()
  {
    synchronized (rebalanceLock)
    {
      long timenow = MillisecondClock.CLOCK.now();
      if (topicPartionList == null) ;
      else if (timenow - rebalance_editlogtime.get() < rebalance_rolltimelen)
      {
        return;
      }
      try
      {
        rebalance_editlogtime.set(timenow);
        String[] topicarray = topic.split(",");
        ArrayList<ArrayList<TopicPartition>> list =
          new ArrayList<ArrayList<TopicPartition>>();

        for (String topicinstanceNameSearch : topicarray)
        {

          ArrayList<TopicPartition> topicPartionList =
            new ArrayList<TopicPartition>();

          List<PartitionInfo> pl =
            consumer.partitionsFor(topicinstanceNameSearch);
          if (pl != null)
            for (PartitionInfo p : pl)
            {
              topicPartionList.add(new TopicPartition(p.topic(), p.partition()));
            }

          // Topic names within one list are equal, so this orders by partition number; the topic
          // tie-break only matters for equal numbers.
          Collections.sort(topicPartionList, new Comparator<TopicPartition>()
          {
            @Override
            public int compare(TopicPartition f1, TopicPartition f2)
            {
              if (f1.partition() == f2.partition())
              {
                return f1.topic().compareTo(f2.topic());
              }
              else
              {
                return f1.partition() > f2.partition() ? 1 : -1;
              }
            }
          });

          list.add(topicPartionList);
        }

        // The field is compared here, not the loop's shadowing local. An equal result means the
        // partition layout is unchanged and no reassignment happens.
        if (topicPartionList == null || !list.equals(topicPartionList))
        {
          topicPartionList = list;
          ArrayList<TopicPartition> assignlist =
            new ArrayList<TopicPartition>();
          int count = 0;

          for (ArrayList<TopicPartition> alist : list)
          {
            // Starting at the count of partitions already dealt rotates readers across topics.
            // Example with readerCount 3: topic A has 4 partitions, so reader 0 gets 0 and 3,
            // reader 1 gets 1 and reader 2 gets 2. For topic B with 5 partitions count is 4, so
            // reader 0 gets 1 and 4, reader 1 gets 2, and reader 2 gets 0 and 3. A readerCount of
            // zero makes the modulo throw.
            int i = Math.abs(readerIndex + count) % readerCount;

            for (; i < alist.size(); i += readerCount)
            {
              TopicPartition tp = alist.get(i);

              assignlist.add(tp);

            }
            count += alist.size();
          }

          LOG.info("kafka consumer.subscribe listTopics:" + list +
                   ",last:" + topicPartionList);

          LOG.info("kafka consumer.subscribe assignlist:" + assignlist + "," +
                   readerIndex + "@" + readerCount);
          LOG.info("kafka consumer.subscribe" + Arrays.asList(topicarray));

          consumer.assign(assignlist);
          // The stat consumer mirrors the main assignment so both cover the same partitions.
          consumer_stat.assign(assignlist);

          assignlistLast = assignlist;
        }
        else
        {
          LOG.info("kafka consumer.subscribe assignlist not change " +
                   assignlistLast + "," + readerIndex + "@" + readerCount);
        }

        KafkaMonitor.update(assignlistLast, consumer, consumer_stat);
      } catch (Throwable e)
      {
        HeartBeatRunTimeExceptions.reportException("kafka_rebalance", e);
        throw e;
      }
    }
  }

  /**
   * rebalance runs first so the consumer has an assignment before the poll thread starts.
   */
  public void runkafkaConsumper()
  {
    rebalance();

    // A single thread owns the polling loop, which has no exit condition.
    executor = Executors.newFixedThreadPool(1);
    executor.submit(new Runnable()
    {
      @Override
      public void run()
      {
        do
        {
          try
          {

            // Held across poll, log writes, commit and queueing, so process may block on a full
            // queue while still keeping read() from committing.
            offsetcommitlock.writeLock().lock();

            ConsumerRecords<String, byte[]> records = consumer.poll(100);

            ArrayList<YdbParse> datapool =
              new ArrayList<YdbParse>(records.count());
            long maxid = 0;

            for (ConsumerRecord<String, byte[]> record : records)
            {
              byte[] message = record.value();
              if (message == null) continue;

              YdbParse data;
              long id;
              try
              {
                // Records that fail to parse or to be logged are reported and skipped; a null
                // parse result is skipped silently.
                data = Parse(message);

                if (data == null) continue;

                id = walWrite(data);
              } catch (Throwable e)
              {
                HeartBeatRunTimeExceptions.reportException("KafkaDataReader", e);
                continue;
              }
              // Only ids of records actually logged count toward the commit threshold; an empty
              // batch leaves maxid at 0.
              maxid = Math.max(maxid, id);
              datapool.add(data);
            }

            // The commit decision runs before the records are queued for read().
            walMayCommit(maxid, datapool);

            for (YdbParse e_message : datapool)
            {
              process(e_message);
            }

          } catch (Throwable e)
          {
            HeartBeatRunTimeExceptions.reportException("KafkaDataReader", e);
          } finally
          {
            offsetcommitlock.writeLock().unlock();
          }
          // Called after every batch, including failed ones.
          ReaderPauseSignal.PauseSignal();
        } while (true);
      }
    });
  }


  /**
   * Builds consumer properties in layers: built-in defaults, then the conf string, then the three
   * fixed arguments, each layer overriding the one before.
   */
  private Properties createConsumerConfig(String zookeeper, String groupId,
                                          String offset, String confparam)
  {
    HashMap<String, Object> kafkamap = new HashMap<String, Object>();
    HashMap<String, Object> kafkamapTmp = new HashMap<String, Object>();
    // conf is read as key:value pairs separated by semicolons. A value ends at any second colon,
    // and entries without a colon are ignored, so an empty conf yields no overrides.
    String[] confparams = confparam.split(";");

    for (String kv : confparams)
    {
      String kv2[] = kv.split(":");

      if (kv2.length >= 2)
      {
        kafkamapTmp.put(kv2[0].trim(), kv2[1].trim());
      }
    }

    // Offsets move only through commitSync in commitoffsets, unless conf overrides this.
    kafkamap.put("enable.auto.commit", "false");
    kafkamap.put("session.timeout.ms", "30000");
    kafkamap.put("key.deserializer",
                 "org.apache.kafka.common.serialization.StringDeserializer");
    kafkamap.put("value.deserializer",
                 "org.apache.kafka.common.serialization.ByteArrayDeserializer");

    kafkamap.put("zookeeper.session.timeout.ms", "90000");
    kafkamap.put("offsets.channel.backoff.ms", "90000");
    kafkamap.put("offsets.channel.socket.timeout.ms", "90000");
    kafkamap.put("request.timeout.ms", "30001");
    kafkamap.put("heartbeat.interval.ms", "25000");
    kafkamap.put("auto.commit.interval.ms", "90000");
    kafkamap.put("zookeeper.sync.time.ms", "30000");

    kafkamap.put("rebalance.backoff.ms", "60000");
    kafkamap.put("refresh.leader.backoff.ms", "20000");
    // This second put replaces the 90000 set above, so 30000 is used.
    kafkamap.put("offsets.channel.backoff.ms", "30000");

    for (Map.Entry<String, Object> e : kafkamapTmp.entrySet())
    {
      kafkamap.put(e.getKey(), e.getValue());
    }

    // Set after the conf overrides, so these three always come from the arguments.
    kafkamap.put("auto.offset.reset", offset);
    kafkamap.put("bootstrap.servers", zookeeper);
    kafkamap.put("group.id", groupId);

    Properties props = new Properties();
    props.putAll(kafkamap);

    LOG.info("kafka_config_modify:" + props.toString());

    return props;
  }


  /**
   * Failures are reported and logged but not rethrown, so commit still resets the counter and goes
   * on to rebalance.
   */
  private void commitoffsets()
  {
    try
    {
      consumer.commitSync();
    } catch (Throwable ex)
    {
      HeartBeatRunTimeExceptions.reportException("KafkaDataReader", ex);
      LOG.error("open outStreams ", ex);
    }
  }

  @Override
  public void close()
  {
  }


  Parser parser = null;

  @Override
  public void setParser(Parser parser)
  {
    this.parser = parser;
  }

  YdbImport ydb;

  @Override
  public void setImport(YdbImport ydb)
  {
    LOG.info("set YdbImport");
    this.ydb = ydb;
  }

  /**
   * Hand-off buffer between the poll thread and read(); init replaces it with one sized from
   * kafka.queue.size.
   */
  private transient LinkedBlockingQueue<YdbParse> messageQueue =
    new LinkedBlockingQueue<YdbParse>(10240);

  static Object LOCK = new Object();

  int readerIndex;
  int readerCount;

  /**
   * Each config key is its base name followed by keyprefix. parser and ydb must already be set,
   * because the poll thread started at the end uses them at once; otherwise every record fails and
   * is skipped.
   */
  @Override
  public void init(String keyprefix, ConfigKVget vget, int index, int count)
  {
    readerIndex = index;
    readerCount = count;
    int queuesize =
      Utils.parseInt(this.getDefault(vget, "kafka.queue.size" + keyprefix,
                                     "128"));
    // A configured size below 1 becomes 1, since LinkedBlockingQueue rejects a non-positive
    // capacity.
    messageQueue = new LinkedBlockingQueue<YdbParse>(Math.max(queuesize, 1));
    String topicarray = String.valueOf(vget.get("kafka.topic" + keyprefix));
    initKafka(String.valueOf(vget.get("bootstrap.servers" + keyprefix)),
              String.valueOf(vget.get("kafka.group" + keyprefix)), topicarray,
              this.getDefault(vget,
                              "kafka.auto.offset.reset" + keyprefix,
                              "earliest"), this.getDefault(vget,
                                                           "kafka.conf.params" +
                                                           keyprefix, ""));

    runkafkaConsumper();
  }

  @Override
  public YdbParse Parse(byte[] data) throws UnsupportedEncodingException
  {
    return parser.parse(new String(data, "utf-8"));
  }


  @Override
  public long walWrite(YdbParse data)
  {
    // The returned id is what walMayCommit compares against syncIntervel.
    return ydb.proceeAheadlog(data);
  }


  /**
   * Sum of data lengths since the last commit; commit resets it to 0.
   */
  private AtomicLong messageCount = new AtomicLong(0);
  private long syncIntervel;
  private long syncInterveltotal;
  {
    // Both thresholds are clamped to at least 1, so an empty batch, with maxid 0 and no added
    // length, never passes them.
    syncIntervel = UniqConfig.INSTANCE().logKafkaCommitIntervel();
    syncInterveltotal = UniqConfig.INSTANCE().logKafkaCommitTotalIntervel();
    syncIntervel = Math.max(syncIntervel, 1);
    syncInterveltotal = Math.max(syncInterveltotal, 1);
  }

  /**
   * Commits when the largest id in the batch exceeds syncIntervel or the running length exceeds
   * syncInterveltotal; otherwise only when the time window has elapsed. Example: with
   * syncInterveltotal 50000, a running total of 49600 plus lengths 300 and 200 reaches 50100 and
   * commits.
   */
  @Override
  public void walMayCommit(long maxid, ArrayList<YdbParse> datapool)
  {
    int total = 0;
    for (YdbParse data : datapool)
    {
      messageCount.addAndGet(data.getDataLength());
      total += data.getDataLength();
    }

    if (maxid > syncIntervel || messageCount.get() > syncInterveltotal)
    {
      commit("addlog max:" + maxid + "@" + syncIntervel + "@" +
             syncInterveltotal + ",msgcnt:" + messageCount.get() + ",current:" +
             total);
    }
    else
    {
      if (istimeout())
      {
        commit("timeout " + " walMayCommit");
      }
    }
  }


  /**
   * Blocks until the item fits, retrying every second. While it waits, an elapsed time window may
   * trigger a commit. An interruption or any other failure escapes unchanged through sneakyThrow.
   */
  @Override
  public void process(YdbParse data)
  {
    boolean inserted = false;

    do
    {
      try
      {
        inserted = messageQueue.offer(data, 1, TimeUnit.SECONDS);

        if (!inserted)
        {
          if (istimeout())
          {
            timeoutCommit("putdata");
          }

          long tscur = MillisecondClock.CLOCK.now();

          // Limits the full-queue message to one per 10 seconds.
          if (tscur - tsoffer > 10000)
          {
            LOG.info("messageQueue is full so wait " + messageQueue.size());
            tsoffer = tscur;
          }
        }
      } catch (Throwable ex)
      {
        throw sneakyThrow(ex);
      }
    } while (!inserted);
  }


  /**
   * Static, so commits from every instance in the process are serialized.
   */
  private static Object lock = new Object();

  public void commit(String commitsource)
  {
    // The directory log is committed before the offsets, and the counter is reset only after both
    // calls return.
    synchronized (lock)
    {
      ydb.commitAllDirectoryLog(commitsource + "@total:" + messageCount.get());
      commitoffsets();
      messageCount.set(0);
    }

    // Restarting the time window keeps istimeout from firing right after a threshold commit; the
    // following rebalance is itself rate-limited.
    editlogtime.set(MillisecondClock.CLOCK.now());
    rebalance();
  }

  long rolltimelen = UniqConfig.INSTANCE().logkafkaSyncTimelen();
  /**
   * Built with a value of at least 1, derived from the sync period divided by 3000.
   */
  RefreshCheck check =
    new RefreshCheck(Math.max(UniqConfig.INSTANCE().logkafkaSyncTimelen() /
                              3000, 1));

  private AtomicLong editlogtime =
    new AtomicLong(MillisecondClock.CLOCK.now());

  /**
   * Returns true once check.check() passes and rolltimelen has elapsed since editlogtime. A true
   * result resets editlogtime, so it fires at most once per window and the caller that sees it is
   * the one to commit.
   */
  public boolean istimeout()
  {
    if (check.check())
    {
      long timenow = MillisecondClock.CLOCK.now();

      if (timenow - editlogtime.get() >= rolltimelen)
      {
        editlogtime.set(timenow);
        return true;
      }
    }

    return false;
  }

  /**
   * Timestamps that limit the full-queue and empty-queue messages to one per 10 seconds each.
   */
  long tsoffer = MillisecondClock.CLOCK.now();
  long tsread = MillisecondClock.CLOCK.now();

  /**
   * Returns a one-element list when an item arrives within a second. Otherwise it returns an empty
   * list after a 10 ms pause, and errors also yield an empty list.
   */
  @Override
  public List<Object> read()
  {
    try
    {
      YdbParse data = messageQueue.poll(1, TimeUnit.SECONDS);
      if (data != null)
      {
        ArrayList<Object> list = new ArrayList<Object>(1);
        list.add(data);
        return list;
      }
      else
      {
        long tscur = MillisecondClock.CLOCK.now();

        if (tscur - tsread > 10000)
        {
          LOG.info("messageQueue is empty ");
          tsread = tscur;
        }

        // istimeout is evaluated first, so if the poll thread holds the lock the window is still
        // used up and this commit waits for the next one. tryLock keeps read() from blocking
        // behind a poll batch.
        if (istimeout() && offsetcommitlock.writeLock().tryLock())
        {
          try
          {
            timeoutCommit("read");
          } finally
          {
            offsetcommitlock.writeLock().unlock();
          }
        }
      }

    } catch (Throwable ex)
    {
      LOG.error("nextTuple failed for interrupt! ", ex);
      HeartBeatRunTimeExceptions.reportException("KafkaDataReader", ex);
    }

    try
    {
      Thread.sleep(10);
    } catch (InterruptedException e)
    {

    }
    return new ArrayList<Object>(0);
  }

  /**
   * Commits only when kafkaReadTimeoutCommit is enabled; otherwise the timeout is ignored.
   */
  private void timeoutCommit(String msg)
  {
    if (UniqConfig.INSTANCE().kafkaReadTimeoutCommit())
    {
      commit("timeout " + msg);
    }
  }

  // Rethrows the original throwable unchanged, checked or not, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // Declaring a RuntimeException return lets callers write throw sneakyThrow(ex), so the
    // compiler sees that path end; the method never actually returns.
    throw (T) thrown;
  }
}
