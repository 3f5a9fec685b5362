/*
 * Keeps a string pool chunk as a list of decoded strings, plus the style bytes copied unchanged.
 * read turns the per-string offsets into strings, using the encoding flag. write encodes the
 * strings again and recomputes every offset and size. Nodes refer to strings by list index, and
 * addString only appends, so the index of every existing string stays valid. The resource map also
 * stays matched to the first strings.
 */
package editor.decode;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The string pool chunk. Its strings are UTF-16, or UTF-8 when the flag says so, each behind its
 * length and ended by a zero. Styles are kept as they were read.
 */
public class StringPool {
    public static final int TYPE = 0x0001;
    private static final int HEADER_SIZE = 0x1C;
    /**
     * This bit of the flags selects UTF-8. It is kept from read and written back, so a pool keeps
     * its encoding.
     */
    private static final int UTF8_FLAG = 1 << 8;

    private int mSize;
    private int mFlags;
    private final List<String> mStrings = new ArrayList<String>();
    private byte[] mStyleOffsets = new byte[0];
    private byte[] mStyles = new byte[0];

    public int getSize() {
        return mSize;
    }

    /**
     * Returns the string at index, or null for a negative index (no string).
     */
    public String getString(int index) {
        // An index past the end throws IndexOutOfBoundsException from the list.
        return index < 0 ? null : mStrings.get(index);
    }

    /**
     * Returns the index of the string, appending it at the end of the pool when it is not there.
     */
    public int addString(String value) {
        // indexOf compares with equals, so a string already in the pool is reused rather than
        // added twice.
        int index = mStrings.indexOf(value);
        if (index < 0) {
            mStrings.add(value);
            index = mStrings.size() - 1;
        }
        return index;
    }

    /**
     * Reads the chunk once its type has been read.
     */
    public void read(IntReader reader) throws IOException {
        reader.readShort();
        mSize = reader.readInt();
        int stringCount = reader.readInt();
        int styleCount = reader.readInt();
        mFlags = reader.readInt();
        int stringsStart = reader.readInt();
        int stylesStart = reader.readInt();
        int[] offsets = new int[stringCount];
        for (int i = 0; i < stringCount; i++) {
            offsets[i] = reader.readInt();
        }
        mStyleOffsets = reader.readBytes(styleCount * 4);
        // Bytes read so far: the 28-byte header and one int per string and per style offset. For
        // example, 3 strings and no styles give 28 + 12 = 40.
        int consumed = HEADER_SIZE + (stringCount + styleCount) * 4;
        // rest holds the remainder of the chunk, so the reader ends up exactly at the next chunk.
        byte[] rest = reader.readBytes(mSize - consumed);
        for (int offset : offsets) {
            // Offsets count from stringsStart while rest starts at consumed. With stringsStart 40,
            // consumed 40 and offset 6, decoding starts at rest[6].
            mStrings.add(decode(rest, stringsStart - consumed + offset));
        }
        if (styleCount > 0) {
            // The styles run from stylesStart to the end of the chunk, so any padding there is
            // kept as well.
            mStyles = new byte[mSize - stylesStart];
            System.arraycopy(rest, stylesStart - consumed, mStyles, 0, mStyles.length);
        }
    }

    public void write(IntWriter writer) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[mStrings.size()];
        for (int i = 0; i < offsets.length; i++) {
            // Each offset is where the string starts in data, which matches how read resolves it
            // from stringsStart.
            offsets[i] = data.size();
            encode(data, mStrings.get(i));
        }
        // Pads the string data to a multiple of 4 bytes; for example, 10 bytes grow to 12.
        while (0 != data.size() % 4) {
            data.write(0);
        }
        // The strings follow the header, one offset int per string, and the style offsets taken
        // unchanged from read.
        int stringsStart = HEADER_SIZE + offsets.length * 4 + mStyleOffsets.length;
        mSize = stringsStart + data.size() + mStyles.length;
        writer.writeShort(TYPE);
        writer.writeShort(HEADER_SIZE);
        writer.writeInt(mSize);
        writer.writeInt(offsets.length);
        writer.writeInt(mStyleOffsets.length / 4);
        writer.writeInt(mFlags);
        writer.writeInt(stringsStart);
        // 0 marks the absence of styles; otherwise the styles follow the padded string data.
        writer.writeInt(0 == mStyles.length ? 0 : stringsStart + data.size());
        for (int offset : offsets) {
            writer.writeInt(offset);
        }
        writer.writeBytes(mStyleOffsets);
        writer.writeBytes(data.toByteArray());
        writer.writeBytes(mStyles);
    }

    private String decode(byte[] data, int position) {
        if (0 != (mFlags & UTF8_FLAG)) {
            // the length in UTF-16 units comes first; only the length in bytes is needed
            position += 0 != (data[position] & 0x80) ? 2 : 1;
            int length = data[position++] & 0xFF;
            if (0 != (length & 0x80)) {
                // Bytes 0x81 0x2C give (0x01 << 8) | 0x2C = 300 bytes.
                length = (length & 0x7F) << 8 | data[position++] & 0xFF;
            }
            return new String(data, position, length, UTF_8);
        }
        // The UTF-16 length counts 16-bit units; when bit 15 is set a second short follows, so
        // 0x8001 0x0002 gives 0x10002.
        int length = readShort(data, position);
        position += 2;
        if (0 != (length & 0x8000)) {
            length = (length & 0x7FFF) << 16 | readShort(data, position);
            position += 2;
        }
        // Each unit is two bytes, so length 3 reads 6 bytes; the terminating zero is not included.
        return new String(data, position, length * 2, UTF_16LE);
    }

    private void encode(ByteArrayOutputStream data, String value) throws IOException {
        IntWriter writer = new IntWriter(data);
        if (0 != (mFlags & UTF8_FLAG)) {
            byte[] bytes = value.getBytes(UTF_8);
            // The character count comes first, then the byte count. For example, "应用宝" writes 3
            // and 9, the 9 bytes, then one zero.
            writeLength8(data, value.length());
            writeLength8(data, bytes.length);
            data.write(bytes);
            data.write(0);
            return;
        }
        if (value.length() > 0x7FFF) {
            // The long form writes the high part with bit 15 set, then the low 16 bits on the next
            // line, matching decode.
            writer.writeShort(value.length() >> 16 | 0x8000);
        }
        writer.writeShort(value.length());
        data.write(value.getBytes(UTF_16LE));
        // The terminator is one zero unit, two bytes.
        writer.writeShort(0);
    }

    private static void writeLength8(ByteArrayOutputStream data, int length) {
        if (length > 0x7F) {
            // Lengths above 0x7F take two bytes with 0x80 in the first: 300 becomes 0x81 0x2C.
            // Each write keeps only the low byte.
            data.write(length >> 8 | 0x80);
        }
        data.write(length);
    }

    private static int readShort(byte[] data, int position) {
        return data[position] & 0xFF | (data[position + 1] & 0xFF) << 8;
    }
}
