/*
 * Turns an input document's name/value map into a flat list of Lucene fields using the Solr
 * schema. Fields that the schema does not know, or that have null values, are skipped. Fields that
 * fail to convert are dropped, so one bad value never stops the document. Warnings are
 * rate-limited through LogRateHolder2.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.YdbInputDocument;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;

import java.util.ArrayList;
import java.util.Map;

import org.apache.lucene.index.IndexableField;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuceneDocBuilder {


    public static Logger logger = LoggerFactory.getLogger( "DocumentBuilder" );

    /**
     * Returns true when the field was added or skipped on purpose, and false when field creation
     * threw.
     */
    private static boolean addField(ArrayList<IndexableField> doc, String i,Object v0,IndexSchema schema){
        final SchemaField sfield = schema.getFieldOrNull(i);
        try {
            Object v = v0;
            if( v == null || sfield == null ){
                // The rate limiter keeps a stream of bad documents from flooding the heartbeat
                // reports and logs.
                if (LogRateHolder2.getInstance().logRate.allowlog()) {
                    HeartBeatRunTimeWarnExceptions.reportException("addField_miss", i + ": v == null ||sfield == null");
                    logger.error("addField_miss " + i + ": v == null ||sfield == null");
                }
                // 空值或未知字段跳过，不算失败
                return true;
            }
            // One schema field can produce several Lucene fields, for example indexed and stored
            // forms, so all of them are appended.
            doc.addAll(sfield.createFields(v, 1.0f));
        }catch(Throwable e) {
            if (LogRateHolder2.getInstance().logRate.allowlog()) {
                HeartBeatRunTimeWarnExceptions.reportException("addField_ex", e);
                logger.error("toDocumentMdrilladding field '" + i + "'='" + v0 + "'", e);
            }
            return false;
        }
        return true;
    }

    /**
     * The result of addField is ignored, so a document with failing fields is still indexed with
     * whatever fields succeeded. The initial capacity allows two Lucene fields per input field.
     */
    public static ArrayList<IndexableField> buildDocument( YdbInputDocument doc, IndexSchema schema ) {
        ArrayList<IndexableField> lucenedoc = new ArrayList<>( doc.size( ) * 2 );
        for (Map.Entry<String, Object> i : doc.get_fields().entrySet()) {
            final Object v0 = i.getValue( );
            addField(lucenedoc, i.getKey(), v0, schema);
        }
        return lucenedoc;
    }

    /**
     * Builds a placeholder document of one schema field set to "1", which MergeTask writes when
     * the merged sources held no documents.
     */
    public static ArrayList<IndexableField> emptyDocument(IndexSchema schema){
        ArrayList<IndexableField> lucenedoc = new ArrayList<>( 1 );
        final String v = "1";
        final SchemaField sfield = schema.getFieldOrNull( "higoempty_emptydoc_s" );
        lucenedoc.addAll(sfield.createFields(v, 1.0f));
        return lucenedoc;
    }
}
