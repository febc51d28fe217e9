/*
 * Checks two YdbSqlUtils helpers and one WhereClauseParser helper. The helpers covered are quote
 * normalisation of SQL text and the translation of Hive filter trees into where-clause text. The
 * private builders call and in assemble ExprNodeDesc trees with boolean-typed function nodes. A
 * test can then nest AND, OR, NOT and IN nodes and hand the tree to buildWhereClause.
 */
package cn.net.zalsaza.blockcache;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFIn;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPAnd;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNot;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPOr;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.junit.Test;

/**
 * Double-quoted SQL literals become single-quoted, escaped quotes kept; text that already has
 * single quotes keeps its double ones.
 */
public class YdbSqlUtilsTest {

	@Test
	public void quotesBecomeSingle() {
		// Input that is already single-quoted comes back unchanged, including the double quote
		// inside 45"6.
		assertEquals("where id='124' and myn='45\"6' ", YdbSqlUtils.normalizeQuotes("where id='124' and myn='45\"6' "));
		// Both literals start double-quoted. The outer quotes turn single, and the
		// backslash-escaped double quote inside the second literal stays as written.
		assertEquals("where id='124' and myn='45\\\"6' ", YdbSqlUtils.normalizeQuotes("where id=\"124\" and myn=\"45\\\"6\" "));
		assertEquals("a='x\\'y'", YdbSqlUtils.normalizeQuotes("a=\"x\\'y\""));
	}

	/**
	 * The children keep the order given, which matters for IN, whose first child is the column.
	 */
	private static ExprNodeDesc call(GenericUDF udf, ExprNodeDesc... children) {
		return new ExprNodeGenericFuncDesc(TypeInfoFactory.booleanTypeInfo, udf, Arrays.asList(children));
	}

	/**
	 * The table alias t and the false flag do not show up in the expected clauses below.
	 */
	private static ExprNodeDesc in(String column, String value) {
		return call(new GenericUDFIn(), new ExprNodeColumnDesc(TypeInfoFactory.stringTypeInfo, column, "t", false),
				new ExprNodeConstantDesc(value));
	}

	@Test
	public void hiveFiltersBecomeEngineWhereClauses() throws Exception {
		// A lone IN becomes lower-case in with the constant single-quoted. The second argument is
		// null in every call here.
		assertEquals("a in ('x')", YdbSqlUtils.buildWhereClause(in("a", "x"), null));
		// a negation is left to Spark: under AND it is dropped, under OR the whole clause is
		assertEquals("", YdbSqlUtils.buildWhereClause(call(new GenericUDFOPNot(), in("a", "x")), null));
		// The OR holds a NOT, so the whole OR drops out, and the AND reduces to its first child.
		assertEquals("a in ('x')", YdbSqlUtils.buildWhereClause(call(new GenericUDFOPAnd(), in("a", "x"),
				call(new GenericUDFOPOr(), in("b", "y"), call(new GenericUDFOPNot(), in("c", "z")))), null));
		// The parser writes IS NULL in upper case.
		assertEquals("a IS NULL", WhereClauseParser.parseWhere("a is null", null));
		// parseWhere emits the doubled spaces around in and the space after the list comma. The
		// case inside the quotes is kept.
		assertEquals("a  in  ('LOGIN', 'b')", WhereClauseParser.parseWhere("a in ('LOGIN','b')", null));
	}
}
