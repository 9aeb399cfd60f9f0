package calvibex;

import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

public class SaveData {
    private String fileName;

    private Object saveObject = null;

    public void setFileName(String fName) {
        fileName = fName;
    }

    public void setObject(Object NewObject) {
        saveObject = NewObject;
    }


    public void saveNow() {
        if (saveObject != null) {
            try {
                XMLEncoder xml = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(fileName)));
                xml.writeObject(saveObject);
                xml.close();
            } catch (Exception e) {
                System.out.println(" Sorry no file found");
            }
        }
    }

    public SaveData() {
        fileName = "L:\\My Programs\\Java\\IRDA3\\IRDA3\\src\\Acme.xml";
     }

    public SaveData(String fName) {
        fileName = fName;
    }

}
