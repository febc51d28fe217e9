package cn.net.zalsaza.ydb.ydbDirectory.editlog.write;

import cn.net.zalsaza.ydb.ydbDirectory.editlog.EditlogUtils;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.read.EditLogFileInputStream;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.read.FSEditLogOp;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.util.FileUtil;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Keeps the edit log of one directory as segment files: "edits_inprogress_<first>" while a segment
 * is written, renamed to "edits_<first>-<last>" when it is finalized.
 */
public class FileJournalManager {
	private static Log LOG = LogFactory.getLog(FileJournalManager.class);

	public static String EDITS_DIR_NAME = "binlog";
	public static String EDITS_FILE_NAME_PRIFIX = "edits_";
	/**
	 * Last id of a segment whose end is not known yet.
	 */
	public static final long INVALID_TXID = -12345;

	/**
	 * Accepts any number of digits. Names written here are padded to 19 digits, but the list is
	 * sorted numerically anyway.
	 */
	private static final Pattern EDITS_REGEX = Pattern.compile(EDITS_FILE_NAME_PRIFIX + "(\\d+)-(\\d+)");
	private static final Pattern EDITS_INPROGRESS_REGEX = Pattern.compile(EDITS_FILE_NAME_PRIFIX + "inprogress_(\\d+)");

	private final Path dir;

	public FileJournalManager(String dir) {
		this.dir = new Path(dir);
	}

	static String finalizedName(long firstTxId, long lastTxId) {
		// 19 digits hold any non-negative long. Ids 1 and 250 give
		// "edits_0000000000000000001-0000000000000000250".
		return String.format("%s%019d-%019d", EDITS_FILE_NAME_PRIFIX, firstTxId, lastTxId);
	}

	static String inProgressName(long firstTxId) {
		return String.format("%sinprogress_%019d", EDITS_FILE_NAME_PRIFIX, firstTxId);
	}

	public EditLogFileOutputStream startLogSegment(long txid) throws IOException {
		// The in-progress name depends only on txid, so finalizeLogSegment must be given the same
		// firstTxId.
		return new EditLogFileOutputStream(new Path(dir, inProgressName(txid)));
	}

	/**
	 * Renames the in-progress file of the segment to its finalized name.
	 */
	public void finalizeLogSegment(long firstTxId, long lastTxId) throws IOException {
		FileSystem fs = EditlogUtils.getFs();
		Path inprogress = new Path(dir, inProgressName(firstTxId));
		Path dst = new Path(dir, finalizedName(firstTxId, lastTxId));
		LOG.info("Finalizing edits file " + inprogress + " -> " + dst);
		// An existing finalized file is never overwritten.
		if (fs.exists(dst)) {
			throw new IOException("Can't finalize edits file " + inprogress + " since finalized file " + "already exists");
		}
		// FileSystem.rename can report failure by returning false instead of throwing, e.g. when
		// the source is missing.
		if (!fs.rename(inprogress, dst)) {
			throw new IOException("Unable to finalize edits file " + inprogress);
		}
	}

	/**
	 * Deletes finalized segments whose ids all lie below minTxIdToKeep; the segment being written
	 * is never purged.
	 */
	public void purgeLogsOlderThan(long minTxIdToKeep) throws IOException {
		FileSystem fs = EditlogUtils.getFs();
		for (EditLogFile log : matchEditLogs(dir)) {
			if (log.isInProgress()) {
				continue;
			}
			// With minTxIdToKeep 100, segment 1-99 is deleted and 50-150 is kept.
			if (log.getFirstTxId() < minTxIdToKeep && log.getLastTxId() < minTxIdToKeep) {
				LOG.info("Purging old edit log " + log);
				fs.delete(log.getFile(), false);
			}
		}
	}

	/**
	 * Adds a stream for every segment that may hold ids from fromTxId on, oldest first. An
	 * in-progress segment is scanned for its last id; an unreadable one is skipped.
	 */
	public void selectInputStreams(Collection<EditLogFileInputStream> streams, long fromTxId) {
		for (EditLogFile elf : matchEditLogs(dir)) {
			if (elf.isInProgress()) {
				try {
					// A segment with no op at or after its first id keeps INVALID_TXID (-12345),
					// which lies below any non-negative fromTxId, so the check below skips it.
					elf.validateLog();
				} catch (IOException e) {
					LOG.error("got IOException while trying to validate header of " + elf + ".  Skipping.", e);
					continue;
				}
			}
			// A segment that straddles fromTxId is added whole, so its reader must skip ids below
			// fromTxId.
			if (elf.getLastTxId() < fromTxId) {
				continue;
			}
			// Added in ascending first-id order, as matchEditLogs sorts them.
			streams.add(new EditLogFileInputStream(elf.getFile(), elf.getFirstTxId(), elf.getLastTxId(), elf.isInProgress()));
		}
	}

	/**
	 * Finalizes segments left in progress by a writer that stopped; one holding no op is deleted.
	 */
	@SneakyThrows
	public void recoverUnfinalizedSegments() {
		FileSystem fs = EditlogUtils.getFs();
		for (EditLogFile elf : matchEditLogs(dir)) {
			if (!elf.isInProgress()) {
				continue;
			}
			elf.validateLog();
			// No op with an id at or after the segment's first id was read: the file is empty
			// after its header, holds only placeholders, or is torn before its first op.
			if (elf.getLastTxId() == INVALID_TXID) {
				LOG.info("Deleting empty in-progress edit log " + elf);
				fs.delete(elf.getFile(), false);
				continue;
			}
			// The range ends at the highest id read, so a torn tail falls outside it, though its
			// bytes stay in the file.
			finalizeLogSegment(elf.getFirstTxId(), elf.getLastTxId());
		}
	}

	/**
	 * Segment files of dir sorted by first id; an absent dir has none.
	 */
	@SneakyThrows
	public static List<EditLogFile> matchEditLogs(Path dir) {
		List<EditLogFile> ret = new ArrayList<EditLogFile>();
		FileSystem fs = EditlogUtils.getFs();
		if (!fs.exists(dir)) {
			return ret;
		}
		for (FileStatus f : FileUtil.listFiles(fs, dir)) {
			String name = f.getPath().getName();
			Matcher editsMatch = EDITS_REGEX.matcher(name);
			if (editsMatch.matches()) {
				ret.add(new EditLogFile(f.getPath(), Long.parseLong(editsMatch.group(1)), Long.parseLong(editsMatch.group(2)), false));
				continue;
			}
			Matcher inProgressEditsMatch = EDITS_INPROGRESS_REGEX.matcher(name);
			if (inProgressEditsMatch.matches()) {
				// An in-progress file's last id is unknown until validateLog.
				ret.add(new EditLogFile(f.getPath(), Long.parseLong(inProgressEditsMatch.group(1)), INVALID_TXID, true));
			}
		}
		Collections.sort(ret, new Comparator<EditLogFile>() {
			@Override
			public int compare(EditLogFile a, EditLogFile b) {
				// Long.compare avoids the overflow of subtracting. Collections.sort is stable, so
				// files with equal first ids keep their listing order.
				return Long.compare(a.getFirstTxId(), b.getFirstTxId());
			}
		});
		return ret;
	}

	/**
	 * One segment file with its id range; an in-progress file knows its last id only after
	 * validateLog.
	 */
	public static class EditLogFile {
		private final Path file;
		private final long firstTxId;
		private long lastTxId;
		private final boolean isInProgress;

		EditLogFile(Path file, long firstTxId, long lastTxId, boolean isInProgress) {
			this.file = file;
			this.firstTxId = firstTxId;
			this.lastTxId = lastTxId;
			this.isInProgress = isInProgress;
		}

		public long getFirstTxId() {
			return firstTxId;
		}

		public long getLastTxId() {
			return lastTxId;
		}

		public Path getFile() {
			return file;
		}

		public boolean isInProgress() {
			return isInProgress;
		}

		/**
		 * Reads the ops up to the first torn or corrupt one and takes the highest id seen as the
		 * last id; sync placeholders carry no id of their own and are not counted. A read that
		 * fails before the first op, other than at the end of the file, is rethrown, so a segment
		 * that can't be read is not taken for an empty one.
		 */
		void validateLog() throws IOException {
			// INVALID_TXID because the last id is what this scan determines.
			EditLogFileInputStream in = new EditLogFileInputStream(file, firstTxId, INVALID_TXID, true);
			long last = INVALID_TXID;
			int ops = 0;
			try {
				for (;;) {
					FSEditLogOp op = in.readOp();
					if (op == null) {
						break;
					}
					ops++;
					// Ids below the segment's first id, such as those of sync placeholders, do not
					// move the last id.
					if (op.getTransactionId() >= firstTxId) {
						last = Math.max(last, op.getTransactionId());
					}
				}
			} catch (IOException e) {
				// EOF before the first op, e.g. a file shorter than its header, counts as empty. A
				// bad header or checksum with no op read is rethrown. After at least one op, any
				// failure marks a torn tail.
				if (ops == 0 && !(e instanceof EOFException)) {
					throw e;
				}
				LOG.warn("edit log " + file + " ends in a torn or corrupt op after id " + last + ": " + e);
			} finally {
				in.close();
			}
			// Reached only if nothing was rethrown; otherwise lastTxId keeps its old value.
			lastTxId = last;
		}

		@Override
		public String toString() {
			return "EditLogFile(" + file + "," + firstTxId + "-" + lastTxId + (isInProgress ? ",inprogress" : "") + ")";
		}
	}
}
