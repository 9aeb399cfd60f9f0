/*
 * Drives the main Control window through a whole session against the module played by ModuleSide:
 * start and discovery, the settings read back, the switch, update, clock, panel and refresh
 * buttons, the timer menu and form, the web pages and Exit. Most tests begin with ensureConnected,
 * press real buttons, use expect to wait for the command text the module receives, and then reply
 * and wait for the window to show the result. Globals is shared by all of them, so a test that
 * adds to it puts it back.
 */
package calvibex;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import static calvibex.ModuleSide.*;
import static org.junit.Assert.*;

public class ControlTest
{
    /**
     * Looks up a button, radio button or check box by its field name in owner and reports whether
     * it is ticked.
     */
    private static boolean selected(Object owner, String name)
    {
        return ((AbstractButton) get(owner, name)).isSelected();
    }

    @Test
    public void startShowsDefaultsMessageCentresWindowAndRepeatsDiscovery() throws Exception
    {
        Control c = start();
        // Expects the message shown when no config file could be loaded at start.
        assertEquals("Error loading config file - using defaults", startMessage);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centred means equal margins: for example, a 1920-pixel screen and an 800-pixel window
        // give x = 560, with 1 pixel allowed for rounding.
        assertEquals((screen.width - c.getWidth()) / 2, c.getX(), 1);
        assertEquals((screen.height - c.getHeight()) / 2, c.getY(), 1);
        // Accepts any repeat period between 8 and 12 seconds.
        assertTrue("repeated after " + repeatMillis + " ms", repeatMillis > 8000 && repeatMillis < 12000);
    }

    @Test
    public void discoveryReplyListsModuleAndItsSettingsAreRead() throws Exception
    {
        Control c = start();
        drain();
        // 65432 is the command port the program also uses by default, in Globals.sendPort.
        discoveryReply(65432);
        // delay 200 travels as the signed byte -56
        answerReadBack(new byte[] {'S', 'T', 'A', 'R', 'T', '1', 3, (byte) 200, '2', 4, 7}, new byte[] {'E', 'N', 'A', 'B', 'L', 'E', '1', 1, '2', 0},
            "Sw 1 is ON\r\nSw 2 is OFF", "D+T05/06/26  14:30");
        // Every reading below is checked only after the status line says connected.
        waitForText(c, "jTextField2", "connected");
        FirmwareUpload fw = (FirmwareUpload) get(c, "myFirmWareUpload");
        // Both the main window and the firmware window select the module found in their address
        // lists.
        assertEquals(MODULE, ((JComboBox) get(c, "jComboBox1")).getSelectedItem());
        assertEquals(MODULE, ((JComboBox) get(fw, "jComboBox1")).getSelectedItem());
        assertEquals("MAC address:- " + MAC, text(c, "jTextField6"));
        assertEquals("IP switch " + MODULE, text(c, "jTextField1"));
        // The firmware version is kept in Globals, where the firmware window's label reads it.
        assertEquals("1.05", Globals.firmwareVersion);
        assertEquals("Switch 1 is ON", text(c, "jToggleButton1"));
        assertEquals("Switch 2 is OFF", text(c, "jToggleButton2"));
        // The radio buttons and the delay fields follow from the START reply: jRadioButton3 for
        // switch 1, jRadioButton8 for switch 2, and 200 and 7 in the two delay fields.
        assertTrue(selected(c, "jRadioButton3"));
        assertEquals("200", text(c, "jTextField3"));
        assertTrue(selected(c, "jRadioButton8"));
        assertEquals("7", text(c, "jTextField4"));
        // The ENABLE reply ticks jCheckBox1 and leaves jCheckBox2 clear.
        assertTrue(selected(c, "jCheckBox1"));
        assertFalse(selected(c, "jCheckBox2"));
        // The reply "D+T05/06/26  14:30" is split into a date label and a time label.
        assertEquals("Date:- 05/06/26", text(c, "ModuleDate"));
        assertEquals("Time:- 14:30", text(c, "ModuleTime"));
    }

    @Test
    public void aModuleOnAnotherSubnetIsListedAndReported() throws Exception
    {
        Control c = ensureConnected();
        // its first three octets are longer than those of this computer's 127.0.0.1
        discoveryReply(65432, "127.100.100.2");
        assertTrue(answer("different subnet", null, "OK").endsWith("IP switch 127.100.100.2"));
        waitForText(c, "jTextField1", "IP switch 127.100.100.2");
        // Removed from the shared list, because a later test checks that the saved list holds only
        // the discovery address and the module.
        Globals.IPList.remove("127.100.100.2");
    }

    @Test
    public void switchButtonsSwitchTheModuleAndFollowItsReply() throws Exception
    {
        Control c = ensureConnected();
        // Each pass reads the switch states before it clicks, because the first pass has already
        // changed switch 1.
        for (int sw = 1; sw <= 2; sw++)
        {
            boolean on1 = Globals.Switch1;
            boolean on2 = Globals.Switch2;
            boolean on = sw == 1 ? on1 : on2;
            click(c, "jToggleButton" + sw);
            // The command is the opposite of the switch's current state, and "KMS O?" then asks
            // for both states.
            expect(on ? "KMS OFF" + sw : "KMS ON" + sw);
            expect("KMS O?");
            // The reply turns over only the pressed switch. For example, sw = 1 with on1 = false
            // gives (true != false), so switch 1 is ON, while switch 2 keeps its earlier state.
            reply("Sw 1 is " + ((sw == 1) != on1 ? "ON" : "OFF") + "\r\nSw 2 is " + ((sw == 2) != on2 ? "ON" : "OFF"));
            waitForText(c, "jToggleButton" + sw, "Switch " + sw + " is " + (on ? "OFF" : "ON"));
        }
    }

    @Test
    public void updateSendsStartModesDelaysAndEnablesThenReadsThemBack() throws Exception
    {
        Control c = ensureConnected();
        ((JTextField) get(c, "jTextField3")).setText("300");
        ((JTextField) get(c, "jTextField4")).setText("-5");
        ((AbstractButton) get(c, "jRadioButton4")).setSelected(true);
        ((AbstractButton) get(c, "jRadioButton6")).setSelected(true);
        ((AbstractButton) get(c, "jCheckBox1")).setSelected(true);
        ((AbstractButton) get(c, "jCheckBox2")).setSelected(false);
        // jButton4 is Update. It sends the start modes with the delays first, and the enables
        // second.
        click(c, "jButton4");
        // 300 wraps to 44 and -5 becomes 0
        assertArrayEquals(new byte[] {'K', 'M', 'S', ' ', 'S', 'S', '1', '4', 44, '2', '2', 0}, expect("KMS SS1"));
        assertArrayEquals(new byte[] {'K', 'M', 'S', ' ', 'E', 'T', '1', '0', 44, '2', '2', 0}, expect("KMS ET"));
        // After sending, the delay fields show the values actually sent, 300 - 256 = 44 and 0.
        waitForText(c, "jTextField3", "44");
        assertEquals("0", text(c, "jTextField4"));
        ((JTextField) get(c, "jTextField3")).setText("9");
        ((AbstractButton) get(c, "jRadioButton1")).setSelected(true);
        answerReadBack(new byte[] {'S', 'T', 'A', 'R', 'T', '1', 4, 44, '2', 2, 0}, new byte[] {'E', 'N', 'A', 'B', 'L', 'E', '1', 1, '2', 0},
            "Sw 1 is ON\r\nSw 2 is OFF", "D+T05/06/26  14:30");
        waitForText(c, "jTextField2", "connected");
        assertEquals("44", text(c, "jTextField3"));
        assertTrue(selected(c, "jRadioButton4"));
        assertTrue(selected(c, "jRadioButton6"));
        assertFalse(selected(c, "jCheckBox2"));
    }

    @Test
    public void setTimeSendsThePcClock() throws Exception
    {
        Control c = ensureConnected();
        // The date and time are written with no separator, for example "KMS MDT05/06/2614:30".
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyHH:mm");
        String before = "KMS MDT" + f.format(new Date());
        click(c, "jButton3");
        String sent = new String(expect("KMS MDT"));
        String after = "KMS MDT" + f.format(new Date());
        // The minute may change between the click and the send, so a reading of the clock from
        // either side is accepted.
        assertTrue(sent, sent.equals(before) || sent.equals(after));
    }

    @Test
    public void panelButtonDisablesThenEnables() throws Exception
    {
        Control c = ensureConnected();
        // jButton6 toggles, and its label always names the next action: after SPOFF it offers to
        // enable, and after SPON to disable.
        click(c, "jButton6");
        expect("KMS SPOFF");
        waitForText(c, "jButton6", "Enable panel switches");
        click(c, "jButton6");
        expect("KMS SPON");
        waitForText(c, "jButton6", "Disable panel switches");
    }

    @Test
    public void refreshDiscoversAgainAndReadsBack() throws Exception
    {
        Control c = ensureConnected();
        drain();
        Globals.sourceIP = "";
        click(c, "jButton7");
        // The reply is sent only after the discovery request from Refresh has gone out.
        waitForDiscovery();
        discoveryReply(65432);
        answerReadBack(new byte[] {'S', 'T', 'A', 'R', 'T', '1', 1, 0, '2', 1, 0}, new byte[] {'E', 'N', 'A', 'B', 'L', 'E', '1', 1, '2', 1},
            "Sw 1 is ON\r\nSw 2 is OFF", "D+T07/06/26  09:15");
        // the reply handler writes the date before "connected"
        waitForText(c, "jTextField2", "connected");
        // The date 07/06/26 replaces the earlier 05/06/26, so the settings were really read again.
        assertEquals("Date:- 07/06/26", text(c, "ModuleDate"));
    }

    @Test
    public void timerMenuShowsTheEventAndUpdateSendsItBack() throws Exception
    {
        Control c = ensureConnected();
        // enabled, on during event, weekly, switch 2; 05/06/2026 14:30 (a Friday) to 16:45
        byte[] event = {0x4D, 30, 14, 5, 6, 26, 6, 45, 16, 5, 6, 26, 6};
        click(c, "jMenuItem9");
        expect("KMS T3R");
        // The reply is "Timer3" followed by the 13 event bytes, 6 + 13 = 19 bytes in all.
        byte[] timerReply = Arrays.copyOf("Timer3".getBytes(), 19);
        System.arraycopy(event, 0, timerReply, 6, 13);
        reply(timerReply);
        SwTimer form = (SwTimer) get(c, "setTimer");
        // Waits until the timer form is on screen before reading its fields.
        waitFor(new Callable()
        {
            public Object call()
            {
                return form.isShowing() ? "" : null;
            }
        });
        assertEquals("05/06/2026 14:30", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(((DatePicker) get(form, "datePicker1")).getFullDate()));
        assertTrue(selected(form, "jCheckBox1"));
        assertTrue(selected(form, "jCheckBox2"));
        assertTrue(selected(form, "jRadioButton2"));
        // Unticking jCheckBox2 should change only the first event byte, from 0x4D to 0x49. The
        // bytes after the 7 characters of "KMS T3S" are compared with the event that was read.
        click(form, "jCheckBox2");
        click(form, "jButton1");
        byte[] sent = expect("KMS T3S");
        event[0] = 0x49;
        assertArrayEquals(event, Arrays.copyOfRange(sent, 7, sent.length));
    }

    @Test
    public void timerFormOnItsOwnOpensAndSendsNothing() throws Exception
    {
        start();
        drain();
        // Lists the frames already open, so that the form found is the one main has just opened.
        final List before = Arrays.asList(Frame.getFrames());
        SwTimer.main(new String[0]);
        SwTimer form = (SwTimer) waitFor(new Callable()
        {
            public Object call()
            {
                for (Frame f : Frame.getFrames())
                {
                    if (f instanceof SwTimer && f.isShowing() && !before.contains(f))
                    {
                        return f;
                    }
                }
                return null;
            }
        });
        click(form, "jButton1");
        // When the form is opened on its own, pressing its button must send no "KMS T" command
        // within 1.5 s.
        assertNull(poll("KMS T", 1500));
        form.dispose();
    }

    @Test
    public void webPagesOpenInTheBrowser() throws Exception
    {
        Control c = ensureConnected();
        // The three menu items open pages whose URLs appear, one per line, in the file named by
        // BROWSER_LOG. The order isn't fixed, so containsAll is used.
        final File log = new File(System.getenv("BROWSER_LOG"));
        // Deleted first, so that the count of 3 lines covers only these clicks.
        log.delete();
        click(c, "jMenuItem3");
        click(c, "jMenuItem4");
        click(c, "jMenuItem13");
        List lines = (List) waitFor(new Callable()
        {
            public Object call() throws Exception
            {
                List l = log.exists() ? Files.readAllLines(log.toPath()) : null;
                return l != null && l.size() == 3 ? l : null;
            }
        });
        assertTrue(lines.containsAll(Arrays.asList("http://" + MODULE + "/index.htm", "http://" + MODULE + "/remote1.htm",
            "http://" + MODULE + "/WebUpload.htm")));
    }

    @Test
    public void exitSavesTheConfigAndEnds() throws Exception
    {
        Control c = start();
        final JMenuItem exit = (JMenuItem) get(c, "jMenuItem6");
        // The config file is deleted, so the file read after Exit must be the one written by Exit.
        File config = new File(dir, "config.xml");
        config.delete();
        // This security manager allows everything but turns System.exit into an exception, so the
        // test JVM keeps running. checkPermission is empty so that every other check passes.
        System.setSecurityManager(new SecurityManager()
        {
            public void checkPermission(java.security.Permission perm)
            {
            }

            public void checkExit(int status)
            {
                throw new SecurityException("exit " + status);
            }
        });
        try
        {
            // invokeAndWait wraps the exception thrown in the menu handler in an
            // InvocationTargetException, and its cause carries the exit status.
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    exit.doClick();
                }
            });
            fail("did not exit");
        } catch (InvocationTargetException e)
        {
            assertEquals("exit 0", e.getCause().getMessage());
        } finally
        {
            // The security manager is removed even if the test fails, so later tests run without
            // it.
            System.setSecurityManager(null);
        }
        // The saved file holds the same list that is in memory.
        assertEquals(Globals.IPList, new LoadData(config.getPath()).getObject());
    }
}
