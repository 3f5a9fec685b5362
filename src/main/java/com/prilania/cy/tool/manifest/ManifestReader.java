/*
 * Editor that changes channel meta-data in the decoded AndroidManifest.xml with dom4j. prepare
 * parses the file once into mManifestDoc and marks the editor prepared only when parsing succeeds.
 * The setters fill a MetaData holder, and commit edits the in-memory document and writes it back
 * over the same file. Because the document is kept between commits, each commit overwrites the
 * value written by the one before.
 */
package com.prilania.cy.tool.manifest;

import com.prilania.cy.tool.model.MetaData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class ManifestReader extends Editor {

    private Document mManifestDoc;
    private MetaData mMetaData = new MetaData();

    @Override
    public void prepare(File apkRoot) {
        // Must run first: it sets mManifestFile, which the read below opens.
        super.prepare(apkRoot);
        Document doc = null;
        try {
            SAXReader reader = new SAXReader();
            // no external entities or DTDs in the manifest
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            doc = reader.read(mManifestFile);
        } catch (DocumentException | SAXException ex) {
            // On a parse error isPrepared stays false, so a later commit throws from checkPrepare
            // instead of using a null document.
            ex.printStackTrace();
            return;
        }
        mManifestDoc = doc;
        isPrepared = true;
    }

    @Override
    public void setChannelName(String channelName) {
        mMetaData.setName(channelName);
    }

    @Override
    public void setChannelValue(String channelValue) {
        mMetaData.setValue(channelValue);
    }

    @Override
    public void commit() {
        // Checks state and the name/value pair, then writes the manifest file.
        checkPrepare();
        // Throws RuntimeException with MetaData's text when its isValid check fails, before the
        // document is touched.
        checkMetaData();
        updateAndroidManifest(mManifestFile.getParentFile());
    }

    /**
     * Searches only direct meta-data children of the application element and sets the value
     * attribute of each whose name attribute equals the channel name. Returns true even when
     * nothing matched. Any exception, such as a missing application element or a meta-data lacking
     * a name or value attribute, is printed and gives false.
     */
    public boolean updateAndroidManifest(File appFolder) {
        try {
            Element application = mManifestDoc.getRootElement().element(
                    "application");

            List<? extends Element> metadatas = application
                    .elements("meta-data");
            // Keeps the file untouched when no meta-data matched.
            boolean isChanged = false;

            String name = mMetaData.getName();
            String value = mMetaData.getValue();
            System.out.println(" meta-data name='" + name + "' value='"
                    + value + "'");
            for (Element item : metadatas) {
                Attribute nameAttribute = item.attribute("name");
                System.out.println(" attribute name=" + nameAttribute.getName());
                System.out.println(" attribute value=" + nameAttribute.getValue());

                Attribute valueAttribute = item.attribute("value");
                System.out.println(" attribute1 name=" + valueAttribute.getName());
                System.out
                        .println(" attribute1 value=" + valueAttribute.getValue());

                if (name.equals(nameAttribute.getValue())) {
                    item.attribute("value").setValue(value);
                    isChanged = true;
                } else if (nameAttribute.getValue().equals(name)) {
                    item.attribute("value").setValue(value);
                    isChanged = true;
                }
            }
            if (isChanged) {
                // Writes the whole document, so edits from earlier commits on this document are
                // written too.
                XMLWriter xw = new XMLWriter(
                        new FileOutputStream(this.mManifestFile));
                xw.write(this.mManifestDoc);
                xw.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Holds the name/value rule that commit relies on, with MetaData's text in the error message.
     */
    private void checkMetaData(){
        if(!mMetaData.isValid()){
            throw new RuntimeException("wrong metadata !\n" + mMetaData.toString());
        }
    }
}
