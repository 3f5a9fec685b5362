/*
 * Wraps a stream and builds little-endian values byte by byte, so reads never depend on the
 * platform's byte order.
 */
package editor.decode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the little-endian shorts and ints of Android's binary XML from a stream.
 */
public class IntReader {
    private final DataInputStream mStream;

    public IntReader(InputStream stream) {
        mStream = new DataInputStream(stream);
    }

    /**
     * Returns the next two bytes as an unsigned short.
     */
    public int readShort() throws IOException {
        // The first byte is the low one: bytes 34 12 give 0x1234. DataInputStream throws
        // EOFException when the stream ends early.
        return mStream.readUnsignedByte() | mStream.readUnsignedByte() << 8;
    }

    public int readInt() throws IOException {
        // Two unsigned halves, low first: bytes FF FF FF FF give 0xFFFF | 0xFFFF << 16 = -1, so an
        // index of -1 keeps its sign.
        return readShort() | readShort() << 16;
    }

    public byte[] readBytes(int count) throws IOException {
        byte[] bytes = new byte[count];
        mStream.readFully(bytes);
        return bytes;
    }
}
