/*
 * Repeatedly connects to a HiveServer2 JDBC endpoint, sets three session properties and runs one
 * nested aggregation query, printing its rows and elapsed time. The URL comes from the system
 * property ya100.jdbc.url and falls back to a local default. Each round opens and closes its own
 * connection, so the settings do not carry over between rounds. printAndClose does all the
 * statement work and only prints a failure's stack trace, so a failing query does not stop the
 * loop.
 */
package cn.net.zalsaza.ydb.example.spark;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class Ya100Example {
	public static void main(String args[]) throws ClassNotFoundException,
	SQLException{
		Class.forName("org.apache.hive.jdbc.HiveDriver");
		// Runs up to ten million independent rounds.
		for(int i=0;i<10000000;i++){
			Connection con = DriverManager.getConnection(System.getProperty("ya100.jdbc.url", "jdbc:hive2://127.0.0.1:10000/default"), "hiveuser", "");

			Statement stmt = con.createStatement();

			// With noresult true, these set statements run without reading results or printing
			// timing.
			printAndClose(stmt, "set ya100.spark.filter.spark_ya100=", true);
			printAndClose(stmt, "set ya100.spark.combine.spark_ya100=amtdouble", true);
			printAndClose(stmt, "set ya100.spark.top10000.spark_ya100=", true);
			
			// The innermost level floors Ysum('amtdouble', ya100_pipe) per sex, blood, province
			// and grade. The middle level joins sorted "grade:sum" pairs per province. The outer
			// level joins sorted "province=pairs" strings per sex and blood, and returns at most
			// 100 rows.
			printAndClose(stmt, "select ydb_sex,ydb_blood,CONCAT_WS(';', sort_array(COLLECT_SET(concat(p,'=',s))))  from (" +
					"            select ydb_sex,ydb_blood,ydb_province as p ," +
					"CONCAT_WS(',', sort_array(COLLECT_SET(concat(p,':',s)))) as s from " +
					"        (                  " +
				 	"select ydb_sex,ydb_blood,ydb_province, " +
				 	"ydb_grade as p,floor(Ysum('amtdouble',ya100_pipe)) as s from spark_ya100 " +
				 	"where dt='3000w'  " +
				 	"group by ydb_sex,ydb_blood,ydb_province, ydb_grade" +
				 	"        ) tmp" +
				 	"        group by ydb_sex,ydb_blood,ydb_province order by ydb_sex,ydb_blood,ydb_province " +
				 	") tmp2 group by ydb_sex,ydb_blood  order by ydb_sex,ydb_blood   limit 100 ", false);
			con.close();
			
		}

	}
	  /**
	   * When noresult is false, prints a header of column names and then each row, with cells
	   * separated by double tabs. Only the result set is closed here; the caller closes the
	   * connection.
	   */
	  public static void printAndClose(Statement stmt,String strsql,boolean noresult){
	        long timetaken=System.currentTimeMillis();

	        try {
	        	if(noresult){
	        
	        		stmt.execute(strsql);
	        		return;
	        	}
	        	
	        	
	        	 ResultSet rs =stmt.executeQuery(strsql);
	        	  ResultSetMetaData rm=rs.getMetaData();
	              int cc=rm.getColumnCount();
	              for(int i=1;i<=cc;i++){
	            	  System.out.print(rm.getColumnName(i));
	            	  System.out.print("\t\t");
	              }
	              System.out.println();
	                 while(rs.next())  {
	      
	                	 for(int i=1;i<=cc;i++){
	                		 System.out.print(rs.getString(i));
	                		 System.out.print("\t\t");
	                	 }
		                 System.out.println();
	                	 
		              
	                 }
	                 rs.close();

	                 
	           } catch (Throwable t)	{
	        	   t.printStackTrace();
	           } finally {
	        	   // The time covers execution plus printing, and it is printed only for queries.
	        	   long tims=(System.currentTimeMillis()-timetaken);
	        	   
	        	   if(!noresult)
	        	   System.out.println("timetaken:"+tims+",strsql:"+strsql);
	        	   
	           }
	  }
}
