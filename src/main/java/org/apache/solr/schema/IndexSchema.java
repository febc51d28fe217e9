/*
 * Builds table schemas behind lazy delegates and caches them in one shared pool whose keys carry a
 * generation counter. INSTANCE(PathPair) reads schema XML from the Hadoop file system, retrying
 * over each path. When no path yields a schema it caches a schema holding a marker field, which
 * its create() turns into an IOException. System tables and INSTANCEYA100 instead build the schema
 * from a column definition through a CREATE TABLE statement. purger() bumps the counter, so later
 * lookups use new pool keys and each delegate rebuilds on its next call.
 */
package org.apache.solr.schema;

import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.AsyncGet.AsyncValue;
import cn.net.zalsaza.ydb.utils.AsyncGet.CachePoolTimer;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.blockcache.CreateTableServlet;
import cn.net.zalsaza.blockcache.PathPair;
import cn.net.zalsaza.blockcache.SchemaPaths;
import cn.net.zalsaza.blockcache.SyslogDataReceiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import net.sf.jsqlparser.JSQLParserException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.util.Version;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.SolrResourceLoader;
import org.apache.solr.util.DOMUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Schema of a table. The static factories return delegates that load the
 * schema lazily and cache it in a shared pool.
 */
public abstract class IndexSchema  {
	public static Logger LOG = LoggerFactory.getLogger(IndexSchema.class);

	public static final String LUCENE_MATCH_VERSION_PARAM = "luceneMatchVersion";
	
	
	/**
	 * Forces creation of the shared pool if needed, then reports its size.
	 */
	public static int getSize() {
		return Lazy.LAZY().POOL.getSize();
	}

	/**
	 * Generation counter: it is part of every pool key and is compared by each delegate, so a
	 * change makes cached schemas stale.
	 */
	public static AtomicLong schemaIndex = new AtomicLong(0);
	/**
	 * Time of the last purger() call; while it is 0 or older than 300000 ms, the file lookup in
	 * INSTANCE retries fewer times.
	 */
	public static AtomicLong schemaIndexLastTs = new AtomicLong(0);

	/**
	 * Bumps the generation before recording the time; pool entries under the old counter value are
	 * no longer looked up.
	 */
	public static void purger() {
		schemaIndex.incrementAndGet();
		schemaIndexLastTs.set(MillisecondClock.CLOCK.now());

	}

	public static String SYSTEM_TABLE_PREFIX = "y_system_";

	/**
	 * Returns true as soon as any name contains the prefix at index 1 or later, e.g.
	 * "/tables/y_system_log"; String.valueOf turns a null entry into "null", so it does not throw.
	 */
	public static boolean isSystem(String[] names) {
		for (String name : names) {
			if (String.valueOf(name).indexOf(SYSTEM_TABLE_PREFIX) > 0) {
				return true;
			}
		}
		return false;
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		// T is inferred as RuntimeException at call sites, so the cast erases and the original
		// exception escapes unchanged; the declared return type lets callers write throw
		// rethrow(e) to end a branch.
		throw (T) t;
	}

	/**
	 * Returns true for system tables without touching the file system, otherwise true once any
	 * path exists; an IOException leaves unchecked through rethrow.
	 */
	public static boolean exists(PathPair pathPair) {

		final String[] paths = pathPair.getPaths();
		if (isSystem(paths)) {
			return true;
		}

		try {
			for (String path : paths) {

				Path pa = new Path(path);

				IndexSchema.LOG.info("INSTANCE IndexSchema exists ");
				long start = MillisecondClock.CLOCK.now();

				FileSystem fs = cn.net.zalsaza.ydb.utils.HadoopUtil
						.getFs(UniqConfig.INSTANCE().getConfCache());
				boolean ex = fs.exists(pa);
				if (ex) {
					return true;
				}
			}
		} catch (IOException e) {
			throw rethrow(e);
		}

		return false;
	}

	/**
	 * The returned delegate's constructor already runs create(), so a missing schema throws here;
	 * system tables get the fixed log schema instead.
	 */
	public static IndexSchema INSTANCE(final PathPair pathPair) {

		final String[] paths = pathPair.getPaths();

		if (isSystem(paths)) {
			return INSTANCEYA100(SyslogDataReceiver.logSchema);
		}

		IndexSchemaDeligate.createImpl createImpl = new IndexSchemaDeligate.createImpl() {
			@Override
			public IndexSchema create() throws IOException {
				// Pool key: tag, path list and current generation, so each purge produces a
				// distinct key.
				final List<Object> list = Arrays.asList("IndexSchemalist", Arrays.asList((paths)),
						schemaIndex.get());
				Object async = AsyncGet.async(Lazy.LAZY().POOL, list, new Callable<AsyncValue>() {
					@Override
					public AsyncValue call() throws Exception {
						// Defaults allow 15 rounds over all paths; when the last purge is more
						// than 300000 ms old, including before any purge since the timestamp
						// starts at 0, only 5 rounds with 200 ms pauses.
						int retrycnt = 15;
						long avtime = 1000;

						if(MillisecondClock.CLOCK.now() - schemaIndexLastTs.get()>300000)
						{//5分钟后找不到，非法schema
							retrycnt =5;
							avtime = 200;
						}
						// Once a round sees a backup file for a missing path this stays set, so
						// the pauses after that round use avtime instead of 100 ms; with the
						// defaults and a backup seen in the first round, 15 rounds wait about 15
						// s.
						boolean schemalastfound=false;
						for (int w = 0; w < retrycnt; w++) {
							for (String path : paths) {
								try {

									Path pa = new Path(path);

									IndexSchema.LOG.info("INSTANCE IndexSchema begin "
											+ list.toString());
									
									long start = MillisecondClock.CLOCK.now();

									FileSystem fs = cn.net.zalsaza.ydb.utils.HadoopUtil
											.getFs(UniqConfig.INSTANCE().getConfCache());
									// A missing path is skipped; the backup check only decides the
									// pause length.
									if (!fs.exists(pa)) {
										if (fs.exists(SchemaPaths.backupPath(pa))) {
											IndexSchema.LOG
													.info("INSTANCE IndexSchema schemalast found "
															+ w
															+ ","
															+ path
															+ ","
															+ list.toString());
											schemalastfound=true;
										}
										IndexSchema.LOG
												.info("INSTANCE IndexSchema can`t found "
														+ w
														+ ","
														+ path
														+ ","
														+ list.toString());
										continue;
									}
									IndexSchemaImpl impl =  new IndexSchemaImpl(pathPair.getName(), Utils.pathToString(pa),
											new org.xml.sax.InputSource(fs.open(pa)));
									long end = MillisecondClock.CLOCK.now();

									IndexSchema.LOG.info("INSTANCE IndexSchema " + w + ","
											+ list.toString() + "," + (end - start));
									// Lifetime is the configured seconds plus up to the same again
									// at random, e.g. 60 s gives 60000 to 120000 ms, spreading the
									// expiry of entries loaded together.
									long mills = 1000l * UniqConfig.INSTANCE().indexSchemaCachesecs();
									return new AsyncValue(
											impl ,
											(long) (mills + Math.random() * mills));

								} catch (Throwable t) {
									// Any failure on one path, including a parse error, is logged,
									// and the next path or round is tried.
									IndexSchema.LOG.info("INSTANCE IndexSchema " + w + ","
											+ path + "," + list.toString(), t);

								}
							}
							
							if(schemalastfound==true)
							{
								Thread.sleep(avtime);
							}
							else
							{
								Thread.sleep(100);
							}
						}

						// No path produced a schema, so the pool gets a schema built from the
						// not-found marker column instead of null.
						return new AsyncValue(
								IndexSchema.INSTANCEYA100(SyslogDataReceiver.notFoundMarkColumn),
								120000l, 600000l);

					}
				});
				IndexSchema in = (IndexSchema) async;
				if (in != null) {
					// The marker field identifies that fallback, which is reported as an
					// IOException naming the key.
					SchemaField dynf = in.getFieldOrNull(SyslogDataReceiver.notFoundMark);
					if (dynf != null) {
						throw new IOException(" schema error ," + list.toString());

					}
				}
				return (IndexSchema) async;
			}

		};

		return new IndexSchemaDeligate(createImpl);
	}

	/**
	 * Builds a schema straight from a column definition without the shared pool: the columns are
	 * wrapped in a CREATE TABLE statement, converted to schema XML and parsed.
	 */
	public static IndexSchema INSTANCEYA100NonCache(String schema) {
		final String columnsSchema = schema;
		 final IndexSchemaDeligate.createImpl impl = new IndexSchemaDeligate.createImpl(){
			@Override
			public IndexSchema create() throws IOException {
				
				
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				DataOutputStream bi = new DataOutputStream(bo);
				StringBuffer sc = new StringBuffer();
				try {
					// A syntax error in the column definition surfaces as an IOException from
					// create().
					CreateTableServlet.buildSchemaXml("create table ya100writer("
							+ columnsSchema + ")", sc);
				} catch (JSQLParserException e) {
					throw new IOException(e);
				}
				// The XML is encoded as UTF-8 and written into a byte buffer, which is then read
				// back as the parser's input.
				byte[] bytes = sc.toString().getBytes("utf-8");
				bi.write(bytes, 0, bytes.length);
				bi.close();
				
				ByteArrayInputStream in = new ByteArrayInputStream(bo.toByteArray(), 0,
						bo.size());
				DataInputStream di = new DataInputStream(in);
				CRC32 crc32 = new CRC32();
				// The CRC32 of the column text (platform default charset) names the schema, so
				// equal column definitions get the same name, "ya100_nonset_" followed by the
				// checksum in decimal.
				crc32.update(columnsSchema.getBytes());
				
				IndexSchemaImpl impl = new IndexSchemaImpl("ya100_nonset_" + crc32.getValue(),
						String.valueOf(crc32.getValue()), new org.xml.sax.InputSource(di));
				di.close();
				return impl;
				
			}
		};
		
		return  new IndexSchemaDeligate(impl);
		
	}
	
	/**
	 * Pooled variant keyed by tag, column text and generation; the pooled value is itself an
	 * INSTANCEYA100NonCache delegate, with the same randomized lifetime as file schemas.
	 */
	public static IndexSchema INSTANCEYA100(String schema) {
		final String columnsSchema = schema;
		
		IndexSchemaDeligate.createImpl create = new IndexSchemaDeligate.createImpl(){

			@Override
			public IndexSchema create() { 
				final List<Serializable> list = Arrays.asList("ya100schema", columnsSchema,schemaIndex.get());
				Object async = AsyncGet.async(Lazy.LAZY().POOL, list, new Callable<AsyncValue>() {
					public AsyncValue	 call()  {
						IndexSchema.LOG.info("INSTANCE IndexSchema begin "
								+ list.toString());
						
						long mills = 1000l * UniqConfig.INSTANCE().indexSchemaCachesecs();
						return new AsyncValue(
								INSTANCEYA100NonCache(columnsSchema),
								(long) (mills + Math.random() * mills));
					}
				});
				return (IndexSchema)async;
			} 
			
		};
		return new IndexSchemaDeligate(
				create);
		
	}

	
	
	
	public abstract IndexSchema getRawIndexSchema();

	
	public abstract String getTableName();
	
	public abstract ArrayList<String> getFieldNamelist();

	/**
	 * @return the &lt;schema version=""&gt; attribute
	 */
	public abstract float getVersion();

	/**
	 * @return the default analyzer.
	 */
	public abstract Analyzer getIndexAnalyzer();

	/**
	 * @return the default query analyzer.
	 */
	public abstract Analyzer getQueryAnalyzer();

	public abstract String getDefaultSearchFieldName();

	public abstract String getQueryParserDefaultOperator();

	/**
	 * Returns null when there is no similarity element; otherwise the class named by the class
	 * attribute is created through the loader, with "search.similarities." as the subpackage for
	 * short names.
	 */
	static SimilarityFactory readSimilarity(SolrResourceLoader loader, Node node) {
		if (node==null) {
			return null;
		} else {
			SimilarityFactory similarityFactory;
			final Object obj = loader.newInstance(((Element) node).getAttribute("class"), Object.class, "search.similarities.");
			if (obj instanceof SimilarityFactory) {
				// configure a factory, get a similarity back
				NamedList<Object> namedList = DOMUtil.childNodesToNamedList(node);
				// The factory's init params are the element's children plus its class attribute.
				namedList.add("class", ((Element)node).getAttribute("class"));
				SolrParams params = SolrParams.toSolrParams(namedList);
				similarityFactory = (SimilarityFactory)obj;
				similarityFactory.init(params);
			} else {
				// just like always, assume it's a Similarity and get a ClassCastException - reasonable error handling
				similarityFactory = new SimilarityFactory() {
					@Override
					public Similarity getSimilarity() {
						return (Similarity) obj;
					}
				};
			}
			return similarityFactory;
		}
	}

	public abstract Version getDefaultLuceneMatchVersion();

	/**
	 * Returns null for an unknown field; INSTANCE relies on this to spot the not-found marker.
	 */
	public abstract SchemaField getFieldOrNull(String fieldName);
	/**
	 * 根据字段名获取字段对象，如果不存在，抛出异常
	 * */
	public abstract SchemaField getField(String fieldName);
	/**
	 * 根据字段名获取FieldType对象
	 * 这个FieldType对象可以用来构建查询，如果不存在抛出异常。
	 * */
	public abstract FieldType getFieldType(String fieldName); 
	/**
	 * 根据字段名获取FieldType对象
	 * 这个FieldType对象可以用来构建查询，如果不存在返回null。
	 * */
	public abstract FieldType getFieldTypeNoEx(String fieldName);

	/**
	 * The loader Solr's field type plugins (FieldTypePluginLoader and others) load classes and
	 * resources through.
	 */
	public abstract SolrResourceLoader getResourceLoader();

	// Lazily created holder of the shared schema cache pool.
	public static final class Lazy {
		CachePoolTimer POOL = new CachePoolTimer(4, UniqConfig.INSTANCE().SchemaCacheSize(), UniqConfig.INSTANCE().SchemaCacheSecs(), 3600,
				"IndexSchema");
		private static Object LOCK = new Object();
		private static Lazy LAZYY = null;

		/**
		 * Creates the single holder, and with it the pool, on first call; synchronizing every call
		 * on LOCK makes concurrent first callers share one pool.
		 */
		public static final Lazy LAZY() {

			synchronized (LOCK) {
				if (LAZYY == null) {
					LAZYY = new Lazy();

				}
				return LAZYY;
			}
		}
	}

}
