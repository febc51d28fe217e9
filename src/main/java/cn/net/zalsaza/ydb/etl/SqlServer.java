/*
 * Reads column metadata for one table over JDBC and returns it as rows of strings. Only the ORACLE
 * source type is accepted, and the constructor stores the driver class, URL and credentials. desc
 * opens a fresh connection on each call and asks DatabaseMetaData for the table's columns. It
 * returns a header row of metadata column names, followed by one row per table column.
 */
package cn.net.zalsaza.ydb.etl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class SqlServer {
	private static Logger LOG = Logger.getLogger("SqlServer");

	/**
	 * The sourceType test ignores case, and any other type throws, so construction succeeds only
	 * for ORACLE.
	 */
	SqlServer(String sourceType,String spath,String suser,String spw) throws Exception {

        if ("ORACLE".equalsIgnoreCase(sourceType)) {
        	driver = "oracle.jdbc.driver.OracleDriver";
        	user=suser;
        	password=spw;
        	url=spath;
        	
        } else {
        	throw new Exception("not supprted JDBC type");
        }


	}

	String driver;
	String url;
	String user;
	String password;


	/**
	 * The first element is the header. Each later element holds one value per metadata column,
	 * with null written as the two-character marker \N.
	 */
	public List<String[]> desc(String table){

			List<String[]> schema=new ArrayList<String[]>();
		 try {	
			 Class.forName(driver);
			 Connection con=DriverManager.getConnection(url,user,password);  
			 DatabaseMetaData metadata = con.getMetaData();
			 // The table name is uppercased, and the schema pattern "%" matches any schema, so
			 // same-named tables in several schemas all add rows.
			 ResultSet rs=metadata.getColumns(null,"%", table.toUpperCase(), "%");
			 ResultSetMetaData rm=rs.getMetaData();
			 int cc=rm.getColumnCount();
			 String[] colums=new String[cc]; 	
			 for(int i=1;i<=cc;i++){	
			 colums[i-1]=rm.getColumnName(i);	
			 }
			 LOG.info("desc:"+0+":"+Arrays.toString(colums));	
			 schema.add(colums);	
                while(rs.next())	
                {
                	colums=new String[cc]; 
				 for(int i=1;i<=cc;i++){
					try{
						String value=rs.getString(i);
						colums[i-1]=value==null?"\\N":value;
					 }catch (Throwable t){ 
						 		LOG.info("getString:"+i,t); 
						 		
						 		colums[i-1]="\\N";
					 }	 
				 }

				 LOG.info("desc:"+1+":"+Arrays.toString(colums));		
				 schema.add(colums);	

                }	
                rs.close();
              con.close();
           } catch (Throwable t)	{ 
        	   // Rethrows the original throwable unchanged, so checked SQL errors reach callers
        	   // without being declared or wrapped.
        	   throw SqlServer.<RuntimeException>sneakyThrow(t);	
           }	
		return schema;
		 }

	// rethrows the original throwable unchanged, even if it is checked
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
