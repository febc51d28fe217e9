/*
 * Static helpers: a host identity string, parsing of long arrays, bounded top-K insertion into a
 * priority queue and an in-place quicksort over TermNum rows.
 */
package cn.net.zalsaza.blockcache;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.PriorityQueue;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchUtils {
	
	public static Logger logger = LoggerFactory.getLogger("SearchUtils");
	private static String address = UUID.randomUUID().toString() ;
	

	static{
		try {
			// Becomes "address,hostname"; a random UUID is used instead if the local host cannot
			// be resolved.
			address = InetAddress.getLocalHost().getHostAddress() + "," + String.valueOf(InetAddress.getLocalHost().getHostName());
		} catch (UnknownHostException e) {
			address = UUID.randomUUID().toString();
		}		
	}
	
	public static String getAddress() {
		return address;
	}
	
	public static long[] parseLongs(String[] strings){
		if(strings == null) return new long[0];
		long[] inds = new long[strings.length];
		for(int i = 0; i < inds.length; i++){
			// A malformed entry throws NumberFormatException; null input returns an empty array.
			inds[i] = Long.parseLong(strings[i]);
		}
		return inds;
	}
	
	public static final void offerTopK(TermCrcValue a, PriorityQueue<TermCrcValue> pq,int offset,TermCrcValueComparator tmc) {
		// Fills the queue up to offset entries; after that the candidate goes in only when
		// compareValues(head, candidate) is positive, and the poll drops whatever heads the queue
		// after insertion.
		if(pq.size() < offset){
			pq.add(a);
		}else{
			int cmp = tmc.compareValues(pq.peek(), a);
			if(cmp > 0){
				pq.add(a);
				pq.poll();
			}
		}
	}
	
	public static void demo(String[] args){
		PriorityQueue<Integer> pq = new PriorityQueue<Integer>(3);
		pq.add(1); 
		pq.add(9); 
		pq.add(8); 
		pq.add(10); 
		pq.add(7); 
		pq.add(12); 
		pq.add(6); 
		pq.add(11); 
		for(int i = 0; i < 100; i++){
			// Natural ordering prints 1, 6, 7, 8, 9, 10, 11, 12, then null for the remaining 92
			// polls.
			Integer x = pq.poll(); 
			System.out.println(x);
		}
	}
	
	public static void quickSortRange(TermNum[] elt, int from, int end, TermNumComparator comparator){
		// Sorts elt[from, end) ascending, pivoting on the first element; smaller items are swapped
		// left of l, equal or larger stay right. e.g. [5,3,8,1] becomes [1,3,5,8] after one pass.
		if(from == end || from == end - 1) return ;
		
		TermNum p = elt[from];
		int l = from + 1;
		for(int i = l; i < end; i++){
			int cmp = comparator.compareNumRows(elt[i], p);
			if(cmp < 0){
				if(l == i){	
					l++;
				}else{
					TermNum tmp = elt[l];
					elt[l] = elt[i];
					elt[i] = tmp;
					l++;
				}
			}
		}
		elt[from] = elt[l - 1];
		elt[l - 1] = p;
		
		if(l - 1 > from) quickSortRange(elt, from, l, comparator);
		if(end -1 > l) quickSortRange(elt, l, end, comparator);
	}

	public static final void offerTopK(TermNum a, PriorityQueue<TermNum> pq,int offset,TermNumComparator tmc) {
		if(pq.size() < offset){
			pq.add(a);
		}else{
			int cmp = tmc.compareNumRows(pq.peek(), a);
			if(cmp > 0){
				pq.add(a);
				pq.poll();
			}
		}

	}

}
