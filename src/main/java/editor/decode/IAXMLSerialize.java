/*
 * Defines an object with a type and size that is read through an IntReader and written through an
 * IntWriter.
 */
package editor.decode;

import java.io.IOException;

public interface IAXMLSerialize {

    int getType();
    void setType(int type);

    int getSize();
    void setSize(int size);

    void read(IntReader reader) throws IOException;
    void write(IntWriter writer) throws IOException;

}
