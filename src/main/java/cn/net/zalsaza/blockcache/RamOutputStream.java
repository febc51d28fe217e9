/*
 * Writes bytes into a RamFile as a run of fixed-size buffers, adding a buffer when writing passes
 * the last one and reusing a buffer the file already holds otherwise. The file pointer is the
 * current buffer's start plus the position in it, and a CRC32 of every byte written backs
 * getChecksum.
 */
package cn.net.zalsaza.blockcache;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.lucene.store.BufferedChecksum;
import org.apache.lucene.store.IndexOutput;

/**
 * Writes a {@link RamFile} in buffers of {@link RamInputStream#BUFFER_SIZE} bytes, the layout
 * RamInputStream reads back.
 */
public class RamOutputStream extends IndexOutput {

  private final RamFile file;
  private final Checksum crc = new BufferedChecksum(new CRC32());

  private byte[] currentBuffer;
  private int currentBufferIndex;

  /**
   * Position and length both start at 0, so the first write finds them equal and switches to
   * buffer 0.
   */
  private int bufferPosition;
  private long bufferStart;
  private int bufferLength;

  public RamOutputStream(String name, RamFile f) {
    super("RamOutputStream(name=\"" + name + "\")");
    file = f;
    // the first buffer is switched to on the first write
    currentBufferIndex = -1;
    currentBuffer = null;
  }

  /** The file length is set on close, so readers see every byte written. */
  @Override
  public void close() {
    setFileLength();
  }

  @Override
  public void writeByte(byte b) {
    if (bufferPosition == bufferLength) {
      currentBufferIndex++;
      switchCurrentBuffer();
    }
    crc.update(b);
    currentBuffer[bufferPosition++] = b;
  }

  @Override
  public void writeBytes(byte[] b, int offset, int len) {
    // The checksum covers the whole range at once, before the copy splits it across buffers.
    crc.update(b, offset, len);
    while (len > 0) {
      if (bufferPosition == bufferLength) {
        currentBufferIndex++;
        switchCurrentBuffer();
      }

      int remainInBuffer = currentBuffer.length - bufferPosition;
      // With 3 bytes left in the buffer and len 10, 3 are copied now, then the next pass switches
      // buffers and copies 7.
      int bytesToCopy = len < remainInBuffer ? len : remainInBuffer;
      System.arraycopy(b, offset, currentBuffer, bufferPosition, bytesToCopy);
      offset += bytesToCopy;
      len -= bytesToCopy;
      bufferPosition += bytesToCopy;
    }
  }

  private final void switchCurrentBuffer() {
    // Only an index equal to numBuffers adds a buffer; a lower one rewrites a buffer already in
    // the file.
    if (currentBufferIndex == file.numBuffers()) {
      currentBuffer = file.addBuffer(RamInputStream.BUFFER_SIZE);
    } else {
      currentBuffer = file.getBuffer(currentBufferIndex);
    }
    bufferPosition = 0;
    // The long casts keep offsets past 2 GB from overflowing int.
    bufferStart = (long) RamInputStream.BUFFER_SIZE * (long) currentBufferIndex;
    bufferLength = currentBuffer.length;
  }

  private void setFileLength() {
    long pointer = bufferStart + bufferPosition;
    // The length only grows, so rewriting the start of a longer file keeps its old length.
    if (pointer > file.getLength()) {
      file.setLength(pointer);
    }
  }

  @Override
  public long getFilePointer() {
    return currentBufferIndex < 0 ? 0 : bufferStart + bufferPosition;
  }

  @Override
  public long getChecksum() {
    return crc.getValue();
  }
}
