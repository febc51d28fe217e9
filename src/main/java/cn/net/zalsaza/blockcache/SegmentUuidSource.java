/*
 * Serves string keys for one segment reader through SegmentUuidValues, which reads the stored
 * segment uuid field named in the schema and combines it with the segment base, the segment
 * ordinal and the partition instanceId kept here. It also reports the reader's RAM use, cached
 * under a lock.
 */
package cn.net.zalsaza.blockcache;

import backtype.storm.utils.ReaderRamKb;

import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.index.LeafReader;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;

public class SegmentUuidSource extends YdbDocValues {
  @Override
  public boolean isMultiValued() {
    return false;
  }

  final long segmentBase;
  final long segmentOrd;
  final Set<String> fieldsToLoad = new HashSet<String>();
  final LeafReader reader;
  final FieldType uuidFieldType;
  final int instanceId = PartitionRegistry.getCurrent();
  /**
   * ramLoaded, cachedRamKb and lastRamCheck are touched only in getRamUsedKb, inside
   * synchronized(lock).
   */
  boolean ramLoaded =false;
  int cachedRamKb = -1;
  Object lock = new Object();
  long lastRamCheck = 0l;
  public SegmentUuidSource(LeafReader reader, IndexSchema schema, long segmentBase, long segmentOrd) {
    this.segmentBase = segmentBase;
    this.segmentOrd = segmentOrd;
    this.reader = reader;
    fieldsToLoad.add("y_seg_uuid_sny");
    uuidFieldType = schema.getFieldType("y_seg_uuid_sny");
  }

  public SingleValueDocValues newStringValues() {
    return new SegmentUuidValues(this);
  }

  @Override
  public DocValuesType getType2() {
    return DocValuesType.string;
  }

  public int getRamUsedKb(){
    synchronized (lock){
      // refresh the cached size at most every ten minutes
      if(!ramLoaded||(MillisecondClock.CLOCK.now() - lastRamCheck >10*60*1000)){
        lastRamCheck = MillisecondClock.CLOCK.now();
        // cachedRamKb starts at -1, so the first load logs a change unless the measured size is
        // also -1.
        long oldUsed =cachedRamKb;
        cachedRamKb = ReaderRamKb.ramUsedKb(reader);
        ramLoaded = true;
        if(oldUsed!=cachedRamKb){
          logger.info(" kb change "+oldUsed+" to "+cachedRamKb);
        }
      }
      return cachedRamKb;
    }
  }

  @Override
  public DocValues2 getValues() {
    return newStringValues();
  }
}
