/*
 * Rewrites SQL text whose parts are wrapped in the configured begin and end markers. MdrillCheck
 * decides whether a statement can be answered directly, and returns null when no case applies.
 * Statements with the YBrocastInNot marker are flagged for Hive. Marked show tables or show
 * partions statements get column metadata plus a deferred Runnable that fills the rows from HDFS.
 * A single marked select is parsed by AdapterParser into an MdrillInfo. parser goes through
 * Adapter, which runs marked drop, truncate and create statements through the table servlets and
 * returns a placeholder Hive DDL; otherwise it rewrites every marked select into a sub query. Both
 * paths first apply the same configured regex replacement.
 */
package cn.net.zalsaza.ydb.handle.adapter;

import cn.net.zalsaza.ydb.handle.adapter.Adapter.MdrillInfo;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.blockcache.CreateTableServlet;
import cn.net.zalsaza.blockcache.DeleteTableServlet;
import cn.net.zalsaza.blockcache.IndexPaths;
import cn.net.zalsaza.blockcache.SchemaPaths;
import cn.net.zalsaza.blockcache.ShardStatLoader;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class SqlAdapter {
	
	static Logger LOG=Logger.getLogger(SqlAdapter.class.getSimpleName());
	
	/**
	 * Prints a substring sample and the MdrillInfo produced for a sample marked count query, for
	 * running by hand.
	 */
	public static void main(String[] args) {
		System.out.println("seri:abcd".substring("seri:".length()));
		
		System.out.println("#####result:\n"+MdrillCheck("/*ydb.pushdown('->')*/select count(*) from y_system_log where ydbpartion='20150811' /*('<-')pushdown.ydb*/ "));
		
	}
	
	/**
	 * Regex fragments joined into the statement patterns. space needs at least one whitespace
	 * character, spacemaybe allows none, and all matches any text. All three are reluctant, and
	 * with Pattern.DOTALL all also crosses line breaks.
	 */
	public static String space="\\s+?";
	public static String spacemaybe="\\s*?";
	public static String all=".*?";

	/**
	 * The constructor flag true selects the ysql translation. Each call takes the next id from the
	 * shared counter, so blocks get ids 0, 1, 2 and so on, while step is passed through to both
	 * the parser and toYsql.
	 */
	private static String parserYsql(String ysql,AtomicInteger id,AtomicLong step) {
		return new AdapterParser(true,ysql,step).adapter.toYsql(id.getAndIncrement(),step);
	}
	
	/**
	 * Wraps any failure from Adapter, checked exceptions included, in a RuntimeException.
	 */
	public static String parser(String sql){
		try {
			return Adapter(sql);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	
	public static MdrillInfo MdrillCheck(String sql){
		// Every pattern below sees the text after this configured replacement, not the caller's
		// original text.
		sql=sql.replaceAll(UniqConfig.INSTANCE().YSQLReplaceMent(), UniqConfig.INSTANCE().YSQLReplaceStr());
		// A YBrocastInNot marker found after the first character skips all other checks and
		// returns the statement flagged to run in Hive.
		if(sql.indexOf(UniqConfig.INSTANCE().YBrocastInNot())>0){
			MdrillInfo ctx = new MdrillInfo();
			ctx.mdrillsql=sql;
			ctx.cmdType="brocastin";
			ctx.isForceHive=true;
			return ctx;
		}
		String b = UniqConfig.INSTANCE().YSQLBegin();
		String e = UniqConfig.INSTANCE().YSQLEnd();
		// The lowercase substring test only avoids compiling the pattern. The pattern itself is
		// case-sensitive, so it needs lowercase show and tables, and matches() requires the marked
		// block to span the whole statement.
		if(sql.toLowerCase().indexOf("show")>=0&&sql.toLowerCase().indexOf("tables")>=0) {
			String regShowTables = spacemaybe+"show"+space+"tables"+all;
			String regshowtables = b+"("+regShowTables+")"+e;
			Pattern patternShow = Pattern.compile(regshowtables,Pattern.DOTALL);
			if(patternShow.matcher(sql).matches()) {
				try {
					final MdrillInfo ctx = new MdrillInfo();
					ctx.cmdType="data";
					ctx.validate=true;
					// columnName and columnType are parallel lists: the nth name pairs with the
					// nth type.
					ctx.columnName.add("tablename");
					ctx.columnName.add("tablesize");
					ctx.columnName.add("tablesizegb");
					ctx.columnName.add("tablepath");
					ctx.columnName.add("schemapath");
					ctx.columnType.add("string");
					ctx.columnType.add("bigint");
					ctx.columnType.add("bigint");
					ctx.columnType.add("string");
					ctx.columnType.add("string");
					// Rows are not computed here; they are filled only when the caller runs
					// mkrows. A failed duSize keeps size 0 for that table, while any other
					// exception ends the loop and keeps the rows already added.
					ctx.mkrows=new Runnable() {
						
						@Override
						public void run() {
							try{
								String[] tables  =ShardStatLoader.getTableNames();
								if(tables!=null&&tables.length>0) {
									FileSystem fs ;
									fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
									for(String table:tables) {
										HashMap<String,String> m = new HashMap<String, String>();
										m.put("tablename", table);
										String path  = IndexPaths.indexPathOf(table);
										Long size = 0L ;
										try {
											size =  HadoopUtil.duSize(fs, new Path(path));
										}catch(Throwable err) {
											LOG.error("duSize "+path, err);
										}
										m.put("tablesize", String.valueOf(size));
										// Whole gigabytes by integer division, e.g. 3,500,000,000
										// bytes gives 3.
										m.put("tablesizegb", String.valueOf(size/1024/1024/1024));
										m.put("tablepath",path);
										m.put("schemapath", SchemaPaths.schemaConfPath(table));
										ctx.rows.add(m);
									}
								}
							}catch(Exception e) {
								LOG.error("show tables",e);
							}
						}
					};
					return ctx;
				}catch(Throwable err) {
					LOG.error("show tables",err);
				}
			}
		}
		if(sql.toLowerCase().indexOf("show")>=0&&sql.toLowerCase().indexOf("partions")>=0) {
			String regShowTables = spacemaybe+"show"+space+"partions"+space+"[A-Za-z0-9_]+"+all;
			String regshowtables = b+"("+regShowTables+")"+e;
			Pattern patternShow = Pattern.compile(regshowtables,Pattern.DOTALL);
			Matcher mShow = patternShow.matcher(sql);
			// Each marked show partions block is tried in turn. The inner pattern accepts a block
			// only when the table name is followed by nothing but whitespace. If no block fits,
			// control falls through to the select checks.
			while(mShow.find()) {
				String part = mShow.group(1);
				String regShowPartions = spacemaybe+"show"+space+"partions"+space+"([A-Za-z0-9_]+)"+spacemaybe+"$";
				Pattern PatternShowPartions = Pattern.compile(regShowPartions,Pattern.DOTALL);
				Matcher mshowPartions = PatternShowPartions.matcher(part);
				if(mshowPartions.find()) {
					final String tablename = mshowPartions.group(1);
					final MdrillInfo ctx = new MdrillInfo();
					ctx.cmdType="data";
					ctx.validate=true;
					ctx.columnName.add("pname");
					ctx.columnName.add("pcount");
					ctx.columnName.add("psize");
					ctx.columnName.add("psize_gb");
					ctx.columnName.add("psize_avg");
					ctx.columnName.add("psize_gb_avg");
					ctx.columnName.add("seg_cnt");
					ctx.columnName.add("seg_cnt_avg");
					ctx.columnName.add("partion_path");
					ctx.columnType.add("string");
					ctx.columnType.add("bigint");
					ctx.columnType.add("bigint");
					ctx.columnType.add("bigint");
					ctx.columnType.add("bigint");
					ctx.columnType.add("bigint");
					ctx.columnType.add("bigint");
					ctx.columnType.add("bigint");
					ctx.columnType.add("string");
					ctx.mkrows = new Runnable() {
						
						@Override
						public void run() {
							try {
								// The map keys become partition names; the values are not read.
								LinkedHashMap<String,?> stats= ShardStatLoader.getPartitionStats(tablename);
								if(stats!=null&&stats.size()>0) {
									FileSystem fs ;
									fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
									for(Map.Entry<String, ?> entry:stats.entrySet()) {
										HashMap<String,String> m =new HashMap<String, String>();
										m.put("pname", entry.getKey());
										String path  = IndexPaths.tablePath(tablename,entry.getKey());
										Long size = 0L ;
										Long segcnt = 0L;
										Long pcount = 0L;
										try {
											size = HadoopUtil.duSize(fs, new Path(path));
											// segcnt counts entries named ydb_* one directory
											// level below the partition path. pcount counts the
											// direct children of the partition path.
											FileStatus[] fslist = fs.globStatus(new Path(path,"*/ydb_*"));
											if(fslist!=null) {
												segcnt=(long)fslist.length;
											}
											fslist = fs.globStatus(new Path(path,"*"));
											if(fslist!=null) {
												pcount=(long)fslist.length;
											}
										}catch(Throwable err) {
											LOG.error("duSize "+path, err);
											// Only size is reset here; segcnt and pcount keep
											// whatever was set before the failing call.
											size = 0L;
										}
										
										m.put("psize", String.valueOf(size));
										m.put("psize_gb", String.valueOf(size/1024/1024/1024));
										m.put("seg_cnt", String.valueOf(segcnt));
										m.put("pcount", String.valueOf(pcount));
										// Averages use integer division and are 0 when no children
										// were found. For example, 10 segments over 4 children
										// gives 2, and psize_gb_avg divides the already truncated
										// gigabytes, so 10 over 4 also gives 2.
										if(pcount>0L) {
											m.put("seg_cnt_avg", String.valueOf(segcnt/pcount));
											m.put("psize_avg", String.valueOf(size/pcount));
											m.put("psize_gb_avg", String.valueOf(size/1024/1024/1024/pcount));
										}else {
											m.put("seg_cnt_avg", String.valueOf(0));
											m.put("psize_avg", String.valueOf(0));
											m.put("psize_gb_avg", String.valueOf(0));
										}
										m.put("partion_path", path);
										ctx.rows.add(m);
									}
									
								}
							}catch(Throwable t) {
								LOG.error("show partions ", t);
							}
						}
					};
					return ctx;
				}
			}
		}
		
		// Direct answering is refused when ydb_force_to_spark_mark appears after the first
		// character. It is also refused when the YSQLtoMdrill setting is off and
		// ydb_force_to_mdrill_mark does not appear after the first character.
		if(sql.toLowerCase().indexOf("ydb_force_to_spark_mark")>0
				||!(UniqConfig.INSTANCE().YSQLtoMdrill() 
				||sql.toLowerCase().indexOf("ydb_force_to_mdrill_mark")>0)) {
			LOG.info("mdrillcheck fail  forbid "+String.valueOf(sql));
			return null;
		}
		// A pushdown select needs select, from, a table name and at least one whitespace character
		// after the name, all inside the markers.
		String regSelect=spacemaybe+"select"+space+all+space+"from"+space+"[A-Za-z0-9_]+"+space+all;
		String reg=b+"("+regSelect+")"+e;
		// matches() anchors the pattern, so apart from surrounding whitespace the statement must
		// be one marked block.
		Pattern patternStrict = Pattern.compile(spacemaybe+b+"("+regSelect+")"+e+spacemaybe,Pattern.DOTALL);
		Matcher mstrict = patternStrict.matcher(sql);
		if(!mstrict.matches()) {
			LOG.info("mdrillcheck fail  regfail "+String.valueOf(sql));
			return null;
		}
		
		Pattern pattern = Pattern.compile(reg,Pattern.DOTALL);
		Matcher m = pattern.matcher(sql);
		int index =0;
		String mdrill="";
		// Because all may cross markers, the strict match alone does not rule out two blocks.
		// Counting find() results keeps exactly one block, and mdrill holds its inner text.
		while(m.find()){
			mdrill= m.group(1);
			index++;
		}
		if(index>1||index<=0) {
			LOG.info("mdrillcheck fail  index>1||index<=0 "+String.valueOf(index)+","+sql);
			return null;
		}
		
		// A fresh step counter is shared by the parser and toMdrill; the constructor flag false
		// selects the mdrill path.
		AtomicLong step=new AtomicLong(0);
		AdapterParser parser=new AdapterParser(false,mdrill,step);
		MdrillInfo info = parser.adapter.toMdrill(step);
		// A null result or one with validate false means the statement cannot be answered
		// directly.
		if(info==null||!info.validate){
			LOG.info("mdrillcheck fail "+String.valueOf(info)+","+sql);
			return null;
		}

		LOG.info("mdrillcheck succ "+String.valueOf(info)+","+sql);
		return info;
		
	}

	
	/**
	 * Checks drop, then truncate, then create, and returns at the first statement handled. Select
	 * blocks are rewritten only when none of these returns or throws.
	 */
	private static String Adapter(String sqlsrc) throws Exception {
		String sql=sqlsrc;
		sql=sql.replaceAll(UniqConfig.INSTANCE().YSQLReplaceMent(), UniqConfig.INSTANCE().YSQLReplaceStr());
		AtomicLong step=new AtomicLong(0);
		// Gives each rewritten select block its own id through parserYsql.
		AtomicInteger idx=new AtomicInteger(0);
		{
			String b = UniqConfig.INSTANCE().YSQLBegin();
			String e = UniqConfig.INSTANCE().YSQLEnd();
			{ //drop table 
				if(sql.toLowerCase().indexOf("drop")>=0&&sql.toLowerCase().indexOf("table")>=0) {
					String regCreate = spacemaybe+"drop"+space+"table"+space+"[A-Za-z0-9_]+"+all;
					String regcreate = b+"("+regCreate+")"+e;
					Pattern patternCreate = Pattern.compile(regcreate,Pattern.DOTALL);
					Matcher mDrop = patternCreate.matcher(sql);
					// Only the first marked drop block that fits one of the two forms is run; the
					// method returns right after it.
					while(mDrop.find()) {
						String drop = mDrop.group(1);
						{ // drop table xxx partions xxxx
							String reg = spacemaybe+"drop"+space+"table"+space+"([A-Za-z0-9_]+)"+space+"partions"+space+"(([A-Za-z0-9_,]*))"+all;
							Pattern pattern = Pattern.compile(reg,Pattern.DOTALL);
							Matcher m = pattern.matcher(drop);
							// Partition form: the list may be empty because its character class
							// ends in *. An empty list is replaced by ydb_nothing_delete before
							// deleteTable is called with false.
							while(m.find()) {
								String table =  m.group(1);
								String partions = m.group(2);
								if(partions==null||partions.isEmpty()){
									partions="ydb_nothing_delete";
								}
								try {
									DeleteTableServlet.deleteTable(table, drop,false,partions);
								} catch (InterruptedException e1) {
									// Rewrapped in IOException so that it leaves through the
									// throws clause, and parser then wraps it again.
									throw new IOException(e1);
								}
								
								{
									// After the delete, Hive external table DDL for ydb_create
									// with YDBMapStorageHandler is returned in place of the
									// statement. The statement text is cut by cutForLog1024 and
									// URL-encoded as UTF-8, so quotes in it cannot end the
									// ydb.create.sql property value.
									String create = "CREATE external table  if not exists ydb_create(r array< string>) "+
										 "STORED BY '"+"cn.net.zalsaza.ydb.handle.YDBMapStorageHandler"+"' "+
										 "TBLPROPERTIES(";
									create+="\"ya100.handler.table.name\"=\"ydb_create\",";
									create+="\"ydb.create.sql\"="+"\""+URLEncoder.encode(StringUtils.cutForLog1024(drop),"utf-8")+"\"";
									create+="	) ";
									LOG.info("sql adapter:"+create+"	"+drop);
									return create;
								}
							}
						}
						{ // drop table xxx 
							// Whole-table form: reached only when the partition pattern finds
							// nothing. The $ needs the block to end after the table name and
							// optional whitespace, and deleteTable gets true with no partition
							// list.
							String reg = spacemaybe+"drop"+space+"table"+space+"([A-Za-z0-9_]+)"+spacemaybe+"$";
							Pattern pattern = Pattern.compile(reg,Pattern.DOTALL);
							Matcher m = pattern.matcher(drop);
							while(m.find()) {
								String table =  m.group(1);
								try {
									DeleteTableServlet.deleteTable(table, drop,true,null);
								} catch (InterruptedException e1) {
									throw new IOException(e1);
								}
								{
									String create = "CREATE external table  if not exists ydb_create(r array< string>) "+
										 "STORED BY '"+"cn.net.zalsaza.ydb.handle.YDBMapStorageHandler"+"' "+
										 "TBLPROPERTIES(";
									create+="\"ya100.handler.table.name\"=\"ydb_create\",";
									create+="\"ydb.create.sql\"="+"\""+URLEncoder.encode(StringUtils.cutForLog1024(drop),"utf-8")+"\"";
									create+="	) ";
									LOG.info("sql adapter:"+create+"	"+drop);
									return create;
								}
							}
						}
					}
				}
			}
			{ //truncate table 
				if(sql.toLowerCase().indexOf("truncate")>=0&&sql.toLowerCase().indexOf("table")>=0) {
					String regCreate = spacemaybe+"truncate"+space+"table"+space+"[A-Za-z0-9_]+"+all;
					String regcreate = b+"("+regCreate+")"+e;
					Pattern patternCreate = Pattern.compile(regcreate,Pattern.DOTALL);
					Matcher mDrop = patternCreate.matcher(sql);
					// Same two forms and placeholder DDL as drop, applied to marked truncate
					// blocks.
					while(mDrop.find()) {
						String truncate = mDrop.group(1);
						{ // truncate table xxx partions xxxx
							String reg = spacemaybe+"truncate"+space+"table"+space+"([A-Za-z0-9_]+)"+space+"partions"+space+"(([A-Za-z0-9_,]*))"+all;
							Pattern pattern = Pattern.compile(reg,Pattern.DOTALL);
							Matcher m = pattern.matcher(truncate);
							while(m.find()) {
								String table =  m.group(1);
								String partions = m.group(2);
								if(partions==null||partions.isEmpty()){
									partions="ydb_nothing_delete";
								}
								try {
									DeleteTableServlet.deleteTable(table, truncate,false,partions);
								} catch (InterruptedException e1) {
									throw new IOException(e1);
								}
								
								{
									String create = "CREATE external table  if not exists ydb_create(r array< string>) "+
										 "STORED BY '"+"cn.net.zalsaza.ydb.handle.YDBMapStorageHandler"+"' "+
										 "TBLPROPERTIES(";
									create+="\"ya100.handler.table.name\"=\"ydb_create\",";
									create+="\"ydb.create.sql\"="+"\""+URLEncoder.encode(StringUtils.cutForLog1024(truncate),"utf-8")+"\"";
									create+="	) ";
									LOG.info("sql adapter:"+create+"	"+truncate);
									return create;
								}
							}
						}
						{ // truncate table xxx 
							String reg = spacemaybe+"truncate"+space+"table"+space+"([A-Za-z0-9_]+)"+spacemaybe+"$";
							Pattern pattern = Pattern.compile(reg,Pattern.DOTALL);
							Matcher m = pattern.matcher(truncate);
							while(m.find()) {
								String table =  m.group(1);
								try {
									// Unlike drop, a truncate without partitions passes false with
									// a null partition list.
									DeleteTableServlet.deleteTable(table, truncate,false,null);
								} catch (InterruptedException e1) {
									throw new IOException(e1);
								}
								{
									String create = "CREATE external table  if not exists ydb_create(r array< string>) "+
										 "STORED BY '"+"cn.net.zalsaza.ydb.handle.YDBMapStorageHandler"+"' "+
										 "TBLPROPERTIES(";
									create+="\"ya100.handler.table.name\"=\"ydb_create\",";
									create+="\"ydb.create.sql\"="+"\""+URLEncoder.encode(StringUtils.cutForLog1024(truncate),"utf-8")+"\"";
									create+="	) ";
									LOG.info("sql adapter:"+create+"	"+truncate);
									return create;
								}
							}
						}
					}
				}
			}
			{ // create table 
				// The if not exists form is tried first and rewritten to a plain create table
				// before tryCreateTable is called with false. If tryCreateTable returns false, the
				// message gathered in sb becomes a RuntimeException.
				if(sql.toLowerCase().indexOf("create")>=0&&sql.toLowerCase().indexOf("table")>=0) {
					String regCreate = spacemaybe+"create"+space+"table"+space+
							"if"+space+"not"+space+"exists"+space+"[A-Za-z0-9_]+"+all;
					String regcreate = b+"("+regCreate+")"+e;
					Pattern patternCreate = Pattern.compile(regcreate,Pattern.DOTALL);
					Matcher mcreate = patternCreate.matcher(sql);
					if(mcreate.find()) {
						// sql takes the block content only on this branch, which always returns or
						// throws.
						sql = mcreate.group(1).replaceAll("create"+space+"table"+space+
								"if"+space+"not"+space+"exists"+space,"create table ");
						StringBuffer sb = new StringBuffer();
						if(CreateTableServlet.tryCreateTable(sql,sb,false)) {
							String create = "CREATE external table  if not exists ydb_create(r array< string>) "+
									 "STORED BY '"+"cn.net.zalsaza.ydb.handle.YDBMapStorageHandler"+"' "+
									 "TBLPROPERTIES(";
								create+="\"ya100.handler.table.name\"=\"ydb_create\",";
								create+="\"ydb.create.sql\"="+"\""+URLEncoder.encode(StringUtils.cutForLog1024(sql),"utf-8")+"\"";
								create+="	) ";
								LOG.info("sql adapter:"+create+"	"+sql);
								return create;
						}
						LOG.info("sql adapter:"+sb.toString()+"	"+sql);
						throw new RuntimeException(sb.toString());
					}
					// Reached only when no marked if not exists block is found; here
					// tryCreateTable gets true.
					String regcreatetable = b+"("+spacemaybe+"create"+space+"table"+space+"[A-Za-z0-9_]+"+all+")"+e;
					Pattern patternCreateFull = Pattern.compile(regcreatetable,Pattern.DOTALL);
					Matcher mcreateFull = patternCreateFull.matcher(sql);
					if(mcreateFull.find()) {
						String create =  mcreateFull.group(1);
						StringBuffer sb = new StringBuffer();
						if(CreateTableServlet.tryCreateTable(create,sb,true)) {
							String tb = new StringBuilder()
								 .append("CREATE external table  if not exists ydb_create(r array< string>) ")
								 .append("STORED BY '").append("cn.net.zalsaza.ydb.handle.YDBMapStorageHandler").append("' ").append("TBLPROPERTIES(").toString();
								tb+="\"ya100.handler.table.name\"=\"ydb_create\",";
								tb+="\"ydb.create.sql\"="+"\""+URLEncoder.encode(StringUtils.cutForLog1024(create),"utf-8")+"\"";
								tb+="	) ";
								LOG.info("sql adapter:"+tb+"	"+create);
							return tb;
						}
						LOG.info("sql adapter:"+sb.toString()+"	"+create);
						throw new RuntimeException(sb.toString());
					}
				}
			}
			
			// every pushdown select block is replaced by the translated ysql as a sub query
			String regSelect=spacemaybe+"select"+space+all+space+"from"+space+"[A-Za-z0-9_]+"+space+all;
			String reg=b+"("+regSelect+")"+e;
			StringBuffer sb=new StringBuffer();
			Pattern pattern = Pattern.compile(reg,Pattern.DOTALL);
			Matcher m = pattern.matcher(sql);
			int index =0;
			while(m.find()){
				String g= m.group(1);
				String ysql = parserYsql(g,idx,step);
				// The whole match, markers included, is replaced. N counts from 0, so two blocks
				// get the aliases ydb_adapter_pushdown_0_tmp and ydb_adapter_pushdown_1_tmp, and
				// text between the blocks is copied unchanged.
				ysql="select * from ("+ysql+") ydb_adapter_pushdown_"+(index++)+"_tmp ";
				// appendReplacement treats '$' and '\' in the replacement as group references and
				// escapes, so the translated ysql is passed through Matcher.quoteReplacement to keep
				// either character literal.
				m.appendReplacement(sb, Matcher.quoteReplacement(ysql));
			}
			// Copies the text after the last block. With no block at all, the normalized statement
			// comes back unchanged.
			m.appendTail(sb);
			return sb.toString();
			}
		}
}
