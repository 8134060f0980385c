package okio;

import java.io.IOException;
import java.io.InputStream;

/**
 * A source that keeps a buffer internally so that callers can do small reads without a performance
 * penalty.
 */
public interface BufferedSource extends Source {
  /** Returns this source's internal buffer. */
  Buffer buffer();

  /** Returns true if there are no more bytes in this source. */
  boolean exhausted() throws IOException;

  /**
   * Throws EOFException if the source ends before byteCount bytes are buffered.
   */
  void require(long byteCount) throws IOException;

  /** Removes a byte from this source and returns it. */
  byte readByte() throws IOException;

  /**
   * Big-endian; the Le variants read little-endian.
   */
  int readInt() throws IOException;

  short readShort() throws IOException;
  short readShortLe() throws IOException;

  long readLong() throws IOException;

  long readLongLe() throws IOException;

  int readIntLe() throws IOException;

  /**
   * Reads all remaining bytes as UTF-8.
   */
  String readUtf8();

  /** Reads and discards {@code byteCount} bytes from this source. */
  void skip(long byteCount) throws IOException;

  byte[] readByteArray() throws IOException;

  byte[] readByteArray(long byteCount) throws IOException;

  ByteString readByteString(long byteCount) throws IOException;

  /**
   * Returns -1 when the byte is not found before the source ends.
   */
  long indexOf(byte b) throws IOException;

  /** Returns a new stream that reads from this source. */
  InputStream inputStream();
}
