/*
 * Pairs a key with a file size and orders entries by that size. runDemo sorts six sample entries
 * in ascending order and prints them.
 */
package cn.net.zalsaza.blockcache;

import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SortableEntry implements Comparable {
	public static Logger log=LoggerFactory.getLogger("TestSort");
	 public String key;
	
	 /**
	  * The constructor always sets this from a primitive, so compareByFileSize never meets null.
	  */
	 Long fileSize=null;
	 public static void runDemo(String[] args)
	 {
		 ArrayList<SortableEntry> entrys=new ArrayList<SortableEntry>();
		 entrys.add(new SortableEntry("1",10));
		 entrys.add(new SortableEntry("2",2));
		 entrys.add(new SortableEntry("3",3));
		 entrys.add(new SortableEntry("4",1));
		 entrys.add(new SortableEntry("5",6));
		 entrys.add(new SortableEntry("6",4));
		 
		 // Example: sizes 10, 2, 3, 1, 6 and 4 sort to keys 4, 2, 3, 6, 5, 1.
		 Collections.sort(entrys);
		 System.out.println(entrys);
		 
	 }
	 
	 @Override
	public String toString() {
		// The trailing newline makes a printed list show each entry on its own line.
		return "TestSort [key=" + key + ", filesize=" + fileSize + "]\n";
	}
	public SortableEntry(String key,long filesize) {
		super();
		this.key = key;
		this.fileSize = filesize;
	}
	public int compareByFileSize(SortableEntry other) {
		return this.getFileSize().compareTo(other.getFileSize());
	}
	public boolean isTemporary() {
		
		return false;
	}
	
	public Long getFileSize() {
		 
		 return this.fileSize;
	}
	@Override
	public int compareTo(Object o) {
		
		// Casts without checking, so comparing with any other type throws ClassCastException.
		return this.compareByFileSize((SortableEntry)o);
	}
	
	 
}
