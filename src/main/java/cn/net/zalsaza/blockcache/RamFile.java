/*
 * Holds a file's bytes as a list of separately allocated buffers and keeps the logical length
 * apart from the total bytes allocated. addBuffer allocates outside the lock, then records the
 * buffer and its size under this object's monitor. When a RamDirectory is attached, it also adds
 * the size to that directory's running total. Equality and hashing compare the length and the
 * buffer contents, not identity.
 */
package cn.net.zalsaza.blockcache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.lucene.util.Accountable;

/**
 * 
 * In-memory structure for {@link RamDirectory} to hold file's data.
 * @lucene.internal
 */

public class RamFile implements Accountable
{

  protected final ArrayList<byte[]> buffers = new ArrayList<byte[]>();

  /**
   * Logical file length in bytes, set through setLength and separate from sizeInBytes, which sums
   * the allocated buffer sizes.
   */
  long length;
  /**
   * Optional directory whose size counter grows with each added buffer; it is null for files made
   * with the public constructor.
   */
  RamDirectory tracker;

  protected long sizeInBytes;

  /** Returns the length in bytes of a file. */
  public synchronized long getLength()
  {
    return length;
  }

  protected synchronized void setLength(long length)
  {
    this.length = length;
  }

  /** Create a new RamFile. */
  public RamFile()
  {
  }

  RamFile(RamDirectory directory)
  {
    this.tracker = directory;
  }

  protected final byte[] addBuffer(int size)
  {
    // Allocation stays outside the synchronized block, so a subclass's allocBuffer does not run
    // while this file's monitor is held.
    byte[] buffer = allocBuffer(size);
    synchronized (this)
    {
      buffers.add(buffer);
      sizeInBytes += size;
    }

    // The directory total is updated after this file's lock is released, so for a moment the two
    // counts can differ.
    if (tracker != null)
    {
      tracker.sizeInBytes.getAndAdd(size);
    }
    return buffer;
  }

  protected final synchronized byte[] getBuffer(int index)
  {
    return buffers.get(index);
  }

  protected final synchronized int numBuffers()
  {
    return buffers.size();
  }

  /**
   * Expert: allocate a new buffer. Subclasses can allocate differently.
   * 
   * @param size
   *          size of allocated buffer.
   * @return allocated buffer.
   */
  protected byte[] allocBuffer(int size)
  {
    return new byte[size];
  }

  @Override
  public synchronized long ramBytesUsed()
  {
    return sizeInBytes;
  }

  @Override
  public Collection<Accountable> getChildResources()
  {
    return Collections.emptyList();
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "(length=" + length + ")";
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    // Folds the 64-bit length into an int, then mixes in each buffer's content hash in order. Two
    // files with equal length and equal buffers therefore hash the same.
    int result = (int) (length ^ (length >>> 32));
    for (byte[] buffer: buffers)
        result = prime * result + Arrays.hashCode(buffer);
    return result;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    RamFile other = (RamFile) obj;
    if (length != other.length)
      return false;
    if (buffers.size() != other.buffers.size())
        return false;
    for (int i = 0; i < buffers.size(); i++)
          if (!Arrays.equals(buffers.get(i), other.buffers.get(i)))
            return false;
    return true;
  }

}
