/*
 * Mutable holder for one Solr SchemaField, reached through its package-visible field member.
 */
package cn.net.zalsaza.blockcache;

import org.apache.solr.schema.SchemaField;

public class FieldHolder
{
	SchemaField field;

	public FieldHolder(SchemaField field)
	{
		this.field = field;
	}
}
