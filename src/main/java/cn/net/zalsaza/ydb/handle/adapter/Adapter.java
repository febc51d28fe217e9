/*
 * Turns a parsed SELECT back into query text; its parts (table, columns, group-by names, order-by
 * entries, row limit and a JSON tree of WHERE conditions) arrive in public fields. toMdrill writes
 * one statement and records in an MdrillInfo whether it passed its checks. toYsql splices a
 * generated inner statement into an outer one over a ydb table, which regroups, sorts and limits.
 * Both resolve group-by and order-by names through MatchCols and ask MdrillOreryBy whether the
 * inner level may sort.
 */
package cn.net.zalsaza.ydb.handle.adapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.TextField;
import org.apache.ydb.MdrillInfoBase;

public class Adapter {

	public String tablename;
	public IndexSchema schema;
	
	/**
	 * A JSONException while rendering the WHERE tree is swallowed, and the fixed text
	 * "JSONException " is returned instead.
	 */
	public String toString(){
		try {
			return "Adapter [tablename=" + tablename + ", cols=" + cols
					+ ", groupby=" + groupby + ", orderby=" + orderby
					+ ", limit=" + limit + ", whereJson="
					+ getWhere(whereJson) + "]";
		} catch (JSONException e) {
			
		}
		return "JSONException ";
	}
	/**
	 * Only a schema field of multi-valued type gives true; "*" and names unknown to the schema
	 * give false.
	 */
	public static boolean getMdrillIsMultiValueGroupByForbid(String fieldkey,IndexSchema schema) {
		if(fieldkey.equals("*")) return false;
		FieldType tp=schema.getFieldType(fieldkey);
		if(tp==null) return false;

		return tp.isMultiValued();
	}
	
	
	/**
	 * A failed check never stops the build: each one sets validate to false and overwrites
	 * validateinfo, so only the last reason survives. Example, spacing aside: a WHERE of a = '1',
	 * limit 100 and sortable order columns give "... from t where a = '1' and
	 * ydbkv='ydb.apapter.limit:100' ... limit 100".
	 */
	public MdrillInfo toMdrill(AtomicLong aliasAtomic){
		MdrillInfo mdrillinfo=new MdrillInfo();
		StringBuffer sb= new StringBuffer();
		sb.append("select ");
		HashMap<String,Integer> selectset=new HashMap<String,Integer>();
		// When the select helper returns 0, the limit is forced to 1, so the limit checks below
		// pass.
		if(ColumnSet.setSelectColumnsMdrill(mdrillinfo, cols, selectset, sb,schema)==0){
			limit = 1;
		}
		sb.append(" from " + tablename + " ");
		String splitbank=" where ";
		if(!( getWhere(whereJson)).trim().isEmpty()){
			sb.append(" "+splitbank+" " + getWhere(whereJson) + " ");
			splitbank=" and ";
		}
		boolean allow=MdrillOreryBy(aliasAtomic);

		// The limit appears twice: once as a ydbkv marker condition inside WHERE and once as the
		// closing limit clause. Above 10000 both are still written, but the query is marked
		// invalid.
		if(limit > 0){
			if(limit>10000){
				mdrillinfo.validate=false;
				mdrillinfo.validateinfo="this.limit>10000";
			}
			if(allow){
				sb.append(" "+splitbank+" ydbkv='ydb.apapter.limit:" + limit
						+ "' ");
			}else{
				sb.append(" "+splitbank+" ydbkv='ydb.apapter.limit.notallow:" + limit
						+ "' ");
			}
			
			splitbank=" and ";
		}else{
			mdrillinfo.validate=false;
			mdrillinfo.validateinfo="this.limit<=0";
		}
		
		// group by
		if (groupby.size() > 0) {
			mdrillinfo.hasgroupby=true;
			sb.append(" group by ");
			String split = "";
			for (int i = 0; i < groupby.size(); i++) {
				String field=groupby.get(i);
				AdapterColumn ac = MatchCols(new AdapterColumn(field,field, aliasAtomic));
				// An unmatched group-by column is skipped in the text and leaves the query invalid.
				if(ac==null){
					mdrillinfo.validate=false;
					mdrillinfo.validateinfo=field+" ac is null ";
					continue;
				}
				// A multi-valued field is still written into the list; only the validity flag
				// records the problem.
				if(getMdrillIsMultiValueGroupByForbid(ac.rawname, schema)){
					mdrillinfo.validate=false;
					mdrillinfo.validateinfo=field+" vs "+ac.rawname+" is multi value";
				}
				
				sb.append(split).append(ac.rawname);
				split = ",";
				
			}
		}

		// order by
		if (orderby.size() > 0) {
			
			// The order by clause is still written when sorting is not allowed; only the validity
			// flag records it.
			if(!allow){
				mdrillinfo.validate=false;
				mdrillinfo.validateinfo="some order by columns not allow ";
			}
			sb.append(" order by ");
			String split = "";
			for (int i = 0; i < orderby.size(); i++) {
				AdapterOrderby ado = orderby.get(i);
				AdapterColumn ac = MatchCols(new AdapterColumn(ado.rawname, ado.rawname, aliasAtomic));
				if(ac==null){
					mdrillinfo.validate=false;
					mdrillinfo.validateinfo=ado.rawname+" ac is null ";
					continue;
				}
				sb.append(split).append(ac.alias)
						.append(" " + (ado.isAsc ? "asc" : "desc"));
				split = ",";
			}
		}

		// limit constant
		if (limit > 0) {
			sb.append(" limit ").append(limit);
		}

		mdrillinfo.mdrillsql=sb.toString();
		return mdrillinfo;
	}

	/**
	 * Unlike toMdrill, a group-by or order-by name that matches no selected column throws
	 * IllegalArgumentException. Segment 0 reads the table ydb, and any other n reads ydbn. The
	 * inner text is built in mdrillSQL and at the end replaces every occurrence of the placeholder
	 * inside the YSQL call.
	 */
	public String toYsql(int segment,AtomicLong aliasAtomic){

		StringBuffer ysql = new StringBuffer();
		StringBuffer mdrillSQL = new StringBuffer();
		ysql.append("select ");
		mdrillSQL.append("select ");
		HashMap<String,Integer> selectset=new HashMap<String,Integer>();
		ColumnSet.setSelectColumns(cols, selectset, ysql, mdrillSQL, schema);
		
        // from
		final String replaceYSQL="----@ydb@adapter@replace@forhive@----";
		if(segment==0){
			ysql.append(" from " + UniqConfig.INSTANCE().ydbDefaultDatabase()+".ydb where YSQL('from',' "+replaceYSQL+" ','segment') ");
		}else{
			ysql.append(" from " + UniqConfig.INSTANCE().ydbDefaultDatabase()+".ydb"+segment+" where YSQL('from ydb"+segment+"',' "+replaceYSQL+" ','segment') ");
		}
		
		mdrillSQL.append(" from " + tablename + " ");
		
		// expression where
		String splitbank=" where ";
		if(!( getWhere(whereJson)).trim().isEmpty()){
			mdrillSQL.append(" "+splitbank+" " + getWhere(whereJson) + " ");
			splitbank=" and ";
		}

		boolean allow=MdrillOreryBy(aliasAtomic);
		// limit constant
		if (limit > 0) {
			// Double quotes are used here, unlike toMdrill, because this text lands inside the
			// single-quoted argument of YSQL.
			if(allow){
				mdrillSQL.append(" "+splitbank+" ydbkv=\"ydb.apapter.limit:" + limit
						+ "\" ");
			}else{
				mdrillSQL.append(" "+splitbank+" ydbkv=\"ydb.apapter.limit.notallow:" + limit
						+ "\" ");
			}
			
			splitbank=" and ";
		}
		
		// group by
		if (groupby.size() > 0) {
			mdrillSQL.append(" group by ");
			ysql.append(" group by ");
			
			String split = "";
			
			
			for (int i = 0; i < groupby.size(); i++) {
				AdapterColumn ac = MatchCols(new AdapterColumn(groupby.get(i), groupby.get(i), aliasAtomic));
				if(ac==null) throw new IllegalArgumentException(groupby.get(i)+" is not in the select list");
				mdrillSQL.append(split).append(groupby.get(i));
				// The outer level refers to the column as r[n]. Here n is the value
				// setSelectColumns stored in selectset under the matched column's realField.
				Integer pick=selectset.get(ac.realField);
				ysql.append(split).append("r["+pick+"]");
				
				split = ",";
			}
		}

		// order by
		if (orderby.size() > 0) {
			// The inner statement gets an order by only when ordering is allowed, there is no
			// group by and the limit is below 10000. The outer one always sorts, by alias.
			if(allow){
				if(groupby.size()==0){
					if(limit<10000){
						mdrillSQL.append(" order by ");
					}
					
					ysql.append(" order by ");
					String split = "";
					for (int i = 0; i < orderby.size(); i++) {
						AdapterOrderby ado = orderby.get(i);
						AdapterColumn ac = MatchCols(new AdapterColumn(ado.rawname, ado.rawname, aliasAtomic));
						if(ac==null) throw new IllegalArgumentException(ado.rawname+" is not in the select list");
						if(limit<10000){
							mdrillSQL.append(split).append(ac.rawname)
							.append(" " + (ado.isAsc ? "asc" : "desc"));
						}
						
						ysql.append(split).append(ac.alias)
								.append(" " + (ado.isAsc ? "asc" : "desc"));
						split = ",";
					}
				}else{
					ysql.append(" order by ");
					String split = "";
					for (int i = 0; i < orderby.size(); i++) {
						AdapterOrderby ado = orderby.get(i);
						AdapterColumn ac = MatchCols(new AdapterColumn(ado.rawname, ado.rawname, aliasAtomic));
						if(ac==null) throw new IllegalArgumentException(ado.rawname+" is not in the select list");
						ysql.append(split).append(ac.alias)
								.append(" " + (ado.isAsc ? "asc" : "desc"));
						split = ",";
					}
				}
			}else{
				ysql.append(" order by ");
				String split = "";
				for (int i = 0; i < orderby.size(); i++) {
					AdapterOrderby ado = orderby.get(i);
					AdapterColumn ac = MatchCols(new AdapterColumn(ado.rawname, ado.rawname, aliasAtomic));
					if(ac==null) throw new IllegalArgumentException(ado.rawname+" is not in the select list");
					ysql.append(split).append(ac.alias)
							.append(" " + (ado.isAsc ? "asc" : "desc"));
					split = ",";
				}
			}
			
		}

		// limit constant
		if (limit > 0) {
			// The inner limit is added only under the same three conditions; the outer limit is
			// added whenever the limit is positive.
			if(allow && groupby.size()==0 && limit<10000){
				mdrillSQL.append(" limit ").append(limit);
				ysql.append(" limit ").append(limit);
			}else{
				ysql.append(" limit ").append(limit);
			}
				
		}
		
		String mainSQL=ysql.toString();

		String finishSQL=mainSQL.replace(replaceYSQL, mdrillSQL.toString());
		return finishSQL;
	}
	
    /**
     * Returns false when an order name matches no selected column, or matches a field the schema
     * lacks or types as text. A matched name containing "(", such as count(*), ends the scan with
     * the answer so far, so later columns go unchecked. An empty list gives true.
     */
    private boolean MdrillOreryBy(AtomicLong aliasAtomic){
		
		boolean allow=true;
		for (int i = 0; i < orderby.size(); i++) {
			AdapterOrderby ado = orderby.get(i);
			AdapterColumn ac = MatchCols(new AdapterColumn(ado.rawname, ado.rawname, aliasAtomic));
			if(ac==null){allow = false; break;}
			int cn=ac.rawname.indexOf("(");
			if(cn>=0) break;
			FieldType sft = schema.getFieldType(ac.rawname);
			if (sft == null ||sft instanceof TextField) {allow = false; break;}
		}
		return allow;
	}
	
	/**
	 * Returns the first selected column with the same alias or the same ColumnSet.ParserRawKey. A
	 * probe built on the same counter gets new numbers in its alias, so a name with parentheses
	 * such as count(*) can only match by raw key.
	 */
	public AdapterColumn MatchCols(AdapterColumn ac) {
		for (AdapterColumn a : cols) {
			if (a.alias.equals(ac.alias)
					|| (ColumnSet.ParserRawKey(a).equals(ColumnSet.ParserRawKey(ac)))) {
				return a;
			}
		}
		return null;
	}

	public ArrayList<AdapterColumn> cols = new ArrayList<AdapterColumn>();
	public ArrayList<String> groupby = new ArrayList<String>();
	public ArrayList<AdapterOrderby> orderby = new ArrayList<AdapterOrderby>();
	public long limit = -1;

	/**
	 * Root of the condition tree. Group nodes have subQuery "1", a list and a filter word that
	 * joins the list; leaves have subQuery "0" and their text in val.
	 */
	JSONObject whereJson = null;

	public String getWhereMaySub(JSONObject node) {
		if (node.has("subQuery") && (node.getString("subQuery").equals("1"))) {
			return "(" + getWhere(node) + ")";
		} else {
			return getWhere(node);
		}
	}

	/**
	 * Example: an AND node over leaves a = '1' and b = '2' gives "  a = '1' AND b = '2'". An empty
	 * list gives an empty string, which both builders read as no WHERE.
	 */
	public String getWhere(JSONObject node) {
		StringBuffer sb = new StringBuffer();
		if (node.has("subQuery") && (node.getString("subQuery").equals("1"))) {
			JSONArray l = node.getJSONArray("list");
			if (l != null) {
				String split = "";
				for (int i = 0; i < l.length(); i++) {
					sb.append(" ")
							.append(split)
							.append(" ")
							.append(getWhereMaySub(l.getJSONObject(i)));
					split = node.getString("filter");
				}
			}
		} else {
			String str = node.getString("val");
			if (str != null) {
				sb.append(str);
			}
		}

		return sb.toString();
	}

	/**
	 * Returns schema field names in order, stopping before ydb_parse_end when it is present;
	 * SELECT * expands to this list.
	 */
	public ArrayList<String> getAllFieldList() {
		ArrayList<String> out = new ArrayList<String>();
		ArrayList<String> fl = schema.getFieldNamelist();
		for (String f : fl) {
			if(f.equals("ydb_parse_end")){break;}
			out.add(f);
		}
		return out;
	}

	/**
	 * Result of toMdrill, which sets only mdrillsql, validate, validateinfo and hasgroupby and
	 * leaves the other fields at their defaults.
	 */
	public static class MdrillInfo implements MdrillInfoBase {

		public String validateinfo="";
		public boolean isForceHive=false;
	    public boolean validate=true;
	    public boolean hasgroupby=false;
	    public String cmdType="mdrill";
	    public ArrayList<String> columnName = new ArrayList<String>();//通知查询的列名
		public ArrayList<String> columnType = new ArrayList<String>();//对应结果集的列属性
		public ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		public Runnable mkrows = null;
		
		@Override
		public String toString() {
			return "MdrillInfo [ validateinfo="
					+ validateinfo + ", validate=" + validate + ",cmdType="+cmdType+", hasgroupby=" + hasgroupby + ", columnName="
					+ columnName + ", columnType=" + columnType + ",mdrillsql="+mdrillsql+",rows="+rows.size()+"]";
		}
		
		public String mdrillsql;
	}
}
