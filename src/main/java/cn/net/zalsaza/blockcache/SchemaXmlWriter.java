/*
 * Builds pieces of a Solr schema as XML text, always by appending to a StringBuffer the caller
 * passes in. appendField turns one type key, such as y_tlong_id, into a single <field> element for
 * a named field. appendDynamicFields writes <dynamicField> rules whose name patterns end in keys
 * of the same shape. appendFieldTypes writes the <fieldType> definitions, with their analyzer
 * chains, that the type attributes of both refer to. No state is kept between calls, and each
 * writer only appends, so the caller chooses the order and supplies the enclosing schema elements;
 * main prints the dynamic-field block.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.tokenizer.ChepaiFactory;
import cn.net.zalsaza.ydb.tokenizer.SimpleTextFactory;

import org.apache.lucene.analysis.cjk.CJKBigramFilterFactory;
import org.apache.lucene.analysis.cjk.CJKWidthFilterFactory;
import org.apache.lucene.analysis.core.LowerCaseFilterFactory;
import org.apache.lucene.analysis.standard.StandardTokenizerFactory;

/**
 * A holder of static methods with no fields, so every call reads and changes only the buffer it is
 * given, and calls on different buffers do not affect one another.
 */
public class SchemaXmlWriter {
	/**
	 * Appends a Solr &lt;field&gt; definition for the given field type key.
	 * Returns false and appends nothing when the type key is unknown.
	 */
	public static boolean appendField(String fieldname, String type,
			StringBuffer buffer) {
		// Each branch compares the whole key with equals, so matching is exact and case-sensitive.
		// A null type throws NullPointerException here, before anything is appended. For the text
		// families (text, cjk, ik, simpletext) the last segment of the key sets the flags: _is
		// means indexed and stored, _i means indexed only, and _s means stored only. Every element
		// in these families is also multiValued, and it drops term frequencies and positions.
		if (type.equals("y_text_is")) {
			// fieldname is put into the attribute as it stands, with no escaping, so it must
			// already be valid inside a double-quoted XML attribute. A null name becomes the text
			// null through Java string concatenation. No line break follows the element, so the
			// caller separates consecutive fields. Example: appendField("title", "y_text_is", b)
			// appends <field name="title" type="text" indexed="true" stored="true"
			// docValues="false" ... multiValued="true" />.
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"text\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			// Returning right after the append ends the search, so a call writes at most one
			// element. Because no two keys are equal, the order of the branches never changes
			// which element is written.
			return true;
		}
		// The _i variant writes stored="false", so the field can be searched, but its original
		// value cannot be returned in results.
		if (type.equals("y_text_i")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"text\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			return true;
		}
		// The _s variant turns indexing off, so the value can be returned with a document but
		// cannot be matched by a query on this field.
		if (type.equals("y_text_s")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"text\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			return true;
		}

		// The cjk keys select textcjk, whose analyzer in appendFieldTypes splits runs of CJK
		// ideographs into overlapping two-character terms. The keys keep the same _is/_i/_s flag
		// pattern as the text keys, and they are multiValued without positions.
		if (type.equals("y_cjk_is")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"textcjk\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			return true;
		}
		if (type.equals("y_cjk_i")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"textcjk\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			return true;
		}
		if (type.equals("y_cjk_s")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"textcjk\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			return true;
		}

		// The ik keys select textik. That type's tokenizer is named in appendFieldTypes only by a
		// class-name string, so its library must be present wherever the generated schema is
		// loaded.
		if (type.equals("y_ik_is")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"textik\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			return true;
		}
		if (type.equals("y_ik_i")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"textik\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			return true;
		}
		if (type.equals("y_ik_s")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"textik\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			return true;
		}
		// The simpletext keys select simpletext, which is built on SimpleTextFactory with token
		// lengths from 1 to 3. Note that y_simpletext_is and the later y_simpletext_isp are
		// different keys that point to different field types.
		if (type.equals("y_simpletext_is")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"simpletext\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			return true;
		}
		if (type.equals("y_simpletext_i")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"simpletext\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			return true;
		}
		if (type.equals("y_simpletext_s")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"simpletext\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
			return true;
		}
		
		// The p-suffixed keys differ from the plain ones in two ways. First, the field element
		// sets neither omitTermFreqAndPositions nor multiValued, so these fields are
		// single-valued. Second, the field type they name is declared with
		// omitTermFreqAndPositions and omitPositions false, so positions stay in the index. The
		// flag suffixes here are _isp (indexed and stored), _ip (indexed only) and _sp (stored
		// only).
		if (type.equals("y_charlike_isp")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		if (type.equals("y_charlike_ip")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		if (type.equals("y_charlike_sp")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		
// Each charlike_N_M key selects the field type of the same name. In appendFieldTypes that type
// configures ChepaiFactory with minTokenLength N and maxTokenLength M. For example,
// y_charlike_two_five_isp selects charlike_two_five, which is set up with min 2 and max 5 and
// keeps positions.
if (type.equals("y_charlike_two_five_isp")) {
			
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike_two_five\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		// Indexed without being stored, so matches can be found but the text itself is not
		// returned.
		if (type.equals("y_charlike_two_five_ip")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike_two_five\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		if (type.equals("y_charlike_two_five_sp")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike_two_five\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		
		// charlike_three_five means a minimum token length of 3 and a maximum of 5 in the matching
		// field type.
		if (type.equals("y_charlike_three_five_isp")) {
			
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike_three_five\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		if (type.equals("y_charlike_three_five_ip")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike_three_five\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		if (type.equals("y_charlike_three_five_sp")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike_three_five\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		
		// charlike_four_five means a minimum of 4 and a maximum of 5.
		if (type.equals("y_charlike_four_five_isp")) {
			
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike_four_five\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		if (type.equals("y_charlike_four_five_ip")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike_four_five\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		if (type.equals("y_charlike_four_five_sp")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike_four_five\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		
		// charlike_four_four sets both the minimum and the maximum token length to 4.
		if (type.equals("y_charlike_four_four_isp")) {
			
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike_four_four\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		if (type.equals("y_charlike_four_four_ip")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike_four_four\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		if (type.equals("y_charlike_four_four_sp")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike_four_four\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		
		// charlike_three_four means a minimum of 3 and a maximum of 4.
		if (type.equals("y_charlike_three_four_isp")) {
			
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike_three_four\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		if (type.equals("y_charlike_three_four_ip")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike_three_four\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		if (type.equals("y_charlike_three_four_sp")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike_three_four\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		
		// charlike_two_four means a minimum of 2 and a maximum of 4. Like the other charlike_N_M
		// groups, it has no matching dynamic-field rule in appendDynamicFields, so a field of this
		// kind needs an explicit element from this method.
		if (type.equals("y_charlike_two_four_isp")) {
			
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike_two_four\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
	
		if (type.equals("y_charlike_two_four_ip")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike_two_four\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		if (type.equals("y_charlike_two_four_sp")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike_two_four\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		
		// The wordlike keys write type="charlike", the same field type the y_charlike_* keys use.
		// Apart from the field name, y_wordlike_isp and y_charlike_isp therefore produce identical
		// elements.
		if (type.equals("y_wordlike_isp")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		if (type.equals("y_wordlike_ip")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		if (type.equals("y_wordlike_sp")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"charlike\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}

		// These keys select simpletextposition: the same SimpleTextFactory settings as simpletext,
		// but with positions kept, and single-valued instead of multi-valued.
		if (type.equals("y_simpletext_isp")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"simpletextposition\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		if (type.equals("y_simpletext_ip")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"simpletextposition\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		if (type.equals("y_simpletext_sp")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"simpletextposition\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}

		// These keys select ptextcjk, which uses the same analyzer chain as textcjk but keeps
		// frequencies and positions. That lets phrase-style queries work on the bigram terms.
		if (type.equals("y_cjk_isp")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"ptextcjk\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		if (type.equals("y_cjk_ip")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"ptextcjk\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}
		if (type.equals("y_cjk_sp")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"ptextcjk\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
			return true;
		}

		// The scalar keys add two more suffixes. _d gives docValues only, with the field neither
		// indexed nor stored, and _id gives indexed plus docValues. In the string, tint, tlong,
		// tfloat, tdouble, int, long, float and double groups, only _id and _d turn docValues on.
		// None of these elements sets multiValued, so they take single-valued types.
		if (type.equals("y_string_id")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"string\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_string_is")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"string\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_string_i")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"string\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		// With indexed and stored both false, the value can be reached only through docValues.
		// That suits sorting, faceting and function use, but not term lookup or returning the
		// stored value.
		if (type.equals("y_string_d")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"string\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_string_s")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"string\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}

		// The tint, tlong, tfloat and tdouble types are declared with precisionStep 8, while int,
		// long, float and double use precisionStep 0. The prefix in the key is the only thing that
		// decides which precision a field gets.
		if (type.equals("y_tint_id")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tint\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_tint_is")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tint\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_tint_i")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tint\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_tint_d")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tint\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_tint_s")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tint\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}

		// Same five-way flag pattern as tint, applied to the 64-bit TrieLongField type tlong.
		if (type.equals("y_tlong_id")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tlong\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_tlong_is")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tlong\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_tlong_i")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tlong\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_tlong_d")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tlong\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_tlong_s")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tlong\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}

		// Same pattern, using tfloat.
		if (type.equals("y_tfloat_id")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tfloat\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_tfloat_is")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tfloat\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_tfloat_i")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tfloat\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_tfloat_d")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tfloat\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_tfloat_s")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tfloat\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}

		// Same pattern, using tdouble.
		if (type.equals("y_tdouble_id")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tdouble\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_tdouble_is")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tdouble\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_tdouble_i")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tdouble\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_tdouble_d")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tdouble\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_tdouble_s")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"tdouble\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}

		// The unprefixed numeric keys map to int, long, float and double, which are declared with
		// precisionStep 0, so only one full-precision term is indexed per value.
		if (type.equals("y_int_id")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"int\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_int_is")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"int\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_int_i")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"int\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_int_d")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"int\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_int_s")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"int\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}

		// Same five-way pattern for long.
		if (type.equals("y_long_id")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"long\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_long_is")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"long\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_long_i")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"long\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_long_d")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"long\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_long_s")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"long\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}

		// Same five-way pattern for float.
		if (type.equals("y_float_id")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"float\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_float_is")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"float\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_float_i")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"float\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_float_d")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"float\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_float_s")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"float\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}

		// Same five-way pattern for double.
		if (type.equals("y_double_id")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"double\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_double_is")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"double\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_double_i")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"double\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_double_d")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"double\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}
		if (type.equals("y_double_s")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"double\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
			return true;
		}

		// Keys ending in m (idm, im, dm) select m-prefixed types that are themselves declared
		// multiValued, and the element repeats multiValued="true". Each base type has only three
		// such keys: idm (indexed plus docValues), im (indexed only) and dm (docValues only). A
		// key such as y_string_ism matches no branch and returns false.
		if (type.equals("y_string_idm")) {
			// The two string pieces join with a doubled space before multiValued. That whitespace
			// between attributes does not change the element.
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mstring\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}
		if (type.equals("y_string_im")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mstring\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}
		

		if (type.equals("y_string_dm")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mstring\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}

		// mtint is the multi-valued TrieIntField with precisionStep 8; the three flag combinations
		// match those of y_string_*m.
		if (type.equals("y_tint_idm")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mtint\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}
		if (type.equals("y_tint_im")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mtint\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}
	
		if (type.equals("y_tint_dm")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mtint\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}

		// mtlong: the multi-valued long type with precisionStep 8.
		if (type.equals("y_tlong_idm")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mtlong\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}
		if (type.equals("y_tlong_im")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mtlong\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}	
	
		if (type.equals("y_tlong_dm")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mtlong\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}

		// mtfloat: the multi-valued float type with precisionStep 8.
		if (type.equals("y_tfloat_idm")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mtfloat\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}
		if (type.equals("y_tfloat_im")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mtfloat\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}
	
		if (type.equals("y_tfloat_dm")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mtfloat\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}

		// mtdouble: the multi-valued double type with precisionStep 8.
		if (type.equals("y_tdouble_idm")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mtdouble\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}
		if (type.equals("y_tdouble_im")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mtdouble\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}
				
		if (type.equals("y_tdouble_dm")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mtdouble\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}

		// mint, mlong, mfloat and mdouble are the multi-valued types with precisionStep 0,
		// matching the single-valued int family.
		if (type.equals("y_int_idm")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mint\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}
		if (type.equals("y_int_im")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mint\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}
	
		if (type.equals("y_int_dm")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mint\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}

		if (type.equals("y_long_idm")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mlong\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}
		if (type.equals("y_long_im")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mlong\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}
	
		if (type.equals("y_long_dm")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mlong\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}

		if (type.equals("y_float_idm")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mfloat\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}
		if (type.equals("y_float_im")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mfloat\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}
	
		if (type.equals("y_float_dm")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mfloat\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}

		if (type.equals("y_double_idm")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mdouble\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}
		if (type.equals("y_double_im")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mdouble\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}
	
		if (type.equals("y_double_dm")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"mdouble\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}
		
		// y_geopoint_idm is the only geopoint key. Its type is declared in appendFieldTypes as a
		// multi-valued TrieLongField with precisionStep 9, so each value is indexed and held in
		// docValues as a long.
		if (type.equals("y_geopoint_idm")) {
			buffer.append("<field name=\""
					+ fieldname
					+ "\" type=\"geopoint\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
					+" multiValued=\"true\" />");
			return true;
		}
		// Reached only when no branch matched, which leaves the buffer unchanged. A caller can
		// test the result and skip or report a field without having to undo any output. For
		// example, y_bool_is returns false.
		return false;
	}

	/**
	 * Prints only the dynamic-field block. It fills a new buffer through appendDynamicFields and
	 * prints it; println calls the buffer's toString. Field types and explicit fields are not
	 * included.
	 */
	public static void main(String[] args) {
		StringBuffer buffer = new StringBuffer();
		SchemaXmlWriter.appendDynamicFields(buffer);
		System.out.println(buffer);
	}


	/** Appends the &lt;dynamicField&gt; definitions for every supported type suffix. */
	public static void appendDynamicFields(StringBuffer buffer) {
		// Appending the empty string adds nothing, so this writes only a CRLF, which starts the
		// block on a fresh line after whatever the buffer already holds. Each rule is one line
		// ending in CRLF. For every key it lists, the attributes equal those appendField writes
		// for the same key, so an explicit field and a pattern match are configured alike.
		buffer.append("").append("\r\n");
		// The leading * in a Solr dynamic-field name matches any prefix, so a document field
		// named, for example, title_y_text_is takes these settings without its own <field> entry.
		// The underscore before y_ is part of the pattern, so a field named exactly y_text_is does
		// not match.
		buffer.append(
				"<dynamicField name=\"*_y_text_is\" type=\"text\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_text_i\" type=\"text\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_text_s\" type=\"text\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />")
				.append("\r\n");

		// The dynamic rules for the cjk keys mirror appendField's y_cjk_is, y_cjk_i and y_cjk_s,
		// all using textcjk.
		buffer.append(
				"<dynamicField name=\"*_y_cjk_is\" type=\"textcjk\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_cjk_i\" type=\"textcjk\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_cjk_s\" type=\"textcjk\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />")
				.append("\r\n");

		// The dynamic rules for the ik keys, all using textik.
		buffer.append(
				"<dynamicField name=\"*_y_ik_is\" type=\"textik\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_ik_i\" type=\"textik\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_ik_s\" type=\"textik\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />")
				.append("\r\n");
		// The simpletext rules use the position-free simpletext type. Their positional
		// counterparts appear further down under the _isp, _ip and _sp suffixes.
		buffer.append(
				"<dynamicField name=\"*_y_simpletext_is\" type=\"simpletext\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_simpletext_i\" type=\"simpletext\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_simpletext_s\" type=\"simpletext\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />")
				.append("\r\n");
		
		// Only the base charlike keys get dynamic rules. The charlike_N_M keys that appendField
		// accepts have no pattern here, so fields of those types must be declared explicitly.
		buffer.append(
				"<dynamicField name=\"*_y_charlike_isp\" type=\"charlike\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_charlike_ip\" type=\"charlike\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_charlike_sp\" type=\"charlike\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />")
				.append("\r\n");
		
		// The wordlike patterns also point to type charlike, exactly as appendField does for these
		// keys.
		buffer.append(
				"<dynamicField name=\"*_y_wordlike_isp\" type=\"charlike\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_wordlike_ip\" type=\"charlike\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_wordlike_sp\" type=\"charlike\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />")
				.append("\r\n");

		// The positional simpletext patterns use simpletextposition and are single-valued.
		buffer.append(
				"<dynamicField name=\"*_y_simpletext_isp\" type=\"simpletextposition\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_simpletext_ip\" type=\"simpletextposition\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_simpletext_sp\" type=\"simpletextposition\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />")
				.append("\r\n");
		

		// The positional cjk patterns use ptextcjk.
		buffer.append(
				"<dynamicField name=\"*_y_cjk_isp\" type=\"ptextcjk\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_cjk_ip\" type=\"ptextcjk\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_cjk_sp\" type=\"ptextcjk\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />")
				.append("\r\n");

		// From here on come the single-valued scalar patterns, five per base type in the order id,
		// is, i, d, s, each matching appendField's element for that key.
		buffer.append(
				"<dynamicField name=\"*_y_string_id\" type=\"string\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_string_is\" type=\"string\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_string_i\" type=\"string\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		// A docValues-only string: it is not searchable by term and not stored.
		buffer.append(
				"<dynamicField name=\"*_y_string_d\" type=\"string\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_string_s\" type=\"string\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");

		// The tint rules, using precisionStep 8.
		buffer.append(
				"<dynamicField name=\"*_y_tint_id\" type=\"tint\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tint_is\" type=\"tint\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tint_i\" type=\"tint\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tint_d\" type=\"tint\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tint_s\" type=\"tint\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");

		// The tlong rules.
		buffer.append(
				"<dynamicField name=\"*_y_tlong_id\" type=\"tlong\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tlong_is\" type=\"tlong\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tlong_i\" type=\"tlong\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tlong_d\" type=\"tlong\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tlong_s\" type=\"tlong\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");

		// The tfloat rules.
		buffer.append(
				"<dynamicField name=\"*_y_tfloat_id\" type=\"tfloat\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tfloat_is\" type=\"tfloat\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tfloat_i\" type=\"tfloat\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tfloat_d\" type=\"tfloat\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tfloat_s\" type=\"tfloat\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");

		// The tdouble rules.
		buffer.append(
				"<dynamicField name=\"*_y_tdouble_id\" type=\"tdouble\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tdouble_is\" type=\"tdouble\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tdouble_i\" type=\"tdouble\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tdouble_d\" type=\"tdouble\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tdouble_s\" type=\"tdouble\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");

		// The int rules, using precisionStep 0.
		buffer.append(
				"<dynamicField name=\"*_y_int_id\" type=\"int\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_int_is\" type=\"int\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_int_i\" type=\"int\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_int_d\" type=\"int\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_int_s\" type=\"int\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");

		// The long rules.
		buffer.append(
				"<dynamicField name=\"*_y_long_id\" type=\"long\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_long_is\" type=\"long\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_long_i\" type=\"long\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_long_d\" type=\"long\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_long_s\" type=\"long\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");

		// The float rules.
		buffer.append(
				"<dynamicField name=\"*_y_float_id\" type=\"float\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_float_is\" type=\"float\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_float_i\" type=\"float\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_float_d\" type=\"float\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_float_s\" type=\"float\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");

		// The double rules.
		buffer.append(
				"<dynamicField name=\"*_y_double_id\" type=\"double\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_double_is\" type=\"double\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_double_i\" type=\"double\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_double_d\" type=\"double\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_double_s\" type=\"double\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");

		// The multi-valued patterns, three per base type (idm, im, dm), each pointing to the
		// m-prefixed type declared multiValued in appendFieldTypes.
		buffer.append(
				"<dynamicField name=\"*_y_string_idm\" type=\"mstring\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_string_im\" type=\"mstring\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_string_dm\" type=\"mstring\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tint_idm\" type=\"mtint\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tint_im\" type=\"mtint\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tint_dm\" type=\"mtint\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tlong_idm\" type=\"mtlong\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tlong_im\" type=\"mtlong\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tlong_dm\" type=\"mtlong\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tfloat_idm\" type=\"mtfloat\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tfloat_im\" type=\"mtfloat\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tfloat_dm\" type=\"mtfloat\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tdouble_idm\" type=\"mtdouble\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tdouble_im\" type=\"mtdouble\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_tdouble_dm\" type=\"mtdouble\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_int_idm\" type=\"mint\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_int_im\" type=\"mint\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_int_dm\" type=\"mint\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_long_idm\" type=\"mlong\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_long_im\" type=\"mlong\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_long_dm\" type=\"mlong\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_float_idm\" type=\"mfloat\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_float_im\" type=\"mfloat\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_float_dm\" type=\"mfloat\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_double_idm\" type=\"mdouble\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_double_im\" type=\"mdouble\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"<dynamicField name=\"*_y_double_dm\" type=\"mdouble\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
		// The last rule maps *_y_geopoint_idm to the geopoint type, which is indexed, has
		// docValues and is multi-valued.
		buffer.append(
				"<dynamicField name=\"*_y_geopoint_idm\" type=\"geopoint\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" "
				+" multiValued=\"true\" />")
				.append("\r\n");
	}
	/** Appends the &lt;fieldType&gt; definitions referenced by the generated fields. */
	public  static void appendFieldTypes(StringBuffer buffer){
		// Writes every field type that appendField and appendDynamicFields refer to, each indented
		// and followed by CRLF, together with several more types. A StrField keeps the whole value
		// as one term, and sortMissingLast="true" sorts documents without the field after those
		// that have it.
		buffer.append(
				"    <fieldType name=\"string\" class=\"solr.StrField\" sortMissingLast=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append("").append("\r\n");
		// This writes an XML comment line into the output. The backslash-escaped quotes are needed
		// only in Java source, and the output contains plain double quotes, which XML allows
		// inside comments.
		buffer.append("    <!-- boolean type: \"true\" or \"false\" -->").append(
				"\r\n");
		// precisionStep 0 on a Trie type indexes only the full-precision value, giving the
		// smallest index but slower range queries than the precisionStep 8 types.
		// positionIncrementGap 0 matters only between the values of multi-valued fields.
		buffer.append(
				"    <fieldType name=\"int\" class=\"solr.TrieIntField\" precisionStep=\"0\" positionIncrementGap=\"0\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"    <fieldType name=\"float\" class=\"solr.TrieFloatField\" precisionStep=\"0\" positionIncrementGap=\"0\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"    <fieldType name=\"long\" class=\"solr.TrieLongField\" precisionStep=\"0\" positionIncrementGap=\"0\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"    <fieldType name=\"double\" class=\"solr.TrieDoubleField\" precisionStep=\"0\" positionIncrementGap=\"0\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		// These empty-string appends write bare CRLFs, which only group the definitions visually
		// in the output.
		buffer.append("").append("\r\n");

		// precisionStep 8 also indexes each number at coarser precisions, one term for each 8
		// bits, so range queries visit fewer terms at the cost of a larger index. For example, a
		// 32-bit int gives 32/8 = 4 terms per value, and a 64-bit long gives 8.
		buffer.append(
				"    <fieldType name=\"tint\" class=\"solr.TrieIntField\" precisionStep=\"8\" positionIncrementGap=\"0\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  />")
				.append("\r\n");
		buffer.append(
				"    <fieldType name=\"tfloat\" class=\"solr.TrieFloatField\" precisionStep=\"8\" positionIncrementGap=\"0\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"    <fieldType name=\"tlong\" class=\"solr.TrieLongField\" precisionStep=\"8\" positionIncrementGap=\"0\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"    <fieldType name=\"tdouble\" class=\"solr.TrieDoubleField\" precisionStep=\"8\" positionIncrementGap=\"0\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");

		buffer.append("").append("\r\n");

		// These repeat the single-valued precisionStep 0 group with multiValued="true".
		// appendField's m-suffixed keys for string, int, long, float and double point here.
		buffer.append(
				"    <fieldType name=\"mstring\" class=\"solr.StrField\" sortMissingLast=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />")
				.append("\r\n");
		buffer.append(
				"    <fieldType name=\"mint\" class=\"solr.TrieIntField\" precisionStep=\"0\" positionIncrementGap=\"0\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"    <fieldType name=\"mfloat\" class=\"solr.TrieFloatField\" precisionStep=\"0\" positionIncrementGap=\"0\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"    <fieldType name=\"mlong\" class=\"solr.TrieLongField\" precisionStep=\"0\" positionIncrementGap=\"0\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"    <fieldType name=\"mdouble\" class=\"solr.TrieDoubleField\" precisionStep=\"0\" positionIncrementGap=\"0\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append("").append("\r\n");

		// The multi-valued counterparts of tint, tfloat, tlong and tdouble, again using
		// precisionStep 8.
		buffer.append(
				"    <fieldType name=\"mtint\" class=\"solr.TrieIntField\" precisionStep=\"8\" positionIncrementGap=\"0\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  />")
				.append("\r\n");
		buffer.append(
				"    <fieldType name=\"mtfloat\" class=\"solr.TrieFloatField\" precisionStep=\"8\" positionIncrementGap=\"0\" multiValued=\"true\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"    <fieldType name=\"mtlong\" class=\"solr.TrieLongField\" precisionStep=\"8\" positionIncrementGap=\"0\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		buffer.append(
				"    <fieldType name=\"mtdouble\" class=\"solr.TrieDoubleField\" precisionStep=\"8\" positionIncrementGap=\"0\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");
		
		// On a 64-bit long, precisionStep 9 gives ceil(64 / 9) = 8 terms per value, the same count
		// as precisionStep 8 but at different bit boundaries.
		buffer.append(
				"    <fieldType name=\"geopoint\" class=\"solr.TrieLongField\" precisionStep=\"9\" positionIncrementGap=\"0\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
				.append("\r\n");

		buffer.append("").append("\r\n");
		// The index and query analyzers are identical. StandardTokenizer splits the text.
		// CJKWidthFilter folds full-width Latin and half-width Katakana to their normal widths.
		// LowerCaseFilter lower-cases. CJKBigramFilter turns runs of CJK ideographs into
		// overlapping pairs, so a run of four ideographs becomes three bigrams. Keeping the two
		// chains the same is what lets query bigrams line up with indexed ones. Because
		// frequencies and positions are omitted, phrase queries cannot be answered on this type.
		buffer.append(
				"	 <fieldType name=\"textcjk\" class=\"solr.TextField\" positionIncrementGap=\"100\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" >")
				.append("\r\n");
		buffer.append("      <analyzer type=\"index\">").append("\r\n");
		// Class.getName writes the fully qualified factory class name. Renaming or removing one of
		// these classes therefore breaks compilation here instead of only surfacing when the
		// schema is loaded.
		buffer.append("        <tokenizer class=\"" + StandardTokenizerFactory.class.getName()
				+ "\"/>").append("\r\n");
		buffer.append("        <filter class=\"" + CJKWidthFilterFactory.class.getName()
				+ "\"/>").append("\r\n");
		buffer.append("        <filter class=\"" + LowerCaseFilterFactory.class.getName()
				+ "\"/>").append("\r\n");
		buffer.append("        <filter class=\"" + CJKBigramFilterFactory.class.getName()
				+ "\"    />").append("\r\n");
		buffer.append("      </analyzer>").append("\r\n");
		// The query-side analyzer. Any filter added to or removed from the index chain above has
		// to be mirrored here, or query terms will stop matching indexed terms.
		buffer.append("      <analyzer type=\"query\">").append("\r\n");
		buffer.append("        <tokenizer class=\"" + StandardTokenizerFactory.class.getName()
				+ "\"/>").append("\r\n");
		buffer.append("        <filter class=\"" + CJKWidthFilterFactory.class.getName()
				+ "\"/>").append("\r\n");
		buffer.append("        <filter class=\"" + LowerCaseFilterFactory.class.getName()
				+ "\"/>").append("\r\n");
		buffer.append("        <filter class=\"" + CJKBigramFilterFactory.class.getName()
				+ "\"    />").append("\r\n");
		buffer.append("      </analyzer>").append("\r\n");
	
		
		// Closes textcjk. The next append writes a tab followed by CRLF as a spacer line, which is
		// whitespace to an XML parser, like the empty-string spacers.
		buffer.append("    </fieldType>").append("\r\n");
		buffer.append("	").append("\r\n");
		// The ChepaiFactory types pass maxTokenLength, minTokenLength and isforsearch as plain
		// attributes on the tokenizer element, and that factory decides what they mean. The index
		// and query chains differ only in isforsearch: false when indexing, true at query time.
		// This type uses lengths 2 to 5 and keeps no frequencies or positions.
		buffer.append("	 <fieldType name=\"chepai\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" >")
		.append("\r\n");
buffer.append("      <analyzer type=\"index\">").append("\r\n");
	buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
			+ "\" maxTokenLength=\"5\" minTokenLength=\"2\"  isforsearch=\"false\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");
buffer.append("      <analyzer type=\"query\">").append("\r\n");
	buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
			+ "\" maxTokenLength=\"5\" minTokenLength=\"2\"  isforsearch=\"true\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");

buffer.append("    </fieldType>").append("\r\n");
buffer.append("	").append("\r\n");
// Same factory and flags as chepai, except that minTokenLength is 3 instead of 2.
buffer.append("	 <fieldType name=\"haoma\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" >")
		.append("\r\n");
buffer.append("      <analyzer type=\"index\">").append("\r\n");
	buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
			+ "\" maxTokenLength=\"5\" minTokenLength=\"3\"  isforsearch=\"false\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");
buffer.append("      <analyzer type=\"query\">").append("\r\n");
	buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
			+ "\" maxTokenLength=\"5\" minTokenLength=\"3\"  isforsearch=\"true\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");

buffer.append("    </fieldType>").append("\r\n");
buffer.append("	").append("\r\n");
// SimpleTextFactory with lengths from 1 to 3 and no positions. The y_simpletext_is, y_simpletext_i
// and y_simpletext_s keys and patterns point here.
buffer.append("	 <fieldType name=\"simpletext\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" >")
		.append("\r\n");
buffer.append("      <analyzer type=\"index\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + SimpleTextFactory.class.getName()
		+ "\" maxTokenLength=\"3\" minTokenLength=\"1\"  isforsearch=\"false\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");
buffer.append("      <analyzer type=\"query\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + SimpleTextFactory.class.getName()
		+ "\" maxTokenLength=\"3\" minTokenLength=\"1\"  isforsearch=\"true\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");

buffer.append("    </fieldType>").append("\r\n");
buffer.append("	").append("\r\n");
// The same tokenizer settings as chepai, but with omitTermFreqAndPositions and omitPositions set
// to false, so frequencies and positions are indexed.
buffer.append("	 <fieldType name=\"chepaiposition\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\">")
.append("\r\n");
buffer.append("      <analyzer type=\"index\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
		+ "\" maxTokenLength=\"5\" minTokenLength=\"2\"  isforsearch=\"false\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");
buffer.append("      <analyzer type=\"query\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
		+ "\" maxTokenLength=\"5\" minTokenLength=\"2\"  isforsearch=\"true\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");

buffer.append("    </fieldType>").append("\r\n");
buffer.append("	").append("\r\n");
// The same settings as haoma, with frequencies and positions kept.
buffer.append("	 <fieldType name=\"haomaposition\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\">")
.append("\r\n");
buffer.append("      <analyzer type=\"index\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
		+ "\" maxTokenLength=\"5\" minTokenLength=\"3\"  isforsearch=\"false\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");
buffer.append("      <analyzer type=\"query\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
		+ "\" maxTokenLength=\"5\" minTokenLength=\"3\"  isforsearch=\"true\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");

buffer.append("    </fieldType>").append("\r\n");
buffer.append("	").append("\r\n");
// The positional form of simpletext. The y_simpletext_isp, y_simpletext_ip and y_simpletext_sp
// keys and patterns point here.
buffer.append("	 <fieldType name=\"simpletextposition\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\" >")
.append("\r\n");
buffer.append("      <analyzer type=\"index\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + SimpleTextFactory.class.getName()
		+ "\" maxTokenLength=\"3\" minTokenLength=\"1\"  isforsearch=\"false\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");
buffer.append("      <analyzer type=\"query\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + SimpleTextFactory.class.getName()
		+ "\" maxTokenLength=\"3\" minTokenLength=\"1\"  isforsearch=\"true\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");

buffer.append("    </fieldType>").append("\r\n");
buffer.append("	").append("\r\n");
// Used by both the charlike and the wordlike keys. This type passes ismaketag="true" to
// ChepaiFactory, unlike the chepai and haoma types, and uses lengths 1 to 5 with positions kept.
buffer.append("	 <fieldType name=\"charlike\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\">")
.append("\r\n");
buffer.append("      <analyzer type=\"index\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
		+ "\" ismaketag=\"true\" maxTokenLength=\"5\" minTokenLength=\"1\"  isforsearch=\"false\"   />").append("\r\n");

buffer.append("      </analyzer>").append("\r\n");
buffer.append("      <analyzer type=\"query\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
		+ "\" ismaketag=\"true\" maxTokenLength=\"5\" minTokenLength=\"1\"  isforsearch=\"true\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");

buffer.append("    </fieldType>").append("\r\n");
buffer.append("	").append("\r\n");
// The charlike_N_M types all share the charlike layout and differ only in the length pair. This
// one passes min 2 and max 5 to both analyzers.
buffer.append("	 <fieldType name=\"charlike_two_five\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\">")
.append("\r\n");
buffer.append("      <analyzer type=\"index\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
		+ "\" ismaketag=\"true\" maxTokenLength=\"5\" minTokenLength=\"2\"  isforsearch=\"false\"   />").append("\r\n");

buffer.append("      </analyzer>").append("\r\n");
buffer.append("      <analyzer type=\"query\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
		+ "\" ismaketag=\"true\" maxTokenLength=\"5\" minTokenLength=\"2\"  isforsearch=\"true\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");

buffer.append("    </fieldType>").append("\r\n");
buffer.append("	").append("\r\n");
// Min 3, max 5.
buffer.append("	 <fieldType name=\"charlike_three_five\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\">")
.append("\r\n");
buffer.append("      <analyzer type=\"index\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
		+ "\" ismaketag=\"true\" maxTokenLength=\"5\" minTokenLength=\"3\"  isforsearch=\"false\"   />").append("\r\n");

buffer.append("      </analyzer>").append("\r\n");
buffer.append("      <analyzer type=\"query\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
		+ "\" ismaketag=\"true\" maxTokenLength=\"5\" minTokenLength=\"3\"  isforsearch=\"true\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");

buffer.append("    </fieldType>").append("\r\n");
buffer.append("	").append("\r\n");
// Min 4, max 5.
buffer.append("	 <fieldType name=\"charlike_four_five\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\">")
.append("\r\n");
buffer.append("      <analyzer type=\"index\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
		+ "\" ismaketag=\"true\" maxTokenLength=\"5\" minTokenLength=\"4\"  isforsearch=\"false\"   />").append("\r\n");

buffer.append("      </analyzer>").append("\r\n");
buffer.append("      <analyzer type=\"query\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
		+ "\" ismaketag=\"true\" maxTokenLength=\"5\" minTokenLength=\"4\"  isforsearch=\"true\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");

buffer.append("    </fieldType>").append("\r\n");
buffer.append("	").append("\r\n");

// Min and max are both 4, so both analyzers are configured with a single token length.
buffer.append("	 <fieldType name=\"charlike_four_four\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\">")
.append("\r\n");
buffer.append("      <analyzer type=\"index\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
		+ "\" ismaketag=\"true\" maxTokenLength=\"4\" minTokenLength=\"4\"  isforsearch=\"false\"   />").append("\r\n");

buffer.append("      </analyzer>").append("\r\n");
buffer.append("      <analyzer type=\"query\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
		+ "\" ismaketag=\"true\" maxTokenLength=\"4\" minTokenLength=\"4\"  isforsearch=\"true\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");

buffer.append("    </fieldType>").append("\r\n");
buffer.append("	").append("\r\n");

// Min 2, max 4.
buffer.append("	 <fieldType name=\"charlike_two_four\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\">")
.append("\r\n");
buffer.append("      <analyzer type=\"index\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
		+ "\" ismaketag=\"true\" maxTokenLength=\"4\" minTokenLength=\"2\"  isforsearch=\"false\"   />").append("\r\n");

buffer.append("      </analyzer>").append("\r\n");
buffer.append("      <analyzer type=\"query\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
		+ "\" ismaketag=\"true\" maxTokenLength=\"4\" minTokenLength=\"2\"  isforsearch=\"true\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");

buffer.append("    </fieldType>").append("\r\n");
buffer.append("	").append("\r\n");

// Min 3, max 4.
buffer.append("	 <fieldType name=\"charlike_three_four\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\">")
.append("\r\n");
buffer.append("      <analyzer type=\"index\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
		+ "\" ismaketag=\"true\" maxTokenLength=\"4\" minTokenLength=\"3\"  isforsearch=\"false\"   />").append("\r\n");

buffer.append("      </analyzer>").append("\r\n");
buffer.append("      <analyzer type=\"query\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + ChepaiFactory.class.getName()
		+ "\" ismaketag=\"true\" maxTokenLength=\"4\" minTokenLength=\"3\"  isforsearch=\"true\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");

buffer.append("    </fieldType>").append("\r\n");
buffer.append("	").append("\r\n");
// SimpleTextFactory with ismaketag="true" and lengths 1 to 3, keeping positions. None of the keys
// or patterns in this class write type="wordlike".
buffer.append("	 <fieldType name=\"wordlike\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\" >")
.append("\r\n");
buffer.append("      <analyzer type=\"index\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + SimpleTextFactory.class.getName()
		+ "\" ismaketag=\"true\" maxTokenLength=\"3\" minTokenLength=\"1\"  isforsearch=\"false\"   />").append("\r\n");

buffer.append("      </analyzer>").append("\r\n");
buffer.append("      <analyzer type=\"query\">").append("\r\n");
buffer.append("        <tokenizer  class=\"" + SimpleTextFactory.class.getName()
		+ "\" ismaketag=\"true\" maxTokenLength=\"3\" minTokenLength=\"1\"  isforsearch=\"true\"   />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");

buffer.append("    </fieldType>").append("\r\n");
buffer.append("	").append("\r\n");
// This tokenizer is named by a literal string rather than Class.getName, so this class compiles
// without that library, but it must be on the classpath of any Solr instance loading the schema.
// Indexing uses useSmart="false" and querying uses useSmart="true", the only difference between
// the two chains.
buffer.append("	 <fieldType name=\"textik\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" >")
.append("\r\n");
buffer.append("      <analyzer type=\"index\">").append("\r\n");
buffer.append("        <tokenizer class=\"org.wltea.analyzer.lucene.IKTokenizerFactory\" useSmart=\"false\" />").append("\r\n");

buffer.append("      </analyzer>").append("\r\n");
buffer.append("      <analyzer type=\"query\">").append("\r\n");
buffer.append("        <tokenizer  class=\"org.wltea.analyzer.lucene.IKTokenizerFactory\" useSmart=\"true\" />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");

buffer.append("    </fieldType>").append("\r\n");
buffer.append("	").append("\r\n");
// The same chain as textcjk, with positionIncrementGap 100, but keeping frequencies and positions.
// A gap of 100 places the values of a multi-valued field far apart, so positional matches do not
// run from one value into the next.
buffer.append("	 <fieldType name=\"ptextcjk\" class=\"solr.TextField\" positionIncrementGap=\"100\" omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\" >")
		.append("\r\n");
buffer.append("      <analyzer type=\"index\">").append("\r\n");
buffer.append("        <tokenizer class=\"" + StandardTokenizerFactory.class.getName()
				+ "\"/>").append("\r\n");
buffer.append("        <filter class=\"" + CJKWidthFilterFactory.class.getName()
				+ "\"/>").append("\r\n");
buffer.append("        <filter class=\"" + LowerCaseFilterFactory.class.getName()
				+ "\"/>").append("\r\n");
buffer.append("        <filter class=\"" + CJKBigramFilterFactory.class.getName()
				+ "\"    />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");
buffer.append("      <analyzer type=\"query\">").append("\r\n");
buffer.append("        <tokenizer class=\"" + StandardTokenizerFactory.class.getName()
				+ "\"/>").append("\r\n");
buffer.append("        <filter class=\"" + CJKWidthFilterFactory.class.getName()
				+ "\"/>").append("\r\n");
buffer.append("        <filter class=\"" + LowerCaseFilterFactory.class.getName()
				+ "\"/>").append("\r\n");
buffer.append("        <filter class=\"" + CJKBigramFilterFactory.class.getName()
				+ "\"    />").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");

buffer.append("    </fieldType>").append("\r\n");
// StandardTokenizer plus LowerCaseFilter, with no CJK filters, so CJK ideographs reach the index
// as single-character tokens rather than bigrams. It omits frequencies and positions, like the
// other non-p text types.
buffer.append("	 <fieldType name=\"text\" class=\"solr.TextField\" positionIncrementGap=\"100\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  >")
		.append("\r\n");
buffer.append("      <analyzer type=\"index\">").append("\r\n");
buffer.append("        <tokenizer class=\"" + StandardTokenizerFactory.class.getName()
				+ "\"/>").append("\r\n");
buffer.append("        <filter class=\"" + LowerCaseFilterFactory.class.getName()
				+ "\"/>").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");
buffer.append("      <analyzer type=\"query\">").append("\r\n");
buffer.append("        <tokenizer class=\"" + StandardTokenizerFactory.class.getName()
				+ "\"/>").append("\r\n");
buffer.append("        <filter class=\"" + LowerCaseFilterFactory.class.getName()
				+ "\"/>").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");

buffer.append("    </fieldType>").append("\r\n");
buffer.append("	").append("\r\n");
// The same chain as text, but with frequencies and positions kept.
buffer.append("	 <fieldType name=\"ptext\" class=\"solr.TextField\" positionIncrementGap=\"100\" omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\" >")
		.append("\r\n");
buffer.append("      <analyzer type=\"index\">").append("\r\n");
buffer.append("        <tokenizer class=\"" + StandardTokenizerFactory.class.getName()
				+ "\"/>").append("\r\n");
buffer.append("        <filter class=\"" + LowerCaseFilterFactory.class.getName()
				+ "\"/>").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");
buffer.append("      <analyzer type=\"query\">").append("\r\n");
buffer.append("        <tokenizer class=\"" + StandardTokenizerFactory.class.getName()
				+ "\"/>").append("\r\n");
buffer.append("        <filter class=\"" + LowerCaseFilterFactory.class.getName()
				+ "\"/>").append("\r\n");
buffer.append("      </analyzer>").append("\r\n");

buffer.append("    </fieldType>").append("\r\n");
buffer.append("	").append("\r\n");

// Two bare CRLFs set the final definition apart from the types above it.
buffer.append("").append("\r\n");
buffer.append("").append("\r\n");
// A StrField that is neither indexed nor stored and is multi-valued, so a field of this type
// accepts any number of values and keeps none of them.
buffer.append(
		"    <fieldType name=\"ignored\" stored=\"false\" indexed=\"false\" multiValued=\"true\" class=\"solr.StrField\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />")
		.append("\r\n");
// Ends the block with a line of spaces followed by CRLF, so anything appended later starts on a
// new line.
buffer.append("     ").append("\r\n");
	}
}
