/*
 * Generates a shell script that copies one relational table into a Hive staging table and then
 * into a YDB table. The string map `params` holds every setting. `desc` fills it with one column
 * entry per source column; `genBatch` then reads those entries to build the script. The script
 * works out a partition name and a time range from its first argument, runs a sqoop import into a
 * staging directory, and writes Hive and YDB SQL to a file. It runs that file with sql.sh. Column
 * order stays consistent because `makeSqoop`, `makeHive`, `makeYdb` and `makeInsert` each walk the
 * same map in its own iteration order, so the map must not change between those calls.
 */
package cn.net.zalsaza.ydb.etl;

import cn.net.zalsaza.ydb.utils.DateFormatUtils;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ETL {

    public final static String VERSION = "etl.version";

    public final static String JDBC_URL = "etl.jdbc.url";
    public final static String JDBC_USER = "etl.jdbc.user";
    public final static String JDBC_PASSWORD = "etl.jdbc.password";
    public final static String JDBC_TABLE = "etl.jdbc.table";

    public final static String HIVE_TABLE = "etl.hive.table";
    public final static String HIVE_TABLE_LOCATION = "etl.hive.table.location";

    public final static String YDB_TABLE = "etl.ydb.table";
    public final static String YDB_PARTITION = "etl.ydb.partition";

    /**
     * Key prefixes for per-type and per-column settings. A column entry's value is five
     * comma-separated fields: source type, source name, Hive type, YDB name, YDB type.
     */
    public final static String TYPES = "etl.types.";
    public final static String NAMES = "etl.names.";
    public final static String CONST_FL = "etl.const.fl";

    /**
     * Export switches are keys built by plain concatenation, so column amt is switched on by
     * "export_flamt", and the key "export_fl*" switches on every column.
     */
    public final static String EXPORT_FL = "export_fl";

    /**
     * Names the column that bounds the incremental import; an empty value means no range filter
     * and an overwrite load.
     */
    public final static String PART_FIELD = "increment.field";
    public final static String PART_FIELD_STEP = "increment.field.step";

    /**
     * When true, `fillNames` lowercases column names, and `makeYdb` and `makeInsert` lowercase YDB
     * column names.
     */
    private boolean lowcase = false;

    public void setLowcase(boolean lowcase){
        this.lowcase =lowcase;
    }

    /**
     * `getParams` returns this map itself, so callers can put keys that `setValue` would ignore,
     * as `main` does.
     */
    private Map<String,String > params = new HashMap<String, String>();
    public Map<String, String> getParams() {
        return params;
    }

    public String  getValue(String key) {
        return params.get(key);
    }

    /**
     * Returns the Hive type and YDB type configured under etl.types.<type>. For example, a value
     * "a,b" gives {"a","b"}. A missing value, or one that does not split into exactly two parts,
     * gives the default {"string","skipfield"}, and skipfield drops the column from every
     * generated statement.
     */
    public String[] getKeyTypes(String type)
    {
        String[] typs= {"string", "skipfield"};
        String typs_str = getValue(TYPES+type);
        if(typs_str == null){
            return typs;
        }
        String[] typs_split = typs_str.split(",");
        if(typs_split.length == 2) {
            typs = typs_split;
        }
        return typs;
    }


    // only existing keys or type/name mappings may be set
    public void setValue(String key,String value)
    {
        // Keys with any other prefix are dropped silently, so export_fl, const and table keys must
        // already be in the map, for example put through getParams().
        if(params.containsKey(key)|| key.startsWith(ETL.TYPES)  || key.startsWith(ETL.NAMES) )
            params.put(key, value);
    }

    /**
     * Reads the JDBC settings from params and fetches the table's column description through
     * SqlServer. `fillNames` then turns that description into etl.names entries; this must run
     * before `genBatch` for the generated statements to list any columns.
     */
    public void desc(StringBuffer buffer) throws Exception
    {
        String user = params.get(JDBC_USER);
        String password = params.get(JDBC_PASSWORD);
        String table_name = params.get(JDBC_TABLE);
        String url = params.get(JDBC_URL);

        SqlServer sqlServer =   new SqlServer("ORACLE",url,user,password);

       List<String[]> dataList = sqlServer.desc(table_name);

       fillNames( dataList, buffer);

    }



    /**
     * Row 0 of `dataList` is a header that names the columns, and each later row describes one
     * source column. For each of those rows this adds an etl.names.<column> entry whose types come
     * from `getKeyTypes`.
     */
    private void fillNames(List<String[]> dataList, StringBuffer buffer)
    {

        for(String[] line : dataList)
        {
            // Newlines are stripped so each row becomes exactly one "# echo" comment line in the
            // output.
            buffer.append("# echo "+Arrays.toString(line).replaceAll("\n","").replaceAll("\r","")).append('\n');
        }
        buffer.append("# ").append('\n');
        buffer.append("# ").append('\n');

        int col_name_num = -1;
        int type_num = -1;
        int decimal_digits_num = -1;
        // The header lookup ignores case. If the header has no COLUMN_NAME or TYPE_NAME column, no
        // entries are added, but the echoed rows stay in the buffer.
        if(dataList.size()>0) {
            String[] head = dataList.get(0);
            for(int i=0;i<head.length;i++){
                if(head[i].toUpperCase().equals("COLUMN_NAME")) {
                    col_name_num = i;
                }

                if(head[i].toUpperCase().equals("TYPE_NAME")) {
                    type_num = i;
                }

                if(head[i].toUpperCase().equals("DECIMAL_DIGITS")) {
                    decimal_digits_num = i;
                }
            }
        }

        if(col_name_num==-1 || type_num==-1){
            return ;
        }

        List<String> col_names = new ArrayList<String>();
        List<String> col_types = new ArrayList<String>();
        List<String> col_digits = new ArrayList<String>();


        // Starts at 1 so the header row is not taken as a column.
        for(int i=1;i<dataList.size();i++){
            String[] row = dataList.get(i);

            col_names.add(row[col_name_num]);
            col_types.add(row[type_num]);
            col_digits.add(row[decimal_digits_num]);
        }


        for(int i=0;i<col_names.size();i++){
            String name = col_names.get(i);
            if(lowcase) {
                name = name.toLowerCase();
            }
            String col_type = col_types.get(i).toUpperCase();


            // NUMBER is split on scale: digits "2" give NUMBER_DOUBLE, while "0" gives
            // NUMBER_LONG. Each variant then gets its own etl.types lookup.
            if(col_type.toUpperCase().equals("NUMBER")){
                if(Utils.parseInt(col_digits.get(i))>0)
                {
                    col_type = "NUMBER_DOUBLE";
                }
                else
                {
                    col_type = "NUMBER_LONG";
                }
            }

            String[] k_v_type = getKeyTypes(col_type);
            // A NUMBER_DOUBLE column AMT with no etl.types.NUMBER_DOUBLE setting and lowcase off
            // stores etl.names.AMT = "NUMBER_DOUBLE,AMT,string,AMT,skipfield". The NAMES prefix
            // lets `setValue` accept the new key.
            setValue(NAMES + name, col_type + "," + name + "," + k_v_type[0] + "," + name + "," + k_v_type[1]);

        }

    }




    /**
     * Builds the settings for a table named ydbtest, with season partitions, a season increment
     * step and no increment column, and prints the generated script.
     */
    public static void main(String[] args)
    {
        ETL etl = new ETL();

        etl.getParams().put(YDB_PARTITION, "season");
        etl.getParams().put(PART_FIELD_STEP, "season");
        etl.getParams().put(PART_FIELD, "");

        String tab_name = "ydbtest";

        etl.getParams().put(JDBC_TABLE, tab_name);
        etl.getParams().put(HIVE_TABLE, tab_name+"_hive_etl");
        etl.getParams().put(HIVE_TABLE_LOCATION, "/data/etl"+"/"+ tab_name+"_hive_etl");
        etl.getParams().put(YDB_TABLE,tab_name);

        StringBuffer stringBuffer = new StringBuffer();

        String queryString = "";
        String notePrefix = "";

        etl.genBatch(stringBuffer,  notePrefix, queryString);


        System.out.println(stringBuffer);


    }

    /**
     * Emits shell lines that set ydb_partion from ydb_timestamp. YDB_PARTITION must be present,
     * since `equals` is called on its value.
     */
    private void makePartion(StringBuffer buffer) {
        if (params.get(ETL.YDB_PARTITION).equals("day")) {
            buffer.append("ydb_partion=`date -d \"${ydb_timestamp}\" +\"%Y%m%d\"` ").append(" \n");
        } else if (params.get(ETL.YDB_PARTITION).equals("month")) {
            buffer.append("ydb_partion=`date -d \"${ydb_timestamp}\" +\"%Y%m\"` ").append(" \n");
        } else if (params.get(ETL.YDB_PARTITION).equals("year")) {
            buffer.append("ydb_partion=`date -d \"${ydb_timestamp}\" +\"%Y\"` ").append(" \n");
        } else if (params.get(ETL.YDB_PARTITION).equals("season")) {
            buffer.append("ydb_partion_season_month=`date -d \"${ydb_timestamp}\" +\"%m\"`").append(" \n");

            // The 10# prefix makes bash read months such as 08 and 09 as decimal rather than
            // invalid octal. Month 08 gives (8+2)/3 = 3, which is printed as 03.
            buffer.append("ydb_partion_season=$(((10#${ydb_partion_season_month}+2)/3))").append(" \n");

            buffer.append("ydb_partion_season_2len=`printf \"%02d\" ${ydb_partion_season}`").append(" \n");

            // The quarter is put inside the date format, so the result is the four-digit year
            // followed by the two-digit quarter, such as YYYY03.
            buffer.append("ydb_partion=`date -d \"${ydb_timestamp}\" +\"%Y${ydb_partion_season_2len}\"` ").append(" \n");
        } else {
            // Any other value, including an empty one, gives the same fixed partition name for
            // every run.
            buffer.append("ydb_partion=ydb_default_partion ").append(" \n");
        }
        buffer.append("echo ydb_partion=${ydb_partion}").append(" \n");


    }

    /**
     * Emits shell lines that set ydb_increment_fl_start and ydb_increment_fl_end as yyyyMMddHHmmss
     * bounds of the period that contains ydb_timestamp. The period length is chosen by
     * PART_FIELD_STEP, which must be present. The end is built by adding seconds to the start and
     * then forcing the seconds, or time of day, in the format.
     */
    public  void makeIncrement_fl(StringBuffer buffer) {
        if(params.get(ETL.PART_FIELD_STEP).equals("10min")){
            buffer.append("ydb_increment_fl_hour_start=`date -d \"${ydb_timestamp}\" +\"%M\"`").append(" \n");

            // Floors the minute to a multiple of 10: minute 37 gives 37/10 = 3, then 30, so the
            // start is HH3000.
            buffer.append("hour_half_start=$((10#${ydb_increment_fl_hour_start}/10))").append(" \n");

            buffer.append("hour_half_start_min=$((${hour_half_start}*10))").append(" \n");

            buffer.append("hour_half_start_min_2len=`printf \"%02d\" ${hour_half_start_min}`").append(" \n");

            buffer.append("ydb_increment_fl_start=`date -d \"${ydb_timestamp}\" +\"%Y%m%d%H${hour_half_start_min_2len}00\"` ").append(" \n");

            buffer.append("ydb_increment_fl_start_ts=`date -d \"${ydb_timestamp}\" +\"%Y-%m-%d %H:${hour_half_start_min}:00\"` ").append(" \n");

            buffer.append("ydb_increment_fl_start_secs=`date -d \"${ydb_increment_fl_start_ts}\" +%s` ").append(" \n");
            // 590 s after HH:30:00 is HH:39:50, and the format forces seconds to 59, giving
            // HH3959.
            buffer.append("ydb_increment_fl_end_secs=`expr $ydb_increment_fl_start_secs + 590`  ").append(" \n");
            buffer.append("ydb_increment_fl_end=`date -d @$ydb_increment_fl_end_secs +\"%Y%m%d%H%M59\"`  ").append(" \n");
           }
        else if(params.get(ETL.PART_FIELD_STEP).equals("15min")){
            buffer.append("ydb_increment_fl_hour_start=`date -d \"${ydb_timestamp}\" +\"%M\"`").append(" \n");

            buffer.append("hour_half_start=$((10#${ydb_increment_fl_hour_start}/15))").append(" \n");

            buffer.append("hour_half_start_min=$((${hour_half_start}*15))").append(" \n");

            buffer.append("hour_half_start_min_2len=`printf \"%02d\" ${hour_half_start_min}`").append(" \n");

            buffer.append("ydb_increment_fl_start=`date -d \"${ydb_timestamp}\" +\"%Y%m%d%H${hour_half_start_min_2len}00\"` ").append(" \n");

            buffer.append("ydb_increment_fl_start_ts=`date -d \"${ydb_timestamp}\" +\"%Y-%m-%d %H:${hour_half_start_min_2len}:00\"` ").append(" \n");

            buffer.append("ydb_increment_fl_start_secs=`date -d \"${ydb_increment_fl_start_ts}\" +%s` ").append(" \n");
            // Minute 37 floors to 30; adding 870 s gives HH:44:30, printed as HH4459.
            buffer.append("ydb_increment_fl_end_secs=`expr $ydb_increment_fl_start_secs + 870`  ").append(" \n");
            buffer.append("ydb_increment_fl_end=`date -d @$ydb_increment_fl_end_secs +\"%Y%m%d%H%M59\"`  ").append(" \n");
        }
        else if(params.get(ETL.PART_FIELD_STEP).equals("halfhour")){
            buffer.append("ydb_increment_fl_hour_start=`date -d \"${ydb_timestamp}\" +\"%M\"`").append(" \n");

            buffer.append("hour_half_start=$((10#${ydb_increment_fl_hour_start}/30))").append(" \n");

            buffer.append("hour_half_start_min=$((${hour_half_start}*30))").append(" \n");

            buffer.append("hour_half_start_min_2len=`printf \"%02d\" ${hour_half_start_min}`").append(" \n");

            buffer.append("ydb_increment_fl_start=`date -d \"${ydb_timestamp}\" +\"%Y%m%d%H${hour_half_start_min_2len}00\"` ").append(" \n");

            buffer.append("ydb_increment_fl_start_ts=`date -d \"${ydb_timestamp}\" +\"%Y-%m-%d %H:${hour_half_start_min_2len}:00\"` ").append(" \n");

            buffer.append("ydb_increment_fl_start_secs=`date -d \"${ydb_increment_fl_start_ts}\" +%s` ").append(" \n");
            // Minute 37 floors to 30; adding 1770 s gives HH:59:30, printed as HH5959.
            buffer.append("ydb_increment_fl_end_secs=`expr $ydb_increment_fl_start_secs + 1770`  ").append(" \n");
            buffer.append("ydb_increment_fl_end=`date -d @$ydb_increment_fl_end_secs +\"%Y%m%d%H%M59\"`  ").append(" \n");
        }
        else if(params.get(ETL.PART_FIELD_STEP).equals("hour")){
            buffer.append("ydb_increment_fl_start=`date -d \"${ydb_timestamp}\" +\"%Y%m%d%H0000\"` ").append(" \n");

            buffer.append("ydb_increment_fl_start_ts=`date -d \"${ydb_timestamp}\" +\"%Y-%m-%d %H:00:00\"` ").append(" \n");

            buffer.append("ydb_increment_fl_start_secs=`date -d \"${ydb_increment_fl_start_ts}\" +%s` ").append(" \n");
            // 3530 s stays within the same hour, and the format fixes the end at HH5959
            // regardless.
            buffer.append("ydb_increment_fl_end_secs=`expr $ydb_increment_fl_start_secs + 3530`  ").append(" \n");
            buffer.append("ydb_increment_fl_end=`date -d @$ydb_increment_fl_end_secs +\"%Y%m%d%H5959\"`  ").append(" \n");
        }
        else if(params.get(ETL.PART_FIELD_STEP).equals("day")){
            buffer.append("ydb_increment_fl_start=`date -d \"${ydb_timestamp}\" +\"%Y%m%d000000\"` ").append(" \n");

            buffer.append("ydb_increment_fl_start_ts=`date -d \"${ydb_timestamp}\" +\"%Y-%m-%d 00:00:00\"` ").append(" \n");

            buffer.append("ydb_increment_fl_start_secs=`date -d \"${ydb_increment_fl_start_ts}\" +%s` ").append(" \n");
            // 85400 s keeps the same calendar day, and the format fixes the end at 235959.
            buffer.append("ydb_increment_fl_end_secs=`expr $ydb_increment_fl_start_secs + 85400`  ").append(" \n");
            buffer.append("ydb_increment_fl_end=`date -d @$ydb_increment_fl_end_secs +\"%Y%m%d235959\"`  ").append(" \n");
        }
        else if(params.get(ETL.PART_FIELD_STEP).equals("month")){

            buffer.append("ydb_increment_fl_start=`date -d \"${ydb_timestamp}\" +\"%Y%m01000000\"` ").append(" \n");
            buffer.append("ydb_increment_fl_start_ts=`date -d \"${ydb_timestamp}\" +\"%Y-%m-01 00:00:00\"` ").append(" \n");
            buffer.append("ydb_increment_fl_start_secs=`date -d \"${ydb_increment_fl_start_ts}\" +%s` ").append(" \n");
            // 35 days (3024000 s) after the 1st always lands in the next month. Snapping to that
            // month's 1st and subtracting one day gives the last day: for a 30-day month, day 1
            // plus 35 is day 6 of the next month, which snaps to its 1st, so the end is day 30.
            buffer.append("ydb_increment_fl_end_secs_next=`expr $ydb_increment_fl_start_secs + 3024000`  ").append(" \n");
            buffer.append("ydb_increment_fl_end_next_ts=`date -d @$ydb_increment_fl_end_secs_next +\"%Y-%m-01 00:00:00\"`  ").append(" \n");
            buffer.append("ydb_increment_fl_end_next_secs=`date -d \"${ydb_increment_fl_end_next_ts}\" +%s` ").append(" \n");
            buffer.append("ydb_increment_fl_end_secs=`expr $ydb_increment_fl_end_next_secs - 86400`  ").append(" \n");
            buffer.append("ydb_increment_fl_end=`date -d @$ydb_increment_fl_end_secs +\"%Y%m%d235959\"`  ").append(" \n");

        }

        else if(params.get(ETL.PART_FIELD_STEP).equals("season")){
            buffer.append("ydb_increment_season_month=`date -d \"${ydb_timestamp}\" +\"%m\"`").append(" \n");
            buffer.append("ydb_increment_season=$(((10#${ydb_increment_season_month}+2)/3))").append(" \n");
            // This turns the quarter number into its first month, e.g. Q3 gives 7, so the range
            // starts on the first day of the quarter.
            buffer.append("ydb_increment_season_month=$(((${ydb_increment_season}-1)*3+1))").append(" \n");
            buffer.append("ydb_increment_season_month_2len=`printf \"%02d\" ${ydb_increment_season_month}`").append(" \n");
            buffer.append("ydb_increment_fl_start=`date -d \"${ydb_timestamp}\" +\"%Y${ydb_increment_season_month_2len}01000000\"` ").append(" \n");
            buffer.append("ydb_increment_fl_start_ts=`date -d \"${ydb_timestamp}\" +\"%Y-${ydb_increment_season_month_2len}-01 00:00:00\"` ").append(" \n");
            buffer.append("ydb_increment_fl_start_secs=`date -d \"${ydb_increment_fl_start_ts}\" +%s` ").append(" \n");
            // Adding 100 days (8640000 s) lands in the month after the quarter, whose first day
            // minus one day is the end. Starting from 07-01, that is 10-09 snapped to 10-01,
            // giving an end of 09-30.
            buffer.append("ydb_increment_fl_end_secs_next=`expr $ydb_increment_fl_start_secs + 8640000`  ").append(" \n");
            buffer.append("ydb_increment_fl_end_next_ts=`date -d @$ydb_increment_fl_end_secs_next +\"%Y-%m-01 00:00:00\"`  ").append(" \n");
            buffer.append("ydb_increment_fl_end_next_secs=`date -d \"${ydb_increment_fl_end_next_ts}\" +%s` ").append(" \n");
            buffer.append("ydb_increment_fl_end_secs=`expr $ydb_increment_fl_end_next_secs - 86400`  ").append(" \n");
            buffer.append("ydb_increment_fl_end=`date -d @$ydb_increment_fl_end_secs +\"%Y%m%d235959\"`  ").append(" \n");
        }

        else if(params.get(ETL.PART_FIELD_STEP).equals("year")){
            buffer.append("ydb_increment_fl_start=`date -d \"${ydb_timestamp}\" +\"%Y0101000000\"` ").append(" \n");
            buffer.append("ydb_increment_fl_start_ts=`date -d \"${ydb_timestamp}\" +\"%Y-01-01 00:00:00\"` ").append(" \n");
            buffer.append("ydb_increment_fl_start_secs=`date -d \"${ydb_increment_fl_start_ts}\" +%s` ").append(" \n");
            // 400 days (34560000 s) after January 1 always lands in the next year. Snapping to its
            // January 1 and subtracting a day gives December 31.
            buffer.append("ydb_increment_fl_end_secs_next=`expr $ydb_increment_fl_start_secs + 34560000`  ").append(" \n");
            buffer.append("ydb_increment_fl_end_next_ts=`date -d @$ydb_increment_fl_end_secs_next +\"%Y-01-01 00:00:00\"`  ").append(" \n");
            buffer.append("ydb_increment_fl_end_next_secs=`date -d \"${ydb_increment_fl_end_next_ts}\" +%s` ").append(" \n");
            buffer.append("ydb_increment_fl_end_secs=`expr $ydb_increment_fl_end_next_secs - 86400`  ").append(" \n");
            buffer.append("ydb_increment_fl_end=`date -d @$ydb_increment_fl_end_secs +\"%Y%m%d235959\"`  ").append(" \n");
        }
        else {
            // Any other step value uses one fixed pair of literal bounds for every run.
            buffer.append("ydb_increment_fl_start=19700101010101 ").append(" \n");
            buffer.append("ydb_increment_fl_end=20990101010101 ").append(" \n");
        }

        buffer.append("echo ydb_increment_fl_start=${ydb_increment_fl_start}").append(" \n");
        buffer.append("echo ydb_increment_fl_end=${ydb_increment_fl_end}").append(" \n");

    }

    /**
     * Writes the whole script into `buffer`. The script picks the timestamp, then the partition
     * and range variables, which the later sqoop and SQL text refer to as ${...}. Next comes the
     * sqoop step and finally the SQL file step. HIVE_TABLE_LOCATION and JDBC_TABLE must be set
     * because `trim` is called on them.
     */
    public void genBatch(StringBuffer buffer,  String notePrefix, String queryString)
    {
        buffer.append("#! /bin/sh\n#\n");
        buffer.append("# Copyright (C) 2017, vendor.example, Inc.\n#\n");
        String current = DateFormatUtils.DateFormat.get_yyyy_MM_dd_HH_mm_ss(). format(new Date(System.currentTimeMillis()));
        buffer.append("# create at "+current+".\n#\n");
        // `String.valueOf` prints a null query as "null", and line breaks are removed so the text
        // stays inside one comment line.
        buffer.append("# queryString "+String.valueOf(queryString).replaceAll("\r","").replaceAll("\n","")+".\n#\n");
        buffer.append(notePrefix);


        // Exports the absolute path of the directory above the script's own directory.
        buffer.append("export PARENT_DIR_YA100=\"$(cd \"`dirname \"$0\"`\"/..; pwd)\"").append(" \n");

        // The first script argument is the reference time; without one, the current time in
        // %Y-%m-%d %H:%M:%S form is used.
        buffer.append("ydb_timestamp=$1 ").append(" \n");

        buffer.append("if test -z \"$ydb_timestamp\"; ").append(" \n");
        buffer.append("then").append(" \n");
        buffer.append("    ydb_timestamp=`date +\"%Y-%m-%d %H:%M:%S\"` ").append(" \n");
        buffer.append("fi").append(" \n");
        buffer.append("echo ydb_timestamp=${ydb_timestamp}").append(" \n");

        this.makePartion(buffer);
        this.makeIncrement_fl(buffer);

        buffer.append("\n\n\n\n\n").append(" \n");

        buffer.append("#----step one sqoop ---").append(" \n");

        buffer.append("echo \"begin step one sqoop\"").append(" \n");

        // `mkdir -p` first means `rm -r` always has a directory to remove. Afterwards the staging
        // directory is absent, which sqoop's --target-dir expects.
        buffer.append("hadoop fs -mkdir -p "+getParams().get(ETL.HIVE_TABLE_LOCATION).trim()+"_sqoop").append(" \n");
        buffer.append("hadoop fs -rm -r "+getParams().get(ETL.HIVE_TABLE_LOCATION).trim()+"_sqoop").append(" \n");

        // The echoed command shows the JDBC password masked in the script output.
        buffer.append("echo "+makeSqoop().replace("--password \""+getValue(JDBC_PASSWORD)+"\"", "--password \"******\"")+"\n");
        // `makeSqoop` is called again here, and it yields the same text as long as params is
        // unchanged.
        buffer.append(makeSqoop()+"\n");

        buffer.append("\n\n\n\n\n").append(" \n");

        buffer.append("#----step two hive ---").append(" \n");

        buffer.append("echo \"begin step two hive\"").append(" \n");

        buffer.append("mkdir -p /opt/ydbsoftware/ya100/etl_log ").append(" \n");

        String easysql =  "/opt/ydbsoftware/ya100/etl_log/"+getValue(JDBC_TABLE).trim()+".sql";

        // The heredoc delimiter is unquoted, so the shell expands ${ydb_partion} and the range
        // variables inside the SQL before it is written to the file.
        buffer.append("cat << EOF >"+easysql ).append(" \n");

        buffer.append(makeHive()).append('\n');
        buffer.append(makeYdb()).append('\n');
        buffer.append(makeInsert()).append('\n');

        buffer.append("EOF").append('\n');

        // The script echoes the command and prints the SQL file before it runs the file through
        // sql.sh.
        buffer.append("echo sh /opt/ydbsoftware/ya100/bin/sql.sh -f  " + easysql).append(" \n");
        buffer.append("cat   " + easysql).append(" \n");
        buffer.append("sh /opt/ydbsoftware/ya100/bin/sql.sh -f  " + easysql).append(" \n");


    }

    /**
     * Builds the sqoop import command. The query selects the exported columns from JDBC_TABLE,
     * limited to the increment range when PART_FIELD is non-empty. PART_FIELD must be present, and
     * a non-empty PART_FIELD needs its own etl.names entry.
     */
    private String makeSqoop()
    {
        String queryext = "";
        String partField = getValue(PART_FIELD);
        if(partField.length()>0){
            String name_type=  getValue(NAMES+partField).split(",")[0];
            // DATE and TIMESTAMP columns are compared with Oracle to_date over the
            // yyyymmddhh24miss range strings; other types are compared as quoted strings.
            if(name_type.equals("DATE") || name_type.equals("TIMESTAMP") )
            {
                queryext += " "+partField +" between to_date('${ydb_increment_fl_start}', 'yyyymmddhh24miss') and to_date('${ydb_increment_fl_end}', 'yyyymmddhh24miss')";
            }
            else {
                queryext += " "+partField + "  between '${ydb_increment_fl_start}' and '${ydb_increment_fl_end}'";
            }
        }

        String sqoop_input= "select ";
        boolean comma = false;
        // The column name comes from the key suffix. HashMap iteration order sets the column
        // order, which `makeHive` repeats as long as each entry's second field equals its key
        // suffix, as `fillNames` writes them.
        for (String key: params.keySet())
        {
            if(key.startsWith(ETL.NAMES)){
                String[] type_names = params.get(key).split(",");
                String name = key.replace(ETL.NAMES,"");

                // Only switched-on columns are selected, and a column whose YDB type is skipfield
                // is left out even when switched on.
                if(params.containsKey(EXPORT_FL+name) || params.containsKey(EXPORT_FL+"*")){
                    if("skipfield".equals(String.valueOf(type_names[4]).trim()))
                    {
                        continue;
                    }

                    // DATE columns are exported as yyyymmddhh24miss text rather than in the
                    // driver's default date form.
                    if( type_names[0].equalsIgnoreCase("DATE")   )
                    {
                        sqoop_input +=   (comma?",":"")+"TO_CHAR("+name+", 'yyyymmddhh24miss')";
                    }
                    else {
                        sqoop_input += (comma?",":"") +name;
                    }
                    comma = true;
                }
            }
        }

        String query = sqoop_input+" from "+getValue(JDBC_TABLE)   + " where";
        if (queryext.length() > 0) {
            // The backslash keeps $CONDITIONS literal inside the double-quoted shell string, so
            // sqoop receives the placeholder its free-form --query requires.
            query += " " + queryext + " and \\$CONDITIONS";
        }
        else {
            query += " \\$CONDITIONS";
        }
        // A single mapper (-m 1) runs the import. Fields are separated by \001, matching the Hive
        // table's row format, and sqoop's --hive-drop-import-delims removes newline, carriage
        // return and \001 characters from string fields.
        return "sqoop import " +
                "  --connect \""+getValue(JDBC_URL)+"\"" +
                "   --username \""+getValue(JDBC_USER)+"\"" +
                "   --password \""+getValue(JDBC_PASSWORD)+"\""+
                "   --query \""+query+"\"" +
                "   --target-dir \""+getParams().get(ETL.HIVE_TABLE_LOCATION).trim()+"_sqoop"+"\"" +
                "   --input-null-string 'null'" +
                "   --input-null-non-string 'null'" +
                "   --null-non-string '\\\\N'" +
                "   --null-string '\\\\N'" +
                "   --fields-terminated-by '\\001'" +
                "   --hive-drop-import-delims "+
                "  -m 1" +
                "";

    }

    /**
     * Recreates an external Hive table over the sqoop staging directory, using field 1 as the name
     * and field 2 as the type for each exported column. The same filter and iteration order as
     * `makeSqoop` keep Hive columns aligned with the exported fields. It ends with sample and
     * count queries.
     */
    private String makeHive()
    {

        String sql = "drop table if exists " + getValue(HIVE_TABLE) + "" ;
        sql += ";CREATE EXTERNAL table " + getValue(HIVE_TABLE) + " (\n";
        boolean comma = false;
        for (String key: params.keySet())
        {
            if(key.startsWith(ETL.NAMES)){
                String[] type_names = params.get(key).split(",");

                String name = type_names[1];
                if(params.containsKey(EXPORT_FL+name) || params.containsKey(EXPORT_FL+"*")){
                    if("skipfield".equals(String.valueOf(type_names[4]).trim()))
                    {
                        continue;
                    }
                    String type = type_names[2];
                    sql += (comma?"  ,":"  ")+name +" "+type+"\n";
                    comma = true;
                }
            }
        }
        sql +=")\n";


        // This delimiter must match --fields-terminated-by in `makeSqoop`, or the columns would
        // not split.
        sql +="row format delimited fields terminated by '\\001'\n";
        sql +="stored as\n";
        sql +="  INPUTFORMAT 'cn.net.zalsaza.ydb.handle.YdbCombineInputFormat'\n";
        sql +="  OUTPUTFORMAT 'org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat'\n";
        sql +="  location '"+getParams().get(ETL.HIVE_TABLE_LOCATION).trim()+"_sqoop"+"'\n";

        sql +="TBLPROPERTIES (\n";
        sql +="  'ydb.combine.input.format.raw.format'='org.apache.hadoop.mapred.TextInputFormat'\n";
        sql +=") ;";
        sql +="select * from "+getValue(HIVE_TABLE)+" limit 10;";
        sql +="select count(*) from "+getValue(HIVE_TABLE)+" limit 10;";
        return sql;

    }

    /**
     * Creates the YDB table if it does not exist, using field 3 as the column name and field 4 as
     * the type. The export check uses the name before lowercasing, so export_fl keys must match
     * field 3 as stored.
     */
    private String makeYdb()
    {

        String sql = "/*ydb.pushdown('->')*/\n" + "create table if not exists " + getValue(YDB_TABLE) + " (\n";
        boolean comma = false;
        for (String key: params.keySet())
        {
            if(key.startsWith(ETL.NAMES)){
                String[] type_names = params.get(key).split(",");

                String name = type_names[3];
                String type = type_names[4];
                if(params.containsKey(EXPORT_FL+name) || params.containsKey(EXPORT_FL+"*")){
                    if("skipfield".equals(String.valueOf(type_names[4]).trim()))
                    {
                        continue;
                    }
                    if(lowcase) {
                        name = name.toLowerCase();
                    }
                    sql += (comma?"  ,":"  ")+name +" "+type+"\n";
                    comma = true;
                }
            }
        }
        sql +=")\n";
        sql +="/*('<-')pushdown.ydb*/ ;";

        return sql;

    }




    /**
     * Builds the Hive insert that loads the staging table into ydbpartion. Each row carries the
     * YDB table name, the partition ${ydb_partion}, a range condition and the YROW column pairs.
     * With PART_FIELD empty it is "insert overwrite" with an empty condition; otherwise it is
     * "insert into" with the range on that column's YDB name.
     */
    private String makeInsert()
    {

        String queryext = "";
        String hiveName = "";

        String occasion = "overwrite";

        String partField = getValue(PART_FIELD);
        if(partField.length()>0){
            hiveName = getValue(NAMES+partField).split(",")[3];
            // Inside the unquoted heredoc a backslash before a single quote is left as typed, so
            // the SQL receives \' escapes within the surrounding string literal.
            queryext +=  hiveName+ "  like \\'([${ydb_increment_fl_start} TO ${ydb_increment_fl_end}] )\\' ";
            occasion = "into";
        }

        String sql = "insert "+occasion + " table ydbpartion\n";
        sql += "select \n";
        sql += "  '" + getValue(YDB_TABLE) + "'\n";
        sql += "  ,'${ydb_partion}'\n";
        sql +="  ,'"+queryext+"'\n";

        // YROW takes alternating arguments: the quoted YDB column name, then the Hive column that
        // supplies its value.
        sql +="  ,YROW(\n";

        boolean comma = false;
        for (String key: params.keySet())
        {
            if(key.startsWith(ETL.NAMES)){
                String[] type_names = params.get(key).split(",");
                String name = type_names[3];
                if(params.containsKey(EXPORT_FL+name) || params.containsKey(EXPORT_FL+"*")){
                    if("skipfield".equals(String.valueOf(type_names[4]).trim()))
                    {
                        continue;
                    }
                    name = type_names[3];
                    if(lowcase) {
                        name = name.toLowerCase();
                    }
                    hiveName = type_names[1];
                    sql += (comma?"    ,":"    ")+"'"+name+"',"+hiveName+"\n";
                    comma = true;
                }
            }
        }

        // A non-blank CONST_FL value is appended verbatim as extra YROW arguments after the column
        // pairs.
        String const_cl = params.get(CONST_FL);

        if(const_cl!=null && const_cl.trim().isEmpty()==false){
            sql += (comma?"    ,":"    ") + const_cl+"\n";
        }

        sql+="  )\n";
        sql+="from "+ getValue(HIVE_TABLE)+";";


        // Sample and count queries are limited to the partition just loaded, and the pushdown
        // markers wrap them the same way as the table creation in `makeYdb`.
        sql+="/*ydb.pushdown('->')*/ select * from "+ getValue(YDB_TABLE)+" where ydbpartion='${ydb_partion}' limit 10 /*('<-')pushdown.ydb*/ ;";
        sql+="/*ydb.pushdown('->')*/ select count(*) from "+ getValue(YDB_TABLE)+" where ydbpartion='${ydb_partion}' limit 10 /*('<-')pushdown.ydb*/ ;";
        return sql;

    }




}
