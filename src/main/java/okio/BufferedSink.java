package okio;

import java.io.IOException;

/**
 * A sink that keeps a buffer internally so that callers can do small writes
 * without a performance penalty.
 */
public interface BufferedSink extends Sink {
  /** Returns this sink's internal buffer. */
  Buffer buffer();

  /**
   * Write methods return this sink so calls can be chained.
   */
  BufferedSink write(ByteString byteString);

  BufferedSink write(byte[] source);

  BufferedSink write(byte[] source, int offset, int byteCount);

  long writeAll(Source source) throws IOException;

  BufferedSink writeUtf8(String string);

  BufferedSink writeByte(int b);
  BufferedSink writeShort(int s);
  /**
   * Multi-byte integers are written big-endian.
   */
  BufferedSink writeInt(int i);

  BufferedSink writeHexadecimalUnsignedLong(long v);

  BufferedSink writeDecimalLong(long v);

  /**
   * Writes only full segments downstream; emit() writes every buffered byte.
   */
  BufferedSink emitCompleteSegments();

  BufferedSink emit();
}
