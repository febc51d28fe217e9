/*
 * Keeps process-wide static state: a growing list of partition numbers and a pair of progress
 * counters. Writers share one lock, so their updates never interleave, while readers take no lock
 * and read the atomic references directly.
 */
package cn.net.zalsaza.blockcache;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class PartitionRegistry {

    private static ArrayList<Integer> partitions = new ArrayList<Integer>();
    private static AtomicReference<ArrayList<Integer>> partitionsSnapshot = new AtomicReference<ArrayList<Integer>>(new ArrayList<Integer>());
    private static Object lock = new Object();
    private static AtomicReference<Integer> current = new AtomicReference<Integer>(0);
    private static AtomicReference<Integer> total = new AtomicReference<Integer>(0);

    public static void setProgress(int total_, int current_) {
        synchronized (lock) {
            total.set(total_);
            current.set(current_);
        }
    }

    public static void addPartition(int partion) {
        synchronized (lock) {
            partitions.add(partion);
            // Publishes a fresh copy after each add, so a list returned by getPartitions never
            // changes under its reader; duplicates are kept.
            partitionsSnapshot.set(new ArrayList<Integer>(partitions));
        }
    }

    public static Integer getTotal() {
        return total.get();
    }

    public static Integer getCurrent() {
        return current.get();
    }

    public static ArrayList<Integer> getPartitions() {
        return partitionsSnapshot.get();
    }
}
