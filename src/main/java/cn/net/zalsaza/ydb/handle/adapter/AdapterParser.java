/*
 * Parses one SQL SELECT with JSqlParser and fills an Adapter with, in this order, its table and
 * schema, select columns, limit, order by, group by and WHERE conditions. The table must come
 * first, because SELECT * is expanded from its schema. The WHERE expression becomes a JSON tree of
 * AND/OR group nodes and leaf nodes. processExpression renders each leaf to condition text,
 * quoting literals with single or double quotes as isQuot selects.
 */
package cn.net.zalsaza.ydb.handle.adapter;

import cn.net.zalsaza.ydb.jdbc.ObjectExpression;
import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.blockcache.SchemaPaths;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;

import org.apache.log4j.Logger;
import org.apache.solr.schema.IndexSchema;

public class AdapterParser {

	private static Logger LOG = Logger.getLogger("AdapterParser");
	long init_ts = System.currentTimeMillis();

	public static void main(String[] args) {
		String sql = "select count(*) as cnt,sum(log_hour) from  y_system_log where ydbpartion in ('3000w','300winsert','300winsert2','test1','test3')  and ydbkv='max.return.docset.size:100000000' and ( a=1 and b=2 and (a1=1 or b1=2)) and content='\u5927\"\u66f2' limit 0,100";
		System.out.println(sql);
		
		AdapterParser ps = new AdapterParser(false,sql,new AtomicLong());
		System.out.println(ps.adapter.toMdrill(new AtomicLong()));
	}
	

	/**
	 * Any failure is logged and rethrown as an IOException wrapping the cause, passed through
	 * sneakyThrow so the constructor declares no checked exception.
	 */
	public AdapterParser(boolean isQuot,String sql,AtomicLong aliasAtomic) {
		this.isQuot=isQuot;
		
		LOG.info("adapter sql:" + sql);
		PlainSelect ps = null;
		try {
			ps = parserByJsql(String.valueOf(sql));
			parseTableName(ps);
			parseColumns(ps,aliasAtomic);
			parselimit(ps);
			parseOrderBy(ps);
			parseGroupBy(ps);			
			parseFq(ps);
		} catch (Throwable t) {
			LOG.error("adapter sql:" + sql, t);
			
			throw AdapterParser.<RuntimeException>sneakyThrow(new IOException(t));

		}
	}

	/**
	 * A function keeps its full text, such as count(*), so it can later be matched against
	 * selected columns; any other expression is cast to Column.
	 */
	public String getColumnName(Expression arg0) {
		String colname = null;
		if (arg0 instanceof Function) {
			colname = ((Function) arg0).toString();
		} else {
			colname = ((Column) arg0).getColumnName();
		}
		return colname;
	}

	ArrayList<AdapterColumn> a_columns = new ArrayList<AdapterColumn>();

	/**
	 * A star expands to one column per schema field. An expression item takes its alias, or its
	 * own text when it has none. Other item kinds are ignored.
	 */
	private void parseColumns(PlainSelect ps,AtomicLong aliasAtomic) {
		if (ps != null) {
			List items = ps.getSelectItems();

			for (int i = 0; i < items.size(); i++) {
				Object o = items.get(i);
				if (o instanceof AllColumns) {
					ArrayList<String> fl = adapter.getAllFieldList();
					for (String f : fl) {
						adapter.cols.add(new AdapterColumn(f, f, aliasAtomic));
					}
				} else if (o instanceof SelectExpressionItem) {
					SelectExpressionItem p = (SelectExpressionItem) items.get(i);
					String cname = getColumnName(p.getExpression());
					String calias = p.getAlias();
					if (calias == null) {
						calias = cname;
					}

					adapter.cols.add(new AdapterColumn(cname, calias, aliasAtomic));
				}
			}
		}
	}

	Adapter adapter = new Adapter();

	/**
	 * The FROM item must be a plain table, and its name also selects the schema used for every
	 * field lookup.
	 */
	private void parseTableName(PlainSelect ps) {
		Table tb = (Table) ps.getFromItem();
		adapter.tablename = tb.getName();
		adapter.schema=IndexSchema.INSTANCE(SchemaPaths.pathPairFor(adapter.tablename, new String[0]));
	}

	private void parseGroupBy(PlainSelect ps) {
		List li = ps.getGroupByColumnReferences();
		if (li != null) {
			for (Expression arg0 : (List<Expression>) li) {
				String colname = getColumnName(arg0);
				adapter.groupby.add(colname);
			}
		}
	}
	
	/**
	 * Offset and row count are added because the adapter keeps only a row limit: limit 20,10 asks
	 * for 30 rows, and limit 0,100 for 100.
	 */
	private void parselimit(PlainSelect ps){
		Limit limit = ps.getLimit();
		if(limit!=null){
			adapter.limit=limit.getOffset()+limit.getRowCount();
		}
	}

	private void parseOrderBy(PlainSelect ps) {
		List li = ps.getOrderByElements();
		if (li != null) {
			List orderDirects = new ArrayList();
			orderDirects.add("facet.cross.sort.fl");
			orderDirects.add("facet.cross.sort.desc");

			for (OrderByElement arg0 : (List<OrderByElement>) li) {
				String colname = getColumnName(arg0.getExpression());
				adapter.orderby.add(new AdapterOrderby(colname, arg0.isAsc()));
			}
		}
	}

	

	/**
	 * Strips any number of nested parentheses and returns the innermost expression; null passes
	 * through.
	 */
	protected Expression getExpressionWithoutParenthesis(Expression where) {
		Expression out = null;
		if (where instanceof Parenthesis) {
			Parenthesis p = (Parenthesis) where;
			out = getExpressionWithoutParenthesis(p.getExpression());
			return out;
		}
		return where;
	}

	/**
	 * Appends the condition tree for where to list and returns list. A null adds nothing, so a
	 * query without WHERE leaves an empty list. A parenthesized part becomes its own group node
	 * preset to AND, which its content overwrites when it is an OR: (a=1 or b=2) gives a node with
	 * filter OR over two leaves.
	 */
	public JSONArray generateList(final Expression where, JSONArray list,
			JSONObject parent) {

		final JSONArray curlist = list;
		if (where == null) {
			return list;
		}

		// AND/OR nodes mark the parent as a subquery, so nested runs of the same operator share
		// one flat list; a nested node of the other operator gets its own subquery node.
		if (where instanceof OrExpression || where instanceof AndExpression) {

			// This overwrites the parent's filter, so a root whose expression is a single OR is
			// joined by OR, not AND.
			parent.put("subQuery", "1");
			parent.put("filter",
					(where instanceof OrExpression) ? "OR" : "AND");

			BinaryExpression e = (BinaryExpression) where;
			generateChild(e.getLeftExpression(), where, list, parent);
			generateChild(e.getRightExpression(), where, list, parent);
		} else if (where instanceof Parenthesis) {
			final JSONArray narray = new JSONArray();
			final JSONObject pnode = new JSONObject();

			pnode.put("subQuery", "1");
			pnode.put("filter", "AND");
			pnode.put("list", narray);

			Expression e = getExpressionWithoutParenthesis(where);
			curlist.put(pnode);
			generateList(e, narray, pnode);
		} else
		{
			String jsql = processExpression(where);
			if (jsql != null) {
				final JSONObject node = new JSONObject();
				node.put("subQuery", "0");
				node.put("val", jsql);
				curlist.put(node);
			}
			
		}
		return list;
	}
	
	private void generateChild(Expression child, Expression where, JSONArray list,
			JSONObject parent) {
		// Only a child of the other operator needs its own node; its filter is set when
		// generateList visits it.
		if ((child instanceof OrExpression || child instanceof AndExpression)
				&& child.getClass() != where.getClass()) {
			final JSONArray narray = new JSONArray();
			final JSONObject pnode = new JSONObject();
			pnode.put("subQuery", "1");
			pnode.put("list", narray);
			list.put(pnode);
			generateList(child, narray, pnode);
		} else {
			generateList(child, list, parent);
		}
	}

	/**
	 * Calls a no-argument method by name through reflection, so one path reads getLeftExpression
	 * or getValue from whichever node type has it. Any failure, including a missing method, yields
	 * null.
	 */
	private Object invokeMethod(Object obj,String fname){
		try{
			return obj.getClass().getMethod(fname).invoke(obj);
		}catch(Exception e){
			return null;
		}
		
	}

	/**
	 * Renders one leaf condition as text, using the column's own name. For a binary comparison the
	 * right side's value is always quoted, with any quote character in it escaped by a backslash;
	 * in single-quote mode a = 1 becomes a = '1'. IN and NOT IN lists are rebuilt through toIn,
	 * and other forms keep their text after the column.
	 */
	protected String processExpression(Expression exp) {
		ObjectExpression objExp = new ObjectExpression();
		Object columnname=invokeMethod(exp, "getLeftExpression");
		
		// A numeric left side, such as the 1 in 1=1, is kept as its text.
		if (columnname instanceof LongValue) {
			objExp.setColumnname(((LongValue) columnname).getStringValue());
		} else {
			objExp.setColumnname(((Column)invokeMethod(exp, "getLeftExpression")).getColumnName());
		}
		
		if (exp instanceof BinaryExpression) {
			BinaryExpression be = (BinaryExpression) exp;
			objExp.setExp(be.getStringExpression());
			if (be.getRightExpression() instanceof Function) {
				objExp.setValue(invokeMethod(be.getRightExpression(), "toString"));
			} else {
				objExp.setValue(invokeMethod(be.getRightExpression(), "getValue"));
			}
		} else {
			objExp.setExp(((String)invokeMethod(exp, "toString")));
		}
		
		String expression=objExp.getExp();
		String field=objExp.getColumnname();
		String value=String.valueOf(objExp.getValue());

		
		// NOT IN is tested first because its text also contains IN.
		if (expression.indexOf("NOT IN")>=0) {
			String union=expression.split("NOT IN")[1].replaceAll("^[ ]*\\(","").replaceAll("\\)[ ]*$","");
			return field+" NOT IN (" + toIn(union,",") + ")";
		}else if(expression.indexOf("IN")>=0){
			// Example: city IN ('bj', 'sh') leaves 'bj', 'sh' once the text after IN loses its
			// outer parentheses.
			String union=expression.split(" IN ", 2)[1].replaceAll("^[ ]*\\(","").replaceAll("\\)[ ]*$","");
			return field+" IN (" + toIn(union,",") + ")";
		}else if(!(exp instanceof BinaryExpression)){
			// a null or range test carries no value of its own; its text follows the column
			return field+" "+expression.substring(String.valueOf(columnname).length()).trim();
		}else{
			return field+" "+expression+" " + getQuot() + "" + value.replaceAll(getQuot()+ "", "\\\\"+getQuot()+"") + "" + getQuot() + "";
		}
	}

	/**
	 * Splits on the separator, trims each item and drops its surrounding single quotes. It then
	 * escapes the chosen quote and wraps the item again, so 'bj', 'sh' gives 'bj', 'sh' with
	 * single quotes or "bj", "sh" with double quotes.
	 */
	private String toIn(String value, String split) {
		StringBuffer sb = new StringBuffer();
		String[] kvs = value.split(split);
		String s = "";
		for (String t : kvs) {
			sb.append(s).append(" " + getQuot() + "" +
					t.trim().replaceAll("^'", "").replaceAll("'$","").replaceAll(getQuot()+ "", "\\\\"+getQuot()+"") + "" +
					getQuot() + "");
			s = ",";
		}
		return sb.toString();
	}
	private String getQuot(){
		if(isQuot()){
			return "\"";
		}
		return "'";
	}

	public boolean isQuot() {
		return isQuot;
	}
	
	/**
	 * The constructor always sets this value; true selects double quotes.
	 */
	private boolean isQuot=true;
	
	/**
	 * Only a plain SELECT is accepted, and a parse error is rethrown unchecked without wrapping.
	 */
	public PlainSelect parserByJsql(String ysql) {
		CCJSqlParserManager pm = new CCJSqlParserManager();
		Select s;
		try {
			s = (Select) pm.parse(new StringReader(ysql));
			PlainSelect ps = (PlainSelect) s.getSelectBody();
			return ps;

		} catch (JSQLParserException e) {
			throw AdapterParser.<RuntimeException>sneakyThrow(e);
		}
	}

	/**
	 * The root group is an AND node around the WHERE clause with its outer parentheses removed; it
	 * becomes adapter.whereJson.
	 */
	private void parseFq(PlainSelect ps) {
		Expression where = getExpressionWithoutParenthesis(ps
				.getWhere());
		JSONArray list = new JSONArray();
		JSONObject parent_andnode = new JSONObject();
		parent_andnode.put("subQuery", "1");
		parent_andnode.put("filter", "AND");
		parent_andnode.put("list", list);
		generateList(where, list, parent_andnode);
		adapter.whereJson = parent_andnode;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
