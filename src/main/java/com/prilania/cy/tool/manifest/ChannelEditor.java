/*
 * Sets the value of meta-data entries in a binary AndroidManifest.xml, one channel at a time.
 * prepare reads the file and parses it once, and keeps the raw bytes only if that parse succeeds.
 * setChannelName and setChannelValue must be called before commit. commit parses those kept bytes
 * again, changes the matching entries through a visitor and writes the document back over the same
 * file. Because every commit starts from the bytes read in prepare, a string added for an earlier
 * channel never reaches a later channel's pool.
 */
package com.prilania.cy.tool.manifest;

import editor.decode.AXMLDocument;
import editor.decode.BNSNode;
import editor.decode.BTXTNode;
import editor.decode.BTagNode;
import editor.decode.IVisitor;
import editor.decode.StringPool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Editor for BINARY mode. It edits the meta-data entries of the binary AndroidManifest.xml
 * through editor.decode, without decoding it to XML text.
 */
public class ChannelEditor extends Editor {
    /** The typed value type of a string. */
    private static final int TYPE_STRING = 0x03;

    /** The manifest as decoded, read again for each channel so it holds only that value. */
    private byte[] mManifest;
    private String mChannelName;
    private String mChannelValue;

    @Override
    public void prepare(File apkRoot) {
        super.prepare(apkRoot);
        try {
            byte[] manifest = Files.readAllBytes(mManifestFile.toPath());
            // This parse only checks that the bytes form a readable binary XML document; its
            // result is dropped, and commit parses again.
            parse(manifest);
            mManifest = manifest;
        } catch (IOException ex) {
            ex.printStackTrace();
            // isPrepared stays false, so a later commit throws
            return;
        }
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
        AXMLDocument doc;
        try {
            doc = parse(mManifest);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        final StringPool pool = doc.getStringPool();
        // A one-element array, because the anonymous visitor cannot assign a local variable of
        // commit.
        final boolean[] changed = {false};
        doc.accept(new IVisitor() {
            @Override
            public void visit(BNSNode node) {
            }

            @Override
            public void visit(BTagNode node) {
                // The visitor also receives end tags; they have no attributes, so both lookups
                // below give null and nothing changes.
                if (!"meta-data".equals(pool.getString(node.getName()))) {
                    return;
                }
                BTagNode.Attribute name = findAttribute(pool, node, "name");
                BTagNode.Attribute value = findAttribute(pool, node, "value");
                // A name attribute with no raw string (index -1) gives null from the pool, so
                // equals is false and the element is skipped.
                if (null != name && null != value
                        && mChannelName.equals(pool.getString(name.rawValue))) {
                    // Both rawValue and data take the pool index of the new value. For example,
                    // with 40 strings and a new value, the index is 40.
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
        // With no match the manifest file is left untouched.
        if (!changed[0]) {
            return;
        }
        try (OutputStream out = new FileOutputStream(mManifestFile)) {
            doc.write(out);
        } catch (IOException ex) {
            throw new RuntimeException("could not write " + mManifestFile, ex);
        }
    }

    private static AXMLDocument parse(byte[] manifest) throws IOException {
        AXMLDocument doc = new AXMLDocument();
        doc.read(new ByteArrayInputStream(manifest));
        return doc;
    }

    private static BTagNode.Attribute findAttribute(StringPool pool, BTagNode node, String name) {
        // Only the bare name string is compared, not the namespace index, and the first attribute
        // that matches wins.
        for (BTagNode.Attribute attribute : node.getAttributes()) {
            if (name.equals(pool.getString(attribute.name))) {
                return attribute;
            }
        }
        return null;
    }
}
