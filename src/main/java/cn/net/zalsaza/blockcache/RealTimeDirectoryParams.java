/*
 * Holds the schema and the free-text description of one real-time directory; describe appends the
 * description to a new buffer, so a null description comes out as the text "null".
 */
package cn.net.zalsaza.blockcache;

import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDirectoryParams {
	static public Logger logger = LoggerFactory
			.getLogger("RealTimeDirectoryParams");
	public IndexSchema schema = null;
	public String description;
	public void setSchema(IndexSchema schema) {
		this.schema = schema;			
	}			

	public String describe() {
		StringBuffer sb = new StringBuffer();
		sb.append(description);
		return sb.toString();
	}
}
