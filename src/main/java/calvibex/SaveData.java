/*
 * Writes one object to an XML file with java.beans XMLEncoder, in the format LoadData reads back.
 * Set the object and the file name first, then call saveNow.
 */
package calvibex;

import java.beans.ExceptionListener;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

public class SaveData {
    private String fileName;

    private Object saveObject = null;
    private Exception writeError;

    public void setFileName(String fName) {
        fileName = fName;
    }

    public void setObject(Object NewObject) {
        saveObject = NewObject;
    }


    // returns false when the file could not be written
    public boolean saveNow() {
        // With no object set, nothing is written and the call reports success.
        if (saveObject != null) {
            try {
                XMLEncoder xml = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(fileName)));
                // the encoder reports its write errors here, not by throwing
                writeError = null;
                xml.setExceptionListener(new ExceptionListener() {
                    public void exceptionThrown(Exception e) {
                        writeError = e;
                    }
                });
                xml.writeObject(saveObject);
                // close writes out and flushes the XML, so errors raised there also reach the
                // listener before writeError is read.
                xml.close();
                return writeError == null;
            } catch (Exception e) {
                // Reached when the file cannot be opened, for example in a missing directory.
                System.out.println(" Sorry no file found");
                return false;
            }
        }
        return true;
    }

    public SaveData() {
        // The no-argument constructor uses a fixed default file name.
        fileName = "L:\\My Programs\\Java\\IRDA3\\IRDA3\\src\\Acme.xml";
     }

    public SaveData(String fName) {
        fileName = fName;
    }

}
