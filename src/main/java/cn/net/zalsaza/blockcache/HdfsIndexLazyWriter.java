package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.codes.Ya100Codes;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import lombok.SneakyThrows;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsIndexLazyWriter extends LazyWriter {
	public static Logger log = LoggerFactory.getLogger("LazyWriterHdfsIndex");
	private IndexWriter indexWriter = null;
	final SolrParams params;
	final String tableName;
	final String joinChar;
	final int replication;

	public HdfsIndexLazyWriter(SolrParams params) {
		this.params = params;
		this.tableName = params.get("ydb.tablename");
		this.joinChar = params.get("export.joinchar",
				params.get("join.pre.split", "\u0001"));
		this.replication = params.getInt("dfs.replication", 0);
		this.facetFields = params.getParams("facet.field");
		this.schema = IndexSchema.INSTANCE(SchemaPaths.pathPairFor(tableName, new String[0]));
		this.schemaFields = new SchemaField[facetFields.length];
		for (int i = 0; i < schemaFields.length; i++) {
			schemaFields[i] = this.schema.getFieldOrNull(facetFields[i]);
		}
	}

	final String[] facetFields;
	final SchemaField[] schemaFields;
	final IndexSchema schema;

	public static String INDEX_SUFFIX = "ydbindex";
	String path = "";

	@Override
	@SneakyThrows
	public synchronized void open(Path path) {
		if (this.indexWriter == null) {
			this.path = Utils.pathToString(path);
			FileSystem fsTemp = HadoopUtil.getFs(UniqConfig.INSTANCE()
					.getConfCache());
			fsTemp.mkdirs(path.getParent());
			IndexWriterConfig config = new IndexWriterConfig(
					this.schema.getIndexAnalyzer());
			Ya100Codes.setCodes(config);
			config.setUseCompoundFile(true);
			config.getMergePolicy().setNoCFSRatio(1.0D);
			Configuration conf = HadoopUtil.CopyAndSetRep(
					UniqConfig.INSTANCE().getConfCache(), this.replication);

			BlockFileDirectory dir = new BlockFileDirectory(
					DirectoryFactoryHelper.getSharedInstance(),
					DirectoryFactoryHelper.getPriority("lazy_write",
							this.schema.getTableName()), new Path(
							path.getParent(), path.getName() + "-"
									+ INDEX_SUFFIX), conf);

			this.indexWriter = new IndexWriter(dir, config);
		}
	}

	@Override
	@SneakyThrows
	public synchronized void write(Object[] doc, String rowSeperator,
			String nullString) {
		Document docIdx = new Document();
		for (int i = 0; i < doc.length && i < facetFields.length; ++i) {
			if (doc[i] != null) {
				IndexableField field = (IndexableField) this.schemaFields[i]
						.createField(doc[i], 1.0F);
				if (field != null) {
					((FieldType) field.fieldType()).setStored(false);
					docIdx.add((IndexableField) field);
				}
			}
		}
		indexWriter.addDocument(docIdx);
	}

	long startTime = MillisecondClock.CLOCK.now();

	@Override
	@SneakyThrows
	public synchronized void close() {
		if (this.indexWriter != null) {
			if (this.indexWriter.numDocs() <= 0) {
				this.indexWriter.addDocument(LuceneDocBuilder.emptyDocument(schema));
			}
			this.indexWriter.forceMerge(1);
			this.indexWriter.close();
			this.indexWriter = null;
			long interval = MillisecondClock.CLOCK.now() - startTime;
			log.info("close LazyWriterHdfsIndex " + interval + "\t" + path
					+ "\t" + params.toString());
		}
	}
}
