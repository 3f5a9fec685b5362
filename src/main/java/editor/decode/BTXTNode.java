/*
 * A text chunk that keeps its string index and typed value and writes them back in the same
 * layout.
 */
package editor.decode;

import java.io.IOException;

/**
 * Text between elements: its string index and its typed value.
 */
public class BTXTNode extends BXMLNode {
    private int mText;
    private int mValueType;
    private int mValueData;

    @Override
    public void read(IntReader reader) throws IOException {
        readHeader(reader);
        mText = reader.readInt();
        // The value's size short is read and dropped; writeValue always writes 8 there.
        reader.readShort();
        // The type is the high byte of this short, so bytes 00 03 give 0x0300 >> 8 = 3.
        mValueType = reader.readShort() >> 8;
        mValueData = reader.readInt();
    }

    @Override
    public void write(IntWriter writer) throws IOException {
        writeHeader(writer, HEADER_SIZE + 12);
        writer.writeInt(mText);
        writeValue(writer, mValueType, mValueData);
    }

    @Override
    public void accept(IVisitor visitor) {
        visitor.visit(this);
    }
}
