package cn.net.zalsaza.ydb.handle.more;

import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.hive.ql.io.HiveOutputFormat;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.Progressable;
import org.apache.log4j.Logger;

@SuppressWarnings("rawtypes")
public class YdbMoreTextOutputFormat<K extends WritableComparable, V extends Writable> extends
		TextOutputFormat<K, V> implements HiveOutputFormat<K, V> {

	static Logger LOG = Logger.getLogger("YdbMoreTextOutputFormat");
	public static String CALL_BACK_URL_KEY = "ydb.output.more.callbak";
	public static String CALL_BACK_BATCH = "ydb.output.more.batch.rows";
	public static String CALL_BACK_INTERVEL = "ydb.output.more.intervel";
	public static String CALL_BACK_BATCHBYTES = "ydb.output.more.batch.bytes";
	public static String CALL_BACK_LOCK_NAME = "ydb.output.more.lockname";

	public FileSinkOperator.RecordWriter getHiveRecordWriter(JobConf jc, Path outPath,
			Class<? extends Writable> valueClass, boolean isCompressed, Properties tableProperties,
			Progressable progress) throws IOException {
		int rowSeparator;
		String rowSeparatorString = tableProperties.getProperty("line.delim", "\n");
		try {
			rowSeparator = Byte.parseByte(rowSeparatorString);
		} catch (NumberFormatException e) {
			rowSeparator = rowSeparatorString.charAt(0);
		}
	
		return new YdbMoreTextOutputFormat$YDBWriter(jc,outPath, progress, rowSeparator);
	}

	@Override
	public RecordWriter<K, V> getRecordWriter(FileSystem ignored, JobConf job, String name,Progressable progress)
			throws IOException {
		return new YdbMoreTextOutputFormat$IgnoreKeyWriter<K, V>( super.getRecordWriter(ignored, job, name, progress));
	}

	public static String getTaskIdByPath(String dest) {
		Path p0 = new Path(dest);
		while (p0 != null) {
			String path1 = p0.getName();
			String taskid = getTaskId(new String[] { path1 });
			if (taskid != null) {
				return taskid;
			}
			p0 = p0.getParent();
		}
		return null;
	}

	public static String getTaskId(String[] dirs) {
		String ret = getTaskIdwithzeroEmpey(dirs);
		if(ret == null){
			return null;
		}else if(ret.isEmpty()){
			return "0";
		}else{
			return ret;
		}
	}

	private static Pattern PART_PATTERN = Pattern.compile("part[-_]*.*[-_](\\d*)");
	
	private static Pattern TASK_PATTERN = Pattern.compile("task_\\d+_\\d+_[^_]*_(\\d*)");
	
	private static Pattern ATTEMPT_PATTERN = Pattern.compile("attempt_\\d+_\\d+[-_]*.*[-_](\\d*)_\\d*");
		
	private static String getTaskIdwithzeroEmpey(String[] dirs) {
		for(String str:dirs){
		Matcher m = PART_PATTERN.matcher(String.valueOf(str));
		if (m.find()) {
			return m.group(1).trim().replaceAll("^0*", "");
		}

		Matcher m1 = TASK_PATTERN.matcher(String.valueOf(str));
		if (m1.find()) {
			return m1.group(1).trim().replaceAll("^0*", "");
		}
		
		Matcher m2 = ATTEMPT_PATTERN.matcher(String.valueOf(str));
		if (m2.find()) {
			return m2.group(1).trim().replaceAll("^0*", "");
		}
		}
		return null;
	}
}
