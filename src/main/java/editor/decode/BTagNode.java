/*
 * An element start or end chunk. Its type, set before read, decides whether the attribute block is
 * present. A start tag's attributes stay in a mutable list, so callers can change an attribute's
 * fields in place before the document is written. write derives the chunk size from the attribute
 * count.
 */
package editor.decode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start or the end of an element: its namespace and name as string indexes and, for a start,
 * its attributes.
 */
public class BTagNode extends BXMLNode {
    public static final int START = 0x0102;
    public static final int END = 0x0103;
    /**
     * Bytes of a start tag after the header: two ints plus six shorts, 8 + 12 = 20.
     */
    private static final int START_SIZE = 0x14;
    /**
     * Bytes of one attribute: three ints, the value's size and type shorts, and the data int, 12 +
     * 4 + 4 = 20.
     */
    private static final int ATTRIBUTE_SIZE = 0x14;

    /**
     * One attribute: namespace, name and raw value as string indexes (-1 for none), then the type
     * and data of its typed value.
     */
    public static class Attribute {
        public int namespace;
        public int name;
        public int rawValue;
        public int type;
        public int data;
    }

    private int mNamespace;
    private int mName;
    private int mIdIndex;
    private int mClassIndex;
    private int mStyleIndex;
    private final List<Attribute> mAttributes = new ArrayList<Attribute>();

    public int getName() {
        return mName;
    }

    public List<Attribute> getAttributes() {
        return mAttributes;
    }

    @Override
    public void read(IntReader reader) throws IOException {
        readHeader(reader);
        mNamespace = reader.readInt();
        mName = reader.readInt();
        // An end tag stops after namespace and name, so its attribute list stays empty.
        if (END == getType()) {
            return;
        }
        // The attribute start and attribute size shorts are dropped; write puts back the fixed
        // values 0x14.
        reader.readShort();
        reader.readShort();
        // readShort returns an unsigned value, so count is never negative.
        int count = reader.readShort();
        mIdIndex = reader.readShort();
        mClassIndex = reader.readShort();
        mStyleIndex = reader.readShort();
        for (int i = 0; i < count; i++) {
            Attribute attribute = new Attribute();
            attribute.namespace = reader.readInt();
            attribute.name = reader.readInt();
            attribute.rawValue = reader.readInt();
            reader.readShort();
            // The low byte of the short is dropped, and write sends zero in its place.
            attribute.type = reader.readShort() >> 8;
            attribute.data = reader.readInt();
            mAttributes.add(attribute);
        }
    }

    @Override
    public void write(IntWriter writer) throws IOException {
        if (END == getType()) {
            writeHeader(writer, HEADER_SIZE + 8);
            writer.writeInt(mNamespace);
            writer.writeInt(mName);
            return;
        }
        // For example, a start tag with 2 attributes is 16 + 20 + 2 * 20 = 76 bytes.
        writeHeader(writer, HEADER_SIZE + START_SIZE + ATTRIBUTE_SIZE * mAttributes.size());
        writer.writeInt(mNamespace);
        writer.writeInt(mName);
        writer.writeShort(START_SIZE);
        writer.writeShort(ATTRIBUTE_SIZE);
        writer.writeShort(mAttributes.size());
        writer.writeShort(mIdIndex);
        writer.writeShort(mClassIndex);
        writer.writeShort(mStyleIndex);
        for (Attribute attribute : mAttributes) {
            writer.writeInt(attribute.namespace);
            writer.writeInt(attribute.name);
            writer.writeInt(attribute.rawValue);
            writeValue(writer, attribute.type, attribute.data);
        }
    }

    @Override
    public void accept(IVisitor visitor) {
        visitor.visit(this);
    }
}
