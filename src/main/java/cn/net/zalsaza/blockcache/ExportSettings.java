package cn.net.zalsaza.blockcache;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Holds the partition-name bounds for one export and writes the partitions between them into a
 * query's JSON parameters.
 */
public class ExportSettings {

    boolean sqlFlag;
    String sqlKey;
    boolean pathFlag;
    String pathKey;

    public ExportSettings() {
    }

    public void setSql(String sqlKey, boolean sqlFlag) {
        this.sqlKey = sqlKey;
        this.sqlFlag = sqlFlag;
    }

    public void setPath(String pathKey, boolean pathFlag) {
        this.pathKey = pathKey;
        this.pathFlag = pathFlag;
    }

    /**
     * Index of the "ydb.partions" slot in params; -1 until the first writeTo. It stays tied to the
     * first array written to.
     */
    int written = -1;

    /**
     * Lists the table's partitions whose names lie within the bounds set so far (sqlKey is the lower
     * and pathKey the upper bound, each flag marks it inclusive) and writes them as the
     * "ydb.partions" entry, replacing the one an earlier call wrote.
     */
    public void writeTo(JSONArray params) {
        String tableName = SqlQueryParser.jsonToSolrParams(params).get("ydb.tablename");
        ArrayList<String> pars = new ArrayList<String>();
        pars.add("ydb.partions");
        for (String p : ShardStatLoader.getPartitionStats(tableName).keySet()) {
            if (sqlKey != null && (sqlFlag ? p.compareTo(sqlKey) < 0 : p.compareTo(sqlKey) <= 0)) {
                continue;
            }
            if (pathKey != null && (pathFlag ? p.compareTo(pathKey) > 0 : p.compareTo(pathKey) >= 0)) {
                continue;
            }
            pars.add(p);
        }
        // The slot is claimed once, so repeated calls overwrite the same entry instead of
        // appending another.
        if (written < 0) {
            written = params.length();
        }
        params.put(written, pars);
    }
}
