/*
 * Translates a list of AdapterColumn select items into Hive SQL select lists, using a Solr
 * IndexSchema to choose each field's cast type. Both setters walk the list in order, key each item
 * by its raw aggregate text (the same text ParserRawKey builds), and use the caller's checkCollect
 * map to give each distinct key a position. setSelectColumnsMdrill writes one direct select list
 * and records names, types and validity on the MdrillInfo. setSelectColumns writes an inner list
 * of partial aggregates into limitSb and an outer list in sbBuffer that recombines them by
 * position r[n]. getHiveCastType maps Solr Trie field types to Hive types, and getMatch pulls the
 * argument out of a call such as sum(x).
 */
package cn.net.zalsaza.ydb.handle.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.TrieDoubleField;
import org.apache.solr.schema.TrieFloatField;
import org.apache.solr.schema.TrieIntField;
import org.apache.solr.schema.TrieLongField;

public class ColumnSet {
    /**
     * Aggregate kind of a select column; nonstat marks a plain field with no aggregate.
     */
    public enum StatType {
        count, avg, max, min, sum,  nonstat
    };

    /**
     * key is placed into the pattern unescaped, so it is read as a regex. Returns the text inside
     * the first key(...) found, up to the first closing parenthesis, e.g. key sum on sum(price)>0
     * gives price. Returns null when nothing matches.
     */
    public static String getMatch(String key, String where) {
        Pattern pc = Pattern.compile("\\s*?" + key
                + "\\(\\s*?(.*?)\\s*?\\)", Pattern.DOTALL);
        Matcher mc = pc.matcher(where);
        if (mc.find()) {
            return mc.group(1);
        }
        return null;
    }

    // 初始化较为简单的执行方式
    public static int setSelectColumnsMdrill(Adapter.MdrillInfo info, ArrayList<AdapterColumn> list,
            HashMap<String, Integer> checkCollect, StringBuffer sbBuffer,
            IndexSchema schema) {
        // size counts nonstat columns, duplicates included, plus columns that match no branch.
        // Aggregate columns never add to it.
        int size = 0;
        Integer pos = null;
        // next position handed out to a newly added column
        int index = 0;
        boolean flag = false;
        // A key already in checkCollect marks info invalid and is skipped, so it adds no select
        // item, name or type. Each failure overwrites validateinfo, so only the last message
        // survives.
        for (int i = 0; i < list.size(); i++) {
            AdapterColumn ac = list.get(i);
            String key = null;
            if (ac.tp.equals(StatType.avg)) {
                key = "avg(" + ac.realField + ")";
                if (checkCollect.get(key) != null) {
                    info.validate = false;
                    info.validateinfo = (key + " pos replica ");
                    continue;
                }
                // Positions start at 0 on every call, so they line up with checkCollect only when
                // the caller passes it empty.
                pos = index++;
                checkCollect.put(key, pos);
                // flag puts a comma before every item but the first, e.g. avg(price) as a,sum(qty)
                // as b.
                sbBuffer.append(flag ? "," : "").append(key)
                        .append(" as ").append(ac.alias);
                info.columnName.add(ac.alias);
                String type = getHiveCastType(true, ac.realField, schema);
                if (type.equals("string")) {
                    info.validate = false;
                    info.validateinfo = (key + " is string ");
                }
                // avg is reported as double even for int or long fields. A string type, such as
                // from a multi-valued field, is kept, but the query is marked invalid.
                info.columnType.add(type.equals("string") ? type : "double");
                flag = true;
                continue;
            }
            if (ac.tp.equals(StatType.sum)) {
                key = "sum(" + ac.realField + ")";
                if (checkCollect.get(key) != null) {
                    info.validate = false;
                    info.validateinfo = (key + " pos replica ");
                    continue;
                }
                pos = index++;
                checkCollect.put(key, pos);
                sbBuffer.append(flag ? "," : "").append(key)
                        .append(" as ").append(ac.alias);
                info.columnName.add(ac.alias);
                String type = getHiveCastType(true, ac.realField, schema);
                if (type.equals("string")) {
                    info.validate = false;
                    info.validateinfo = (key + " is string ");
                }
                // sum uses the wide cast type, so int fields report bigint and float fields
                // double.
                info.columnType.add(type);
                flag = true;
                continue;
            }
            if (ac.tp.equals(StatType.max)) {
                key = "max(" + ac.realField + ")";
                if (checkCollect.get(key) != null) {
                    info.validate = false;
                    info.validateinfo = (key + " pos replica ");
                    continue;
                }
                pos = index++;
                checkCollect.put(key, pos);
                sbBuffer.append(flag ? "," : "").append(key)
                        .append(" as ").append(ac.alias);
                info.columnName.add(ac.alias);
                // max and min also use the wide type here, unlike the narrow type setSelectColumns
                // casts them to.
                String type = getHiveCastType(true, ac.realField, schema);
                if (type.equals("string")) {
                    info.validate = false;
                    info.validateinfo = (key + " is string ");
                }
                info.columnType.add(type);
                flag = true;
                continue;
            }

            if (ac.tp.equals(StatType.min)) {
                key = "min(" + ac.realField + ")";
                if (checkCollect.get(key) != null) {
                    info.validate = false;
                    info.validateinfo = (key + " pos replica ");
                    continue;
                }
                pos = index++;
                checkCollect.put(key, pos);
                sbBuffer.append(flag ? "," : "").append(key)
                        .append(" as ").append(ac.alias);
                info.columnName.add(ac.alias);
                String type = getHiveCastType(true, ac.realField, schema);
                if (type.equals("string")) {
                    info.validate = false;
                    info.validateinfo = (key + " is string ");
                }
                info.columnType.add(type);
                flag = true;
                continue;
            }
            if (ac.tp.equals(StatType.count)) {
                key = "count(" + ac.realField + ")";
                if (checkCollect.get(key) != null) {
                    info.validate = false;
                    info.validateinfo = (key + " pos replica ");
                    continue;
                }
                pos = index++;
                checkCollect.put(key, pos);
                sbBuffer.append(flag ? "," : "").append(key)
                        .append(" as ").append(ac.alias);
                info.columnName.add(ac.alias);
                // count is always bigint and never consults the schema.
                String type = "bigint";
                info.columnType.add(type);
                flag = true;
                continue;
            }
            if (ac.tp.equals(StatType.nonstat)) {
                key = ac.realField;
                if (checkCollect.get(key) != null) {
                    info.validate = false;
                    info.validateinfo = (key + " pos replica ");
                    size++;
                    continue;
                }
                pos = index++;
                checkCollect.put(key, pos);
                sbBuffer.append(flag ? "," : "").append(key)
                        .append(" as ").append(ac.alias);
                info.columnName.add(ac.alias);
                // Plain fields are not checked for string type, so string fields stay valid here.
                String type = getHiveCastType(true, ac.realField, schema);
                info.columnType.add(type);
                flag = true;
                size++;
                continue;
            }
            //mdrill agg not support
            size++;
            // Reached only when tp equals none of the six StatType values checked above. The
            // column still adds to size.
            info.validate = false;
            info.validateinfo = (ac.tp + " not allow  " + ac.realField);
        }
        return size;
    }

    // 初始化较为复杂的执行方式
    public static void setSelectColumns(ArrayList<AdapterColumn> list,
            HashMap<String, Integer> checkCollect,
            StringBuffer sbBuffer, StringBuffer limitSb,
            IndexSchema mSchema) {

        Integer pos = null;
        // next position handed out to a newly added column
        int index = 0;
        boolean flag = false;
        boolean limflag = false;
        // limitSb gets each distinct raw aggregate once, in position order, as the inner query's
        // columns. sbBuffer gets one outer expression per list item that reads those columns as
        // r[pos] and aggregates them again, so many partial rows fold into one.
        for (int i = 0; i < list.size(); i++) {
            AdapterColumn ac = list.get(i);
            String key = null;
            if (ac.tp.equals(StatType.avg)) {
                // avg becomes count and sum partials without alias. Example: avg(price) first in
                // the list gives limitSb count(price),sum(price) and an outer case when
                // sum(cast(r[0] as bigint))>0 then sum(cast(r[1] as double))/sum(cast(r[0] as
                // bigint)) else 0 end, so a zero total count yields 0 instead of dividing by zero.
                key = "count(" + ac.realField + ")";
                pos = checkCollect.get(key);
                if (pos == null) {
                    pos = index++;
                    checkCollect.put(key, pos);
                    limitSb.append(limflag ? "," : "").append(key);
                    limflag = true;
                }
                String key2 = "sum(" + ac.realField + ")";
                Integer pos2 = checkCollect.get(key2);
                if (pos2 == null) {
                    pos2 = index++;
                    checkCollect.put(key2, pos2);
                    limitSb.append(limflag ? "," : "").append(key2);
                    limflag = true;
                }
                sbBuffer.append(flag ? "," : "")
                        .append("case when sum(cast(r[" + pos
                                + "] as bigint))>0 then "
                                + "sum(cast(r["
                                + pos2
                                + "] as double))/sum(cast(r["
                                + pos
                                + "] as bigint)) "
                                + "else 0 end  as " + ac.alias);
                flag = true;
                continue;
            }
            if (ac.tp.equals(StatType.sum)) {
                key = "sum(" + ac.realField + ")";
                // A key already present, for instance sum(price) added by an earlier avg, reuses
                // its position. Its inner alias, if any, stays the one from the column that added
                // it first.
                pos = checkCollect.get(key);
                if (pos == null) {
                    pos = index++;
                    checkCollect.put(key, pos);
                    limitSb.append(limflag ? "," : "").append(key)
                            .append(" as " + ac.alias);
                    limflag = true;
                }
                // Partial sums are summed again under the wide cast type, e.g. bigint for an int
                // field.
                sbBuffer.append(flag ? "," : "")
                        .append(" sum(cast(r["
                                + pos
                                + "] as "
                                + getHiveCastType(true, ac.realField, mSchema) + ")) as " + ac.alias);
                flag = true;
                continue;
            }

            if (ac.tp.equals(StatType.max)) {
                key = "max(" + ac.realField + ")";
                pos = checkCollect.get(key);
                if (pos == null) {
                    pos = index++;
                    checkCollect.put(key, pos);
                    limitSb.append(limflag ? "," : "").append(key)
                            .append(" as " + ac.alias);
                    limflag = true;
                }
                // The max of partial maxima is the overall max, and likewise for min. The cast
                // uses the narrow type, so an int field stays int.
                sbBuffer.append(flag ? "," : "")
                        .append(" max(cast(r[" + pos + "] as "
                                + getHiveCastType(false, ac.realField, mSchema)
                                + ")) as " + ac.alias);
                flag = true;
                continue;
            }

            if (ac.tp.equals(StatType.min)) {

                key = "min(" + ac.realField + ")";
                pos = checkCollect.get(key);
                if (pos == null) {
                    pos = index++;
                    checkCollect.put(key, pos);
                    limitSb.append(limflag ? "," : "").append(key)
                            .append(" as " + ac.alias);
                    limflag = true;
                }
                sbBuffer.append(flag ? "," : "")
                        .append(" min(cast(r[" + pos + "] as "
                                + getHiveCastType(false, ac.realField, mSchema)
                                + ")) as " + ac.alias);
                flag = true;
                continue;
            }
            if (ac.tp.equals(StatType.count)) {
                key = "count(" + ac.realField + ")";
                pos = checkCollect.get(key);
                if (pos == null) {
                    pos = index++;
                    checkCollect.put(key, pos);
                    limitSb.append(limflag ? "," : "").append(key)
                            .append(" as " + ac.alias);
                    limflag = true;
                }
                // Partial counts are combined by summing them as bigint, not by counting the
                // partial rows.
                sbBuffer.append(flag ? "," : "")
                        .append(" sum(cast(r[" + pos
                                + "] as bigint)) as "
                                + ac.alias);
                flag = true;
                continue;
            }
            if (ac.tp.equals(StatType.nonstat)) {
                key = ac.realField;
                pos = checkCollect.get(key);
                if (pos == null) {
                    pos = index++;
                    checkCollect.put(key, pos);
                    limitSb.append(limflag ? "," : "").append(key)
                            .append(" as " + ac.alias);
                    limflag = true;
                }
                // Plain fields are cast in the outer list but not aggregated.
                sbBuffer.append(flag ? "," : "")
                        .append(" cast(r[" + pos + "] as"
                                + " "
                                + getHiveCastType(false, ac.realField, mSchema)
                                + ") as "
                                + ac.alias);
                flag = true;
            }
        }
    }

    /**
     * Gives the key text the setters use for a column: sum over price gives sum(price), and
     * nonstat returns the field name unchanged. For avg it returns avg(...), which matches
     * setSelectColumnsMdrill's key but not the count and sum keys setSelectColumns stores.
     */
    public static String ParserRawKey(AdapterColumn ac) {
        if (ac.tp.equals(StatType.avg)) {
            return "avg(" + ac.realField + ")";
        }
        if (ac.tp.equals(StatType.sum)) {
            return "sum(" + ac.realField + ")";
        }
        if (ac.tp.equals(StatType.max)) {
            return "max(" + ac.realField + ")";
        }

        if (ac.tp.equals(StatType.min)) {
            return "min(" + ac.realField + ")";
        }
        if (ac.tp.equals(StatType.count)) {
            return "count(" + ac.realField + ")";
        }
        return ac.realField;
    }

    public static String getHiveCastType(boolean wide, String field,
            IndexSchema mSchema) {

        // * maps to bigint, as needed for count(*).
        if (field.equals("*"))
            return "bigint";

        FieldType f = mSchema.getFieldType(field);
        // A field missing from the schema is also treated as bigint.
        if (f == null)
            return "bigint";
        // Multi-valued numeric fields always map to string. wide turns float into double and int
        // into bigint, e.g. an int field gives bigint for sum but int for a narrow max cast.
        // Double and long fields give the same type either way.
        if (f instanceof TrieDoubleField) {
            if (f.isMultiValued())
                return "string";
            return "double";
        } else if (f instanceof TrieFloatField) {
            if (f.isMultiValued())
                return "string";
            return wide ? "double" : "float";
        } else if (f instanceof TrieLongField) {
            if (f.isMultiValued())
                return "string";
            return "bigint";
        } else if (f instanceof TrieIntField) {
            if (f.isMultiValued())
                return "string";
            return wide ? "bigint" : "int";
        }
        // Any field type other than the four Trie numeric types maps to string.
        return "string";
    }
}
