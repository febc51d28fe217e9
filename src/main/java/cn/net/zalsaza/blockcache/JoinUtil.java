/*
 * Restricts a document set to the documents whose join-field term also occurs in another index.
 * join reads every join.in value, and joinSets opens each index named in a value and unions the
 * matches found there. Results for separate values are intersected with each other and then with
 * the source set. joinTerms finds the matches by walking both sorted term lists in one merge pass,
 * collecting postings from the local reader.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.Path;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.SlowCompositeReaderWrapper;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.TrieField;
import org.apache.solr.search.BitDocSet;
import org.apache.solr.search.DocSet;

public class JoinUtil {
	private static final Log log = LogFactory.getLog(MakeJoinIndex.class.getName()); 
	
	/**
	 * Prints a tab, its URL-encoded form and the decoding of a percent escape.
	 */
	public static void main(String[] args) throws UnsupportedEncodingException {
		String split = "\t";
		System.out.println(split);
		System.out.println(URLEncoder.encode(split, "utf-8"));
		
		System.out.println(URLDecoder.decode("%01", "utf-8"));
		
	}	
	
	/**
	 * Each part of joinParam separated by ";" has the form field@indexPath, with an optional third
	 * @ part naming the field in the other index. An empty or missing third part reuses the local
	 * field name.
	 */
	private static DocSet joinSets(String joinParam, IndexSearcherHandle parent, DocSet src, LeafReader reader, IndexSchema schema) throws IOException {
		String[] joins = joinParam.split(";");
		DocSet result = null;
		for (String join : joins) {
			String[] kv = join.split("@");
			String from = kv[0];
			FieldType type = schema.getFieldType(from);
			// For trie fields, the main value prefix makes both term walks start at the
			// full-precision terms; other field types start at the first term.
			String lil = TrieField.getMainValuePrefix(type);
			BytesRef lucommonPrefix = null;
			if (lil != null) {
				lucommonPrefix = new BytesRef(lil);
			} else {
				lucommonPrefix = new BytesRef("");
			}
			
			String target = kv[0];
			if (kv.length > 2 && !kv[2].isEmpty()) {
				target = kv[2];
			}
			
			Path p = new Path(kv[1]);
			
			
			// The other index is read through a BlockFileDirectory on the given path, using the
			// priority looked up for join reads of this table.
			org.apache.lucene.store.Directory dir = new BlockFileDirectory(DirectoryFactoryHelper.getSharedInstance(), 
					DirectoryFactoryHelper.getPriority("join_reader", schema.getTableName()), 
					p, UniqConfig.INSTANCE().getConfCache());
			
			DirectoryReader ireader = DirectoryReader.open(dir);
			LeafReader other = SlowCompositeReaderWrapper.wrap(ireader);
			DocSet sj = joinTerms(reader, other, kv[0], target, lucommonPrefix, type, join);
			
			// Closing it here leaves the result intact, because the matches are already bits over
			// the local reader.
			ireader.close();
			if (result == null) {
				result = sj;
			} else {
				// Parts of one value are unioned, so a document matches if any of the listed
				// indexes shares its term.
				result = result.union(sj);
			}
		}
		return result;
	}
	
	/**
	 * With no join.in params the source set is returned unchanged. When there are several values,
	 * a document must match all of them, because their results are intersected.
	 */
	public static DocSet join(IndexSearcherHandle parent, DocSet src, LeafReader reader, IndexSchema schema, SolrParams params) throws IOException {
		String[] joinKvs = params.getParams("join.in");
		if (joinKvs == null || joinKvs.length == 0) {
			return src;
		}
		
		DocSet sub = null;
		
		for (String join : joinKvs) {
			DocSet s = joinSets(join, parent, src, reader, schema);
			if (sub == null) {
				sub = s;
			} else {
				sub = sub.intersection(s);
			}
		}
		if (sub != null) {
			return src.intersection(sub);
		} else {
			return src;
		}
	}
	
	/**
	 * Both term enums give terms in sorted order, so always advancing the smaller side finds every
	 * shared term in a single pass. Each hit adds the local reader's postings for that term to a
	 * bit set sized to its maxDoc. If either field has no terms, the empty set is returned.
	 */
	private static DocSet joinTerms(LeafReader reader, LeafReader other, String key, String targetK, BytesRef lucommonP, FieldType type, String kv) throws IOException {
		int md = reader.maxDoc();
    	BitDocSet docSet = new BitDocSet(new FixedBitSet( md  )  ); 
    	
		if (reader.terms(key) == null || other.terms(targetK) == null) {
			return docSet;
		}
		TermsEnum termsEnum = reader.terms(key).iterator();
		BytesRef lucomterm = null;
		if (termsEnum.seekCeil(lucommonP) == TermsEnum.SeekStatus.END) {
			lucomterm = null;
		}  else {
			lucomterm = termsEnum.term();
		}
		
		TermsEnum termsEnum2 = other.terms(targetK).iterator();
		BytesRef lucomterm2 = null;
		if (termsEnum2.seekCeil(lucommonP) == TermsEnum.SeekStatus.END) {
			lucomterm2 = null;
		}  else {
			lucomterm2 = termsEnum2.term();
		}
		
		/**
		 * do not check lucommonp range.
		 * 
		 *  
		 */
		long hitTermc = 0;
		long hitDocc = 0;
		long nextTermc = 0;
		long seekTermc = 0;
		long c = 0;
		// seekAt limits how many consecutive next calls one side makes before it jumps ahead with
		// seekCeil. las counts steps in the current direction, and lastLas records that direction:
		// 1 when the other side advances, 2 when the local side advances.
		int seekAt = 32;
		int lastLas = 0;
		int las = 0;
		while (true) {
			c += 1;
			if (lucomterm == null || lucomterm2 == null) {
				break;
			}
			String s1 = lucomterm.utf8ToString();
			String s2 = lucomterm2.utf8ToString();
			if (LogRateRegistry.getInstance().termLog.allowlog()) {
				log.info("###termok###[" + type.indexedToReadable(s1) + "]>>>>[" + type.indexedToReadable(s2) + "]>>" + c + "," + kv);
			}
			if (s1.equals(s2)) {
				if (LogRateRegistry.getInstance().matchLog.allowlog()) {
					log.info("###match###[" + type.indexedToReadable(s1) + "]>>>>[" + type.indexedToReadable(s2) + "]>>" + c +  "," + lucommonP + ","  + kv);
				}
				
				
				// A term that is empty after trimming is logged but adds no documents.
				if (s1 != null && !s1.trim().isEmpty()) {
    				PostingsEnum pe = termsEnum.postings(null, PostingsEnum.NONE);
    		  		
    		  		int doc = -1;
    		  		
    		  		while ((doc = pe.nextDoc()) != PostingsEnum.NO_MORE_DOCS) {
    		  			docSet.add(doc);
    		  			hitDocc+=1;
    		  		}
    		  		hitTermc += 1;
    			}  else {
    				if (LogRateRegistry.getInstance().emptyLog.allowlog()) {
    					log.info("###empty###[" + type.indexedToReadable(s1) + "]>>>>[" + type.indexedToReadable(s2) + "]" + "," + kv);
    				}
    			}
				
				// After a match both sides advance and the step counters reset, so the next run of
				// mismatches starts a fresh count.
				lucomterm = termsEnum.next();
				lucomterm2 = termsEnum2.next();
				las = 0;
				lastLas = 0;
				nextTermc += 1;
			} else if (s1.compareTo(s2) > 0) {
				las += 1;
				// A change of direction resets las to 0, so consecutive steps 1 through 33 in one
				// direction give las values 0 through 32, and the seek happens on the 33rd.
				if (lastLas != 1) {
					las = 0;
				}
				lastLas = 1;
				
				if (las >= seekAt) {
					las = 0;
					seekTermc += 1;
					// The other side jumps to the first term at or after the local term. Reaching
					// its end sets the term to null, which ends the loop.
					if (termsEnum2.seekCeil(new BytesRef(s1)) == TermsEnum.SeekStatus.END) {
						lucomterm2 = null;
					}  else {
						lucomterm2 = termsEnum2.term();
					}
				} else {
					nextTermc += 1;
					lucomterm2 = termsEnum2.next();
				}
			} else {
				las += 1;
				if (lastLas != 2) {
					las = 0;
				}
				lastLas = 2;
				if (las >= seekAt) {
					las = 0;
					seekTermc += 1;
					// Mirror case: the local side jumps to the first term at or after the other
					// side's current term.
					if (termsEnum.seekCeil(lucomterm2) == TermsEnum.SeekStatus.END) {
						lucomterm = null;
					}  else {
						lucomterm = termsEnum.term();
					}
				} else {
					nextTermc += 1;
					lucomterm = termsEnum.next();
				}
			}
		}
		log.info("###termbreak###>>" + c + "," + kv);
		log.info("###joinfinish###hitTermcount:" + hitTermc + ",hitDoccount:" + hitDocc + ",seekTermCount:" + seekTermc + ",nextTermcount:" + nextTermc + "," + kv);
		
		return docSet;
    }
}
