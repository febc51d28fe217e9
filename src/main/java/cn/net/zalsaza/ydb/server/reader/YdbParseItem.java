/*
 * Holds one parsed record: its field map, table name, partion and data size, plus an optional
 * YdbInputDocument. The constructors set the fields, and only doclog has a setter.
 */
package cn.net.zalsaza.ydb.server.reader;

import cn.net.zalsaza.ydb.core.util.YdbInputDocument;

import java.util.HashMap;
import java.util.Map;

public class YdbParseItem {
	String tableName;
	String partion;
	int datasize;
	
	@Override
	public String toString() {
		// When doclog is set, the text starts with a newline and shows its txid and string form in
		// place of the map.
		if (doclog != null){
			return "\nYdbParseItem [tableName=" + tableName + ", partion="
			+ partion + ", datasize=" + datasize + ", doc=" + doclog.getTxid() +","+
			doclog.toString()+ "]";
		}
		
		return "YdbParseItem [tableName=" + tableName + ", partion="
				+ partion + ", datasize=" + datasize + ", doc=" + doc + "]";
	}
	private Map<String, ?> doc = new HashMap<String, Object>();
	
	public YdbParseItem(Map<String, ?> doc, String tableName, int datasize){
		this.doc = doc;
		this.tableName = tableName;
		// This constructor always uses the default partion name.
		this.partion = "ydb_default_partion";
		this.datasize = datasize;
	}
	
	public YdbParseItem(Map<String, ?> doc, String tableName, String partion, int datasize){
		this.doc = doc;
		this.tableName = tableName;
		// A null, empty or blank partion such as "  " falls back to the default name, so this
		// constructor never stores null.
		if (partion == null || partion.trim().isEmpty())
			this.partion = "ydb_default_partion";
		else
			this.partion = partion;
		
		this.datasize = datasize;
	}
	public Map<String, ?> getDoc() {
		return doc;
	}

	public String getTableName() {
		return tableName;
	}
	
	public String getPartion(){
		return partion;
	}

	public int getDatasize() {
		return datasize;
	}

	/**
	 * Stays null until setDoclog is called, and toString checks it to pick its format.
	 */
	YdbInputDocument doclog = null;
	public YdbInputDocument getDoclog() {
		return doclog;
	}
	public void setDoclog(YdbInputDocument doclog) {
		this.doclog = doclog;
	}
	
	
}
