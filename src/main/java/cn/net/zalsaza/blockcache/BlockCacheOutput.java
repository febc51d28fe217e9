/*
 * Writes a file to a delegate output and copies the same bytes into an in-memory block. Once the
 * block is full, or on close, it goes into the shared cache as pinned BlockData keyed by file id
 * and block index. writeByte and writeBytes count every byte in blockBytes and call startBlock
 * when the count reaches blockSize. startBlock first commits the previous block through rollBlock.
 * The delegate write always happens first. A write error on the in-memory block sets failed, and
 * that block is then dropped rather than cached.
 */
package cn.net.zalsaza.blockcache;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

public class BlockCacheOutput extends IndexOutput {

	private static Logger logger=Logger.getLogger("BlockCacheRamOutput");
	private IndexOutput delegate;

	private long blockIndex = -1;
	private long blockBytes = CacheBase.blockSize;

	final CacheBase cache;
	private boolean failed = false;
	private final long fileId;
	/**
	 * Incremented once per close; BlockFileDirectory passes its version counter in here.
	 */
	AtomicLong blockCounter;

	final BlockCacheManager cacheManager;
	final CacheScope cacheScope;

	public BlockCacheOutput(BlockCacheManager cacheManager,
			CacheScope cacheScope, IndexOutput delegate, long fileId,
			AtomicLong blockCounter) {
		super("BlockFileOutputStream");

		this.cacheManager = cacheManager;
		this.cacheScope = cacheScope;

		this.delegate = delegate;
		this.cache = CacheHolder.getCache();
		this.fileId = fileId;
		this.blockCounter = blockCounter;

	}

	@Override
	public void close() throws IOException {
		delegate.close();
		// Closing commits the final block, which may be partial.
		rollBlock();
		blockCounter.incrementAndGet();
		logger.info("blockcnt:" + blockCount + ",fielSeq:" + fileId);
	}

	@Override
	public long getFilePointer() {
		return delegate.getFilePointer();
	}

	@Override
	public long getChecksum() throws IOException {
		return delegate.getChecksum();
	}

	AtomicLong blockCount = new AtomicLong(0);

	private void rollBlock() {
		if (cacheManager != null) {
			cacheManager.submit(cacheScope);
		}

		commitBlock();
	}

	// moves the finished in-memory block into the shared cache
	private void commitBlock() {
		try {
			if (failed)
				ramDirectory = new RamDirectory(null, null);
			else {
				if (blockOutput != null) {
					blockOutput.close();

					// The block is read back from the RAM file into a pinned BlockData of exactly
					// the length written.
					IndexInput x = ramDirectory.openInput("ydb", IOContext.DEFAULT);
					int len = (int) x.length();
					BlockData dat = new BlockData(len, true);

					x.readBytes(dat.data, 0, len);
					x.close();

					// A fresh RamDirectory lets the next block create the same file name from
					// scratch.
					ramDirectory = new RamDirectory(null, null);

					BlockCacheStats.onPutWrite();
					blockCount.incrementAndGet();
					cache.put(new LongArrayKey(new long[] { fileId, blockIndex }), dat);

				}
				blockOutput = null;
			}
		} catch (Throwable ex) {
			// On error the block is dropped and the RAM directory reset; writes to the delegate
			// are not affected.
			ramDirectory = new RamDirectory(null, null);
			logger.error("commitBlock error " + blockIndex, ex);
		}
	}

	private final String blockFileName = "ydb";

	IndexOutput blockOutput;
	RamDirectory ramDirectory = new RamDirectory(null, null);

	/**
	 * blockIndex is incremented before writing; the first block is created on the first write
	 * because blockBytes starts at blockSize, so blockIndex starts at -1 and the first block is 0.
	 */
	private void startBlock() {
		rollBlock();
		failed = false;
		blockIndex++;
		blockBytes = 0;
		try {
			blockOutput = ramDirectory.createOutput(blockFileName, IOContext.DEFAULT);
		} catch (IOException e) {
			blockOutput = null;
		}
	}

	@Override
	public void writeByte(byte b) throws IOException {
		delegate.writeByte(b);

		if (blockBytes >= CacheBase.blockSize) {
			startBlock();
		}
		if (!failed) {
			try {
				if (blockOutput != null) {
					blockOutput.writeByte(b);
				}
			} catch (Throwable ex) {
				failed = true;
				logger.error("writeByte error " + blockIndex, ex);
			}
		}
		// The byte is counted even when the block write failed, so block boundaries stay at
		// multiples of blockSize in the file.
		blockBytes++;
	}

	@Override
	public void writeBytes(byte[] b, int offset, int length) throws IOException {

		delegate.writeBytes(b, offset, length);

		long remaining = length;
		int currentOffset = 0;
		while (remaining > 0) {
			if (blockBytes >= CacheBase.blockSize) {
				startBlock();
			}

			// Fills only the rest of the current block; e.g. with blockSize 8192, blockBytes 8000
			// and length 500, 192 bytes are written here and a new block takes the other 308.
			int toWriteOfBlock = (int) Math.min(remaining, (CacheBase.blockSize - blockBytes));
			if (toWriteOfBlock > 0) {
				if (!failed) {
					try {
						if (blockOutput != null) {
							blockOutput.writeBytes(b, offset + currentOffset, toWriteOfBlock);
						}
					} catch (Throwable ex) {
						failed = true;
						logger.error("writeBytes error " + blockIndex, ex);
					}
				}
			}

			currentOffset += toWriteOfBlock;
			remaining -= toWriteOfBlock;
			blockBytes += toWriteOfBlock;
		}
	}
}
