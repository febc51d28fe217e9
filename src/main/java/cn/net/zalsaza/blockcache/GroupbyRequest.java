package cn.net.zalsaza.blockcache;

import java.util.HashMap;

import org.apache.solr.common.params.FacetParams;
import org.apache.solr.common.params.SolrParams;

public class GroupbyRequest {
  final String nullString;
  final DocValuesRow crossFields;
  final SolrParams params;
  final String[] facetFields;
  final String[] crossFieldNames;
  final String joinChar;
  final String[] columnNames;
  final AggregateSpec[] columns;

  public GroupbyRequest(SolrParams params, DocValuesRow crossFields) {
    this.params = params;
    this.facetFields = params.getParams(FacetParams.FACET_FIELD);
    this.crossFieldNames = params.getParams("facet.cross.fl");
    this.joinChar = params.get("export.joinchar", "\u0001");
    this.columnNames = params.getParams("ydb.parser.colsrawnames");
    this.crossFields = crossFields;
    this.nullString = params.get("ydb.request.nullstr",
        YdbDocValues.NULL_STRING);

    HashMap<String, Integer> mapFacetFields = new HashMap();
    HashMap<String, Integer> mapCrossFields = new HashMap();
    for (int i = 0; i < this.facetFields.length; i++) {
      mapFacetFields.put(this.facetFields[i], Integer.valueOf(i));
    }
    for (int i = 0; i < this.crossFieldNames.length; i++) {
      mapCrossFields.put(this.crossFieldNames[i], Integer.valueOf(i));
    }
    this.columns = new AggregateSpec[this.columnNames.length];
    int index = 0;
    for (String columnName : this.columnNames) {
      if (columnName.startsWith("count(")) {
        String column = columnName.substring(6, columnName.length() - 1);
        if ((column.equals("*")) || (column.equals(SqlQueryParser.countAllPlaceholder))) {
          this.columns[index] = new AggregateSpec(
              ((Integer)mapCrossFields.get(column)).intValue(),
              AggregateType.countall);
        } else {
          this.columns[index] = new AggregateSpec(
              ((Integer)mapCrossFields.get(column)).intValue(),
              AggregateType.count);
        }
      } else if (columnName.startsWith("sum(")) {
        String column = columnName.substring(4, columnName.length() - 1);
        this.columns[index] = new AggregateSpec(
            ((Integer)mapCrossFields.get(column)).intValue(),
            AggregateType.sum);
      } else if (columnName.startsWith("max(")) {
        String column = columnName.substring(4, columnName.length() - 1);
        if (this.crossFields.isString[((Integer)mapCrossFields.get(column)).intValue()])
          this.columns[index] = new AggregateSpec(
              ((Integer)mapCrossFields.get(column)).intValue(),
              AggregateType.maxString);
        else {
          this.columns[index] = new AggregateSpec(
              ((Integer)mapCrossFields.get(column)).intValue(),
              AggregateType.max);
        }
      } else if (columnName.startsWith("min(")) {
        String column = columnName.substring(4, columnName.length() - 1);
        if (this.crossFields.isString[((Integer)mapCrossFields.get(column)).intValue()])
          this.columns[index] = new AggregateSpec(
              ((Integer)mapCrossFields.get(column)).intValue(),
              AggregateType.minString);
        else {
          this.columns[index] = new AggregateSpec(
              ((Integer)mapCrossFields.get(column)).intValue(),
              AggregateType.min);
        }
      } else if (columnName.startsWith("avg(")) {
        String column = columnName.substring(4, columnName.length() - 1);
        this.columns[index] = new AggregateSpec(
            ((Integer)mapCrossFields.get(column)).intValue(),
            AggregateType.avg);
      } else {
        this.columns[index] = new AggregateSpec(
            ((Integer)mapFacetFields.get(columnName)).intValue(),
            AggregateType.groupby);
      }
      index++;
    }
  }
}
