package cn.net.zalsaza.ydb.handle.map;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StandardListObjectInspector;

/**
 * Base of the array inspectors of YDBMapSerde: reads a row array (Object[], as YdbRecordReader puts
 * it in every column) and turns each element into the element type; null elements stay null.
 */
abstract class YdbArrayObjectInspector extends StandardListObjectInspector {

	YdbArrayObjectInspector(ObjectInspector elementInspector) {
		super(elementInspector);
	}

	/**
	 * convert is never given null, because both callers check for null first.
	 */
	abstract Object convert(Object element);

	@Override
	public Object getListElement(Object data, int index) {
		// The element is converted on every access; nothing is cached between calls.
		Object element = super.getListElement(data, index);
		return element == null ? null : convert(element);
	}

	@Override
	public List<?> getList(Object data) {
		// Null data gives null. Otherwise a new converted list is built on each call, so changes
		// to it do not reach the row array.
		List<?> raw = super.getList(data);
		if (raw == null) {
			return null;
		}
		List<Object> list = new ArrayList<Object>(raw.size());
		for (Object element : raw) {
			list.add(element == null ? null : convert(element));
		}
		return list;
	}
}
