/*
 * Copies a text file's lines into a caller-supplied StringBuffer, once for dynamicField.txt and
 * once for fieldType.txt. Each method tries the lib directory under the given solr home first and
 * falls back to the process working directory only when that file does not exist. Both read the
 * file as UTF-8 and swallow any exception.
 */
package cn.net.zalsaza.blockcache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ConfigFileLoader {
	/**
	 * Appends every line followed by \r\n, because readLine strips the original terminators; a
	 * three-line file with any line endings yields three CRLF-terminated lines, the last included.
	 * If neither candidate file exists, result is left unchanged.
	 */
	public static void loadDynamicFieldFile(String solrhome,StringBuffer result)
	{
		File file=null;
		FileInputStream in=null;
		try
		{
			file =new File(solrhome+"/lib/dynamicField.txt");
			if(file.exists())
			{
				in=new FileInputStream(file);

			   BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));
			   String line = null;
			   while ((line = br.readLine()) != null)
			   {
				   result.append(line).append("\r\n");
			   }
			   br.close();
			   in.close();
			}
			else
			{
				// A relative path, so it resolves against the JVM's working directory rather than
				// solrhome.
				file =new File("./dynamicField.txt");
				if(file.exists())
				{
					in=new FileInputStream(file);

				   BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));
				   String line = null;

				   while ((line = br.readLine()) != null)
				   {
					   result.append(line).append("\r\n");
				   }
				   br.close();
				   in.close();
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}
	/**
	 * Same lookup order and CRLF rewriting as loadDynamicFieldFile, applied to fieldType.txt; an
	 * error part way through leaves the lines already appended in result.
	 */
	public static void loadFieldTypeFile(String solrhome,StringBuffer result)
	{
		File file=null;
		FileInputStream in=null;
		try
		{
			file =new File(solrhome+"/lib/fieldType.txt");
			if(file.exists())
			{
				in=new FileInputStream(file);

			   BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));
			   String line = null;
			   while ((line = br.readLine()) != null)
			   {
				   result.append(line).append("\r\n");
			   }
			   br.close();
			   in.close();
			}
			else
			{
				file =new File("./fieldType.txt");
				if(file.exists())
				{
					in=new FileInputStream(file);

				   BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));
				   String line = null;
				   while ((line = br.readLine()) != null)
				   {
					   result.append(line).append("\r\n");
				   }
				   br.close();
				   in.close();
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}

}
