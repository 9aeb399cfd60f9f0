/*
 * Reads one object from an XML file in the java.beans XMLEncoder format and keeps it until cleared
 * or reloaded. The file-name constructor loads at once, while the no-argument one needs
 * setFileName before loadNow.
 */
package calvibex;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.FileInputStream;

public class LoadData {

    private Object loadObject = null;
    private String fileName;

    public LoadData() {
 }

    public Object getObject() {
        return loadObject;
    }

    public void clearObj() {
        loadObject = null;
    }

    public void setFileName(String fName) {
        fileName = fName;
    }


    public void loadNow() {
        XMLDecoder xml = null;
        try {
            xml = new XMLDecoder(new BufferedInputStream(new FileInputStream(fileName)));
            // Only the first object in the file is read. Any failure prints a notice and leaves
            // getObject returning null.
            loadObject = xml.readObject();
        } catch (Exception e) {
            System.out.println(" Sorry no data found");
            loadObject = null;
        } finally {
            if (xml != null) xml.close();
        }
    }

    public LoadData(String fName) {
        fileName = fName;
        loadNow();
    }
}
