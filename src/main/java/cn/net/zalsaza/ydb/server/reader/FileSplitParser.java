/*
 * Turns one delimited text line into at most one YdbParseItem by pairing each field, by position,
 * with a name from a column list. setReaderMeta must run first, because it sets the delimiter,
 * table, partition and column list that parse reads. Before that, splitting on a null delimiter
 * throws, and parse returns a failed result. Log output from parse is throttled by rate limiters
 * shared through the Lazy singleton.
 */
package cn.net.zalsaza.ydb.server.reader;

import cn.net.zalsaza.ydb.utils.ConfigKVget;
import cn.net.zalsaza.blockcache.SchemaPaths;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.solr.schema.IndexSchema;
import cn.net.zalsaza.ydb.utils.LogRate;
import cn.net.zalsaza.ydb.utils.LogRatePool;

public class FileSplitParser implements Parser {
    private static final org.apache.commons.logging.Log LOG = org.apache.commons.logging.LogFactory.getLog(FileSplitParser.class
            .getName());

    private String split;
    private String tablename;
    private String partion;

    private List<String> filelist;

    /**
     * Does nothing, so the delimiter and columns come only from setReaderMeta.
     */
    @Override
    public void init(String split, ConfigKVget kvget, int maxPatchNum, int maxPatchAge) {
    }

    @Override
    public YdbParse parse(Object data) {
        try {
            String rawline = String.valueOf(data);
            // A limit of -1 keeps trailing empty fields, so "a,b," gives three values and the
            // columns stay aligned with their positions.
            String[] strs = rawline.split(this.split, -1);
            HashMap<String, String> dmap = new HashMap<String, String>(strs.length + 2);
            // Stops at the shorter of the two lists; for example, 3 fields and 5 columns fill only
            // the first 3 keys, and extra fields are dropped.
            for (int i = 0; i < strs.length && i < filelist.size(); i++) {
                String key = filelist.get(i);
                // The ydb_parse_end column acts as a marker, and no column after it is mapped.
                if (key.equals("ydb_parse_end")) {
                    break;
                }
                // The ydb_rawdata column gets the whole unsplit line rather than its positional
                // field.
                if (key.equals("ydb_rawdata")) {
                    dmap.put(key, String.valueOf(data));
                } else {
                    dmap.put(key, strs[i]);
                }
            }
            // A missing partition still counts as success, but no item is produced.
            if (this.partion == null) {
                if (Lazy.LAZY().logIntervelnull.allowlog()) {
                    LOG.info("parse YdbParseItem partion is null this.split:" + this.split + "," + this.tablename + "," + data);
                }
                return new YdbParse(true, new YdbParseItem[] {});
            } else {
                YdbParseItem item = new YdbParseItem(dmap, this.tablename, this.partion, rawline.length());
                if (Lazy.LAZY().logIntervel.allowlog()) {
                    LOG.info("parse YdbParseItem this.split:" + this.split + "=" + item.toString() + "," + data);
                }
                return new YdbParse(true, new YdbParseItem[] {item });
            }
        } catch (Throwable e) {
            if (Lazy.LAZY().logIntervelNormal.allowlog()) {
                LOG.error("parse error", e);
            }
            return new YdbParse(false, new YdbParseItem[] {});
        }
    }

    @Override
    public void setReaderMeta(Object meta) {
        if (meta != null) {
            LOG.info("setReaderMeta" + String.valueOf(meta));
            // Null meta leaves all state unchanged; a meta of another type throws
            // ClassCastException here, outside the try.
            HdfsTxtDataReader.PATH_Split mm = (HdfsTxtDataReader.PATH_Split) meta;
            this.partion = mm.partion;
            this.tablename = mm.tablename;
            this.split = mm.splitInfo;
            try {
                // The schema is loaded only when no explicit columns are given; a failed load leaves
                // the previous column list in place.
                if (!mm.cols.isEmpty()) {
                    filelist = Arrays.asList(mm.cols.split(","));
                } else {
                    filelist = IndexSchema.INSTANCE(SchemaPaths.pathPairFor(tablename, new String[0])).getFieldNamelist();
                }
                LOG.info("filelist:" + filelist.toString());
            } catch (Exception ex) {
                // DO NOTHING
            }
        }
    }

    public static class Lazy {
        LogRate logIntervelnull = LogRatePool.get();
        LogRate logIntervelNormal = LogRatePool.get();
        LogRate logIntervel = LogRatePool.get();

        /**
         * The lock ensures every caller gets the same instance and so shares one set of rate
         * limiters.
         */
        private static Object LOCK = new Object();
        private static Lazy instance = null;

        public static Lazy LAZY() {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new Lazy();
                }
                return instance;
            }
        }
    }
}
