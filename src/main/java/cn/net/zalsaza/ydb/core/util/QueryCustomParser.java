/*
 * Turns filter conditions into Solr filter strings, and later turns those strings back into Lucene
 * queries. CustFromQuery maps an operator, field and value to one of two forms: a range or
 * null-value clause for the keywords null, nullstr and empty, or ydb_custom_s: followed by the
 * URL-encoded marker text. custom decodes that text and, by the marker it contains, builds a span,
 * geo, term look-alike, broadcast-existence or query-list look-alike query. A null result from
 * custom lets QueryList.getQuery parse the string normally instead.
 */
package cn.net.zalsaza.ydb.core.util;

import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.blockcache.AnalyzerProvider;
import cn.net.zalsaza.blockcache.LookalikeQuery;
import cn.net.zalsaza.blockcache.LookalikeQueryList;
import cn.net.zalsaza.blockcache.YExistsQuery;
import cn.net.zalsaza.blockcache.SparkHelper;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.TokenizerFactory;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.GeoPointDistanceQuery;
import org.apache.lucene.search.GeoPointInBBoxQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.util.GeoProjectionUtils;
import org.apache.lucene.util.GeoUtils;
import org.apache.solr.analysis.TokenizerChain;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.SyntaxError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryCustomParser {
	public static Logger LOG = LoggerFactory.getLogger(QueryCustomParser.class
			.getSimpleName());

	// 变量字段
	private static String YBroadCast_QUERY = "YBroadCastQuery@";
	/**
	 * Each marker is found with indexOf anywhere in the value, so text before it does not stop
	 * detection.
	 */
	private static String LOOKALIKE_QUERY = "YTermlike@";
	private static String LOOKALIKE_QUERYLIST = "YQuerylike@";
	private static String YGEO = "YGeo@";
	private static String YSpanNearQuery = "Ylike@";
	/**
	 * Pseudo-field that tags a filter string as custom; QueryList.getQuery strips this prefix and
	 * the colon and hands the rest to custom.
	 */
	public static String CUSTOM_FIELD = "ydb_custom_s";

	/**
	 * Used for the custom_1000 operator. Only the value is encoded, without the field, so the
	 * value must carry any field the matching branch of custom reads. Values without a broadcast,
	 * term look-alike, query-list or geo marker give null.
	 */
	private static String CustFromQueryCustom(String op, String field,
			String value, IndexSchema schema)
					throws UnsupportedEncodingException {
		if (value.indexOf(YBroadCast_QUERY) < 0
				&& value.indexOf(LOOKALIKE_QUERY) < 0
				&& value.indexOf(LOOKALIKE_QUERYLIST) < 0
				&& value.indexOf(YGEO) < 0) {
			return null;
		}
		return CUSTOM_FIELD + ":" + URLEncoder.encode(value, "utf-8");
	}

	private static String CustFromQueryEQ(String op, String field,
			String value, IndexSchema schema)
					throws UnsupportedEncodingException {
		// Span, broadcast and term look-alike values are encoded as field:value, because custom
		// reads the field name from before the first colon.
		if (value.indexOf(YSpanNearQuery) >= 0) {
			return CUSTOM_FIELD + ":"
					+ URLEncoder.encode(field + ":" + value, "utf-8");
		}
		if (value.indexOf(YBroadCast_QUERY) >= 0) {
			return CUSTOM_FIELD + ":"
					+ URLEncoder.encode(field + ":" + value, "utf-8");
		}
		if (value.indexOf(LOOKALIKE_QUERY) >= 0) {
			return CUSTOM_FIELD + ":"
					+ URLEncoder.encode(field + ":" + value, "utf-8");
		}
		boolean isNull = false;
		boolean isNullStr = false;
		boolean isEmpty = false;
		// Keywords are compared after lower-casing and trimming, so " NULL " counts as null; any
		// other value gives null and is left to normal handling.
		if (value.toLowerCase().trim().equals("null")) {
			isNull = true;
		}
		if (value.toLowerCase().trim().equals("nullstr")) {
			isNullStr = true;
		}
		if (value.toLowerCase().trim().equals("empty")) {
			isEmpty = true;
		}
		// null matches documents with no value by negating an open range; nullstr matches the
		// literal string null; empty uses the range from * to ''.
		if (isNull) {
			return '-' + field + ":[* TO *]";
		}
		if (isNullStr) {
			return field + ":null";
		}
		if (isEmpty) {
			return field + ":[* TO \'\']";
		}
		return null;

	}

	/**
	 * Mirror of the eq case: each keyword's clause has the opposite negation, so neq null matches
	 * any document that has a value.
	 */
	private static String CustFromQueryNEQ(String op, String field,
			String value, IndexSchema schema) {
		boolean isNull = false;
		boolean isNullStr = false;
		boolean isEmpty = false;
		if (value.toLowerCase().trim().equals("null")) {
			isNull = true;
		}
		if (value.toLowerCase().trim().equals("nullstr")) {
			isNullStr = true;
		}
		if (value.toLowerCase().trim().equals("empty")) {
			isEmpty = true;
		}
		if (isNull) {
			return field + ":[* TO *]";
		}
		if (isNullStr) {
			return '-' + field + ":null";
		}
		if (isEmpty) {
			return '-' + field + ":[* TO \'\']";
		}

		return null;

	}

	public static String CustFromQuery(String op, String field, String value,
			IndexSchema schema) throws UnsupportedEncodingException {
		// Operator names match case-insensitively; any operator other than eq, neq and custom_1000
		// gives null.
		if (QueryOp.EQ.equalsIgnoreCase(op)) {
			return CustFromQueryEQ(op, field, value, schema);
		} else if (QueryOp.NEQ.equalsIgnoreCase(op)) {
			return CustFromQueryNEQ(op, field, value, schema);
		} else if (QueryOp.CUSTOM_1000.equalsIgnoreCase(op)) {
			return CustFromQueryCustom(op, field, value, schema);
		} else {
			return null;
		}

	}

	/**
	 * The input is the URL-encoded text after ydb_custom_s:, decoded once here. Span, geo and term
	 * look-alike markers are tested in that order, and only the first match runs. The broadcast
	 * and query-list checks come afterwards, so they are also reached when term look-alike parsing
	 * fails with an IOException. Any throwable is logged and null is returned.
	 */
	public static Query custom(String original, IndexSchema schema) {
		try {
			original = URLDecoder.decode(original, "utf-8");
			if (original.indexOf(YSpanNearQuery) >= 0) {
				String fieldName;
				// The field name is everything before the first colon. The part after the Ylike@
				// marker is split on '*' into term groups; for example, body:Ylike@big cat*dog
				// gives the groups "big cat" and "dog".
				int misindex = original.indexOf(":");
				fieldName = original.substring(0, misindex);
				String[] cutb = StringUtils.cutByFirstIndexof(
						original.substring(misindex + 1), YSpanNearQuery, "");
				String[] terms = StringUtils.splitWorker(cutb[1], '*');

				Analyzer aa = schema.getFieldType(fieldName).getQueryAnalyzer();
				Analyzer analyzer = null;

				// If the field's query analyzer, or its tokenizer factory, is an AnalyzerProvider,
				// it may supply an analyzer adjusted to these terms. When none is produced, the
				// plain query analyzer is used.
				if (aa instanceof TokenizerChain) {
					TokenizerChain chain = (TokenizerChain) aa;
					TokenizerFactory tokenFac = chain.getTokenizerFactory();
					if (tokenFac instanceof AnalyzerProvider) {
						analyzer = ((AnalyzerProvider) tokenFac)
								.ajust(terms);
					}
				} else if (aa instanceof AnalyzerProvider) {
					analyzer = ((AnalyzerProvider) aa).ajust(terms);
				}
				if (analyzer == null) {
					analyzer = aa;
				}
				LOG.info("AjustAllTerm:" + aa.getClass().getName() + "\t"
						+ analyzer.getClass().getName() + "\t" + analyzer);
				ArrayList<SpanQuery> allSpan = new ArrayList<>();

				for (String term : terms) {
					TokenStream tokenStream = analyzer.tokenStream("content",
							new StringReader(term));
					ArrayList<SpanQuery> spans = new ArrayList<SpanQuery>();
					tokenStream.addAttribute(CharTermAttribute.class);
					// Lucene requires reset before incrementToken. Each stream is closed after its
					// group so the analyzer can give out a new stream for the next term.
					tokenStream.reset();
					while (tokenStream.incrementToken()) {
						CharTermAttribute termAtt = (CharTermAttribute) tokenStream
								.getAttribute(CharTermAttribute.class);
						String t = new String(termAtt.buffer(), 0,
								termAtt.length());
						spans.add(new SpanTermQuery(new Term(fieldName, t)));
					}
					try {
						tokenStream.close();
					} catch (Throwable e) {
						LOG.error("tokenStream.close", e);
					}
					// A group of several tokens becomes an ordered span with slop 0, so "big cat"
					// must appear as adjacent tokens. One token stays a single span term, and a
					// group with no tokens is dropped.
					if (spans.size() > 1) {
						SpanNearQuery nearQuery = new SpanNearQuery(
								spans.toArray(new SpanQuery[spans.size()]), 0,
								true);
						allSpan.add(nearQuery);
					} else if (spans.size() == 1) {
						allSpan.add(spans.get(0));
					}

				}
				// Groups must occur in the given order but may be up to 100000000 positions apart.
				// If every group was dropped, the thrown IOException reaches the outer catch and
				// null is returned.
				if (allSpan.size() > 1) {
					SpanNearQuery nearQuery = new SpanNearQuery(
							allSpan.toArray(new SpanQuery[allSpan.size()]),
							100000000, true);
					return nearQuery;
				} else if (allSpan.size() == 1) {
					return allSpan.get(0);
				} else {
					throw new IOException(
							"spannear:" + original + ",allSpan.size <=0 ");
				}
			} else if (original.indexOf(YGEO) >= 0) {
				// Parameters after YGeo@ are name=value pairs separated by '&', each part
				// URL-decoded again. Unknown names are ignored and a repeated name keeps its last
				// value. Missing ones stay at an empty field, 0 coordinates, 0 radius and distance
				// mode.
				original = StringUtils.cutByFirstIndexof(original, YGEO, "")[1];
				final Pattern pattern = Pattern
						.compile("([^&=]*)=([^&=]*)");
				String fl = "";
				double lon = 0;
				double lat = 0;
				double radius = 0;
				boolean isbox = false;
				Matcher nameValueMatcher = pattern.matcher(original);
				while (nameValueMatcher.find()) {
					try {
						String name = URLDecoder
								.decode(nameValueMatcher.group(1), "utf-8")
								.trim();
						String value = URLDecoder.decode(
								nameValueMatcher.group(2), "utf-8");

						if (name.equals("lon")) {
							lon = Utils.parseDouble(value);
						}
						if (name.equals("fl") || name.equals("field")) {
							fl = value;
						}
						if (name.equals("lat")) {
							lat = Utils.parseDouble(value);
						}
						if (name.equals("isbox")) {
							isbox = Boolean.parseBoolean(value);
						}
						if (name.equals("radius")) {
							radius = Utils.parseDouble(value);
						}
					} catch (UnsupportedEncodingException e) {
						LOG.info("UnsupportedEncodingException", e);
					}
				}
				Query query = null;
				// Box mode projects the centre by radius at bearings 0, 90, 180 and 270. Box
				// edges: longitude (index 0) of the 270 and 90 points, latitude (index 1) of the
				// 180 and 0 points, each normalized.
				if (isbox) {
					double[] bottomLeft = GeoProjectionUtils
							.pointFromLonLatBearing(lon, lat, 0.0, radius,
									null);
					double[] topRight = GeoProjectionUtils
							.pointFromLonLatBearing(lon, lat, 90.0, radius,
									null);
					double[] bottomRight = GeoProjectionUtils
							.pointFromLonLatBearing(lon, lat, 180.0, radius,
									null);
					double[] topLeft = GeoProjectionUtils
							.pointFromLonLatBearing(lon, lat, 270.0, radius,
									null);

					query = new GeoPointInBBoxQuery(fl,
							GeoUtils.normalizeLon(topLeft[0]),
							GeoUtils.normalizeLat(bottomRight[1]),
							GeoUtils.normalizeLon(topRight[0]),
							GeoUtils.normalizeLat(bottomLeft[1]));
				} else {
					// Otherwise the query is a circle of the given radius around lon, lat.
					query = new GeoPointDistanceQuery(fl, lon, lat, radius);
				}
				LOG.info("GeoPointDistanceQuery:" + fl + ":" + lon + ":" + lat
						+ ":" + radius + "," + query.toString(fl));
				return query;
			} else if (original.indexOf(LOOKALIKE_QUERY) >= 0) {
				// The value after the first colon must begin with YTermlike@, because
				// lookAlikeParser cuts off exactly that many leading characters.
				int misindex = original.indexOf(":");
				String fieldName = original.substring(0, misindex);
				String out = original.substring(misindex + 1);
				try {
					Query lookQ = lookAlikeParser(fieldName, out, schema);
					LOG.info(LOOKALIKE_QUERY + " " + lookQ.toString());
					return lookQ;
				} catch (IOException e) {
					LOG.info(LOOKALIKE_QUERY + " ", e);
				}
			}
			if (original.indexOf(YBroadCast_QUERY) >= 0) {

				try {
					Query lookQ = YExists(original, schema);
					LOG.info(YBroadCast_QUERY + " " + lookQ);
					return lookQ;
				} catch (IOException e) {
					LOG.info(YBroadCast_QUERY, e);
				}
			}
			// Repeated fq and wt parameters are collected in order. For example,
			// hits=2&fq=a:1&fq=b:2&wt=3 gives the queries a:1 and b:2 with weights 3 and 1. score
			// defaults to -1 and Math.max raises it to at least hits, so with score absent the
			// value passed is 2.
			if (original.indexOf(LOOKALIKE_QUERYLIST) >= 0) {
				original = StringUtils.cutByFirstIndexof(original,
						LOOKALIKE_QUERYLIST, "")[1];
				int hits = 0;
				int score = -1;
				final Pattern pattern = Pattern
						.compile("([^&=]*)=([^&=]*)");
				ArrayList<String> fqs = new ArrayList<String>();
				ArrayList<Integer> wt = new ArrayList<Integer>();
				Matcher nameValueMatcher = pattern.matcher(original);
				while (nameValueMatcher.find()) {
					try {
						String name = URLDecoder
								.decode(nameValueMatcher.group(1), "utf-8")
								.trim();
						String value = URLDecoder.decode(
								nameValueMatcher.group(2), "utf-8");
						if (name.equals("hits")) {
							hits = Utils.parseInt(value);
						}
						if (name.equals("score")) {
							score = Utils.parseInt(value);
						}
						if (name.equals("fq")) {
							fqs.add(value);
						}
						if (name.equals("wt")) {
							wt.add(Utils.parseInt(value));
						}
					} catch (UnsupportedEncodingException e) {
						LOG.info("UnsupportedEncodingException", e);
					}
				}

				try {
					Query lookQ = lookAlikeParserS(fqs, wt, hits,
							Math.max(score, hits), schema);
					LOG.info(LOOKALIKE_QUERYLIST + " " + lookQ.toString());
					return lookQ;
				} catch (IOException e) {
					LOG.info(LOOKALIKE_QUERYLIST + " ", e);
				}
			}
		} catch (Throwable e1) {
			LOG.info("custom", e1);
		}
		return null;
	}

	/**
	 * Builds parallel arrays of parsed queries and weights. Weights past the end of wt default to
	 * 1, and extra wt entries are ignored. Each fq goes through QueryList.getQuery, so it may
	 * itself be a ydb_custom_s filter.
	 */
	public static LookalikeQueryList lookAlikeParserS(ArrayList<String> fqs,
			ArrayList<Integer> wt, int hits, int score, IndexSchema indexSchema)
					throws IOException, SyntaxError {
		Query[] queryList = new Query[fqs.size()];
		int[] wtt = new int[fqs.size()];
		for (int i = 0; i < fqs.size(); i++) {
			if (wt.size() > i) {
				wtt[i] = wt.get(i);
			} else {
				wtt[i] = 1;
			}
			queryList[i] = QueryList.getQuery(fqs.get(i), indexSchema);
		}

		return new LookalikeQueryList(queryList, hits, score, wtt);
	}

	public static LookalikeQuery lookAlikeParser(String fieldName, String out,
			IndexSchema schema) throws IOException {
		out = out.substring(LOOKALIKE_QUERY.length());
		int index = out.indexOf("@");
		String threshold = out.substring(0, index);
		String mins[] = threshold.split(",");
		int min = Integer.parseInt(mins[0]);
		String segmenttype = "query";
		if (mins.length > 1) {
			segmenttype = mins[1];
		}
		String query = out.substring(index + 1);
		FieldType schemaType = schema.getFieldType(fieldName);
		Analyzer analyzer = null;
		if (segmenttype.equals("query")) {
			analyzer = schemaType.getQueryAnalyzer();
		} else {
			analyzer = schemaType.getIndexAnalyzer();
		}

		TokenStream tokenStream = analyzer.tokenStream("content",
				new StringReader(query));
		// The HashSet drops repeated tokens, so the order of the terms passed on need not follow
		// the text.
		HashSet<Term> terms = new HashSet<>();
		tokenStream.addAttribute(CharTermAttribute.class);
		tokenStream.reset();
		while (tokenStream.incrementToken()) {
			CharTermAttribute termAtt = (CharTermAttribute) tokenStream
					.getAttribute(CharTermAttribute.class);
			String t = new String(termAtt.buffer(), 0, termAtt.length());
			terms.add(new Term(fieldName, t));
		}

		try {
			tokenStream.close();
		} catch (Throwable e) {
			LOG.error("tokenStream.close", e);
		}
		return new LookalikeQuery(
				terms.toArray(new Term[terms.size()]), min);

	}

	/**
	 * After the YBroadCastQuery@ marker, the text is split on successive '@' into type, cond,
	 * choose and a serialized rest; for example, T@C@H@over_all matches every document. Otherwise
	 * the rest is taken to start with seri:, those five characters are removed, and the remainder
	 * is decoded into the key rows for YExistsQuery.
	 */
	public static Query YExists(String query, IndexSchema indexSchema)
			throws IOException {

		String[] tpa = StringUtils.cutByMayDecodeFirstIndexof(query,
				YBroadCast_QUERY, "");
		tpa = StringUtils.cutByMayDecodeFirstIndexof(tpa[1], "@", "term");
		String type = tpa[0];
		tpa = StringUtils.cutByMayDecodeFirstIndexof(tpa[1], "@", "");
		String cond = tpa[0];
		tpa = StringUtils.cutByMayDecodeFirstIndexof(tpa[1], "@", "");
		String choose = tpa[0];
		String ser = tpa[1];
		if (ser.equals("over_all")) {

			return new MatchAllDocsQuery();
		}

		LOG.info("YExists tp:" + type + ",cond:" + cond + ",choose:" + choose
				+ ",ser:" + ser + ",fq:" + query);
		ser = ser.substring("seri:".length());
		ArrayList<Object[]> key = SparkHelper.decodeBroadcast(ser);
		return new YExistsQuery(type, cond, choose, key, indexSchema);

	}


}
