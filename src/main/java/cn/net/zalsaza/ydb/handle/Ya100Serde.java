/*
 * Hive SerDe for tables whose columns are all primitive. initialize parses the column names and
 * types from the table properties. It rejects any non-primitive column and builds a struct
 * inspector with shared custom inspectors for string, tinyint and smallint, plus Hive's Java
 * inspectors for the rest. deserialize exposes a Ya100WriteableObject's column array as a list.
 * serialize converts each field to its Java value, then to a string, and stores it in an array
 * allocated once in initialize. It returns the Ya100WriteableObject that was built around that
 * array. initialize must run before either method.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.blockcache.YdbDocValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde.serdeConstants;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.RegexSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.SerDeStats;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.Writable;

public class Ya100Serde extends AbstractSerDe{
	/**
	 * These static inspectors are shared by every instance of this SerDe and by every column of
	 * the matching type.
	 */
	public static final Ya100StringInspector StringInspector = new Ya100StringInspector();
	public static final Ya100ByteObjectInspector ByteInspector = new Ya100ByteObjectInspector();
	public static final Ya100ShortObjectInspector ShortInspector = new Ya100ShortObjectInspector();
    public static final Log LOG = LogFactory.getLog(RegexSerDe.class.getName());
    
	int numColumns;
    ObjectInspector rowOI;
    List<Object> row;
    List<TypeInfo> columnTypes;
    /**
     * Primitive category of each column in column order, so "string,int" gives [STRING, INT].
     */
    List<PrimitiveCategory> columnCATEGORY;
    /**
     * Allocated once in initialize and overwritten on each serialize call; output was constructed
     * with this array.
     */
    Object[] outputFields;
    Ya100WriteableObject output;
    
	@Override
	public void initialize(Configuration conf, Properties tbl) throws SerDeException {
		// We can get the table definition from tbl.
	        // Read the configuration parameters
	        String columnNameProperty = tbl.getProperty(serdeConstants.LIST_COLUMNS);
	        String columnTypeProperty = tbl.getProperty(serdeConstants.LIST_COLUMN_TYPES);

	        // Parse the configuration parameters
	        List<String> columnNames = Arrays.asList(columnNameProperty.split(","));
	        columnTypes = TypeInfoUtils.getTypeInfosFromTypeString(columnTypeProperty);
	        assert columnNames.size() == columnTypes.size();
	        numColumns = columnNames.size();

	        // All columns have to be primitive.
	        List<ObjectInspector> columnOIs = new ArrayList<ObjectInspector>(
	            columnNames.size());
	        for (int c = 0; c < numColumns; c++) {
	          // A non-primitive column such as array or map throws here, so the later loops may
	          // cast every type to PrimitiveTypeInfo.
	          if (columnTypes.get(c) instanceof PrimitiveTypeInfo) {
	              PrimitiveTypeInfo pti = (PrimitiveTypeInfo) columnTypes.get(c);
	              PrimitiveCategory pc = pti.getPrimitiveCategory();
	              if (PrimitiveCategory.STRING.equals(pc)) {
	            	  columnOIs.add(StringInspector);
	              } else if (PrimitiveCategory.BYTE.equals(pc)) {
	            	  columnOIs.add(ByteInspector);
	              } else if (PrimitiveCategory.SHORT.equals(pc)) {
	            	  columnOIs.add(ShortInspector);
	              } else {
	            	  columnOIs
	                      .add(PrimitiveObjectInspectorFactory.getPrimitiveJavaObjectInspector(
	                         (PrimitiveTypeInfo) columnTypes.get(c)));
	              }
	            }
	          else {
	              throw new SerDeException(getClass().getName() + " doesn't allow column [" + c
	                  + "] named " + columnNames.get(c) + " with type " + columnTypes.get(c));
	            }
	        }
	        
	        List<PrimitiveCategory> schemas = new ArrayList<PrimitiveCategory>(
	            columnNames.size());
	        // This second pass cannot fail its cast, because the first loop already rejected every
	        // non-primitive type.
	        for (int c = 0; c < numColumns; c++) {
	          PrimitiveTypeInfo pti = (PrimitiveTypeInfo) columnTypes.get(c);
	          schemas.add(pti.getPrimitiveCategory());
	        }
	        columnCATEGORY = schemas;
	        
	        rowOI = ObjectInspectorFactory.getStandardStructObjectInspector(columnNames, columnOIs);
	        
	        row = new ArrayList<Object>(numColumns);
	        for (int c = 0; c < numColumns; c++) {
	          row.add(null);
	        }
	        
	        outputFields = new Object[numColumns];
	        output = new Ya100WriteableObject(outputFields);
	}

	@Override
	public ObjectInspector getObjectInspector() throws SerDeException {
		return rowOI;
	}

	@Override
    public Class<? extends Writable> getSerializedClass() {
        return Ya100WriteableObject.class;
    }
	
	public final boolean checkNull(String colValue) {
		// The test for a null marker is left to YdbDocValues.isNullString.
		if(YdbDocValues.isNullString(colValue))return true;
		return false;
	}
	
	@Override
	public Object deserialize(Writable field) throws SerDeException {
		Ya100WriteableObject writable = (Ya100WriteableObject)field;
        // Arrays.asList wraps the column array without copying it, and the struct inspector reads
        // the resulting list by position.
        return Arrays.asList(writable.getCols());
	}

	@Override
	public Writable serialize(Object obj, ObjectInspector objectInspector) throws SerDeException {
		StructObjectInspector soi = (StructObjectInspector) objectInspector;
	    // The incoming inspector must be a struct with at least numColumns fields, each with a
	    // primitive inspector. The loop bound comes from this SerDe, not from the size of the
	    // list.
	    List<? extends StructField> list = soi.getAllStructFieldRefs();
	    for (int i = 0; i < numColumns; i++) {
	      Object field = soi.getStructFieldData(obj, list.get(i));
	      // getPrimitiveJavaObject turns a writable into its Java value, which String.valueOf then
	      // formats: int 42 gives "42", double 1.5 gives "1.5", and a null field stays null rather
	      // than becoming "null".
	      Object value = ((PrimitiveObjectInspector)list.get(i).getFieldObjectInspector()).getPrimitiveJavaObject(field);
	      outputFields[i] = (value == null ? null : String.valueOf(value));
	    }
	    return output;
	}

	@Override
	public SerDeStats getSerDeStats() {
		// No statistics are collected, so callers get null.
		return null;
	}
}
