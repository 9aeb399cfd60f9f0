/*
 * Walks the activity window through one connected session. The test opens it from the menu and
 * clears it, fills it with a discovery reply, and saves its text through the file chooser. It then
 * checks that saving with no text gives a message and no file, that jButton2 sends a new discovery
 * request and empties Globals.currentIP, and that jButton1 hides the window.
 */
package calvibex;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;

import static calvibex.ModuleSide.*;
import static org.junit.Assert.*;

public class OutPutTest
{
    private static void waitForOutput(final boolean showing, final String part) throws Exception
    {
        waitFor(new Callable()
        {
            public Object call()
            {
                // Both the window's showing state and its text must match.
                return Globals.output.isShowing() == showing && Globals.output.getText().contains(part) ? "" : null;
            }
        });
    }

    @Test
    public void activityWindowShowsSavesClearsRefreshesAndHides() throws Exception
    {
        Control c = ensureConnected();
        OutPut out = Globals.output;
        click(c, "jMenuItem1");
        click(out, "jButton4");
        waitFor(new Callable()
        {
            public Object call()
            {
                return Globals.output.isShowing() && Globals.output.getText().isEmpty() ? "" : null;
            }
        });
        discoveryReply(65432);
        waitForOutput(true, "IPSWITCH");

        final File log = new File(dir, "activity.log");
        // The saved file must equal the trimmed text with a single CRLF after it.
        final String shown = out.getText().trim() + "\r\n";
        click(out, "jButton3");
        choose(log);
        waitFor(new Callable()
        {
            public Object call() throws Exception
            {
                // new String uses the platform charset to read the file back.
                return log.exists() && new String(Files.readAllBytes(log.toPath())).equals(shown) ? "" : null;
            }
        });

        click(out, "jButton4");
        File none = new File(dir, "none.log");
        click(out, "jButton3");
        choose(none);
        answer("No data to save", null, "OK");
        assertFalse(none.exists());

        // Cleared so that waitForDiscovery sees the request jButton2 sends rather than an older
        // one.
        Globals.sourceIP = "";
        click(out, "jButton2");
        waitForDiscovery();
        assertEquals("", Globals.currentIP);
        discoveryReply(65432);
        waitForOutput(true, "IPSWITCH");

        click(out, "jButton1");
        // Every text contains "", so this waits only for the window to hide.
        waitForOutput(false, "");
    }
}
