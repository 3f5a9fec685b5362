/*
 * A namespace start or end chunk that keeps its prefix and uri indexes as read and writes them
 * back unchanged.
 */
package editor.decode;

import java.io.IOException;

/**
 * The start or the end of a namespace: its prefix and uri as string indexes.
 */
public class BNSNode extends BXMLNode {
    private int mPrefix;
    private int mUri;

    @Override
    public void read(IntReader reader) throws IOException {
        readHeader(reader);
        mPrefix = reader.readInt();
        mUri = reader.readInt();
    }

    @Override
    public void write(IntWriter writer) throws IOException {
        // The chunk is always 24 bytes: the 16-byte header plus the two ints.
        writeHeader(writer, HEADER_SIZE + 8);
        writer.writeInt(mPrefix);
        writer.writeInt(mUri);
    }

    @Override
    public void accept(IVisitor visitor) {
        visitor.visit(this);
    }
}
