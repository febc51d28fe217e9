/*
 * Sums the heap of an index reader's segments. Each leaf is unwrapped from any filter readers and
 * asked for ramBytesUsed when it is Accountable; leaves that are not Accountable count zero. Both
 * ramUsedKb overloads share that sum and truncate it to whole KB, and getDebugInfo prints the
 * figure for each segment.
 */
package backtype.storm.utils;

import cn.net.zalsaza.blockcache.TrackedReader;

import org.apache.lucene.index.FilterLeafReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.util.Accountable;

/**
 * Heap used by open index readers, in KB, as Lucene's segment readers account it.
 */
public class ReaderRamKb {

    public static int ramUsedKb(TrackedReader reader) {
        // Integer division truncates, so 1,500 bytes gives 1 and anything under 1,024 bytes gives
        // 0; a null inner reader sums to 0.
        return (int) (ramBytesUsed(reader.getReader()) / 1024);
    }

    public static int ramUsedKb(LeafReader reader) {
        return (int) (ramBytesUsed(reader) / 1024);
    }

    /**
     * One "segment=kb" entry for each segment of the reader.
     */
    public static String getDebugInfo(IndexReader reader) {
        // A null reader is reported rather than dereferenced.
        if (reader == null) {
            return "closed";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("segments:").append(reader.leaves().size()).append(" [");
        for (LeafReaderContext ctx : reader.leaves()) {
            sb.append(ctx.reader()).append("=").append(leafBytesUsed(ctx.reader()) / 1024).append("kb ");
        }
        return sb.append("]").toString();
    }

    private static long ramBytesUsed(IndexReader reader) {
        if (reader == null) {
            return 0;
        }
        long bytes = 0;
        for (LeafReaderContext ctx : reader.leaves()) {
            bytes += leafBytesUsed(ctx.reader());
        }
        return bytes;
    }

    private static long leafBytesUsed(LeafReader leaf) {
        // Filter wrappers are peeled off so the Accountable check sees the innermost segment
        // reader.
        LeafReader inner = FilterLeafReader.unwrap(leaf);
        return inner instanceof Accountable ? ((Accountable) inner).ramBytesUsed() : 0;
    }
}
