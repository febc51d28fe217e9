/*
 * Reads Hive tables whose columns are primitives or single-level arrays. It cannot write them.
 * initialize parses the column names and types from the table properties. It builds one struct
 * inspector that pairs each column, by position, with a shared inspector: custom ones for string,
 * tinyint and smallint, Hive's Java inspectors for other primitives, and array inspectors for
 * lists of string, int, bigint, float or double. deserialize exposes the column array of a
 * Ya100WriteableObject as a list, and that inspector reads the list. initialize must run before
 * getObjectInspector returns anything but null.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.handle.map.YdbArrayDoubleObjectInspector;
import cn.net.zalsaza.ydb.handle.map.YdbArrayFloatObjectInspector;
import cn.net.zalsaza.ydb.handle.map.YdbArrayIntegerObjectInspector;
import cn.net.zalsaza.ydb.handle.map.YdbArrayLongObjectInspector;
import cn.net.zalsaza.ydb.handle.map.YdbArrayStringObjectInspector;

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
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.ListTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.Writable;

public class YDBMapSerde extends AbstractSerDe {
	/**
	 * Log entries appear under the RegexSerDe class name, not under this class.
	 */
	public static final Log LOG = LogFactory.getLog(RegexSerDe.class.getName());
    /**
     * Every column of a matching type, in every instance of this SerDe, reuses the same static
     * inspector object.
     */
    public static final YdbArrayStringObjectInspector mapString = new YdbArrayStringObjectInspector();
    public static final YdbArrayIntegerObjectInspector mapInt = new YdbArrayIntegerObjectInspector();
    public static final YdbArrayLongObjectInspector mapLong = new YdbArrayLongObjectInspector();
    public static final YdbArrayDoubleObjectInspector mapDouble = new YdbArrayDoubleObjectInspector();
    public static final YdbArrayFloatObjectInspector mapFloat = new YdbArrayFloatObjectInspector();
    public static final Ya100StringInspector StringInspector = new Ya100StringInspector();
    public static final Ya100ByteObjectInspector ByteInspector = new Ya100ByteObjectInspector();
    public static final Ya100ShortObjectInspector ShortInspector = new Ya100ShortObjectInspector();
    
    int numColumns;
    ObjectInspector rowOI;
    List<Object> row;
    List<TypeInfo> columnTypes;
    
    @Override
	public void initialize(Configuration conf, Properties tbl) throws SerDeException {
		// We can get the table definition from tbl.
	    // Read the configuration parameters
	    String columnNameProperty = tbl.getProperty(serdeConstants.LIST_COLUMNS);
	    String columnTypeProperty = tbl.getProperty(serdeConstants.LIST_COLUMN_TYPES);

	    // Parse the configuration parameters
	    List<String> columnNames = Arrays.asList(columnNameProperty.split(","));
	    columnTypes = TypeInfoUtils.getTypeInfosFromTypeString(columnTypeProperty);
	    // The assert is checked only when the JVM runs with assertions enabled, and the loop count
	    // follows the number of names.
	    assert columnNames.size() == columnTypes.size(); 
	    numColumns = columnNames.size();
	    
	    List<ObjectInspector> columnOIs = new ArrayList<ObjectInspector>(
	        columnNames.size());
	    for (int c = 0; c < numColumns; c++) {
	      TypeInfo ti = columnTypes.get(c);
	      // primitive type
	      if (ti instanceof PrimitiveTypeInfo) {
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
	              .add(PrimitiveObjectInspectorFactory.getPrimitiveJavaObjectInspector(pti));
	        }
	        continue;
	      }
	      // list type
	      if (!(ti instanceof ListTypeInfo)) {
	        throw new SerDeException(getClass().getName()
	            + " doesn't allow column [" + c + "] named "
	            + columnNames.get(c) + " with type " + columnTypes.get(c) + "," + ti.getClass().getName());
	      }
	      // The element type is cast straight to PrimitiveTypeInfo, so only one level of list is
	      // accepted.
	      PrimitiveTypeInfo pti = (PrimitiveTypeInfo)((ListTypeInfo) columnTypes.get(c)).getListElementTypeInfo();
	      // For example, array<bigint> has category LONG and gets mapLong, while array<boolean>
	      // reaches the default branch and throws.
	      switch (pti.getPrimitiveCategory()) {
	      case STRING: columnOIs.add(mapString);break;
	      case INT: columnOIs.add(mapInt);break;
	      case LONG: columnOIs.add(mapLong);break;
	      case FLOAT: columnOIs.add(mapFloat);break;
	      case DOUBLE: columnOIs.add(mapDouble);break;
	      default: throw new SerDeException("Unsupported type " + columnTypes.get(c));
	      }
	    }
	    // Names and inspectors were added in the same order, so field i of this struct reads
	    // element i of the list that deserialize returns.
	    rowOI = ObjectInspectorFactory.getStandardStructObjectInspector(columnNames, columnOIs);
	        
	    row = new ArrayList<Object>(numColumns);
	    for (int i = 0; i < numColumns; i++) {
	      row.add(null);
	    }
	}
	
	@Override
    public ObjectInspector getObjectInspector() {
        return rowOI;
   }
	
	@Override
    public Class<? extends Writable> getSerializedClass() {
        return Ya100WriteableObject.class;
   }

	@Override
    public Object deserialize(Writable blob) {
    	Ya100WriteableObject obj = (Ya100WriteableObject)blob;
        // Arrays.asList wraps the column array without copying it, giving a fixed-size list that
        // the struct inspector reads by position.
        return Arrays.asList(obj.getCols());
   }

	@Override
    public Writable serialize(Object obj, ObjectInspector oi) throws SerDeException {
		// Writing is not supported; every call throws.
		throw new SerDeException("not support");
   }

	@Override
	public SerDeStats getSerDeStats() {
		return null;
	}

}
