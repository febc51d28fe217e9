/*
 * Generates Solr schema XML into a caller-supplied StringBuffer: appendField turns one column name
 * and a loose type name into a single <field> element, and appendDynamicFields appends a fixed
 * block of <dynamicField> patterns. appendField first rewrites recognised type prefixes such as
 * string, text, bigint or double into short codes. It then matches the lowercased code against an
 * if-else chain whose branches each emit one hard-coded element. Most codes are a base type plus
 * y/n letters for indexed then stored, with an extra trailing n that switches docValues off.
 * Neither method keeps state; both only append to the buffer they receive.
 */
package cn.net.zalsaza.blockcache;

/**
 * Has no fields and only static methods, so there is nothing to construct or share between calls;
 * all output goes into the buffer each caller passes in.
 */
public class SolrSchemaWriter {
	/**
	 * Appends exactly one <field> element for the column, or nothing when the column is higo_uuid,
	 * and writes no line break after it. t must be non-null because it is lowercased on the first
	 * line. field must be non-null because it is lowercased before the dispatch, and sb must be
	 * non-null unless the column is skipped. Reassigning t only changes the local copy of the
	 * reference, so the caller's string is unaffected.
	 */
	public static void appendField(final String field,String t, final StringBuffer sb) {
		
		// Any type starting with string, in any case, is reduced to syn, so suffixes after it are
		// dropped: 'String_x' becomes syn and is later emitted as an indexed, unstored string with
		// docValues. No later prefix test matches syn, so this result survives the rest of the
		// rewriting.
		if(t.toLowerCase().startsWith("string")){
			t="syn";
		}				
		
		// The CJK test must stay ahead of the plain text test in this else-if chain, because every
		// textcjk or textik name also starts with text and would otherwise become a t* code.
		// startsWith runs on the untrimmed name, so a leading space stops every prefix rewrite and
		// leaves t unchanged.
		if(t.toLowerCase().startsWith("textckj")||t.toLowerCase().startsWith("textcjk")){
			// These inner comparisons test the mdrill suffix of the lower-cased, trimmed name. Any
			// other name with this prefix ends up indexed and stored ("cjkyy").
			if(t.toLowerCase().trim().endsWith("_mdrill_true_mdrill_false")){
				// Example: 'TextCJK_mdrill_true_mdrill_false ' lowercases and trims to a name
				// ending in the first suffix, so it becomes cjkny and is later emitted as type
				// textcjk with indexed false and stored true.
				t="cjkny";
			}else{
				if(t.toLowerCase().trim().endsWith("_mdrill_false_mdrill_true")){
					t="cjkyn";
				}else{
					t="cjkyy";
				}
			}

		}else if(t.toLowerCase().startsWith("textik")){
			// Every textik-prefixed name collapses to ikyy whatever follows it, so the ikyn and
			// ikny branches further down are reached only when the caller passes those exact
			// codes.
			t="ikyy";
		}
		else if(t.toLowerCase().startsWith("text")){
		
			// The whole trimmed name is compared here, not just a suffix, so only these two exact
			// spellings choose tny or tyn. Any other text-prefixed name, such as 'text_x' or
			// 'textarea', becomes tyy, which is indexed and stored.
			if(t.toLowerCase().trim().equals("text_mdrill_true_mdrill_false")){
				t="tny";
			}else{
				if(t.toLowerCase().trim().equals("text_mdrill_false_mdrill_true")){
					t="tyn";
				}else{
					t="tyy";
				}
			}
		
		}
		// These numeric tests are separate ifs rather than else-ifs, but none of the codes
		// produced so far starts with long, bigint, int, float, double or a t-prefixed numeric
		// name, so each recognised input is rewritten only once. Example: 'BIGINT' lowercases to
		// bigint and becomes lyn, which is emitted as type long, indexed, unstored, with
		// docValues.
		if(t.toLowerCase().startsWith("long")||t.toLowerCase().startsWith("bigint")){
			t="lyn";
		}

		// This is a prefix test, so 'integer' also becomes iyn, while 'tint' does not match here
		// because it starts with t.
		if(t.toLowerCase().startsWith("int")){
			t="iyn";
		}
		
		// Prefix tests again: a name such as 'double precision' lowercases to one starting with
		// double and becomes dyn.
		if(t.toLowerCase().startsWith("float")){
			t="fyn";
		}
		if(t.toLowerCase().startsWith("double")){
			t="dyn";
		}
		// The t-prefixed numeric names get their own codes, checked after the plain ones. 'tlong'
		// cannot be caught by the long test above, because startsWith compares from the first
		// character, so 'TDouble' ends as tdyn rather than dyn.
		if(t.toLowerCase().startsWith("tlong")){
			t="tlyn";
		}
		if(t.toLowerCase().startsWith("tint")){
			t="tiyn";
		}
		if(t.toLowerCase().startsWith("tfloat")){
			t="tfyn";
		}
		if(t.toLowerCase().startsWith("tdouble")){
			t="tdyn";
		}
		
		
		// the higo_uuid field gets no field entry at all
		if(!field.toLowerCase().equals("higo_uuid")){
			
			// From here on, the lowercased but untrimmed code is compared for exact equality, and
			// the first equal branch appends its element. A trailing space, as in 'syn ',
			// therefore matches nothing and reaches the final fallback. Text-analysed codes (t,
			// cjk, ik, chepai, haoma, simpletext) are all multiValued with docValues false.
			if(t.toLowerCase().equals("tyn")){
				sb.append("<field name=\""+field + "\" type=\"text\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			}else
			if(t.toLowerCase().equals("tyy")){
				// tyy is where every text-prefixed name other than the two exact mdrill spellings
				// ends up.
				sb.append("<field name=\""+field + "\" type=\"text\" indexed=\"true\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			}else
			if(t.toLowerCase().equals("tny")){
				sb.append("<field name=\""+field + "\" type=\"text\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			}else
			if(t.toLowerCase().equals("cjkyn")){
				// cjkyn is produced by the _mdrill_false_mdrill_true suffix and gives an
				// index-only textcjk field whose values cannot be read back.
				sb.append("<field name=\""+field + "\" type=\"textcjk\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			}else
			if(t.toLowerCase().equals("cjkyy")){
				sb.append("<field name=\""+field + "\" type=\"textcjk\" indexed=\"true\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			}else
			if(t.toLowerCase().equals("cjkny")){
				// The ny forms of cjk, ik, chepai, haoma and simpletext leave out omitNorms and
				// omitTermFreqAndPositions, so for these unindexed fields the field type's own
				// settings for those attributes apply.
				sb.append("<field name=\""+field + "\" type=\"textcjk\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\"  multiValued=\"true\" />");
			}
			else
			if(t.toLowerCase().equals("ikyn")){
				// ikyn and ikny, like the chepai, haoma and simpletext codes, are not produced by
				// the prefix rewriting, so they must arrive as exact codes.
				sb.append("<field name=\""+field + "\" type=\"textik\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			}else
			if(t.toLowerCase().equals("ikyy")){
				sb.append("<field name=\""+field + "\" type=\"textik\" indexed=\"true\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			}else
			if(t.toLowerCase().equals("ikny")){
				sb.append("<field name=\""+field + "\" type=\"textik\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\"  multiValued=\"true\" />");
			}
			else
			if(t.toLowerCase().equals("chepaiyn")){
				sb.append("<field name=\""+field + "\" type=\"chepai\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			}else
			if(t.toLowerCase().equals("chepaiyy")||t.toLowerCase().equals("chepai")){
				// A bare chepai is treated like chepaiyy, indexed and stored. haoma and simpletext
				// below follow the same rule for their bare names.
				sb.append("<field name=\""+field + "\" type=\"chepai\" indexed=\"true\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			}else
			if(t.toLowerCase().equals("chepainy")){
				sb.append("<field name=\""+field + "\" type=\"chepai\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\"  multiValued=\"true\" />");
			}
			else
			if(t.toLowerCase().equals("haomayn")){
				sb.append("<field name=\""+field + "\" type=\"haoma\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			}else
			if(t.toLowerCase().equals("haomayy")||t.toLowerCase().equals("haoma")){
				sb.append("<field name=\""+field + "\" type=\"haoma\" indexed=\"true\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			}else
			if(t.toLowerCase().equals("haomany")){
				sb.append("<field name=\""+field + "\" type=\"haoma\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\"  multiValued=\"true\" />");
			}
			else
			if(t.toLowerCase().equals("simpletextyn")){
				sb.append("<field name=\""+field + "\" type=\"simpletext\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			}else
			if(t.toLowerCase().equals("simpletext")||t.toLowerCase().equals("simpletextyy")){
				sb.append("<field name=\""+field + "\" type=\"simpletext\" indexed=\"true\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			}else
			if(t.toLowerCase().equals("simpletextny")){
				sb.append("<field name=\""+field + "\" type=\"simpletext\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\"  multiValued=\"true\" />");
			}
			else
			if(t.toLowerCase().equals("pchepai")){
				// The position codes pchepai, phaoma and psimpletext, plus charlike and wordlike,
				// emit single-valued fields that are indexed and stored. They do not set
				// omitTermFreqAndPositions, so term positions follow the field type. None of them
				// has y/n variants.
				sb.append("<field name=\""+field + "\" type=\"chepaiposition\" indexed=\"true\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\"  />");
			}else
			if(t.toLowerCase().equals("phaoma")){
				sb.append("<field name=\""+field + "\" type=\"haomaposition\" indexed=\"true\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\"  />");
			}else
			if(t.toLowerCase().equals("psimpletext")){
				sb.append("<field name=\""+field + "\" type=\"simpletextposition\" indexed=\"true\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\"  />");
			}else
			if(t.toLowerCase().equals("charlike")){
				sb.append("<field name=\""+field + "\" type=\"charlike\" indexed=\"true\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\"  />");
			}else
			if(t.toLowerCase().equals("wordlike")){
				sb.append("<field name=\""+field + "\" type=\"wordlike\" indexed=\"true\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\"  />");
			}else
			if(t.toLowerCase().equals("pyn")){
				// pyn, pyy and pny emit type ptextcjk. Only pny sets omitNorms and
				// omitTermFreqAndPositions; the two indexed codes leave those attributes to the
				// field type.
				sb.append("<field name=\""+field + "\" type=\"ptextcjk\" indexed=\"true\" stored=\"false\""+ 
						" docValues=\"false\"  multiValued=\"true\" />");
			}else
			if(t.toLowerCase().equals("pyy")){
				sb.append("<field name=\""+field + "\" type=\"ptextcjk\" indexed=\"true\" stored=\"true\""+ 
						" docValues=\"false\"  multiValued=\"true\" />");
			}else
			if(t.toLowerCase().equals("pny")){
				sb.append("<field name=\""+field + "\" type=\"ptextcjk\" indexed=\"false\" stored=\"true\""+ 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			}
			else
			if(t.toLowerCase().equals("syn")){
				// syn is what every string-prefixed type was rewritten to: an indexed, unstored,
				// single-valued string with docValues.
				sb.append("<field name=\""+field + "\" type=\"string\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");				
			}else
			if(t.toLowerCase().equals("synn")){
				// synn is the same as syn but without docValues.
				sb.append("<field name=\""+field + "\" type=\"string\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");		
			}else
			if(t.toLowerCase().equals("syy")){
				sb.append("<field name=\""+field + "\" type=\"string\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			}else
			if(t.toLowerCase().equals("sny")){
				// sny stores the value without indexing it and without docValues.
				sb.append("<field name=\""+field + "\" type=\"string\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");			
			}else//ttt
			if(t.toLowerCase().equals("tiyn")){
				// Each numeric base type (tint, tlong, tfloat, tdouble, int, long, float, double)
				// has the same set of codes. yn is indexed with docValues and not stored, ynn
				// drops docValues, and ny stores without indexing or docValues; all are
				// single-valued. The prefix rewriting only ever produces the yn form, so the other
				// variants must be passed in as exact codes.
				sb.append("<field name=\""+field + "\" type=\"tint\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");			
			}else
			if(t.toLowerCase().equals("tiynn")){
				sb.append("<field name=\""+field + "\" type=\"tint\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");			
			}else
			if(t.toLowerCase().equals("tiyy")){
				sb.append("<field name=\""+field + "\" type=\"tint\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");	
			}else
			if(t.toLowerCase().equals("tiny")){
				sb.append("<field name=\""+field + "\" type=\"tint\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");		
			}else
			///tl
			if(t.toLowerCase().equals("tlyn")){
				// 'tlong' and anything else starting with it arrives here as tlyn.
				sb.append("<field name=\""+field + "\" type=\"tlong\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");			
			}else
			if(t.toLowerCase().equals("tlynn")){
				sb.append("<field name=\""+field + "\" type=\"tlong\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");			
			}else
			if(t.toLowerCase().equals("tlyy")){
				sb.append("<field name=\""+field + "\" type=\"tlong\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");	
			}else
			if(t.toLowerCase().equals("tlny")){
				sb.append("<field name=\""+field + "\" type=\"tlong\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");		
			}else
			
			///tf
			if(t.toLowerCase().equals("tfyn")){
				// tfloat-prefixed names arrive as tfyn.
				sb.append("<field name=\""+field + "\" type=\"tfloat\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");			
			}else
			if(t.toLowerCase().equals("tfynn")){
				sb.append("<field name=\""+field + "\" type=\"tfloat\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");			
			}else
			if(t.toLowerCase().equals("tfyy")){
				sb.append("<field name=\""+field + "\" type=\"tfloat\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");	
			}else
			if(t.toLowerCase().equals("tfny")){
				sb.append("<field name=\""+field + "\" type=\"tfloat\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");		
			}else
			
			///td
			if(t.toLowerCase().equals("tdyn")){
				// tdouble-prefixed names arrive as tdyn.
				sb.append("<field name=\""+field + "\" type=\"tdouble\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");			
			}else
			if(t.toLowerCase().equals("tdynn")){
				sb.append("<field name=\""+field + "\" type=\"tdouble\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");			
			}else
			if(t.toLowerCase().equals("tdyy")){
				sb.append("<field name=\""+field + "\" type=\"tdouble\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");	
			}else
			if(t.toLowerCase().equals("tdny")){
				sb.append("<field name=\""+field + "\" type=\"tdouble\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");		
			}else
			if(t.toLowerCase().equals("iyn")){
				// Example: a column typed 'Integer' becomes iyn during the rewriting and lands
				// here, giving type int, indexed true, stored false, docValues true.
				sb.append("<field name=\""+field + "\" type=\"int\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");			
			}else
			if(t.toLowerCase().equals("iynn")){
				sb.append("<field name=\""+field + "\" type=\"int\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");			
			}else
			if(t.toLowerCase().equals("iyy")){
				sb.append("<field name=\""+field + "\" type=\"int\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");	
			}else
			if(t.toLowerCase().equals("iny")){
				sb.append("<field name=\""+field + "\" type=\"int\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");		
			}else
			if(t.toLowerCase().equals("lyn")){
				// Both 'bigint' and any long-prefixed name arrive here as lyn.
				sb.append("<field name=\""+field + "\" type=\"long\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");	
			}else
			if(t.toLowerCase().equals("lynn")){
				sb.append("<field name=\""+field + "\" type=\"long\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");	
			}else
			if(t.toLowerCase().equals("lyy")){
				sb.append("<field name=\""+field + "\" type=\"long\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");	
			}else
			if(t.toLowerCase().equals("lny")){
				sb.append("<field name=\""+field + "\" type=\"long\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");	
			}else
			if(t.toLowerCase().equals("fyn")){
				// Float-prefixed names arrive as fyn; fynn, fyy and fny are reachable only as
				// exact codes.
				sb.append("<field name=\""+field + "\" type=\"float\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");	
			}else
			if(t.toLowerCase().equals("fynn")){
				sb.append("<field name=\""+field + "\" type=\"float\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");	
			}else
			if(t.toLowerCase().equals("fyy")){
				sb.append("<field name=\""+field + "\" type=\"float\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");	
			}else
			if(t.toLowerCase().equals("fny")){
				sb.append("<field name=\""+field + "\" type=\"float\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");	
			}else
			if(t.toLowerCase().equals("dyn")){
				// Double-prefixed names arrive as dyn.
				sb.append("<field name=\""+field + "\" type=\"double\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");	
			}else
			if(t.toLowerCase().equals("dynn")){
				sb.append("<field name=\""+field + "\" type=\"double\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");	
			}else
			if(t.toLowerCase().equals("dyy")){
				sb.append("<field name=\""+field + "\" type=\"double\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");	
			}else
			if(t.toLowerCase().equals("dny")){
				sb.append("<field name=\""+field + "\" type=\"double\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");	
			}else
			//mt
			if(t.toLowerCase().equals("mt_syn")){
				// The mt_ codes mirror the single-valued string and numeric codes, with the same
				// yn, ynn and ny meaning. They emit the m-prefixed field types with multiValued
				// true. No prefix rewrite produces an mt_ code, so these are reached only when the
				// caller passes them exactly.
				sb.append("<field name=\""+field + "\" type=\"mstring\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");			
			}else
			if(t.toLowerCase().equals("mt_synn")){
				sb.append("<field name=\""+field + "\" type=\"mstring\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");			
			}else
			if(t.toLowerCase().equals("mt_syy")){
				sb.append("<field name=\""+field + "\" type=\"mstring\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");	
			}else
			if(t.toLowerCase().equals("mt_sny")){
				sb.append("<field name=\""+field + "\" type=\"mstring\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");		
			}else			
			if(t.toLowerCase().equals("geopoint")){
				// geopoint is indexed, unstored and multiValued with docValues, and has no flag
				// variants.
				sb.append("<field name=\""+field + "\" type=\"geopoint\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");				
			}else
			//ttt
			if(t.toLowerCase().equals("mt_tiyn")){
				// mt_ti codes use mtint, the multi-valued counterpart of the tint codes above.
				sb.append("<field name=\""+field + "\" type=\"mtint\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");			
			}else
			if(t.toLowerCase().equals("mt_tiynn")){
				sb.append("<field name=\""+field + "\" type=\"mtint\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");			
			}else
			if(t.toLowerCase().equals("mt_tiyy")){
				sb.append("<field name=\""+field + "\" type=\"mtint\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");	
			}else
			if(t.toLowerCase().equals("mt_tiny")){
				sb.append("<field name=\""+field + "\" type=\"mtint\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");		
			}else
			///tl
			if(t.toLowerCase().equals("mt_tlyn")){
				// mt_tl codes use mtlong.
				sb.append("<field name=\""+field + "\" type=\"mtlong\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");			
			}else
			if(t.toLowerCase().equals("mt_tlynn")){
				sb.append("<field name=\""+field + "\" type=\"mtlong\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");			
			}else
			if(t.toLowerCase().equals("mt_tlyy")){
				sb.append("<field name=\""+field + "\" type=\"mtlong\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");	
			}else
			if(t.toLowerCase().equals("mt_tlny")){
				sb.append("<field name=\""+field + "\" type=\"mtlong\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");		
			}else
			
			///tf
			if(t.toLowerCase().equals("mt_tfyn")){
				// mt_tf codes use mtfloat.
				sb.append("<field name=\""+field + "\" type=\"mtfloat\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");			
			}else
			if(t.toLowerCase().equals("mt_tfynn")){
				sb.append("<field name=\""+field + "\" type=\"mtfloat\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");			
			}else
			if(t.toLowerCase().equals("mt_tfyy")){
				sb.append("<field name=\""+field + "\" type=\"mtfloat\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");	
			}else
			if(t.toLowerCase().equals("mt_tfny")){
				sb.append("<field name=\""+field + "\" type=\"mtfloat\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");		
			}else
			
			///td
			if(t.toLowerCase().equals("mt_tdyn")){
				// mt_td codes use mtdouble.
				sb.append("<field name=\""+field + "\" type=\"mtdouble\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");			
			}else
			if(t.toLowerCase().equals("mt_tdynn")){
				sb.append("<field name=\""+field + "\" type=\"mtdouble\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");			
			}else
			if(t.toLowerCase().equals("mt_tdyy")){
				sb.append("<field name=\""+field + "\" type=\"mtdouble\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");	
			}else
			if(t.toLowerCase().equals("mt_tdny")){
				sb.append("<field name=\""+field + "\" type=\"mtdouble\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");		
			}else
			if(t.toLowerCase().equals("mt_iyn")){
				// mt_iyn, mt_lyn, mt_fyn and mt_dyn emit the same attributes as the *_mi, *_ml,
				// *_mf and *_md patterns in appendDynamicFields: indexed, unstored, multiValued,
				// with docValues.
				sb.append("<field name=\""+field + "\" type=\"mint\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");			
			}else
			if(t.toLowerCase().equals("mt_iynn")){
				sb.append("<field name=\""+field + "\" type=\"mint\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");			
			}else
			if(t.toLowerCase().equals("mt_iyy")){
				sb.append("<field name=\""+field + "\" type=\"mint\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");	
			}else
			if(t.toLowerCase().equals("mt_iny")){
				sb.append("<field name=\""+field + "\" type=\"mint\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");		
			}else
			if(t.toLowerCase().equals("mt_lyn")){
				// mt_l codes use mlong.
				sb.append("<field name=\""+field + "\" type=\"mlong\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");	
			}else
			if(t.toLowerCase().equals("mt_lynn")){
				sb.append("<field name=\""+field + "\" type=\"mlong\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");	
			}else
			if(t.toLowerCase().equals("mt_lyy")){
				sb.append("<field name=\""+field + "\" type=\"mlong\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");	
			}else
			if(t.toLowerCase().equals("mt_lny")){
				sb.append("<field name=\""+field + "\" type=\"mlong\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");	
			}else
			if(t.toLowerCase().equals("mt_fyn")){
				// mt_f codes use mfloat.
				sb.append("<field name=\""+field + "\" type=\"mfloat\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");	
			}else
			if(t.toLowerCase().equals("mt_fynn")){
				sb.append("<field name=\""+field + "\" type=\"mfloat\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");	
			}else
			if(t.toLowerCase().equals("mt_fyy")){
				sb.append("<field name=\""+field + "\" type=\"mfloat\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");	
			}else
			if(t.toLowerCase().equals("mt_fny")){
				sb.append("<field name=\""+field + "\" type=\"mfloat\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");	
			}else
			if(t.toLowerCase().equals("mt_dyn")){
				// mt_d codes use mdouble; mt_dny below is the last fixed code before the generic
				// forms.
				sb.append("<field name=\""+field + "\" type=\"mdouble\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");	
			}else
			if(t.toLowerCase().equals("mt_dynn")){
				sb.append("<field name=\""+field + "\" type=\"mdouble\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");	
			}else
			if(t.toLowerCase().equals("mt_dyy")){
				sb.append("<field name=\""+field + "\" type=\"mdouble\" indexed=\"true\" stored=\"false\"" + 
						" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");	
			}else
			if(t.toLowerCase().equals("mt_dny")){
				sb.append("<field name=\""+field + "\" type=\"mdouble\" indexed=\"false\" stored=\"true\"" + 
						" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");	
			}
			else

			{
				// "ft_<type>_<flags>": each flag character 'y' switches on indexed, stored, docValues,
				// omitNorms, omitTermFreqAndPositions and multiValued, in that order
				String[] tstrings = t.split("_");
				// The split runs on the original-case string, so the ft marker is case-sensitive
				// and 'FT_x_yy' falls through to the fallback. Exactly three pieces are required,
				// and the middle piece is copied unchanged as the field type. Example:
				// 'ft_tint_ynyyyn' gives type tint, indexed true, stored false, docValues true,
				// omitNorms true, omitTermFreqAndPositions true, multiValued false.
				if(tstrings[0].equals("ft")&&tstrings.length==3){
					String parameterNewString=tstrings[2];
					// Slots 0 to 5 are, in order, indexed, stored, docValues, omitNorms,
					// omitTermFreqAndPositions and multiValued; slot 6 is never written into the
					// element. A flag string shorter than six characters leaves the remaining
					// attributes false, so 'ft_text_yy' is indexed and stored with every other
					// attribute false.
					boolean[] parameterBooleans ={true,false,false,false,false,false,false};
					// The bound on both lengths means characters beyond the seventh are ignored,
					// and a long flag string cannot index past the array.
					for (int i = 0; i <parameterNewString.length()&&i<parameterBooleans.length; i++) {
						// Each slot the loop reaches is reset first, so only a lowercase 'y' turns
						// it on; 'Y', 'n' or any other character leaves it false.
						parameterBooleans[i]=false;
						if(parameterNewString.charAt(i)=='y'){
							parameterBooleans[i]=true;
							
						}
						
					}
					 
					// The boolean slots print as true or false, the same literal form that the
					// fixed branches write by hand.
					sb.append("<field name=\""+field + "\" type=\""+tstrings[1]+"\" indexed=\""+parameterBooleans[0]+"\" stored=\""+parameterBooleans[1]+"\"" + 
							" docValues=\""+parameterBooleans[2]+"\" omitNorms=\""+parameterBooleans[3]+"\" omitTermFreqAndPositions=\""+parameterBooleans[4]+"\" multiValued=\""+parameterBooleans[5]+"\" />");
				}else if( t.toLowerCase().equals("ignore")){
				
					// ignore declares the column as a text field that is neither indexed nor
					// stored, so its values are neither searchable nor retrievable. This is the
					// same element the final fallback writes.
					sb.append("<field name=\""+field + "\" type=\"text\" indexed=\"false\" stored=\"false\"" + 
							" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
				}else{
					// This fallback catches every code not matched above. That includes names with
					// surrounding spaces, since the dispatch does not trim, and ft names with
					// other than three pieces, such as 'ft_tint' or 'ft_a_b_c'.
					sb.append("<field name=\""+field + "\" type=\"text\" indexed=\"false\" stored=\"false\"" + 
							" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");	
				}
			}
		}
	}

	/**
	 * Each appended line ends in CRLF, unlike appendField, which writes no line breaks. Every
	 * pattern is an underscore followed by letters only, and no two are alike, so a field name can
	 * end with at most one of them. The order of the appends therefore does not affect which
	 * pattern a name matches.
	 */
	public static void appendDynamicFields(final StringBuffer sb) {
		// The empty line here and the tab-only lines further down only add whitespace between
		// groups in the generated XML.
		sb.append("").append("\r\n");
		sb.append("    <dynamicField name=\"*_tyn\" type=\"text\" indexed=\"true\" stored=\"false\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		// The *_p patterns use field type ptext, whereas appendField's pyn, pyy and pny codes emit
		// ptextcjk. A static field and a dynamic field with the same code letters therefore end up
		// with different types.
		sb.append("    <dynamicField name=\"*_pyn\" type=\"ptext\" indexed=\"true\" stored=\"false\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		// *_ptyn differs from *_pyn only in omitTermFreqAndPositions=false, which keeps term
		// frequencies and positions; *_ptyy does the same for the stored variant.
		sb.append("\t<dynamicField name=\"*_ptyn\" type=\"ptext\" indexed=\"true\" stored=\"false\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"false\" />").append("\r\n");
		
		// The string and numeric yn patterns write the same attributes that appendField emits for
		// syn, iyn, lyn, fyn and dyn: indexed, unstored, single-valued, with docValues.
		sb.append("    <dynamicField name=\"*_syn\" type=\"string\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("    <dynamicField name=\"*_iyn\" type=\"int\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("    <dynamicField name=\"*_lyn\" type=\"long\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  />").append("\r\n");
		sb.append("    <dynamicField name=\"*_fyn\" type=\"float\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");	
		sb.append("\t<dynamicField name=\"*_dyn\" type=\"double\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("\t").append("\r\n");
		sb.append("\t").append("\r\n");
		// *_tyy, *_pyy and *_ptyy are the indexed and stored multiValued text variants.
		sb.append("\t<dynamicField name=\"*_tyy\" type=\"text\" indexed=\"true\" stored=\"true\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("\t<dynamicField name=\"*_pyy\" type=\"ptext\" indexed=\"true\" stored=\"true\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("\t<dynamicField name=\"*_ptyy\" type=\"ptext\" indexed=\"true\" stored=\"true\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"false\" />").append("\r\n");
		sb.append("    <dynamicField name=\"*_syy\" type=\"string\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");		
		sb.append("    <dynamicField name=\"*_iyy\" type=\"int\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("\t<dynamicField name=\"*_lyy\" type=\"long\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  />").append("\r\n");
		sb.append("    <dynamicField name=\"*_fyy\" type=\"float\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("\t<dynamicField name=\"*_dyy\" type=\"double\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("\t").append("\r\n");
		// The ny patterns are stored but not indexed. For string and numeric types docValues is
		// off as well, matching appendField's sny, iny, lny, fny and dny.
		sb.append("\t<dynamicField name=\"*_tny\" type=\"text\" indexed=\"false\" stored=\"true\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("\t<dynamicField name=\"*_pny\" type=\"ptext\" indexed=\"false\" stored=\"true\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("    <dynamicField name=\"*_sny\" type=\"string\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");	
		sb.append("    <dynamicField name=\"*_iny\" type=\"int\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("\t<dynamicField name=\"*_lny\" type=\"long\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  />").append("\r\n");
		sb.append("    <dynamicField name=\"*_fny\" type=\"float\" indexed=\"false\" stored=\"true\" docValues=\"false\"   omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("\t<dynamicField name=\"*_dny\" type=\"double\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  />").append("\r\n");
		sb.append("\t").append("\r\n");
		sb.append("\t").append("\r\n");
		// _sdt, _sdtms and _sdtns declare the same indexed, unstored string with docValues and
		// differ only in the suffix.
		sb.append("\t<dynamicField name=\"*_sdt\" type=\"string\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("\t<dynamicField name=\"*_sdtms\" type=\"string\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("\t<dynamicField name=\"*_sdtns\" type=\"string\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("").append("\r\n");
		// The one-letter suffixes _s, _i, _l, _f and _d are indexed, unstored and single-valued
		// with docValues; _txt is an indexed, unstored, multiValued text field.
		sb.append("    <dynamicField name=\"*_s\" type=\"string\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("    <dynamicField name=\"*_txt\" type=\"text\" indexed=\"true\" stored=\"false\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");		
		sb.append("    <dynamicField name=\"*_i\" type=\"int\" indexed=\"true\" stored=\"false\" docValues=\"true\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		// Multi-valued numeric pairs: the m form (_mf, _md, _ml, _mi) is indexed with docValues.
		// The form with a doubled last letter (_mff, _mdd, _mll, _mii) keeps docValues but is
		// neither indexed nor stored.
		sb.append("    <dynamicField name=\"*_mf\" type=\"mfloat\" indexed=\"true\" stored=\"false\" docValues=\"true\" multiValued=\"true\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("    <dynamicField name=\"*_mff\" type=\"mfloat\" indexed=\"false\" stored=\"false\" docValues=\"true\" multiValued=\"true\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("    <dynamicField name=\"*_md\" type=\"mdouble\" indexed=\"true\" stored=\"false\" docValues=\"true\" multiValued=\"true\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("    <dynamicField name=\"*_mdd\" type=\"mdouble\" indexed=\"false\" stored=\"false\" docValues=\"true\" multiValued=\"true\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("    <dynamicField name=\"*_ml\" type=\"mlong\" indexed=\"true\" stored=\"false\" docValues=\"true\" multiValued=\"true\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("    <dynamicField name=\"*_mll\" type=\"mlong\" indexed=\"false\" stored=\"false\" docValues=\"true\" multiValued=\"true\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("    <dynamicField name=\"*_mi\" type=\"mint\" indexed=\"true\" stored=\"false\" docValues=\"true\" multiValued=\"true\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("    <dynamicField name=\"*_mii\" type=\"mint\" indexed=\"false\" stored=\"false\" docValues=\"true\" multiValued=\"true\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("    <dynamicField name=\"*_l\" type=\"long\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("    <dynamicField name=\"*_f\" type=\"float\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");		
		sb.append("    <dynamicField name=\"*_d\" type=\"double\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		// The doubled single-valued suffixes _ii, _ll, _ff and _dd follow the same rule: docValues
		// only, neither indexed nor stored.
		sb.append("    <dynamicField name=\"*_ii\" type=\"int\" indexed=\"false\" stored=\"false\" docValues=\"true\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("    <dynamicField name=\"*_ll\" type=\"long\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("    <dynamicField name=\"*_ff\" type=\"float\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");		
		sb.append("    <dynamicField name=\"*_dd\" type=\"double\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");

		
		
		
		// *_ytext is an indexed and stored simpletext field, and *_ytextsearch is its unstored,
		// index-only form. A suffix must match to the end of the name, so 'x_ytextsearch' matches
		// only *_ytextsearch.
		sb.append("\t<dynamicField name=\"*_ytext\" type=\"simpletext\" indexed=\"true\" stored=\"true\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("  <dynamicField name=\"*_ytextsearch\" type=\"simpletext\" indexed=\"true\" stored=\"false\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		
		
		// *_yhaoma and *_yhaomasearch pair the same way for haoma: the first is stored and
		// indexed, the second index-only.
		sb.append("\t<dynamicField name=\"*_yhaoma\" type=\"haoma\" indexed=\"true\" stored=\"true\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
		sb.append("  <dynamicField name=\"*_yhaomasearch\" type=\"haoma\" indexed=\"true\" stored=\"false\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
	}
}
