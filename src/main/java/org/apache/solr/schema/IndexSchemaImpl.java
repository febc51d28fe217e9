/*
 * Builds one table's Solr schema from a schema.xml stream in a single pass. The root attributes
 * and query defaults are read first, then each field type is loaded on its own through
 * FieldTypePluginLoader, then field and dynamicField elements become SchemaFields, and last the
 * SchemaAware and ResourceLoaderAware plugins are informed. A type that fails to load is recorded
 * and its fields are skipped, while an unknown type name, a duplicate name or a badly shaped
 * dynamic pattern aborts the whole parse. Lookups try the declared fields first and then the
 * dynamic prototypes, longest pattern first. The two wrapping analyzers resolve a field's type on
 * each call through those same lookups.
 */
package org.apache.solr.schema;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.DelegatingAnalyzerWrapper;
import org.apache.lucene.analysis.util.ResourceLoaderAware;
import org.apache.lucene.util.Version;
import org.apache.solr.analysis.TokenizerChain;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrException.ErrorCode;
import org.apache.solr.core.SolrResourceLoader;
import org.apache.solr.util.DOMUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A table's schema read from its schema.xml (as CreateTableServlet writes it). Field types are
 * loaded by Solr's FieldTypePluginLoader, fields and dynamic fields are Solr SchemaFields.
 */
public class IndexSchemaImpl extends IndexSchema {

	private final String tableName;
	private final String resourceName;
	private float version;
	private String defaultSearchFieldName = null;
	/**
	 * Kept as "OR" unless the file has a solrQueryParser element with a defaultOperator attribute.
	 */
	private String queryParserDefaultOperator = "OR";
	/**
	 * Replaced only when the root element carries a luceneMatchVersion attribute.
	 */
	private Version luceneMatchVersion = Version.LATEST;

	/**
	 * Filled by the FieldTypePluginLoader built in readSchema, which writes into this map, and
	 * read by type name when fields are created.
	 */
	private final Map<String, FieldType> fieldTypes = new HashMap<String, FieldType>();
	// Field types named in the file whose plugin failed to load, with the failure.
	private final Map<String, Throwable> failedTypes = new HashMap<String, Throwable>();
	// Declared fields in file order.
	private final LinkedHashMap<String, SchemaField> fields = new LinkedHashMap<String, SchemaField>();
	// Dynamic field prototypes, the longest pattern first, as Solr matches them.
	private final List<SchemaField> dynamicFields = new ArrayList<SchemaField>();

	/**
	 * Built before readSchema runs, which does no harm because the wrapper looks up the field's
	 * type each time a field is analyzed rather than at construction.
	 */
	private final Analyzer indexAnalyzer = new FieldTypeAnalyzer(true);
	private final Analyzer queryAnalyzer = new FieldTypeAnalyzer(false);

	/**
	 * IOException and SolrException pass through unchanged. Any other failure, such as an XML
	 * parse error or a non-numeric version attribute, is wrapped in an IOException that names the
	 * table and the path.
	 */
	public IndexSchemaImpl(String table, String path, InputSource is) throws IOException {
		this.tableName = table;
		this.resourceName = path;
		try {
			readSchema(is);
		} catch (IOException e) {
			throw e;
		} catch (SolrException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("schema " + table + "," + path, e);
		}
	}

	private void readSchema(InputSource is) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		XPath xpath = XPathFactory.newInstance().newXPath();
		Element root = document.getDocumentElement();

		String versionAttr = DOMUtil.getAttr(root, "version");
		// A missing version attribute gives 1.0. Text that is not a float throws
		// NumberFormatException, which the constructor turns into an IOException.
		version = versionAttr == null ? 1.0f : Float.parseFloat(versionAttr);
		String matchVersion = DOMUtil.getAttr(root, LUCENE_MATCH_VERSION_PARAM);
		if (matchVersion != null) {
			luceneMatchVersion = Version.parseLeniently(matchVersion);
		}
		// Takes the element's text node, trimmed. When the element is absent the default search
		// field stays null.
		Node node = (Node) xpath.evaluate("/schema/defaultSearchField/text()", document, XPathConstants.NODE);
		if (node != null) {
			defaultSearchFieldName = node.getNodeValue().trim();
		}
		node = (Node) xpath.evaluate("/schema/solrQueryParser/@defaultOperator", document, XPathConstants.NODE);
		if (node != null) {
			queryParserDefaultOperator = node.getNodeValue().trim();
		}

		// Each type is loaded on its own, so a type whose analyzer classes are not on this class
		// path leaves out only that type and the fields that use it.
		SolrResourceLoader loader = getResourceLoader();
		// The plugin loader queues SchemaAware types here, and they are informed only after every
		// field exists.
		List<SchemaAware> schemaAware = new ArrayList<SchemaAware>();
		FieldTypePluginLoader typeLoader = new FieldTypePluginLoader(this, fieldTypes, schemaAware);
		// The union of four paths lets types sit directly under schema or inside a types element,
		// with either spelling of fieldType.
		NodeList nodes = (NodeList) xpath.evaluate(
				"/schema/fieldtype | /schema/fieldType | /schema/types/fieldtype | /schema/types/fieldType",
				document, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++) {
			String name = DOMUtil.getAttr(nodes.item(i), "name", null);
			try {
				typeLoader.loadSingle(loader, nodes.item(i));
			} catch (Throwable t) {
				LOG.warn("IndexSchemaImpl fieldType " + name + " not loaded," + tableName + "," + resourceName + "," + t);
				failedTypes.put(name, t);
			}
		}

		nodes = (NodeList) xpath.evaluate(
				"/schema/field | /schema/dynamicField | /schema/fields/field | /schema/fields/dynamicField",
				document, XPathConstants.NODESET);
		Set<String> dynamicNames = new HashSet<String>();
		for (int i = 0; i < nodes.getLength(); i++) {
			node = nodes.item(i);
			String name = DOMUtil.getAttr(node, "name", "field definition");
			String type = DOMUtil.getAttr(node, "type", "field " + name);
			FieldType ft = fieldTypes.get(type);
			// There are three outcomes: a loaded type builds the field, a type that failed to load
			// skips the field with an info log, and a type never declared aborts the schema.
			if (ft == null) {
				if (failedTypes.containsKey(type)) {
					LOG.info("IndexSchemaImpl field " + name + " left out, its fieldType " + type + " did not load," + tableName);
					continue;
				}
				throw new SolrException(ErrorCode.SERVER_ERROR, "[schema.xml] Unknown fieldType '" + type
						+ "' specified on field " + name + "," + resourceName);
			}
			// Every attribute except name and type, such as indexed or stored, becomes a property
			// of the SchemaField.
			Map<String, String> args = DOMUtil.toMapExcept(node.getAttributes(), "name", "type");
			SchemaField f = SchemaField.create(name, ft, args);
			// The element's name decides, so a dynamicField counts as dynamic whether it sits
			// under schema or under fields.
			if (node.getNodeName().equals("dynamicField")) {
				// The pattern needs a star at one end: "*_s" and "attr_*" pass, while "a*b" is
				// rejected.
				if (!name.startsWith("*") && !name.endsWith("*")) {
					throw new SolrException(ErrorCode.SERVER_ERROR, "[schema.xml] dynamicField " + name
							+ " must start or end with *," + resourceName);
				}
				// The dynamic prototypes go in a list, so this set is what catches a repeated
				// pattern.
				if (!dynamicNames.add(name)) {
					throw new SolrException(ErrorCode.SERVER_ERROR, "[schema.xml] Duplicate DynamicField definition for '"
							+ name + "'," + resourceName);
				}
				dynamicFields.add(f);
			} else {
				// A duplicate replaces the earlier entry before the throw, but the exception ends
				// construction, so that map is never used.
				SchemaField old = fields.put(name, f);
				if (old != null) {
					throw new SolrException(ErrorCode.SERVER_ERROR, "[schema.xml] Duplicate field definition for '"
							+ name + "'," + resourceName);
				}
			}
		}
		// Stable sort: among patterns of one length the first declared wins.
		Collections.sort(dynamicFields, new Comparator<SchemaField>() {
			@Override
			public int compare(SchemaField a, SchemaField b) {
				// Longer names sort first, so "*_txt_en" (8 characters) is tried before "*_txt"
				// (5). A difference of two string lengths cannot overflow.
				return b.getName().length() - a.getName().length();
			}
		});

		// This runs only after all types and fields are in place, so a SchemaAware type can look
		// fields up while it is informed.
		for (SchemaAware aware : schemaAware) {
			aware.inform(this);
		}
		// This must come last, once every type and analysis factory has been created.
		informResourceLoaderAware(loader);
	}

	/**
	 * The shared loader is live, so Solr no longer queues ResourceLoaderAware plugins for it; the
	 * types and analysis factories loaded here get their resources now.
	 */
	private void informResourceLoaderAware(SolrResourceLoader loader) throws IOException {
		// Identity keys mean an instance shared by several types, or by one type's index and query
		// analyzers, is informed once however its equals behaves.
		Map<Object, Boolean> done = new IdentityHashMap<Object, Boolean>();
		for (FieldType ft : fieldTypes.values()) {
			List<Object> plugins = new ArrayList<Object>();
			plugins.add(ft);
			for (Analyzer a : new Analyzer[] { ft.getIndexAnalyzer(), ft.getQueryAnalyzer() }) {
				// Only a TokenizerChain exposes its factories. Any other analyzer adds nothing,
				// and only the type itself is checked.
				if (a instanceof TokenizerChain) {
					TokenizerChain chain = (TokenizerChain) a;
					Collections.addAll(plugins, (Object[]) chain.getCharFilterFactories());
					plugins.add(chain.getTokenizerFactory());
					Collections.addAll(plugins, (Object[]) chain.getTokenFilterFactories());
				}
			}
			for (Object p : plugins) {
				// put returns null only the first time an instance is seen, which limits each
				// plugin to a single inform call.
				if (p instanceof ResourceLoaderAware && done.put(p, Boolean.TRUE) == null) {
					((ResourceLoaderAware) p).inform(loader);
				}
			}
		}
	}

	/**
	 * Returns the first prototype that matches, in the sorted order. A leading star matches by
	 * suffix and any other pattern by the prefix before its trailing star: "*_s" matches "name_s",
	 * and "attr_*" matches "attr_color". A bare "*" matches every name, but it is the shortest
	 * pattern and so is tried last. Each match gives a new SchemaField copied from the prototype
	 * under the requested name.
	 */
	private SchemaField dynamicField(String fieldName) {
		for (SchemaField proto : dynamicFields) {
			String pattern = proto.getName();
			boolean match = pattern.startsWith("*") ? fieldName.endsWith(pattern.substring(1))
					: fieldName.startsWith(pattern.substring(0, pattern.length() - 1));
			if (match) {
				return new SchemaField(proto, fieldName);
			}
		}
		return null;
	}

	@Override
	public IndexSchema getRawIndexSchema() {
		return this;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public ArrayList<String> getFieldNamelist() {
		// A fresh copy in declaration order. Dynamic fields are not included.
		return new ArrayList<String>(fields.keySet());
	}

	@Override
	public float getVersion() {
		return version;
	}

	@Override
	public Analyzer getIndexAnalyzer() {
		return indexAnalyzer;
	}

	@Override
	public Analyzer getQueryAnalyzer() {
		return queryAnalyzer;
	}

	@Override
	public String getDefaultSearchFieldName() {
		return defaultSearchFieldName;
	}

	@Override
	public String getQueryParserDefaultOperator() {
		return queryParserDefaultOperator;
	}

	@Override
	public Version getDefaultLuceneMatchVersion() {
		return luceneMatchVersion;
	}

	@Override
	public SchemaField getFieldOrNull(String fieldName) {
		// A declared field always wins over any dynamic pattern that would also match.
		SchemaField f = fields.get(fieldName);
		if (f != null) {
			return f;
		}
		return dynamicField(fieldName);
	}

	@Override
	public SchemaField getField(String fieldName) {
		SchemaField f = getFieldOrNull(fieldName);
		if (f == null) {
			// Reported as BAD_REQUEST, since the failing name comes from the caller.
			throw new SolrException(ErrorCode.BAD_REQUEST, "undefined field " + fieldName + "," + tableName);
		}
		return f;
	}

	@Override
	public FieldType getFieldType(String fieldName) {
		return getField(fieldName).getType();
	}

	@Override
	public FieldType getFieldTypeNoEx(String fieldName) {
		// Same lookup as getFieldType, but an unknown name gives null instead of an exception.
		SchemaField f = getFieldOrNull(fieldName);
		return f == null ? null : f.getType();
	}

	@Override
	public SolrResourceLoader getResourceLoader() {
		// Every schema instance gets the same loader from SharedLoader.
		return SharedLoader.get();
	}

	@Override
	public String toString() {
		return "IndexSchemaImpl [tableName=" + tableName + ", path=" + resourceName + ", fields=" + fields.keySet() + "]";
	}

	/**
	 * Per field, the index or query analyzer of the field's type, as Solr's schema analyzers do.
	 */
	private class FieldTypeAnalyzer extends DelegatingAnalyzerWrapper {
		private final boolean forIndex;

		FieldTypeAnalyzer(boolean forIndex) {
			// PER_FIELD_REUSE_STRATEGY keeps the token stream components per field name, so the
			// delegate found for a field is reused.
			super(PER_FIELD_REUSE_STRATEGY);
			this.forIndex = forIndex;
		}

		@Override
		protected Analyzer getWrappedAnalyzer(String fieldName) {
			// getFieldType throws SolrException for a field that is neither declared nor matched
			// by a pattern, so analyzing an undefined field fails instead of falling back to a
			// default.
			FieldType ft = getFieldType(fieldName);
			return forIndex ? ft.getIndexAnalyzer() : ft.getQueryAnalyzer();
		}
	}

	/**
	 * One loader for all schemas, rooted at YA100_HOME (whose lib/ also holds the extra field type
	 * files CreateTableServlet reads), so its class loader and Lucene's SPI reload happen once.
	 */
	private static final class SharedLoader {
		/**
		 * Guarded by the synchronized get(). It is set only after inform succeeds, so a failure
		 * leaves it null and the next call tries again.
		 */
		private static SolrResourceLoader LOADER = null;

		static synchronized SolrResourceLoader get() {
			if (LOADER == null) {
				String home = System.getenv("YA100_HOME");
				SolrResourceLoader loader = new SolrResourceLoader(home == null ? null : Paths.get(home),
						IndexSchemaImpl.class.getClassLoader());
				try {
					// After this call the loader is live. That is why readSchema informs
					// ResourceLoaderAware plugins itself through informResourceLoaderAware.
					loader.inform(loader);
				} catch (IOException e) {
					throw new SolrException(ErrorCode.SERVER_ERROR, "SolrResourceLoader", e);
				}
				LOADER = loader;
			}
			return LOADER;
		}
	}
}
