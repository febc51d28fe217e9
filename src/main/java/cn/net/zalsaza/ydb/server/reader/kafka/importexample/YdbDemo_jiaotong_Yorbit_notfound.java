/*
 * Generates synthetic vehicle pass records and writes them as JSON lines to the HDFS file named by
 * args[1]. Each line is one root object holding a table name, a partition value and a "list" array
 * of records. The first loop writes 10 fixed-pattern lines. The second loop writes args[0]/40
 * random lines. At every checkpoint step two vehicles, made once per line, get records with the
 * same KKBH, JKSBBH, JGSJ and JGSK, while the other fields are drawn per record. The stream is
 * closed only after both loops finish.
 */
package cn.net.zalsaza.ydb.server.reader.kafka.importexample;

import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.server.reader.kafka.demo.DemoUtils;
import cn.net.zalsaza.ydb.utils.DateFormatUtils.DateFormat;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Writes generated vehicle pass records for the ydb_oribit table as JSON lines to HDFS.
 */
public class YdbDemo_jiaotong_Yorbit_notfound {
	private final static Log LOG = LogFactory.getLog(YdbDemo_jiaotong_Yorbit_notfound.class.getName());
	
	/**
	 * Only the last factor is long, so 365*24*3600 = 31,536,000 is computed as an int, which fits.
	 * It is then widened and multiplied by 1000, giving 31,536,000,000 ms, which would overflow an
	 * int.
	 */
	static long	yearMillis	= 365 * 24 * 3600 * 1000L;

	
	public static void main(String[] args) throws IOException {

		
		FileSystem hdfs;
		
		// The default filesystem comes from whatever Hadoop configuration is on the classpath.
		hdfs = FileSystem.get(new Configuration());

		
			
			try {
				DemoUtils rand = new DemoUtils();
				
				// Reading args[1] throws when fewer than two arguments are given, and the catch
				// below rethrows it, so nothing is written.
				Path out = new Path(args[1]);
				
				// Creates the parent directory before the file is opened for writing.
				hdfs.mkdirs(out.getParent());
				FSDataOutputStream writer = hdfs.create(out);
				
				// Integer division gives 100/10 = 10, then 10/4 = 2 lines for the second loop by
				// default.
				int times = 100/10/4;
				if (args.length > 0) {
					int lineCounts = Integer.parseInt(args[0]);
					// For example, args[0] = 1000 gives 1000/10/4 = 25 random lines; any value
					// below 40 gives 0, so only the 10 fixed lines are written.
					times = lineCounts/10/4;
				}
				// Each fixed line has 9 checkpoints times 2 vehicles, which makes 18 records.
				for(int i=0;i<10;i++){
					JSONObject objRoot = new JSONObject();
					objRoot.put("tablename", "ydb_oribit");
					objRoot.put("ydbpartion", "20160619");
					
					JSONArray datas = new JSONArray();
					
					
					// The base instant is a random point within the last 365 days.
					long time = (long) (System.currentTimeMillis() - Math.random() * yearMillis);

					String hphm1 = rand.getPlateNo();
					String clxxbh1 =  rand.phone();
					
					String hphm2 = rand.getPlateNo();
					String clxxbh2 =  rand.phone();
					
					for (int des = 0; des < 9; des++) {
						// KKBH depends only on the line and the step, so it is unique across the
						// fixed lines: i = 2, des = 4 gives 30,000,004, and the largest, i = 9 and
						// des = 8, gives 100,000,008, which still fits an int.
						int  kkbh = 10000000*(i+1)+des;
						
						int  jksbbh = DemoUtils.rInt(1000000);
						
						// JGSJ and JGSK are constant strings that ignore time; des = 3 gives
						// "201604290103".
						String jgsj = "20160429010"+des;
						String jgsk = "2016042901";
						
	
						
						
						{
							JSONObject objExt = new JSONObject();
	
							objExt.put("HPHM", hphm1);
							objExt.put("CLXXBH", clxxbh1);
							objExt.put("KKBH", kkbh);
							objExt.put("JKSBBH", jksbbh);
							objExt.put("JGSJ", jgsj);
							objExt.put("JGSK", jgsk);
							
							objExt.put("XSFX", rand.direction());
		
							objExt.put("CDBH", DemoUtils.rInt(8));
							objExt.put("HPYS", DemoUtils.rInt(8));
							objExt.put("ZPSL", DemoUtils.rInt(8));
							objExt.put("CLSD", DemoUtils.rInt(120));
							objExt.put("XSZT", DemoUtils.rInt(16));
							
							objExt.put("CLPP1", DemoUtils.rInt(32));
							objExt.put("CLPP2", DemoUtils.rInt(32));
		
							objExt.put("CWKC", DemoUtils.rInt(32));
		
							objExt.put("CSYS", DemoUtils.rInt(32));
		
							objExt.put("YSSQ", DemoUtils.rInt(32));
		
							objExt.put("CLLX", DemoUtils.rInt(32));
		
							objExt.put("HPZL", DemoUtils.rInt(32));
		
							objExt.put("CLBJ", DemoUtils.rInt(32));

							objExt.put("LON", 90*Math.random());
							objExt.put("LAT", 90*Math.random());
							
							// Date takes milliseconds, so this offset is at most 3600*9 = 32,400
							// ms, about 32 seconds before the base instant.
							long offset = (long) (Math.random() * 1 * 3600 * 9);
							
							// CRSJ and SJCZSJ always carry the same minute-precision string.
							String crsj = DateFormat.get_yyyyMMddHHmm().format(new Date(time - offset));
							
							objExt.put("CRSJ", crsj);
	
							objExt.put("SJCZSJ", crsj);
							
							datas.put(objExt);
						}
						
						{

							// The second vehicle's record is built the same way. Its LON/LAT are
							// set after CRSJ, which does not matter because JSON object keys are
							// unordered.
							JSONObject objExt = new JSONObject();
	
							objExt.put("HPHM", hphm2);
							objExt.put("CLXXBH", clxxbh2);
							objExt.put("KKBH", kkbh);
							objExt.put("JKSBBH", jksbbh);
							objExt.put("JGSJ", jgsj);
							objExt.put("JGSK", jgsk);
							
							objExt.put("XSFX", rand.direction());
		
							objExt.put("CDBH", DemoUtils.rInt(8));
							objExt.put("HPYS", DemoUtils.rInt(8));
							objExt.put("ZPSL", DemoUtils.rInt(8));
							objExt.put("CLSD", DemoUtils.rInt(120));
							objExt.put("XSZT", DemoUtils.rInt(16));
							
							objExt.put("CLPP1", DemoUtils.rInt(32));
							objExt.put("CLPP2", DemoUtils.rInt(32));
		
							objExt.put("CWKC", DemoUtils.rInt(32));
		
							objExt.put("CSYS", DemoUtils.rInt(32));
		
							objExt.put("YSSQ", DemoUtils.rInt(32));
		
							objExt.put("CLLX", DemoUtils.rInt(32));
		
							objExt.put("HPZL", DemoUtils.rInt(32));
		
							objExt.put("CLBJ", DemoUtils.rInt(32));
		
							long offset =(long) (Math.random() * 1 * 3600 * 9);
							
							String crsj = DateFormat.get_yyyyMMddHHmm().format(new Date(time - offset));
							
							objExt.put("CRSJ", crsj);

							objExt.put("SJCZSJ", crsj);
	
							objExt.put("LON", 90*Math.random());
							objExt.put("LAT", 90*Math.random());
							datas.put(objExt);
						}
						
						

					}
					
					
					
					objRoot.put("list", datas);
					
					// The trailing newline makes each root object one line of the output file.
					String dstr = objRoot.toString() + "\n";
					writer.write(dstr.getBytes("utf-8"));
					
				}
				
				for (int i = 0; i < times; i++) {
					JSONObject objRoot = new JSONObject();
					objRoot.put("tablename", "ydb_oribit");
					objRoot.put("ydbpartion", "20160619");
					
					JSONArray datas = new JSONArray();
					
					// The step count is 4 to 33, so each random line holds 8 to 66 records.
					int counts = 4 + (int) (Math.random() * 30);

					long time = (long) (System.currentTimeMillis() - Math.random() * yearMillis);

					String hphm1 = rand.getPlateNo();
					String clxxbh1 =  rand.phone();
					
					String hphm2 = rand.getPlateNo();
					String clxxbh2 =  rand.phone();
					
					for (int des = 0; des < counts; des++) {
						// KKBH here comes from DemoUtils.rInt rather than from the loop indexes.
						int  kkbh = DemoUtils.rInt(100000);
						
						int  jksbbh = DemoUtils.rInt(1000000);
						
						// The offset is at most 1000*3600*24 = 86,400,000 ms, one day. JGSJ and
						// JGSK format the same instant at minute and hour precision.
						long offset =(long) (Math.random() * 1000 * 3600 * 24);

						
						String jgsj = DateFormat.get_yyyyMMddHHmm().format(new Date(time - offset));
						String jgsk = DateFormat.get_yyyyMMddHH().format(new Date(time - offset));
						
	
						
						{
							JSONObject objExt = new JSONObject();
	
							objExt.put("HPHM", hphm1);
							objExt.put("CLXXBH", clxxbh1);
							objExt.put("KKBH", kkbh);
							objExt.put("JKSBBH", jksbbh);
							objExt.put("JGSJ", jgsj);
							objExt.put("JGSK", jgsk);
							
							objExt.put("XSFX", rand.direction());
		
							objExt.put("CDBH", DemoUtils.rInt(8));
							objExt.put("HPYS", DemoUtils.rInt(8));
							objExt.put("ZPSL", DemoUtils.rInt(8));
							objExt.put("CLSD", DemoUtils.rInt(120));
							objExt.put("XSZT", DemoUtils.rInt(16));
							
							objExt.put("CLPP1", DemoUtils.rInt(32));
							objExt.put("CLPP2", DemoUtils.rInt(32));
		
							objExt.put("CWKC", DemoUtils.rInt(32));
		
							objExt.put("CSYS", DemoUtils.rInt(32));
		
							objExt.put("YSSQ", DemoUtils.rInt(32));
		
							objExt.put("CLLX", DemoUtils.rInt(32));
		
							objExt.put("HPZL", DemoUtils.rInt(32));
		
							objExt.put("CLBJ", DemoUtils.rInt(32));
		
							// This offset is drawn separately from the step's JGSJ offset and is
							// again at most 32,400 ms. As a result CRSJ can differ from JGSJ.
							long offset2 =(long) (Math.random() * 1 * 3600 * 9);
							
							String crsj = DateFormat.get_yyyyMMddHHmm().format(new Date(time - offset2));
							
							objExt.put("CRSJ", crsj);

							objExt.put("SJCZSJ", crsj);
	
							objExt.put("LON", 90*Math.random());
							objExt.put("LAT", 90*Math.random());
							datas.put(objExt);
						}
						
						{
							
							JSONObject objExt = new JSONObject();
	
							objExt.put("HPHM", hphm2);
							objExt.put("CLXXBH", clxxbh2);
							objExt.put("KKBH", kkbh);
							objExt.put("JKSBBH", jksbbh);
							objExt.put("JGSJ", jgsj);
							objExt.put("JGSK", jgsk);
							
							objExt.put("XSFX", rand.direction());
		
							objExt.put("CDBH", DemoUtils.rInt(8));
							objExt.put("HPYS", DemoUtils.rInt(8));
							objExt.put("ZPSL", DemoUtils.rInt(8));
							objExt.put("CLSD", DemoUtils.rInt(120));
							objExt.put("XSZT", DemoUtils.rInt(16));
							
							objExt.put("CLPP1", DemoUtils.rInt(32));
							objExt.put("CLPP2", DemoUtils.rInt(32));
		
							objExt.put("CWKC", DemoUtils.rInt(32));
		
							objExt.put("CSYS", DemoUtils.rInt(32));
		
							objExt.put("YSSQ", DemoUtils.rInt(32));
		
							objExt.put("CLLX", DemoUtils.rInt(32));
		
							objExt.put("HPZL", DemoUtils.rInt(32));
		
							objExt.put("CLBJ", DemoUtils.rInt(32));
		
							long offset3 =(long) (Math.random() * 1 * 3600 * 9);
							
							String crsj = DateFormat.get_yyyyMMddHHmm().format(new Date(time - offset3));
							
							objExt.put("CRSJ", crsj);

							objExt.put("SJCZSJ", crsj);
	
							objExt.put("LON", 90*Math.random());
							objExt.put("LAT", 90*Math.random());
							datas.put(objExt);
						}
						
						

					}
					
					
					
					objRoot.put("list", datas);
					
					String dstr = objRoot.toString() + "\n";
					writer.write(dstr.getBytes("utf-8"));
					
				}
				
				// The file is closed only on success; both loops must finish before the data is
				// complete.
				writer.close();
				
				int total = 10000;
				
				
			} catch (Throwable t) {
				// Any failure is wrapped in an IOException so that main's throws clause covers it.
				throw new IOException(t);
			}


	}
	
}
