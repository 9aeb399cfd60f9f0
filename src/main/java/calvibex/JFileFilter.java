/*
 * A file-chooser filter that always shows folders, so the user can move between them, and shows
 * files only when the text after their last dot equals an added type.
 */
package calvibex;

import java.io.File;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and the files whose extension is one of the added types.
 */
public class JFileFilter extends FileFilter
{
    private ArrayList types = new ArrayList();
    private String description = "";

    public void addType(String ext)
    {
        types.add(ext);
    }

    public void setDescription(String desc)
    {
        description = desc;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean accept(File f)
    {
        if (f.isDirectory())
        {
            return true;
        }
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        // The match is exact and case-sensitive: with type "hex", "a.HEX" and "a.hex.bak" are
        // refused, and so is a name with no dot.
        return dot >= 0 && types.contains(name.substring(dot + 1));
    }
}
