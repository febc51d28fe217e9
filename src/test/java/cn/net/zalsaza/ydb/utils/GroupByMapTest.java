package cn.net.zalsaza.ydb.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.net.zalsaza.blockcache.DocKey;
import cn.net.zalsaza.blockcache.GroupByTermValue;
import cn.net.zalsaza.blockcache.GroupStat;

import java.util.Comparator;

import org.junit.Test;

public class GroupByMapTest {
  // most rows first, as the group-by engine orders groups by count descending
  static final Comparator<GroupByTermValue> BY_COUNT_DESC = new Comparator<GroupByTermValue>() {
    @Override
    public int compare(GroupByTermValue a, GroupByTermValue b) {
      return Long.compare(b.getCount(), a.getCount());
    }
  };

  static void add(ArrayListMap<GroupStat> batch, long key, long count, long sum, long max, long min) {
    GroupStat stat = new GroupStat(1);
    stat.count = count;
    stat.stats[0] = sum;
    stat.stats[1] = max;
    stat.stats[2] = min;
    stat.stats[3] = count;
    batch.put(DocKey.of(new Number[] { key }), stat);
  }

  static GroupStat stat(GroupByMap map, long key) {
    GroupByMap.GroupHashMapVal v = map.getMap().get(new DocKey(new Number[] { key }));
    return v == null ? null : v.getval();
  }

  @Test
  public void spilledBatchesMergeAndOnlyTheBestGroupsStay() {
    GroupByMap map = new GroupByMap(2, BY_COUNT_DESC);
    ArrayListMap<GroupStat> batch = new ArrayListMap<GroupStat>(GroupStat.class, 4);

    add(batch, 1, 3, 5, 4, 1);
    add(batch, 2, 1, 9, 9, 9);
    add(batch, 3, 2, 2, 1, 1);
    map.merger(batch);
    batch.clear();
    // three groups over a cap of two: the smallest one leaves
    assertEquals(2, map.getMap().size());
    assertNull(stat(map, 2));

    // the next batch meets group 1 again and brings a bigger group 4
    add(batch, 1, 1, 7, 7, 7);
    add(batch, 4, 5, 0, 0, 0);
    map.merger(batch);

    assertEquals(2, map.getMap().size());
    assertNull(stat(map, 3));
    GroupStat one = stat(map, 1);
    assertEquals(4, one.count);
    // sum and count add up, max and min keep the extremes
    assertArrayEquals(new Number[] { 12L, 7L, 1L, 4L }, one.stats);
    assertEquals(5, stat(map, 4).count);
  }
}
