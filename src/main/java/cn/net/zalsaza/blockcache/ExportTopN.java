/*
 * Writes one reader's DocSet as delimited rows through a LazyWriter and returns a map with the
 * DocSet size under "count" and an empty "list". When the sort can be done in the segment, rows
 * pass through a bounded priority queue that keeps the best offset+limit. Otherwise documents are
 * written in iteration order up to a limit. The writer's position counter is incremented for each
 * row, so maxlines caps everything written through that writer, not only this call.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import org.json.JSONArray;
import cn.net.zalsaza.ydb.utils.DateFormatUtils.DateFormat;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import com.alipay.bluewhale.core.utils.StormUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.zip.CRC32;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.solr.common.params.FacetParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocSet;

public class ExportTopN {

	static Logger log = Logger.getLogger("ExportTopN");
	
	@SuppressWarnings("unchecked")
	public static  HashMap<String,Object> exportTopN(LazyWriter writer,YdbLeafReader  ydbreader,SolrParams p,IndexSchema ischma,DocSet ds,String host,String ip, long[] caltimearr) {
		try {
			final long begintime=System.currentTimeMillis();
			BlockCacheStats.onStatBits(ds.size());
			// The batch size is the batch parameter, else five times max-groups (which defaults to
			// ShardMaxGroups), then doubled: 1000 groups gives 1000*5*2 = 10000.
			final int maxbatch = p.getInt("ydb.request.groupby.topmaps.batch", p.getInt("ydb.request.groupby.topmaps.maxgroups", UniqConfig.INSTANCE().ShardMaxGroups())*5)*2;

			final String[] fields = p.getParams(FacetParams.FACET_FIELD);

			final String pre = SearchUtils.getAddress();
			final CRC32 crc = new CRC32();
			// The checksum of address, reader index, parent key and root goes into the output file
			// name.
			crc.update(String.valueOf(pre+"@"+ydbreader.index+"@"+ydbreader.parent.getKey()+"@"+ydbreader.root).getBytes());
			final long crcv = crc.getValue();


			final String snull = p.get("ydb.request.nullstr",YdbDocValues.NULL_STRING);
			final String expath = p.get("export.path");
			if(expath==null) {
				throw new IOException("can`t found ydb.export.path");
			}
			final String joinchar = p.get("export.joinchar","\01");
			// 输出条数 最大值的控制
			final long maxlines = p.getLong("export.max.return.docset.size",UniqConfig.INSTANCE().YDB_Export_MAX_ROW());

			log.info("maxlines,"+maxlines+","+UniqConfig.INSTANCE().YDB_Export_MAX_ROW());

			final RecordCount topnrc = new RecordCount();
			topnrc.addCount(ds.size());
			final SortSpec sp = new SortSpec(p,ischma);
			final DocValuesRow dvr = new DocValuesRow(sp.sortFields,ydbreader.parent,ischma,ydbreader, ydbreader.contex.reader(),p);

			final int exportlimitint = p.getInt("ydb.apapter.limit", 1000000000);

			// If the shared position has already reached maxlines, nothing is opened or written,
			// but the count and debug message are still returned.
			if(writer.getPosition().get()<maxlines) {
				// Unless the path is "socket", a file is opened whose name is built from the
				// dashed debug IP, this timestamp, the reader index, the checksum and a random
				// long.
				final String strdate = DateFormat.get_yyyyMMddHHmmss().format(new Date(System.currentTimeMillis()));
				// 结果文件
				if(!expath.equals("socket"))
					writer.open(new Path(expath,Utils.getDebugIp().replace('.','-')+"_"+strdate+"_"+ydbreader.index+"_"+crcv+"_"+StormUtils.uuidLong()));
				final RowFormatter formart = new RowFormatter(fields,ydbreader.contex.reader(),ydbreader,ischma,p);
				int docid=-1;
				if(sp.sortInSegment){
					// The defaults give 0+100 = 100 rows, capped by the adapter limit.
					final int outcount =  Math.min(p.getInt("facet.cross.offset", 0)+p.getInt("facet.cross.limit", 100),exportlimitint);

					// Reversed order puts the row that sorts last at the head, ready for eviction;
					// capacity is at least 1 because PriorityQueue rejects anything smaller.
					final PriorityQueue<TermNum> priorityQueue = new PriorityQueue<TermNum>(Math.max(outcount,1), Collections.reverseOrder(sp.termNumComparator));
					final TermNumComparator cmp = sp.termNumComparator;
					final int ndk = sp.sortFields.length;
					final DocValues2[] dvs = dvr.values;
					final long t1=System.currentTimeMillis();
					final DocIterator it = ds.iterator();
					int addc=0;
					int putc=0;

					final Number[] numt = new Number[ndk];
					int scan = 0;
					// tn wraps numt, which each pass overwrites with the current doc's sort
					// values, so comparing with tn compares with the current doc without a new
					// allocation.
					final TermNum tn = new TermNum(docid,numt);
					Object[] ps;
					while(it.hasNext()) {
						final int doc = it.nextDoc();
						for (int k = 0; k < ndk; k++) {
							Number num = dvs[k].getValueAt(doc);
							numt[k] = num;
						}
						scan++;
						// Once more than maxbatch docs have been scanned, the current doc bypasses
						// the queue and is written and flushed at once, counting toward maxlines,
						// and the scan counter restarts.
						if(scan>maxbatch){
							if(writer.getPosition().incrementAndGet()>maxlines){
								break;
							}
							ps = formart.formatDoc(doc);
							writer.write(ps,joinchar,snull);
							writer.flush();
							scan=0;
							addc++;
							continue;
						}
						if(priorityQueue.size()<outcount){//先累计到队列
							// The values are copied because numt is overwritten on the next doc.
							final Number[] nums= new Number[ndk];
							for(int k=0;k<ndk;k++){
								Number num=numt[k];
								nums[k]=num;
							}
							addc++;
							priorityQueue.add(new TermNum(doc,nums));
							continue;
						}
						TermNum curtn = priorityQueue.peek();
						// If the head sorts after the current doc, the doc is added and the head
						// evicted, so the size stays at outcount; otherwise the doc is counted as
						// skipped.
						if(cmp.compareNumRows(curtn,tn)>0){
							final Number[] nums= new Number[ndk];
							for(int k=0;k<ndk;k++){
								Number num=numt[k];
								nums[k]=num;
							}
							addc++;
							priorityQueue.add(new TermNum(doc,nums));
							priorityQueue.poll();
						}else{
							putc++;
						}
					}
					final long t2  = System.currentTimeMillis();
					// PriorityQueue iteration follows no sorted order, so rows are written in heap
					// order.
					for (final TermNum tem : priorityQueue) {
						// 输出到外部
						if(writer.getPosition().incrementAndGet()>maxlines){
							break;
						}
						ps = formart.formatDoc(tem.docId);
						writer.write(ps,joinchar,snull);
					}
					final long t3 = System.currentTimeMillis();
					log.info("exportTopN top 10000:res:"+priorityQueue.size()+",limit_offset:"+outcount+",skipcnt:"+putc+",addcnt:"+addc+",baseDocs:"+ds.size()+","+(t3-t2)+"@"+(t2-t1));
				}else{
					final DocIterator it = ds.iterator();
					final long t1=System.currentTimeMillis();
					// Unsorted export stops at the smaller of maxlines and the adapter limit.
					final long exportlimit = Math.min(maxlines, exportlimitint);
					while(it.hasNext()) {
						if(writer.getPosition().incrementAndGet()>exportlimit){
							break;
						}
						final int doc = it.nextDoc();
						final Object[] ps = formart.formatDoc(doc);
						writer.write(ps,joinchar,snull);
					}
					final long t2=System.currentTimeMillis();
					log.info("exportTopN all:res:,baseDocs:"+ds.size()+","+(t2-t1));
				}
			}
			final long endtime=System.currentTimeMillis();
			// The long form, with ip and the caller's timings, is used only when more than 5000 ms
			// have passed since caltimearr[0].
			if(caltimearr!=null && caltimearr.length>0 && endtime-caltimearr[0]>5000) {
				topnrc.addDebugMessage("notice:"+host+"@"+topnrc.getCount()+"@"+(endtime - begintime)+"@"+ip+"@"+new JSONArray(Arrays.asList(caltimearr)).toString());
			}else
				topnrc.addDebugMessage(host+"@"+topnrc.getCount()+"@"+(endtime - begintime));
			final HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("count",topnrc.toArray());
			hm.put("list", new Object[0]);
			return hm;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// rethrows the original exception unchanged, checked or not
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
		throw (T) e;
	}
}
