/*
 * Wraps an array of numbers as a hash-map key compared by content, plus a timing loop that builds
 * and hashes such keys.
 */
package cn.net.zalsaza.blockcache;

import java.util.Arrays;
import java.util.HashMap;

public final class DocKey {
    public final Number[] numbers;

    /**
     * Times creating and hashing 100,000,000 two-number keys (bb 0 to 999,999, b 0 to 99) and
     * prints milliseconds and counters.
     */
    public static void benchmarkHash(String[] fields) {
		long t = System.currentTimeMillis();
		HashMap<DocKey, GroupStat> m = new HashMap<DocKey, GroupStat>();
		int i = 0;
		for (int bb = 0; bb < 1000000; bb++){
			for (int b = 0; b < 100; b++){
				for (int c = 0; c < 1; c++){
					for (int d = 0; d < 1; d++){
						DocKey k = new DocKey(new Number[]{bb, b,});
						i++;
						k.hashCode();
					}
				}
			}
		}
		
		t = System.currentTimeMillis() - t;
		System.out.println(t);
		System.out.println(m.size() + "," + i + "," + (i-m.size())*100d/i);
	}
    
    @Override
	public int hashCode() {
		// The content hash is reduced mod 1,000,000,000 before the absolute value, so results lie
		// in 0..999,999,999.
		return Math.abs((Arrays.hashCode(numbers))%1000000000);
	}

	@Override
	public boolean equals(Object obj) {
		DocKey other = (DocKey) obj;
		if (!Arrays.equals(numbers, other.numbers)){
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "GroupbyTmList [list=" + Arrays.toString(numbers)
				+ "]";
	}

	public DocKey(Number[] numbers) {
    	this.numbers = numbers; 
    }
    
    /**
     * The constructor keeps the caller's array, while this copies it, so later edits to the source
     * leave the key's hash unchanged.
     */
    public static DocKey of(Number[] numbers){
    	return new DocKey(Arrays.copyOf(numbers, numbers.length));
    }
}
