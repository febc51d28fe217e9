/*
 * Reads a RamFile through a window over one buffer at a time. It takes each buffer to hold
 * BUFFER_SIZE bytes, so byte position p sits in buffer p / 1024 at offset p % 1024. Reads and
 * seeks move the window through switchBuffer, which first notifies the BlockCacheManager with this
 * stream's CacheScope and then loads the buffer. The listener therefore sees one event per buffer
 * entered. slice returns a RamSliceInputStream over the same file.
 */
package cn.net.zalsaza.blockcache;

import java.io.EOFException;
import java.io.IOException;

import lombok.SneakyThrows;

import org.apache.lucene.store.IndexInput;

/**
 * A memory-resident {@link IndexInput} implementation.
 * 
 * @lucene.internal
 */

public class RamInputStream extends IndexInput implements Cloneable
{
  static final int BUFFER_SIZE = 1024;

  private final RamFile file;

  private final long length;

  private byte[] currentBuffer;
  private int currentBufferIndex;

  private int bufferPosition;
  private long bufferStart;
  private int bufferLength;
  final BlockCacheManager listener;
  final CacheScope context;
  public RamInputStream(BlockCacheManager listener, CacheScope context, final String name, final RamFile f)
  {
    this(listener,context, name, f, f.length);
  }

  @SneakyThrows
  RamInputStream(BlockCacheManager listener, CacheScope context, final String name, final RamFile f, final long length)
  {
    super("RAMInputStream(name=" + name + ")");
    this.listener=listener;
    this.context=context;
    file = f;
    this.length = length;
    // currentBufferIndex is an int, so a length needing Integer.MAX_VALUE or more 1024-byte
    // buffers is refused.
    if (length / BUFFER_SIZE >= Integer.MAX_VALUE)
    {
      throw new IOException("RAMInputStream too large length=" + length + ": " + name);
    }

    // make sure that we switch to the
    // first needed buffer lazily
    currentBufferIndex = -1;
    currentBuffer = null;
  }

  @Override
  public void close()
  {
    // nothing to do here
  }

  @Override
  public long length()
  {
    return length;
  }

  @Override
  public byte readByte()
  {
    // bufferLength is 0 before the first read, so the first call moves the index from -1 to 0 and
    // loads buffer 0.
    if (bufferPosition >= bufferLength)
    {
      currentBufferIndex++;
      switchBuffer(true);
    }
    return currentBuffer[bufferPosition++];
  }

  @Override
  public void readBytes(byte[] b, int offset, int len)
  {
    while (len > 0)
    {
      if (bufferPosition >= bufferLength)
      {
        currentBufferIndex++;
        switchBuffer(true);
      }

      // Copies at most what is left of the current window, then loops. For example, len 1500 from
      // position 1000 copies 24 bytes, then 1024, then 452 from the buffers that follow.
      int remainInBuffer = bufferLength - bufferPosition;
      int bytesToCopy = len < remainInBuffer ? len : remainInBuffer;
      System.arraycopy(currentBuffer, bufferPosition, b, offset, bytesToCopy);
      offset += bytesToCopy;
      len -= bytesToCopy;
      bufferPosition += bytesToCopy;
    }
  }

  @SneakyThrows
  private final void loadBuffer(boolean isHead)
  {
    bufferStart = (long) BUFFER_SIZE * (long) currentBufferIndex;
    if (bufferStart > length || currentBufferIndex >= file.numBuffers())
    {
      // end of file reached, no more buffers left
      if(isHead) {
        throw new EOFException("read past EOF: " + this);
      }
      else
      {
        // Force EOF if a read takes place at this position
        currentBufferIndex--;
        bufferPosition = BUFFER_SIZE;
      }
    }
    else
    {
      currentBuffer = file.getBuffer(currentBufferIndex);
      bufferPosition = 0;
      // The last window is cut to the bytes that remain. For example, with length 2500, buffer 2
      // starts at 2048 and gets bufferLength 452.
      long buflen = length - bufferStart;
      bufferLength = buflen > BUFFER_SIZE ? BUFFER_SIZE : (int) buflen;
    }
  }
  
  private final void switchBuffer(boolean isHead)
  {
    // When listener is null, buffer changes go unreported and only the load happens.
    if (listener != null)
    {
      listener.submit(context);
    }
     loadBuffer(isHead);
  }

  @Override
  public long getFilePointer()
  {
    // Before any buffer is loaded the index is -1, so the pointer reads as 0.
    return currentBufferIndex < 0 ? 0 : bufferStart + bufferPosition;
  }

  @Override
  public void seek(long pos)
  {
    // Reloads only when pos leaves the current 1024-byte window. With the window at 2048,
    // seek(2100) just sets the position to 52, while seek(3100) loads buffer 3 and sets the
    // position to 28.
    if (currentBuffer == null || pos < bufferStart || pos >= bufferStart + BUFFER_SIZE)
    {
      currentBufferIndex = (int) (pos / BUFFER_SIZE);
      switchBuffer(false);
    }
    bufferPosition = (int) (pos % BUFFER_SIZE);
  }

  @Override
  public IndexInput slice(String sliceDescription, long offset, long length)
  {
    // offset + length is checked against this stream's own length field.
    if (offset < 0 || length < 0 || offset + length > this.length)
    {
      throw new IllegalArgumentException("slice() " + sliceDescription
          + " out of bounds: " + this);
    }

    // The slice gets offset + length as its total length and offset as its start. For example,
    // slice(100, 50) ends at 150 and reports length 50.
    return new RamSliceInputStream(this, this.listener,this.context,
        getFullSliceDescription(sliceDescription), file, offset + length, offset);
  }
}
