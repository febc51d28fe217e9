/*
 * Maps slice positions onto absolute file positions: it adds offset on seek and subtracts it from
 * the file pointer and the length. The inherited length is the absolute end of the slice, not its
 * size.
 */
package cn.net.zalsaza.blockcache;

import org.apache.lucene.store.IndexInput;

/** 
 * A slice of a {@link RamInputStream} that starts at a fixed offset of the {@link RamFile}.
 */

class RamSliceInputStream extends RamInputStream {
  final long offset;
  final RamInputStream base;
  
  RamSliceInputStream(RamInputStream base,final BlockCacheManager listener, CacheScope context,final String sliceDescription, final RamFile f, final long length, final long offset) {
    super(listener,context,sliceDescription,f, length);
    this.base = base;
    this.offset = offset;
    // Places the stream at the slice start, so the first read begins at offset.
    seek(0L);
  }
  
  @Override
  public void seek(long pos) {
    if (pos < 0) {
      throw new IllegalArgumentException("Seeking to negative position: " + this);
    }
    super.seek(pos + offset);
  }
  
  @Override
  public long getFilePointer() {
    return super.getFilePointer() - offset;
  }
  
  @Override
  public long length() {
    return super.length() - offset;
  }
  
  @Override
  public IndexInput slice(String sliceDescription, long ofs, long len) {
    // A nested slice adds this offset, and the bounds check runs against the absolute end. For
    // example, slice(10, 20) of a slice covering 100..150 becomes a slice covering 110..130.
    return super.slice(sliceDescription, offset + ofs, len);
  }

  

}
