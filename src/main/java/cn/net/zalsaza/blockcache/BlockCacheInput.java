/*
 * Reads a file through a shared block cache. Lucene's buffered reads call readInternal, which
 * takes the current file pointer and passes the request to readAt, which splits it at block
 * boundaries. Each piece comes from the last block this input used, or else from the shared cache
 * keyed by file id and block id. On a cache miss the whole block is read from the BlockSource
 * under a per-key lock. Clones share the source, and only the original closes it.
 */
package cn.net.zalsaza.blockcache;

import org.apache.log4j.Logger;
import org.apache.lucene.store.BufferedIndexInput;
import org.apache.lucene.store.IndexInput;
import org.apache.solr.store.blockcache.CustomBufferedIndexInput;

public class BlockCacheInput extends CustomBufferedIndexInput {

  private static Logger logger=Logger.getLogger("BlockCacheRamInput");

  final CacheBase cache;

  /**
   * Set on copies made by clone, so their closeInternal leaves the shared source open.
   */
  private boolean cloned = false;
  public String resourceName;
  final BlockCacheManager cacheManager;
  final CacheScope cacheScope;
  final BlockSource source;

  public BlockCacheInput(BlockCacheManager cacheManager, CacheScope cacheScope, String name, int buffSize, BlockSource source) {
    super(name, buffSize);

    this.source = source;
    this.resourceName = name;
    this.cacheManager = cacheManager;
    this.cacheScope = cacheScope;

    cache = CacheHolder.getCache();
  }

  @Override
  protected void readInternal(byte[] b, int off, int len) {
    // The position is read from the file pointer on every call, which is why seekInternal has
    // nothing to store.
    long pos = getFilePointer();
    readAt(pos, b, off, len);
  }

  @Override
  protected void seekInternal(long pos) {
  }

  @Override
  protected void closeInternal() {
    if (!cloned) {
      source.close();
    }
  }

  @Override
  public long length() {
    return source.getLength();
  }

  @Override
  public IndexInput clone() {
    BlockCacheInput clone = (BlockCacheInput) super
        .clone();
    clone.cloned = true;
    return clone;
  }

  @Override
  public IndexInput slice(String sliceDescription, long offset, long length) {
    return BufferedIndexInput.wrap(sliceDescription, this, offset, length);
  }

  protected void readAt(long pos, byte[] b, int offset, int len) {
    int lengthToGo = len;
    int destinationPos = offset;
    // Each pass copies at most up to the end of one block; e.g. reading 100 bytes from position
    // 8150 with 8192-byte blocks copies 42 bytes, then 58.
    while (lengthToGo > 0) {
      int length = readFromBlock(pos, b, destinationPos, lengthToGo);

      pos += length;
      destinationPos += length;
      lengthToGo -= length;
    }
  }
  
  /**
   * The last block this input used, and its id; -1 matches no block id, so the first read goes to
   * loadBlock.
   */
  public BlockData currentBlock = new BlockData(0, false);
  public Long currentBlockIndex = -1L;
  
  // loads a block from the shared cache, reading it from the source on a miss
  private BlockData loadBlock(long blockId, long blockPosition) {
    LongArrayKey key = new LongArrayKey(new long[] { source.getFileId(), blockId });
    BlockData dat = cache.get(key);
    if (dat == null) {
       // The cache is checked again under the key's lock, so two threads that miss the same block
       // read it from the source only once.
       synchronized(KeyLockPool.lockFor(key)) {
           dat = cache.get(key);
           if (dat == null) {
            long bufLength = source.getLength();
            int blen=CacheBase.blockSize;
            // The last block is cut at the file's end; e.g. a length of 20000 and a block position
            // of 16384 give 3616 bytes.
            if ((blockPosition + blen) >= bufLength) {
              blen = (int) (bufLength - blockPosition);
            }
            dat = new BlockData(blen, false);
            source.readAt(blockPosition, dat.data, 0, dat.data.length);
            cache.put(key, dat);  
            try {
              // Errors from the read limiter are only logged, and the block is still returned.
              CacheHolder2.getInstance().cache.limitNextBytes(blen);
            } catch (Throwable ee) {
              logger.error("limit err", ee);
            }
          } else {
           BlockCacheStats.onHit(dat.pinned);
            }
       }
       
    } else {
      BlockCacheStats.onHit(dat.pinned);      
    }
    return dat;
  }

  

  private int readFromBlock(long pos, byte[] b, int offset, int len) {
	    BlockCacheStats.onTotalRead();
  
    // The block id and block start come from shifting by cacheBits; e.g. with 13 bits, pos 20000
    // falls in block 2, which starts at 16384, at offset 3616.
    long blockId = pos >> CacheBase.cacheBits;
    long blockPosition = blockId << CacheBase.cacheBits;
    BlockData dat = null;
    if (blockId==currentBlockIndex) { //already
        dat=currentBlock;
      }

    if (dat == null) {
      if (cacheManager != null) {
        cacheManager.submit(cacheScope);
      }
      dat = loadBlock(blockId, blockPosition);
      currentBlock=dat;
      currentBlockIndex=blockId;
    } else {
        BlockCacheStats.onHitCurrent(dat.pinned);
      }
    int blockOffset = (int) (pos - blockPosition);
    int lengthToRead = dat.data.length - blockOffset;
    if (len < lengthToRead) {
      lengthToRead = len;
    }

   System.arraycopy(dat.data, blockOffset, b, offset, lengthToRead);

    return lengthToRead;
  }

}
