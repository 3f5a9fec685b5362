package com.prilania.cy.tool.manifest;

import editor.decode.AXMLDocument;
import editor.decode.BNSNode;
import editor.decode.BTXTNode;
import editor.decode.BTagNode;
import editor.decode.IVisitor;
import editor.decode.StringPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Editor for BINARY mode. It edits the meta-data entries of the binary AndroidManifest.xml
 * through editor.decode, without decoding it to XML text.
 */
public class ChannelEditor extends Editor {
    /** The typed value type of a string. */
    private static final int TYPE_STRING = 0x03;

    private AXMLDocument mDocument;
    private String mChannelName;
    private String mChannelValue;

    @Override
    public void prepare(File apkRoot) {
        super.prepare(apkRoot);
        AXMLDocument doc = new AXMLDocument();
        try (InputStream in = new FileInputStream(mManifestFile)) {
            doc.read(in);
        } catch (IOException ex) {
            ex.printStackTrace();
            // isPrepared stays false, so a later commit throws
            return;
        }
        mDocument = doc;
        isPrepared = true;
    }

    @Override
    public void setChannelName(String channelName) {
        mChannelName = channelName;
    }

    @Override
    public void setChannelValue(String channelValue) {
        mChannelValue = channelValue;
    }

    /**
     * Sets the value of every meta-data element whose name matches to the channel value as a
     * string, and rewrites the file only if at least one matched.
     */
    @Override
    public void commit() {
        checkPrepare();
        final StringPool pool = mDocument.getStringPool();
        final boolean[] changed = {false};
        mDocument.accept(new IVisitor() {
            @Override
            public void visit(BNSNode node) {
            }

            @Override
            public void visit(BTagNode node) {
                if (!"meta-data".equals(pool.getString(node.getName()))) {
                    return;
                }
                BTagNode.Attribute name = findAttribute(pool, node, "name");
                BTagNode.Attribute value = findAttribute(pool, node, "value");
                if (null != name && null != value
                        && mChannelName.equals(pool.getString(name.rawValue))) {
                    int index = pool.addString(mChannelValue);
                    value.rawValue = index;
                    value.type = TYPE_STRING;
                    value.data = index;
                    changed[0] = true;
                }
            }

            @Override
            public void visit(BTXTNode node) {
            }
        });
        if (!changed[0]) {
            return;
        }
        try (OutputStream out = new FileOutputStream(mManifestFile)) {
            mDocument.write(out);
        } catch (IOException ex) {
            throw new RuntimeException("could not write " + mManifestFile, ex);
        }
    }

    private static BTagNode.Attribute findAttribute(StringPool pool, BTagNode node, String name) {
        for (BTagNode.Attribute attribute : node.getAttributes()) {
            if (name.equals(pool.getString(attribute.name))) {
                return attribute;
            }
        }
        return null;
    }
}
