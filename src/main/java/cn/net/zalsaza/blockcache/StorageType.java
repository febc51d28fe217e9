/*
 * Names four storage kinds: file, ram, buffer and delete.
 */
package cn.net.zalsaza.blockcache;

public enum StorageType {
		file,
		ram,
		buffer,
		delete;	
	}
