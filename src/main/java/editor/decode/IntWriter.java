/*
 * Wraps a stream and writes values low byte first, the inverse of IntReader.
 */
package editor.decode;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the little-endian shorts and ints of Android's binary XML to a stream.
 */
public class IntWriter {
    private final OutputStream mStream;

    public IntWriter(OutputStream stream) {
        mStream = stream;
    }

    public void writeShort(int value) throws IOException {
        // OutputStream.write(int) keeps only the low 8 bits, so bits above 16 are dropped. 0x1234
        // is written as 34 12.
        mStream.write(value);
        mStream.write(value >> 8);
    }

    public void writeInt(int value) throws IOException {
        writeShort(value);
        // Writing value >> 16 as a short sends bytes three and four, so -1 becomes FF FF FF FF.
        writeShort(value >> 16);
    }

    public void writeBytes(byte[] bytes) throws IOException {
        mStream.write(bytes);
    }
}
