/*
 * Holds the schema, realtime directory and resolved fields that a writer needs, all filled in by
 * init. init picks the schema source, opens the directory and blocks in waitInit until it is
 * ready. It then resolves the caller's column list and six fixed system fields against that
 * schema, and getField serves later name lookups through a cache that each init resets.
 */
package cn.net.zalsaza.blockcache;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;

public class IndexWriterConfig2 {

    private static Logger log = Logger.getLogger("InitWriter");
    public RealTimeDirectory writer;
    public SchemaField[] selectedFields;
    public IndexSchema schema = null;
    public FieldHolder segUuidField;
    public FieldHolder ydbTimeField;
    public FieldHolder localIpField;
    public FieldHolder localPidField;
    public FieldHolder workerIndexField;
    public FieldHolder ydbSizeField;
    public String schemaPath;

    public boolean isInitialized() {
        return initialized;
    }

    public boolean initialized = false;

    HashMap<String, SchemaField> fieldCache = new HashMap<>();

    /**
     * Only found fields are cached, so a name missing from the schema is looked up again on every
     * call; init must have set schema first.
     */
    public SchemaField getField(String name) {
        SchemaField ret = fieldCache.get(name);
        if (ret == null) {
            ret = schema.getFieldOrNull(name);
            if (ret != null) {
                fieldCache.put(name, ret);
            }
        }
        return ret;

    }

    public void init(String hadoopConfig, String schemaPathPara, String schemaName, String path, String[] fields, boolean[] skiped) {

        log.info(hadoopConfig + "," + schemaPathPara + "," + schemaName + "," + path);

        // The flag is set on entry, before the schema and directory exist, and the cache is
        // replaced so fields from an earlier schema are dropped.
        initialized = true;
        fieldCache = new HashMap<>();

        schemaPath = schemaPathPara;
        // A null, blank or literal "null" config in any case loads the schema by name; anything
        // else loads it from the path pair for schemaPathPara.
        if (hadoopConfig == null || hadoopConfig.trim().length() <= 0 || hadoopConfig.trim().toLowerCase().equals("null")) {
            schema = IndexSchema.INSTANCEYA100NonCache(schemaName);
        } else {
            schema = IndexSchema.INSTANCE(SchemaPaths.pathPairFor(schemaPathPara));
        }

        writer = new RealTimeDirectory(path, schema, StoreType.ya100writer);


        writer.waitInit();
        selectedFields = new SchemaField[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // skiped must be at least as long as fields; a skipped column, like one the schema
            // lacks, leaves a null entry.
            if (skiped[i]) {
            } else {
                selectedFields[i] = schema.getFieldOrNull(fields[i]);
            }
        }

        segUuidField = new FieldHolder(schema.getFieldOrNull("y_seg_uuid_sny"));
        ydbTimeField = new FieldHolder(schema.getFieldOrNull("ydbtime_sny"));
        localIpField = new FieldHolder(schema.getFieldOrNull("localip_syn"));
        localPidField = new FieldHolder(schema.getFieldOrNull("localpid_syn"));
        workerIndexField = new FieldHolder(schema.getFieldOrNull("workerindex_syn"));
        ydbSizeField = new FieldHolder(schema.getFieldOrNull("ydbsz_lyn"));

    }

}
