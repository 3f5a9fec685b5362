/*
 * Reads and writes a binary XML file as a list of chunks. read checks the file header, then walks
 * the chunks until it reaches the total size in the header. It hands the string pool chunk to
 * StringPool and keeps the resource map as raw bytes. Every node chunk becomes a BXMLNode
 * subclass, chosen by its type. write builds the body in memory first, so that the header can
 * carry the new total size. Visitors reach the nodes only, in file order; strings are looked up
 * through the shared pool.
 */
package editor.decode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A whole binary XML file: the string pool, the resource-id map of the first strings, then the
 * namespace, element and text nodes. Sizes and offsets are computed again on write.
 */
public class AXMLDocument implements IVisitable {
    private static final int XML = 0x0003;
    private static final int RESOURCE_MAP = 0x0180;
    private static final int NS_START = 0x0100;
    private static final int NS_END = 0x0101;
    private static final int TEXT = 0x0104;

    private final StringPool mStringPool = new StringPool();
    private byte[] mResourceIds;
    private final List<BXMLNode> mNodes = new ArrayList<BXMLNode>();

    public StringPool getStringPool() {
        return mStringPool;
    }

    public void read(InputStream in) throws IOException {
        IntReader reader = new IntReader(in);
        if (XML != reader.readShort()) {
            throw new IOException("not a binary XML file");
        }
        reader.readShort();
        int size = reader.readInt();
        // offset starts at 8 because the file header is a short type, a short header size and an
        // int size. Each chunk adds its own chunk size until the total is reached.
        for (int offset = 8; offset < size; ) {
            int type = reader.readShort();
            BXMLNode node;
            switch (type) {
                case StringPool.TYPE:
                    mStringPool.read(reader);
                    offset += mStringPool.getSize();
                    // continue skips the node bookkeeping below, since the pool and the map are
                    // not nodes.
                    continue;
                case RESOURCE_MAP:
                    reader.readShort();
                    int mapSize = reader.readInt();
                    // The map's size counts its own 8-byte header, so only mapSize - 8 bytes of
                    // ids follow.
                    mResourceIds = reader.readBytes(mapSize - 8);
                    offset += mapSize;
                    continue;
                case NS_START:
                case NS_END:
                    node = new BNSNode();
                    break;
                case BTagNode.START:
                case BTagNode.END:
                    node = new BTagNode();
                    break;
                case TEXT:
                    node = new BTXTNode();
                    break;
                default:
                    // Any other chunk type aborts the read, so a file with unknown chunks cannot
                    // be edited.
                    throw new IOException("unknown chunk type 0x" + Integer.toHexString(type));
            }
            // The type must be set before read, because BTagNode.read uses it to tell a start tag
            // from an end tag.
            node.setType(type);
            node.read(reader);
            offset += node.getSize();
            mNodes.add(node);
        }
    }

    public void write(OutputStream out) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        IntWriter bodyWriter = new IntWriter(body);
        mStringPool.write(bodyWriter);
        // The map is written only if one was read. It always goes right after the pool, whatever
        // its place in the input.
        if (null != mResourceIds) {
            bodyWriter.writeShort(RESOURCE_MAP);
            bodyWriter.writeShort(8);
            bodyWriter.writeInt(8 + mResourceIds.length);
            bodyWriter.writeBytes(mResourceIds);
        }
        for (BXMLNode node : mNodes) {
            node.write(bodyWriter);
        }
        IntWriter writer = new IntWriter(out);
        writer.writeShort(XML);
        writer.writeShort(8);
        // The total counts the 8 header bytes plus the body. For example, a 1000-byte body gives
        // 1008.
        writer.writeInt(8 + body.size());
        writer.writeBytes(body.toByteArray());
    }

    /**
     * Passes the visitor to each node in document order.
     */
    @Override
    public void accept(IVisitor visitor) {
        for (BXMLNode node : mNodes) {
            node.accept(visitor);
        }
    }
}
