package org.apache.solr.schema;

import java.util.Map;

/**
 * Base class for primitive FieldTypes such as those that represent a single 
 * indexed value per document (ie: no tokenizing or multiple terms)
 * 
 *
 */
public abstract class PrimitiveFieldType extends FieldType {
  @Override
  protected void init(IndexSchema schema, Map<String,String> args) {
    super.init(schema, args);
    
    // for schema versions above 1.4, set property 0x10 unless it was explicitly turned off
    if (schema.getVersion() > 1.4f && 0 == (falseProperties & 0x10)) {
      properties |= 0x10;
    }
  }
}
