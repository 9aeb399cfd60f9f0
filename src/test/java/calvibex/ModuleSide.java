package calvibex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.Assert.fail;

/**
 * The module's side of the tests, played over loopback: the program runs once per test JVM as
 * Control.main builds it, the module answers from 127.0.0.2, and the program's dialogs are
 * answered here.
 */
class ModuleSide
{
    /**
     * Every module-side socket binds to this address, and it is the address discoveryReply reports
     * by default; ensureConnected compares Globals.currentIP with it.
     */
    static final String MODULE = "127.0.0.2";
    /**
     * MAC sent in field 2 of each discovery reply.
     */
    static final String MAC = "00-04-A3-00-00-01";
    /**
     * Set only once, by start; while it is null the program has not been launched in this JVM,
     * which is what start tests under its lock.
     */
    static Control control;
    /**
     * Temporary folder made the program's user.dir before launch; tests create their files in it.
     */
    static File dir;
    /**
     * Text of the first message box the program shows after launch, which start answers with OK.
     */
    static String startMessage;
    /**
     * Measured time from clearing Globals.sourceIP to the next discovery request, which includes
     * up to 50 ms of polling lag.
     */
    static long repeatMillis;
    /**
     * Bound to MODULE:65432; the program's commands arrive here, and replies leave from here so
     * that they come from the port the program wrote to.
     */
    static DatagramSocket cmd;
    /**
     * Bound to a free port and used only to send discovery replies, so they leave from a port
     * other than the command port.
     */
    private static DatagramSocket disc;
    /**
     * Sender of the last command poll matched; reply needs an earlier match, because a null
     * address makes the DatagramPacket constructor throw.
     */
    private static SocketAddress program;

    /**
     * Synchronized so that test classes calling at once cannot launch the program twice. Both
     * sockets are bound before Control.main so that nothing the program sends right away goes to
     * an unbound port and is lost.
     */
    static synchronized Control start() throws Exception
    {
        if (control == null)
        {
            dir = Files.createTempDirectory("calvibex").toFile();
            System.setProperty("user.dir", dir.getPath());
            cmd = bind(65432);
            disc = new DatagramSocket(new InetSocketAddress(MODULE, 0));
            Control.main(new String[0]);
            // An empty text matches every message, so this presses OK on whichever message box
            // shows first.
            startMessage = answer("", null, "OK");
            // Searches the open frames every 50 ms until a showing Control appears.
            control = (Control) waitFor(new Callable()
            {
                public Object call()
                {
                    for (Frame f : Frame.getFrames())
                    {
                        if (f instanceof Control && f.isShowing())
                        {
                            return f;
                        }
                    }
                    return null;
                }
            });
            // The first discovery request, sent at launch.
            waitForDiscovery();
            // no module has answered, so the request goes out again after 10 s
            Globals.sourceIP = "";
            // Timed, so repeatMillis records how long the resend took.
            repeatMillis = waitForDiscovery();
        }
        return control;
    }

    // the program's discovery channel hears what it sends to -DdiscoveryIP (::1); returns the wait
    static long waitForDiscovery() throws Exception
    {
        // The condition only turns true once Globals.sourceIP holds the IPv6 loopback in full
        // form, so callers clear it to "" first; otherwise this returns at once with a wait of
        // about 0.
        long t0 = System.currentTimeMillis();
        waitFor(new Callable()
        {
            public Object call()
            {
                return "0:0:0:0:0:0:0:1".equals(Globals.sourceIP) ? "" : null;
            }
        });
        return System.currentTimeMillis() - t0;
    }

    /**
     * The socket is created unbound so that SO_REUSEADDR can be set before bind, the only point at
     * which it takes effect.
     */
    static DatagramSocket bind(int port) throws Exception
    {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(MODULE, port));
        return s;
    }

    static void discoveryReply(int port) throws Exception
    {
        discoveryReply(port, MODULE);
    }

    // a reply from the module that names ip as its address
    static void discoveryReply(int port, String ip) throws Exception
    {
        // Eighteen fields joined with CRLF; the unset ones stay empty strings so that every field
        // keeps its position. Field 4 carries the command port the reply gives the program.
        String[] f = new String[18];
        Arrays.fill(f, "");
        f[0] = "IPSWITCH";
        f[1] = ip;
        f[2] = MAC;
        f[3] = "04";
        f[4] = Integer.toString(port);
        f[10] = "Switch 1 ON";
        f[11] = "Switch 2 OFF";
        f[16] = "1.05";
        f[17] = "end";
        // ISO-8859-1 turns each char into exactly one byte.
        byte[] b = String.join("\r\n", f).getBytes(StandardCharsets.ISO_8859_1);
        disc.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", 30303)));
    }

    // the next command to the module that starts with prefix; earlier ones are passed over
    static byte[] expect(String prefix) throws Exception
    {
        // Waits up to 10 s; fail throws AssertionError, so a return value is never null.
        byte[] got = poll(prefix, 10000);
        if (got == null)
        {
            fail("the module got no " + prefix);
        }
        return got;
    }

    // as expect, but null when nothing comes within ms
    static byte[] poll(String prefix, int ms) throws Exception
    {
        // The deadline is fixed once, so commands that are skipped do not lengthen the wait; for
        // example, with ms = 10000 the whole loop ends about 10 s after the call.
        long end = System.currentTimeMillis() + ms;
        // A datagram longer than 1600 bytes is cut to the buffer length.
        byte[] buf = new byte[1600];
        try
        {
            while (true)
            {
                // Math.max keeps the timeout at least 1 ms, because 0 would mean waiting forever;
                // past the deadline the 1 ms timeout ends the loop through SocketTimeoutException.
                cmd.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                cmd.receive(p);
                // Copied because the next receive overwrites buf.
                byte[] got = Arrays.copyOf(buf, p.getLength());
                // A command that does not match is thrown away and cannot be read again.
                if (new String(got, StandardCharsets.ISO_8859_1).startsWith(prefix))
                {
                    program = p.getSocketAddress();
                    return got;
                }
            }
        } catch (java.net.SocketTimeoutException e)
        {
            return null;
        }
    }

    /**
     * Sends to the sender of the last command poll matched.
     */
    static void reply(byte[] b) throws Exception
    {
        cmd.send(new DatagramPacket(b, b.length, program));
    }

    static void reply(String s) throws Exception
    {
        reply(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * poll with an empty prefix matches anything and waits 1 ms, so the loop empties the queue of
     * stale commands that a later expect would otherwise match first.
     */
    static void drain() throws Exception
    {
        while (poll("", 1) != null)
        {
        }
    }

    // answers the settings read that follows a discovery reply, an update or a refresh
    static void answerReadBack(byte[] start, byte[] enable, String switches, String dateTime) throws Exception
    {
        // The program must send the reads in this order; because expect skips what comes before a
        // match, a read that comes out of order is skipped and a later expect times out. SPON is
        // checked but not answered.
        expect("KMS RS1");
        reply(start);
        expect("KMS RE");
        reply(enable);
        expect("KMS O?");
        reply(switches);
        expect("KMS RT");
        reply(dateTime);
        expect("KMS SPON");
    }

    static void connect() throws Exception
    {
        drain();
        discoveryReply(Globals.sendPort);
        // After START and ENABLE, the bytes that follow the '1' and '2' are raw values, not
        // digits; here both switches get 1 and 0, and 1 and 1. The date text has the same
        // dd/MM/yy, two spaces, HH:mm shape the stub module sends.
        answerReadBack(new byte[] {'S', 'T', 'A', 'R', 'T', '1', 1, 0, '2', 1, 0}, new byte[] {'E', 'N', 'A', 'B', 'L', 'E', '1', 1, '2', 1},
            "Sw 1 is ON\r\nSw 2 is OFF", "D+T05/06/26  14:30");
        // Waits until the status field reads exactly "connected".
        waitForText(control, "jTextField2", "connected");
    }

    /**
     * Reconnects only when one of the three checks fails, so tests run in any order can share one
     * connection.
     */
    static Control ensureConnected() throws Exception
    {
        start();
        if (!Globals.moduleFound || !MODULE.equals(Globals.currentIP) || !"connected".equals(text(control, "jTextField2")))
        {
            connect();
        }
        return control;
    }

    static Object get(Object owner, String name)
    {
        try
        {
            // getDeclaredField sees only fields declared on the owner's own class, not inherited
            // ones; any failure is rethrown unchecked.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    static String text(Object owner, String name)
    {
        // Labels and buttons are read directly; any other component is cast to JTextComponent, so
        // another type throws ClassCastException.
        Object c = get(owner, name);
        if (c instanceof JLabel)
        {
            return ((JLabel) c).getText();
        }
        return c instanceof AbstractButton ? ((AbstractButton) c).getText() : ((javax.swing.text.JTextComponent) c).getText();
    }

    // clicks later on the event thread, so that a modal dialog it opens does not hold the test
    static void click(Object owner, String name)
    {
        // The field is looked up on the calling thread, so a wrong name fails in the test rather
        // than on the event thread.
        final AbstractButton b = (AbstractButton) get(owner, name);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                b.doClick();
            }
        });
    }

    // returns once the event thread has run what was queued before, so a handler has returned
    static void idle() throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
            }
        });
    }

    /**
     * Needs an exact match, not a contained part.
     */
    static void waitForText(final Object owner, final String name, final String value) throws Exception
    {
        waitFor(new Callable()
        {
            public Object call()
            {
                return value.equals(text(owner, name)) ? "" : null;
            }
        });
    }

    /**
     * The check runs on the test thread, not the event thread. The first non-null result is
     * returned. After 15 s fail throws, so the final return null is never reached, and an
     * exception from the check comes straight through.
     */
    static Object waitFor(Callable check) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end)
        {
            Object r = check.call();
            if (r != null)
            {
                return r;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting");
        return null;
    }

    // answers the next message box whose message holds text; input goes into its text field
    static String answer(final String text, final String input, final String button) throws Exception
    {
        // Only showing JDialogs are searched, and only their first JOptionPane; String.valueOf
        // also covers a message that is not a string.
        final JOptionPane pane = (JOptionPane) waitFor(new Callable()
        {
            public Object call()
            {
                for (Window w : Window.getWindows())
                {
                    JOptionPane p = w instanceof JDialog && w.isShowing() ? (JOptionPane) find(w, JOptionPane.class) : null;
                    if (p != null && String.valueOf(p.getMessage()).contains(text))
                    {
                        return p;
                    }
                }
                return null;
            }
        });
        // invokeAndWait makes the typing and the click happen on the event thread before answer
        // returns; an exception thrown there comes back as InvocationTargetException.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // A non-null input needs a text field in the pane; if there is none, find returns
                // null and setText throws.
                if (input != null)
                {
                    ((JTextField) find(pane, JTextField.class)).setText(input);
                }
                // The label must match exactly; if no button matches, nothing is pressed and the
                // dialog stays open.
                for (Component c : all(pane))
                {
                    if (c instanceof AbstractButton && button.equals(((AbstractButton) c).getText()))
                    {
                        ((AbstractButton) c).doClick();
                        return;
                    }
                }
            }
        });
        return String.valueOf(pane.getMessage());
    }

    // picks file in the file chooser that is showing
    static void choose(final File file) throws Exception
    {
        // Takes the first showing JDialog that holds a JFileChooser.
        final JFileChooser fc = (JFileChooser) waitFor(new Callable()
        {
            public Object call()
            {
                for (Window w : Window.getWindows())
                {
                    if (w instanceof JDialog && w.isShowing() && find(w, JFileChooser.class) != null)
                    {
                        return find(w, JFileChooser.class);
                    }
                }
                return null;
            }
        });
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // The file need not exist; approveSelection closes the chooser as if its approve
                // button had been pressed.
                fc.setSelectedFile(file);
                fc.approveSelection();
            }
        });
    }

    /**
     * Searches depth-first from root, root included, and returns the first match or null.
     */
    static Component find(Component root, Class type)
    {
        for (Component c : all(root))
        {
            if (type.isInstance(c))
            {
                return c;
            }
        }
        return null;
    }

    /**
     * Lists root first and then each child's subtree in order; windows and dialogs are Containers,
     * so their whole contents are included.
     */
    private static List<Component> all(Component root)
    {
        List<Component> out = new ArrayList<Component>();
        out.add(root);
        if (root instanceof Container)
        {
            for (Component c : ((Container) root).getComponents())
            {
                out.addAll(all(c));
            }
        }
        return out;
    }
}
