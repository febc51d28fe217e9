/*
 * Runs SQL over the Hive JDBC driver from the command line. start takes the connection string and
 * user from the first two arguments, then reads either a script file (-f or -ff) or inline SQL
 * (-c, or the third argument itself). handleSqlCmd splits the text into sessions of statements
 * held in mSqls, and executeSql runs them, printing headers, rows and timing for each statement.
 * By default each session uses one connection and one Statement; with -ff each statement gets its
 * own connection.
 */
package cn.net.zalsaza.ydb.exec;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class YdbCmd {
	
	public static void main(String args[]){
		YdbCmd ycmd=new YdbCmd();
		try {
			ycmd.start(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Needs at least three arguments, and four with -f, -ff or -c; fewer raise
	 * ArrayIndexOutOfBoundsException. For example, url user -c "select 1" queues one session
	 * holding one statement.
	 */
	public void start(String args[]) throws IOException, ClassNotFoundException, SQLException{
		connstr=args[0];
		connuser=args[1];
		// Reset before parsing so that only -ff turns on one connection per statement.
		singlesession=false;
		if(args[2].trim().equals("-f")){
			parseSqlFile(new File(args[3]));
		}else if(args[2].trim().equals("-ff")){
			singlesession=true;
			parseSqlFile(new File(args[3]));
		}else if(args[2].trim().equals("-c")){
			 handleSqlCmd(args[3]);
		}else{
			 handleSqlCmd(args[2]);
		}
		 if(mSqls.size()>0){
			 executeSql();
		 }
		
	}
	  String connstr;
	  String connuser;
	  boolean singlesession=false;
	/**
	 * Splits the text on --#nextsession#-- into sessions, then on ; into statements, skipping
	 * blank pieces and sessions with no statements. An escaped \; is first swapped for the marker
	 * so it survives the split, then restored as \;. For example, "a;b--#nextsession#--c" gives
	 * [[a, b], [c]].
	 */
	private void handleSqlCmd(String fileText){
		String mark="ydb@split@str@frocmd";
		// The Java string "\\\\;" is the regex \\; which matches a backslash followed by a
		// semicolon.
		for(String sess:fileText.replaceAll("\\\\;", mark).split("--#nextsession#--")){

			if(sess.trim().isEmpty()){
				continue;
			}
			ArrayList<String> sqls=new ArrayList<String>();
			for(String ms:sess.split(";")){
				if(ms.trim().isEmpty()){
					continue;
				}
				sqls.add(ms.replaceAll(mark,"\\\\;"));
			}
			
			if(sqls.size()>0){
			   mSqls.add(sqls);
			}
		}
	}
	
    /**
     * Reads the whole file into memory, with the buffer presized to the file length cast to int.
     */
    private byte[] toByteArray(File file) throws IOException {  

        ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length());  
        BufferedInputStream in = null;  
        try {  
            in = new BufferedInputStream(new FileInputStream(file));  
            int buf_size = 1024;  
            byte[] buffer = new byte[buf_size];  
            int len = 0;  
            while (-1 != (len = in.read(buffer, 0, buf_size))) {  
                bos.write(buffer, 0, len);  
            }  
            return bos.toByteArray();  
        } catch (IOException e) {  
            e.printStackTrace();  
            throw e;  
        } finally {  
            try {  
                if (in != null) {  
                    in.close();  
                }  
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
            bos.close();  
        }  
    }
	/**
	 * Decodes the file as UTF-8 and drops lines that start, after trimming, with -- or #. Lines
	 * starting with --# are kept, so the --#nextsession#-- marker reaches handleSqlCmd.
	 */
	private void parseSqlFile(File f) throws IOException{
		
			String strs=new String(toByteArray(f),"utf-8");
			
			StringBuffer sb=new StringBuffer();
			for(String lit:strs.split("\n")){
				 if(((!lit.trim().startsWith("--"))||
						 lit.trim().startsWith("--#"))
						&& !lit.trim().startsWith("#") 
						 ){
					 sb.append(lit).append("\n");
				 }
			}
			strs=sb.toString();
		handleSqlCmd(strs);
		
	}
	private void executeSql() throws ClassNotFoundException, SQLException {
		if(mSqls.size()==0){
			return;
		}
		Connection con;
		int sessionids=0;
		Class.forName("org.apache.hive.jdbc.HiveDriver");
		for(ArrayList<String> sqls:mSqls){
			sessionids++;
			// Default mode runs a session's statements in order on one Statement, so settings made
			// by earlier statements can affect later ones.
			if(!singlesession ){
				 con= DriverManager.getConnection(connstr, connuser, "");
			
			
				Statement stmt = con.createStatement();
				int sqlids=0;
				for(String strsql:sqls){
					sqlids++;
					  long timetaken=System.currentTimeMillis();
					
					  System.out.println("-----------------------session [" + +sessionids +"@"+
					   sqlids
							  +"] start-----------------------");
					    System.out.println(strsql);
		        	
		                 // executeQuery is used for every statement, and an exception here leaves
		                 // executeSql, so later statements and sessions do not run.
		                 ResultSet rs =stmt.executeQuery(strsql);
		      
		                 ResultSetMetaData rm=rs.getMetaData();
		                 int cc=rm.getColumnCount();
		                 for(int i=1;i<=cc;i++){
		                	  System.out.print(rm.getColumnName(i));
		                	  System.out.print("\t");
		                 }
		                 System.out.println();
      
		                 while(rs.next())   {
		      
		                	 for(int i=1;i<=cc;i++){
		                		 System.out.print(rs.getString(i));
		                		 System.out.print("\t");
		                	 }
		                 System.out.println();
		                 }
		                 rs.close();
		                  System.out.println("-----------------------session [" + +sessionids +"@"+
		                 sqlids+"] [timetaken:"+(System.currentTimeMillis()-timetaken)+"ms"+
								  "] end-----------------------");
		           }
		
				stmt.close();
				con.close();
			}else{
				//different connection
				for(String strsql:sqls){
					  con = DriverManager.getConnection(connstr, connuser, "");
			            Statement stmt = con.createStatement();
			   			  long timetaken=System.currentTimeMillis();
						  System.out.println("-----------------------session [" + +sessionids +
								  "] start-----------------------");
						    System.out.println(strsql);
				        	
				                 ResultSet rs =stmt.executeQuery(strsql);
				      
				                 ResultSetMetaData rm=rs.getMetaData();
				                 int cc=rm.getColumnCount();
				                 for(int i=1;i<=cc;i++){
				                	  System.out.print(rm.getColumnName(i));
				                	  System.out.print("\t\t");
				                 }
				                 System.out.println();
				      
				                 while(rs.next())   {
				      
				                	 for(int i=1;i<=cc;i++){
				                		 System.out.print(rs.getString(i));
				                		 System.out.print("\t\t");
				                	 }
				                 System.out.println();
				                 }
				                 rs.close();
					                stmt.close();
					  		     con.close();
						             System.out.println("-----------------------session [" + +sessionids +
													  "] [timetaken:="+(System.currentTimeMillis()-timetaken)+"ms"+
			                 "] end-----------------------");
				           
				   	
				}
				
				
				
			}
		}

	}
	/**
	 * One list of statements per session, in input order; handleSqlCmd fills it and executeSql
	 * reads it.
	 */
	private List<ArrayList<String>> mSqls=new ArrayList<ArrayList<String>>();
}
