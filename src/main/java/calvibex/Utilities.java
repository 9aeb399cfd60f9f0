/*
 * Provides string helpers for 1-based substrings and case-insensitive search, plus Swing dialogs
 * for choosing a file to open or save and a directory. getFile and findDir start in MyDir, the
 * working directory until setDir changes it. setDescription stores a filter description that the
 * next getFile or setFile call uses once and then clears. Both file dialogs use inStr to add the
 * extension to names that have no dot.
 */
package calvibex;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

public class Utilities
{
    private String MyDir = System.getProperty("user.dir");
    private String Description = "";

//-----------------------------------------------------------------------------

    public String mid(String SearchStr, int start, int length)
    {
        // start is 1-based, and a length of 0 means to the end: mid("abcdef", 2, 3) gives "bcd",
        // and mid("abcdef", 3, 0) gives "cdef". Null, strings shorter than two characters and
        // negative lengths come back unchanged.
        String NewStr = "";
        if (SearchStr == null) return SearchStr;
        if (length == 0) length = SearchStr.length();
        StringBuffer RBuffer = new StringBuffer(SearchStr);
        start--;
        if (length < 0) return SearchStr;
        if (SearchStr.length() < 2) return SearchStr;
        if (length == 0) NewStr = RBuffer.substring(start);
        else
        {
            // The end is capped at the string length, so an overlong length returns just the tail.
            NewStr = RBuffer.substring(start, Math.min(start + length, RBuffer.length()));
        }
        return NewStr;
    }

//-----------------------------------------------------------------------------

    public int inStr(String SearchStr, String FindStr)
    {
        int x = 0;
        // Both sides are lower-cased, so the 0-based index ignores case; -1 means not found, and a
        // null argument throws NullPointerException.
        SearchStr = SearchStr.toLowerCase();
        FindStr = FindStr.toLowerCase();
        StringBuffer SBuffer = new StringBuffer(SearchStr);
        x = SBuffer.indexOf(FindStr);
        return x;
    }

//-----------------------------------------------------------------------------

    public String getSeparator()
    {
        return System.getProperty("file.separator");
    }

//-----------------------------------------------------------------------------

    public File getFile(String ext)
    {
        File selFile = null;
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(new File(MyDir));
        JFileFilter filter = new JFileFilter();
        // The extension is registered in lower, upper and given case.
        filter.addType(ext.toLowerCase()); filter.addType(ext.toUpperCase()); filter.addType(ext);
        // A stored description is used once and then cleared; otherwise one is built from the
        // upper-case extension.
        if (Description.equalsIgnoreCase("")) {filter.setDescription("Acme ." + ext.toUpperCase() + " files");}
        else
        {
            filter.setDescription(Description); Description = "";
        }
        fc.setFileFilter(filter);
        fc.setName("Select file");
        fc.setMultiSelectionEnabled(false);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // A temporary frame owns the dialog and is disposed as soon as the dialog closes.
        JFrame owner = new JFrame();
        int returnVal = fc.showOpenDialog(owner);
        owner.dispose();
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            selFile = fc.getSelectedFile();
            String test = selFile.getName();
            // The extension is added only when the file name has no dot; for example, choosing
            // "fw" in /home/u.v with ext "hex" gives /home/u.v/fw.hex.
            if (inStr(test, ".") < 0)  selFile = new File(selFile.getAbsolutePath() + "." + ext);
        }
        // Null when the dialog is cancelled.
        return selFile;
    }

//-----------------------------------------------------------------------------

    public void setDir(String dir)
    {
        MyDir = dir;
    }

//-----------------------------------------------------------------------------

    public String findDir()
    {
        String dir = "";
        JFileChooser dc = new JFileChooser();
        dc.setDialogTitle("Select directory");
        File selFile = null;
        dc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        dc.setCurrentDirectory(new File(MyDir));
        JFrame owner = new JFrame();
        int returnVal = dc.showSaveDialog(owner);
        owner.dispose();
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            selFile = dc.getSelectedFile();
            dir = selFile.getAbsolutePath();
        }
        // Empty string when the dialog is cancelled.
        return dir;
    }

//-----------------------------------------------------------------------------

    public File setFile(String ext)
    {
        File selFile = null;
        JFileChooser fc = new JFileChooser();
        // Always starts in the working directory; a directory set by setDir still applies to
        // getFile and findDir.
        fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
        JFileFilter filter = new JFileFilter();
        filter.addType(ext.toLowerCase()); filter.addType(ext.toUpperCase()); filter.addType(ext);
        if (Description.equalsIgnoreCase("")) {filter.setDescription("Acme ." + ext.toUpperCase() + " files");}
        else
        {
            filter.setDescription(Description); Description = "";
        }
        fc.setFileFilter(filter);
        fc.setName("Select file");
        fc.setMultiSelectionEnabled(false);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        JFrame owner = new JFrame();
        // A save dialog, so the chosen name need not exist yet; the same one-time description and
        // missing-extension rules as in getFile apply.
        int returnVal = fc.showSaveDialog(owner);
        owner.dispose();
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            selFile = fc.getSelectedFile();
            String test = selFile.getName();
            if (inStr(test, ".") < 0) selFile = new File(selFile.getAbsolutePath() + "." + ext);
        }
        return selFile;
    }

//-----------------------------------------------------------------------------

    public void setDescription(String desc)
    {
        Description = desc;
    }

//-----------------------------------------------------------------------------

}
