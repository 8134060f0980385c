package okio;

import java.io.IOException;
import java.util.zip.Deflater;

/**
 * A sink that compresses the data written to it with DEFLATE and writes the result to another sink.
 */
public final class DeflaterSink implements Sink {
  private final BufferedSink sink;
  private final Deflater deflater;
  private boolean closed;

  public DeflaterSink(Sink sink, Deflater deflater) {
    this(Okio.buffer(sink), deflater);
  }

  DeflaterSink(BufferedSink sink, Deflater deflater) {
    if (sink == null) throw new IllegalArgumentException("source == null");
    if (deflater == null) throw new IllegalArgumentException("inflater == null");
    this.sink = sink;
    this.deflater = deflater;
  }

  @Override public void write(Buffer source, long byteCount) {
    Util.checkOffsetAndCount(source.size, 0, byteCount);
    while (byteCount > 0) {
      // Share bytes from the head segment of 'source' with the deflater.
      Segment head = source.head;
      // At most one segment per pass, since setInput needs one contiguous array.
      int toDeflate = (int) Math.min(byteCount, head.limit - head.pos);
      // The deflater reads the segment array in place, so deflate must run before the segment is
      // recycled below.
      deflater.setInput(head.data, head.pos, toDeflate);

      // Deflate those bytes into sink.
      deflate(false);

      // Mark those bytes as read.
      source.size -= toDeflate;
      head.pos += toDeflate;
      // The head is recycled only once all of its bytes are consumed.
      if (head.pos == head.limit) {
        source.head = head.pop();
        SegmentPool.recycle(head);
      }

      byteCount -= toDeflate;
    }
  }

  private void deflate(boolean syncFlush) {
    Buffer buffer = sink.buffer();
    while (true) {
      // Guarantees a tail segment with at least one free byte.
      Segment s = buffer.writableSegment(1);

      // Deflate into the free space of the 2048-byte tail segment.
      int deflated = syncFlush
          ? deflater.deflate(s.data, s.limit, Segment.SIZE - s.limit, Deflater.SYNC_FLUSH)
          : deflater.deflate(s.data, s.limit, Segment.SIZE - s.limit);

      // Loops until the deflater produces nothing and wants more input.
      if (deflated > 0) {
        s.limit += deflated;
        buffer.size += deflated;
        sink.emitCompleteSegments();
      } else if (deflater.needsInput()) {
        // An empty tail is popped and recycled so the buffer holds no empty segment.
        if (s.pos == s.limit) {
          // We allocated a tail segment, but didn't end up needing it. Recycle!
          buffer.head = s.pop();
          SegmentPool.recycle(s);
        }
        return;
      }
    }
  }

  @Override public void flush() throws IOException {
    // SYNC_FLUSH pushes out pending compressed bytes so everything written so far can be
    // decompressed.
    deflate(true);
    sink.flush();
  }

  @Override public void close() {
    if (closed) return;

    // Emit deflated data to the underlying sink. If this fails, we still need
    // to close the deflater and the sink; otherwise we risk leaking resources.
    Throwable thrown = null;
    try {
      // Each step below runs even if an earlier one throws; only the first exception is rethrown.
      finishDeflate();
    } catch (Throwable e) {
      thrown = e;
    }

    try {
      deflater.end();
    } catch (Throwable e) {
      if (thrown == null) thrown = e;
    }

    try {
      sink.close();
    } catch (Throwable e) {
      if (thrown == null) thrown = e;
    }
    // Set even after a failure, so a second close is a no-op.
    closed = true;

    if (thrown != null) Util.sneakyRethrow(thrown);
  }

  void finishDeflate() {
    // finish() ends the input, so deflate writes the remaining output and the stream end.
    deflater.finish();
    deflate(false);
  }

  @Override public Timeout timeout() {
    return sink.timeout();
  }

  @Override public String toString() {
    return "DeflaterSink(" + sink + ")";
  }
}
