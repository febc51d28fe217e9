/*
 * Wraps a schema factory so every read goes to a schema that is rebuilt whenever the generation
 * counter moves or the previous build failed. The constructor calls create() once so load errors
 * surface at construction, and each accessor then forwards to whatever mayBeCreate() returns.
 */
package org.apache.solr.schema;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeExceptions;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.util.Version;
import org.apache.solr.core.SolrResourceLoader;

public class IndexSchemaDeligate extends IndexSchema {

	final createImpl impl;

	/**
	 * The result of this first create() is not kept; the first accessor call runs create() again,
	 * which for pooled factories uses the same key unless a purge happened in between.
	 */
	public IndexSchemaDeligate(createImpl impl) {
		this.impl = impl;
		try {
			this.impl.create();
		} catch (IOException e) {
			throw rethrow(e);
		}

	}

	@Override
	public ArrayList<String> getFieldNamelist() {

		return impl.mayBeCreate().getFieldNamelist();
	}

	@Override
	public float getVersion() {
		return impl.mayBeCreate().getVersion();
	}

	@Override
	public Analyzer getIndexAnalyzer() {
		return impl.mayBeCreate().getIndexAnalyzer();
	}

	@Override
	public Analyzer getQueryAnalyzer() {
		return impl.mayBeCreate().getQueryAnalyzer();
	}

	@Override
	public String getDefaultSearchFieldName() {
		return impl.mayBeCreate().getDefaultSearchFieldName();
	}

	@Override
	public String getQueryParserDefaultOperator() {
		return impl.mayBeCreate().getQueryParserDefaultOperator();
	}

	@Override
	public Version getDefaultLuceneMatchVersion() {
		return impl.mayBeCreate().getDefaultLuceneMatchVersion();
	}

	@Override
	public SchemaField getFieldOrNull(String fieldName) {
		return impl.mayBeCreate().getFieldOrNull(fieldName);
	}

	@Override
	public SchemaField getField(String fieldName) {

		return impl.mayBeCreate().getField(fieldName);

	}

	@Override
	public FieldType getFieldType(String fieldName) {

		return impl.mayBeCreate().getFieldType(fieldName);
	}

	@Override
	public FieldType getFieldTypeNoEx(String fieldName) {
		return impl.mayBeCreate().getFieldTypeNoEx(fieldName);
	}

	@Override
	public SolrResourceLoader getResourceLoader() {
		return impl.mayBeCreate().getResourceLoader();
	}

	@Override
	public IndexSchema getRawIndexSchema() {
		// Null when the latest create() failed.
		return impl.mayBeCreate();
	}

	@Override
	public String getTableName() {
		return impl.mayBeCreate().getTableName();
	}

	public abstract static class createImpl {
		public abstract IndexSchema create() throws IOException;

		/**
		 * Generation this factory last built for; starts at the counter value when the factory
		 * object is created.
		 */
		long index = schemaIndex.get();
		/**
		 * Latest schema, or null before the first build and after a failed one.
		 */
		IndexSchema last = null;
		Object lock = new Object();

		// Rebuilds the schema after a purge or when the last attempt failed.
		public IndexSchema mayBeCreate() {
			// The per-factory lock makes concurrent callers wait for one create() instead of
			// building in parallel.
			synchronized (lock) {
				if (index != schemaIndex.get() || last == null) {
					try {
						last = create();
					} catch (IOException e) {
						// A failure is logged, reported and returned as null; index still
						// advances, but the null last forces another attempt on the next call.
						LOG.info("create ", e);
						HeartBeatRunTimeExceptions.reportException("IndexSchema", e);
						last = null;
					}
					index = schemaIndex.get();
				}
				return last;
			}

		}
	}

}
