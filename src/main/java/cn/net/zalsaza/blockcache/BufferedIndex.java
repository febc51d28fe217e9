/*
 * Pairs a committed in-memory buffer index with the numeric key used to name its directory.
 */
package cn.net.zalsaza.blockcache;

public class BufferedIndex {
    CommitState index;
    long bufferId;
    public BufferedIndex(CommitState index, long directoryKey) {
        this.index = index;
        this.bufferId = directoryKey;
    }
}
