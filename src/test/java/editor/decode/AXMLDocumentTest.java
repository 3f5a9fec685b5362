/*
 * Checks that AXMLDocument writes back exactly the bytes it read, first for the sample apk's
 * manifest and then for a small UTF-8 pool. It then appends a long string and checks that it
 * survives another write and read with its encoding.
 */
package editor.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipFile;

import org.junit.Test;

public class AXMLDocumentTest {

    @Test
    public void unchangedManifestIsWrittenWithSameBytes() throws Exception {
        ByteArrayOutputStream manifest = new ByteArrayOutputStream();
        try (ZipFile apk = new ZipFile("src/test/resources/demo.apk");
             InputStream in = apk.getInputStream(apk.getEntry("AndroidManifest.xml"))) {
            // The entry is copied byte by byte into a buffer, because AXMLDocument reads from a
            // stream.
            for (int b; (b = in.read()) != -1; ) {
                manifest.write(b);
            }
        }
        // Byte-identical output holds only if every size and offset that write recomputes equals
        // the value read.
        assertArrayEquals(manifest.toByteArray(), write(read(manifest.toByteArray())));
    }

    /** A UTF-8 pool stays UTF-8, also for a long string that needs two-byte lengths. */
    @Test
    public void utf8PoolKeepsItsEncoding() throws Exception {
        byte[] file = {3, 0, 8, 0, 0x30, 0, 0, 0,
                1, 0, 0x1C, 0, 0x28, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0x20, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 'a', 'b', 0, 0, 0, 0};
        AXMLDocument doc = read(file);
        assertArrayEquals(file, write(doc));
        // 3 + 200 = 203 characters and 9 + 200 = 209 UTF-8 bytes, so both lengths need the
        // two-byte form.
        String value = String.format("应用宝%0200d", 0);
        // The pool holds only "ab", so the new string is appended at index 1.
        assertEquals(1, doc.getStringPool().addString(value));
        StringPool pool = read(write(doc)).getStringPool();
        assertEquals("ab", pool.getString(0));
        assertEquals(value, pool.getString(1));
    }

    private static AXMLDocument read(byte[] file) throws Exception {
        AXMLDocument doc = new AXMLDocument();
        doc.read(new ByteArrayInputStream(file));
        return doc;
    }

    private static byte[] write(AXMLDocument doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.write(out);
        return out.toByteArray();
    }
}
