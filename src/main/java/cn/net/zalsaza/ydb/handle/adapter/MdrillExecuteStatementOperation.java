/*
 * Runs one client statement for a HiveServer2-style service and answers it either from the JSON
 * rows of an mdrill query or from Spark SQL. runInternal calls execute directly, or on the session
 * manager's background pool under the caller's UGI. execute picks the source from mdrill.cmdType
 * and the mdrill reply, then fills either the rows queue or the Spark result, iterator and
 * dataTypes. The isHiveMode flag, set only on the Spark path, then decides what
 * getResultSetSchema, getNextRowSet, close and cancel work on. getNextRowSet needs the FINISHED
 * state and consumes rows as it reads them, so each call carries on where the last one stopped.
 */
package cn.net.zalsaza.ydb.handle.adapter;

import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.blockcache.SqlQueryParser;
import cn.net.zalsaza.blockcache.RowBatch;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.shims.Utils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hive.service.cli.FetchOrientation;
import org.apache.hive.service.cli.HiveSQLException;
import org.apache.hive.service.cli.OperationState;
import org.apache.hive.service.cli.RowSet;
import org.apache.hive.service.cli.RowSetFactory;
import org.apache.hive.service.cli.SessionHandle;
import org.apache.hive.service.cli.TableSchema;
import org.apache.hive.service.cli.operation.ExecuteStatementOperation;
import org.apache.hive.service.cli.session.HiveSession;
import org.apache.log4j.Logger;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.expressions.Attribute;
import org.apache.spark.sql.hive.HiveContext;
import org.apache.spark.sql.hive.HiveContext$;
import org.apache.spark.sql.hive.HiveMetastoreTypes;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.BooleanType;
import org.apache.spark.sql.types.ByteType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.DoubleType;
import org.apache.spark.sql.types.FloatType;
import org.apache.spark.sql.types.IntegerType;
import org.apache.spark.sql.types.LongType;
import org.apache.spark.sql.types.MapType;
import org.apache.spark.sql.types.ShortType;
import org.apache.spark.sql.types.StringType;
import org.apache.spark.sql.types.StructType;

import scala.Tuple2;
import scala.collection.JavaConversions;
import scala.collection.JavaConverters;

public class MdrillExecuteStatementOperation extends ExecuteStatementOperation {
	static Logger LOG = Logger.getLogger("MdrillExecuteStatementOperation");
	/**
	 * Carries the command type, the mdrill SQL, any precomputed rows, and the column names and
	 * types used for the mdrill-side schema.
	 */
	Adapter.MdrillInfo mdrill;
	String statement;
	HiveContext hiveContext;
	Map<SessionHandle, String> sessionToActivePool;
	boolean runInBackground;

	public MdrillExecuteStatementOperation(Adapter.MdrillInfo mdrill, HiveSession parentSession, String statement,
			Map<String, String> confOverlay, boolean runInBackground, HiveContext hiveContext,
			Map<SessionHandle, String> sessionToActivePool) {
		super(parentSession, statement, confOverlay, runInBackground);
		this.hiveContext = hiveContext;
		this.sessionToActivePool = sessionToActivePool;
		this.runInBackground = runInBackground;
		this.mdrill = mdrill;
		this.statement = statement;
	}

	/**
	 * Written by execute, which may run on a background thread, and read by the fetch, close and
	 * cancel calls, hence an atomic; it is never set back to false.
	 */
	private AtomicBoolean isHiveMode = new AtomicBoolean(false);

	private DataFrame result = null;

	private Iterator<Row> iter = null;

	public TableSchema resultSchema_rawspark() {
		// With no DataFrame yet, or a plan that has no output columns, clients still get a
		// one-column string schema named Result.
		if (this.result == null || this.result.queryExecution().analyzed().output().size() == 0) {
			return new TableSchema(
					Arrays.asList(new FieldSchema[] { new FieldSchema("Result", "string", "") }));
		}
		List<FieldSchema> schema = new ArrayList();
		for (Attribute attr : JavaConverters
				.asJavaListConverter(this.result.queryExecution().analyzed().output()).asJava()) {
			schema.add(new FieldSchema(attr.name(), HiveMetastoreTypes.toMetastoreType(attr.dataType()), ""));
		}
		return new TableSchema(schema);
	}

	private ArrayList<DataType> dataTypes = new ArrayList();

	/**
	 * The caller has already checked isNullAt, so the typed getters never see a null; nested types
	 * are given as Hive's text of them, and any type not listed here, such as dates, as null.
	 */
	public void addNonNullColumnValue_rawspark(Row from, Object[] to, int ordinal) {
		// Types come from dataTypes, which execute rebuilds per column ordinal, so this only works
		// after a Spark run has completed.
		DataType type = (DataType) this.dataTypes.get(ordinal);
		if ((type instanceof StringType)) {
			to[ordinal] = from.getString(ordinal);
		} else if ((type instanceof IntegerType)) {
			to[ordinal] = Integer.valueOf(from.getInt(ordinal));
		} else if ((type instanceof BooleanType)) {
			to[ordinal] = Boolean.valueOf(from.getBoolean(ordinal));
		} else if ((type instanceof DoubleType)) {
			to[ordinal] = Double.valueOf(from.getDouble(ordinal));
		} else if ((type instanceof FloatType)) {
			to[ordinal] = Float.valueOf(from.getFloat(ordinal));
		} else if ((type instanceof DecimalType)) {
			to[ordinal] = from.getDecimal(ordinal);
		} else if ((type instanceof LongType)) {
			to[ordinal] = Long.valueOf(from.getLong(ordinal));
		} else if ((type instanceof ByteType)) {
			to[ordinal] = Byte.valueOf(from.getByte(ordinal));
		} else if ((type instanceof ShortType)) {
			to[ordinal] = Short.valueOf(from.getShort(ordinal));
		} else if ((type instanceof ArrayType) || (type instanceof MapType) || (type instanceof StructType)) {
			// Arrays, maps and structs are flattened to a single string, so the client sees them
			// as text rather than as nested values.
			to[ordinal] = HiveContext$.MODULE$.toHiveString(new Tuple2<Object, DataType>(from.get(ordinal), type));
		} else {
			to[ordinal] = null;
		}
	}

	/**
	 * In background mode the caller returns at once, and failures reach the client through the
	 * ERROR state and the exception recorded inside the runnable.
	 */
	protected void runInternal() throws HiveSQLException {
		// The state starts at PENDING here; execute moves it to RUNNING and then to FINISHED or
		// ERROR.
		setState(OperationState.PENDING);
		setHasResultSet(true);
		if (!this.runInBackground) {
			execute();
		} else {
			try {
				// The UGI is captured on the calling thread so that the pooled thread runs execute
				// as the same user.
				final UserGroupInformation ugi = Utils.getUGI();

				Runnable runnable = new Runnable() {
					public void run() {
						try {
							ugi.doAs(new PrivilegedExceptionAction<Object>() {
								public Object run() {
									try {
										MdrillExecuteStatementOperation.this.execute();
									} catch (HiveSQLException e) {
										MdrillExecuteStatementOperation.LOG.error("setBackgroundHandle  execute "
												+ MdrillExecuteStatementOperation.this.mdrill.mdrillsql + "\t"
												+ MdrillExecuteStatementOperation.this.statementId, e);
										// An exception thrown on the pool thread cannot reach the
										// client directly, so it is recorded on the operation for
										// the next status call. Any failure of the state change
										// itself is swallowed.
										MdrillExecuteStatementOperation.this.setOperationException(e);
										try {
											MdrillExecuteStatementOperation.this.setState(OperationState.ERROR);
										} catch (HiveSQLException hiveSQLException) {
										}
									}
									return new Object();
								}
							});
						} catch (Throwable e) {
							// Catches what doAs raises beyond HiveSQLException, wraps it, and
							// reports it the same way.
							MdrillExecuteStatementOperation.LOG.error("setBackgroundHandle  execute "
									+ MdrillExecuteStatementOperation.this.mdrill.mdrillsql + "\t"
									+ MdrillExecuteStatementOperation.this.statementId, e);
							MdrillExecuteStatementOperation.this.setOperationException(new HiveSQLException(e));
							try {
								MdrillExecuteStatementOperation.this.setState(OperationState.ERROR);
							} catch (HiveSQLException hiveSQLException) {
							}
						}
					}
				};
				// The Future is kept so that cleanup can interrupt the task on close or cancel.
				setBackgroundHandle(this.parentSession.getSessionManager().submitBackgroundOperation(runnable));
			} catch (Throwable e) {
				// Only a failure to submit the task ends up here, and it is thrown to the caller
				// synchronously.
				setState(OperationState.ERROR);
				LOG.error("setBackgroundHandle execute " + this.mdrill.mdrillsql + "\t" + this.statementId, e);
				throw new HiveSQLException("execute " + this.mdrill.mdrillsql + "\t" + this.statementId, e);
			}
		}
	}

	/**
	 * Handed to BrocastInParser.brocastIn each time a statement is rewritten for Spark.
	 */
	LinkedBlockingQueue<RowBatch> broadList = new LinkedBlockingQueue();

	/**
	 * One map per result row, from column name to string value. execute fills it, getNextRowSet
	 * polls it empty, and cleanup clears it.
	 */
	LinkedBlockingQueue<HashMap<String, String>> rows = new LinkedBlockingQueue();
	/**
	 * Given to the mdrill parser as its fallback value, and any cell equal to it becomes SQL NULL
	 * in getNextRowSet.
	 */
	private String mdrillNUllstr = "--mdrill_null_str--";

	public void execute() throws HiveSQLException {
		// A fresh id per run serves as the Spark job group and as the listener's statement id,
		// which lets cancel target exactly this run's jobs.
		this.statementId = UUID.randomUUID().toString();
		LOG.info("Running mdrill query " + this.statement + " with " + this.statementId + "");

		setState(OperationState.RUNNING);

		boolean isHiveMode = false;
		try {
			// Clearing first keeps rows from an earlier run out of this one.
			this.rows.clear();
			if (this.mdrill.cmdType.equals("data")) {
				// mkrows, when present, runs before the copy so that mdrill.rows is filled by the
				// time it is read.
				if (this.mdrill.mkrows != null) {
					this.mdrill.mkrows.run();
				}
				this.rows.addAll(this.mdrill.rows);
			} else {
				JSONObject json = null;
				// falls back to Spark SQL unless the mdrill query succeeds with an exact result
				isHiveMode = true;
				if (this.mdrill.cmdType.equals("mdrill")) {
					SqlQueryParser parser = new SqlQueryParser(false);
					parser.setFallback(this.mdrillNUllstr);
					parser.parseSql(this.mdrill.mdrillsql, 0L);
					AtomicBoolean isgess = new AtomicBoolean(false);
					String result = parser.executeAsync(false, false, false, isgess, true);
					json = new JSONObject(result);
					// The checks go in order: networkcode, then code, then the guess flag.
					// Example: a reply {"code":"0","list":[...]} with isgess false switches to the
					// mdrill rows. {"networkcode":"1"} or a guessed result keeps the Spark path
					// for the original statement.
					if ((json.has("networkcode")) && (!json.optString("networkcode").equals("0"))) {
						LOG.error("Running mdrill query networkcode exception " + this.mdrill.mdrillsql + " with "
								+ this.statementId + ",networkcode=" + json.get("networkcode"));
					} else if ((json.has("code")) && (!json.optString("code").equals("0"))) {
						LOG.error("Running mdrill query exception " + this.mdrill.mdrillsql + "\t" + this.statementId
								+ "," + json.getString("msg"));
					} else if (isgess.get()) {
						LOG.error("Running mdrill query isguess result " + this.mdrill.mdrillsql + "\t"
								+ this.statementId);
					} else {
						isHiveMode = false;
					}
				}

				// json is non-null here, because isHiveMode only turns false inside the mdrill
				// branch after parsing the reply.
				if (!isHiveMode) {
					if (json.has("list")) {
						JSONArray list = json.getJSONArray("list");
						if (list.length() > 0) {
							for (int i = 0; i < list.length(); i++) {
								HashMap<String, String> one = new HashMap();
								JSONObject row = list.getJSONObject(i);
								// A row is either a flat object or split into groupby and stat
								// parts. Both parts merge into one map, with stat written last, so
								// stat wins when a key appears in both.
								if ((!row.has("groupby")) && (!row.has("stat"))) {
									columnValues(row, one);
								} else {
									if (row.has("groupby")) {
										JSONObject stat = row.getJSONObject("groupby");
										columnValues(stat, one);
									}
									if (row.has("stat")) {
										JSONObject stat = row.getJSONObject("stat");
										columnValues(stat, one);
									}
								}
								this.rows.put(one);
							}
						}
						// A reply without a list yields no rows and skips this log line.
						LOG.info("Running mdrill query " + this.mdrill.mdrillsql + " with " + this.statementId
								+ ",list.length=" + list.length() + ",rows:" + this.rows.size());
					}
				} else {
					// The local variable controls this call, while the field tells later fetch,
					// close and cancel calls to use the Spark result.
					this.isHiveMode.set(true);
					ClassLoader classLoader = this.hiveContext.executionHive().state().getConf().getClassLoader();
					// The class loader of the execution Hive's configuration becomes this thread's
					// context loader before any rewriting or planning runs on it.
					Thread.currentThread().setContextClassLoader(classLoader);
					// The statement is rewritten twice, first by brocastIn and then by
					// SqlAdapter.parser. The final hsql is what gets reported, stored in the conf,
					// and executed.
					String newstatment = BrocastInParser.brocastIn(this.broadList, this.hiveContext, this.statement);
					LOG.info("brocastIn:" + newstatment);
					String hsql = SqlAdapter.parser(newstatment);
					HiveThriftServer2.listener().onStatementStart(this.statementId,
							this.parentSession.getSessionHandle().getSessionId().toString(), hsql, this.statementId,
							this.parentSession.getUsername());
					// Naming the job group after statementId is what lets cancel and close address
					// these jobs. The false argument means cancellation does not interrupt running
					// tasks.
					this.hiveContext.sparkContext().setJobGroup(this.statementId, hsql, false);
					// A scheduler pool is used only if one is mapped to this session; otherwise
					// the context's current pool setting stays.
					String schedulePool = (String) this.sessionToActivePool.get(this.parentSession.getSessionHandle());
					if (schedulePool != null) {
						this.hiveContext.sparkContext().setLocalProperty("spark.scheduler.pool", schedulePool);
					}
					this.hiveContext.setConf("ydb.adapter.sql", hsql);

					this.result = this.hiveContext.sql(hsql);
					HiveThriftServer2.listener().onStatementParsed(this.statementId,
							this.result.queryExecution().toString());
					// With incremental collect the rows are pulled to the driver one partition at
					// a time; otherwise the whole result is collected into memory at once.
					if (this.hiveContext.getConf("spark.sql.thriftServer.incrementalCollect", "false").equals("true")) {
						this.iter = JavaConversions.asJavaIterator(this.result.rdd().toLocalIterator());
					} else {
						this.iter = Arrays.asList(this.result.collect()).iterator();
					}
					// The types are rebuilt per run, so their ordinals line up with the Row
					// positions that getNextRowSet reads.
					this.dataTypes.clear();
					for (Attribute attr : JavaConversions.asJavaList(this.result.queryExecution().analyzed().output())) {
						this.dataTypes.add(attr.dataType());
					}
				}
			}
		} catch (Throwable e) {
			// The state is read for the log before it is overwritten with ERROR.
			OperationState currn = getStatus().getState();
			LOG.error("execute " + this.mdrill.mdrillsql + "\t" + this.statementId + "," + currn, e);
			setState(OperationState.ERROR);
			// The listener hears of an error only on the Spark path, matching the start event it
			// is sent there.
			if (this.isHiveMode.get()) {
				HiveThriftServer2.listener().onStatementError(this.statementId, e.getMessage(), e.toString());
			}
			throw new HiveSQLException(e.toString(), e);
		}
		// getNextRowSet asserts this state, so fetches before this point fail.
		setState(OperationState.FINISHED);
		if (this.isHiveMode.get()) {
			HiveThriftServer2.listener().onStatementFinish(this.statementId);
		}
	}

	/**
	 * Copies each key with its optString value into row, overwriting any earlier entry that has
	 * the same key.
	 */
	public JSONObject columnValues(JSONObject json, HashMap<String, String> row) {
		JSONObject rtn = new JSONObject();
		Iterator keys = json.keys();
		while (keys.hasNext()) {
			String key = String.valueOf(keys.next());
			String value = json.optString(key);
			row.put(key, value);
		}
		return rtn;
	}

	public void close() throws HiveSQLException {
		LOG.info("CLOSING " + this.statementId);
		if (this.isHiveMode.get()) {
			// Job groups are set only on the Spark path, so only that path clears one.
			this.hiveContext.sparkContext().clearJobGroup();
		}
		cleanup(OperationState.CLOSED);
	}

	String statementId = "";

	public void cancel() throws HiveSQLException {
		// statementId stays empty until execute runs, so a cancel before execution sends nothing
		// to Spark.
		if ((this.isHiveMode.get()) && (!this.statementId.isEmpty())) {
			this.hiveContext.sparkContext().cancelJobGroup(this.statementId);
		}
		LOG.info("Cancel " + this.statement + " with " + this.statementId + "");
		cleanup(OperationState.CANCELED);
	}

	public TableSchema getResultSetSchema() {
		if (this.isHiveMode.get()) {
			return resultSchema_rawspark();
		}
		List<FieldSchema> schema = new ArrayList();
		// Names and types are paired by index up to the shorter list. Example: 3 names and 2 types
		// give a schema of 2 columns.
		int min = Math.min(this.mdrill.columnName.size(), this.mdrill.columnType.size());
		for (int i = 0; i < min; i++) {
			schema.add(new FieldSchema((String) this.mdrill.columnName.get(i), (String) this.mdrill.columnType.get(i),
					""));
		}
		return new TableSchema(schema);
	}

	public RowSet getNextRowSet(FetchOrientation orientation, long maxRows) throws HiveSQLException {
		validateDefaultFetchOrientation(orientation);
		// Fetching before execute finishes, or after an error, is rejected here.
		assertState(OperationState.FINISHED);

		setHasResultSet(true);
		RowSet rowSet = RowSetFactory.create(getResultSetSchema(), getProtocolVersion());
		if (this.isHiveMode.get()) {
			// An exhausted iterator returns an empty row set, which tells the client the results
			// have ended.
			if (!this.iter.hasNext()) {
				return rowSet;
			}
			LOG.info(
					"Running hive query " + this.statementId + ",getNextRowSet=" + maxRows + ",rows:" + this.rows.size());
			// The iterator keeps its position, so each call returns up to maxRows further rows.
			for (int i = 0; (i < maxRows) && (this.iter.hasNext()); i++) {
				Row row = (Row) this.iter.next();
				Object[] token = new Object[row.length()];
				for (int j = 0; j < row.length(); j++) {
					// Nulls are handled here, so the typed getters in
					// addNonNullColumnValue_rawspark never see one.
					if (row.isNullAt(j)) {
						token[j] = null;
					} else {
						addNonNullColumnValue_rawspark(row, token, j);
					}
				}
				rowSet.addRow(token);
			}
		} else {
			LOG.info(
					"Running mdrill query " + this.statementId + ",getNextRowSet=" + maxRows + ",rows:" + this.rows.size());
			int min = Math.min(this.mdrill.columnName.size(), this.mdrill.columnType.size());
			// poll removes each map, so rows are delivered once and the next call continues with
			// the rest.
			for (int i = 0; (i < maxRows) && (this.rows.size() > 0); i++) {
				HashMap<String, String> row = (HashMap) this.rows.poll();
				Object[] token = new Object[min];
				for (int j = 0; j < min; j++) {
					// Values are looked up by column name, so a column missing from the mdrill row
					// comes out as null.
					String field = row.get(this.mdrill.columnName.get(j));
					String type = (String) this.mdrill.columnType.get(j);
					if ((field == null) || (this.mdrillNUllstr.equals(field))) {
						token[j] = null;
					} else if (type.equals("bigint")) {
						token[j] = cn.net.zalsaza.ydb.utils.Utils.parseDoubleToLong(field);
					} else if (type.equals("string")) {
						token[j] = field;
					} else if (type.equals("double")) {
						token[j] = cn.net.zalsaza.ydb.utils.Utils.parseDouble(field);
					} else if (type.equals("float")) {
						token[j] = cn.net.zalsaza.ydb.utils.Utils.parseFloat(field);
					} else if (type.equals("int")) {
						token[j] = cn.net.zalsaza.ydb.utils.Utils.parseDoubleInt(field);
					} else {
						token[j] = null;
					}
				}
				rowSet.addRow(token);
			}
		}
		return rowSet;
	}

	private void cleanup(OperationState state) throws HiveSQLException {
		// The state is set first, then queued rows are dropped, and an interrupting cancel is sent
		// to any background task still running.
		setState(state);
		this.rows.clear();
		if (this.runInBackground) {
			Future<?> backgroundHandle = getBackgroundHandle();
			if (backgroundHandle != null) {
				backgroundHandle.cancel(true);
			}
		}
	}
}
