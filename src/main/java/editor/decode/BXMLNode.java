/*
 * Base of the node chunks. It keeps the common header fields, and the subclasses read and write
 * their bodies through readHeader, writeHeader and writeValue. The chunk size is taken as read and
 * replaced on each write, so getSize matches the bytes last read or written.
 */
package editor.decode;

import java.io.IOException;

/**
 * A node chunk of the XML tree: its header holds the type, the header size, the chunk size, the
 * line number and a comment's string index. read is called once the type has been read.
 */
public abstract class BXMLNode implements IAXMLSerialize, IVisitable {
    static final int HEADER_SIZE = 0x10;

    private int mType;
    private int mSize;
    private int mLineNumber;
    private int mComment;

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public void setType(int type) {
        mType = type;
    }

    @Override
    public int getSize() {
        return mSize;
    }

    @Override
    public void setSize(int size) {
        mSize = size;
    }

    protected void readHeader(IntReader reader) throws IOException {
        // The header-size short is dropped on read; writeHeader always writes HEADER_SIZE.
        reader.readShort();
        mSize = reader.readInt();
        mLineNumber = reader.readInt();
        mComment = reader.readInt();
    }

    /**
     * Writes the header of a chunk of the given size, the size being computed by the caller.
     */
    protected void writeHeader(IntWriter writer, int size) throws IOException {
        // Storing the size here keeps getSize equal to the size just written.
        mSize = size;
        writer.writeShort(mType);
        writer.writeShort(HEADER_SIZE);
        writer.writeInt(size);
        writer.writeInt(mLineNumber);
        writer.writeInt(mComment);
    }

    /**
     * Writes a typed value: its size, 8, then its type byte and its data.
     */
    protected static void writeValue(IntWriter writer, int type, int data) throws IOException {
        writer.writeShort(8);
        // The type goes in the high byte and the byte before it is zero; type 3 becomes 0x0300 and
        // is written as 00 03.
        writer.writeShort(type << 8);
        writer.writeInt(data);
    }
}
