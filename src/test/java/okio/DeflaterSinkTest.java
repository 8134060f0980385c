package okio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.junit.Test;

public class DeflaterSinkTest {

    /** What is written spans several segments; after flush and after close it inflates back. */
    @Test
    public void writtenDataInflatesBackAfterFlushAndClose() throws Exception {
        byte[] input = new byte[10000];
        for (int i = 0; i < input.length; i++) input[i] = (byte) (i * 31 % 251);
        Buffer compressed = new Buffer();
        DeflaterSink sink = new DeflaterSink(compressed, new Deflater());

        sink.write(new Buffer().write(input), input.length);
        sink.flush();
        Inflater inflater = new Inflater();
        inflater.setInput(compressed.readByteArray());
        byte[] out = new byte[input.length + 1];
        assertArrayEquals(input, Arrays.copyOf(out, inflater.inflate(out)));

        sink.close();
        inflater.setInput(compressed.readByteArray());
        inflater.inflate(out);
        assertTrue(inflater.finished());
    }
}
