/*
 * Shows MessageBox from a thread of its own, as the program's UDP threads do, and checks which
 * button it reports: the pressed button's name, or "NONE" when the dialog is closed by its window
 * or by Escape. The helpers find the open dialog by the message in its JOptionPane. They also wait
 * for the showing thread to end, which proves that show has returned to its caller. One box is
 * reused, so its message and option type carry over from one show to the next.
 */
package calvibex;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import static calvibex.ModuleSide.*;
import static org.junit.Assert.*;

public class MessageBoxTest
{
    // shows the box from a thread of its own, as the program's UDP threads do; returns that thread
    private static Thread show(final MessageBox box)
    {
        Thread t = new Thread()
        {
            public void run()
            {
                box.show();
            }
        };
        t.start();
        return t;
    }

    private static JDialog showing(final String text) throws Exception
    {
        return (JDialog) waitFor(new Callable()
        {
            public Object call()
            {
                for (Window w : Window.getWindows())
                {
                    // Only a showing JDialog whose JOptionPane carries exactly this message
                    // counts, so other open dialogs are passed over.
                    JOptionPane p = w instanceof JDialog && w.isShowing() ? (JOptionPane) find(w, JOptionPane.class) : null;
                    if (p != null && text.equals(p.getMessage()))
                    {
                        return w;
                    }
                }
                return null;
            }
        });
    }

    private static void returned(Thread t) throws Exception
    {
        // Waits up to 15 s. A box still blocking its thread after that fails the test.
        t.join(15000);
        assertFalse("the box is still open", t.isAlive());
    }

    @Test
    public void theButtonPressedIsReportedAndClosingPressesNone() throws Exception
    {
        MessageBox box = new MessageBox("Keep it?");
        box.setBoxAlertType(MessageBox.typeIsPersistant);
        box.setBoxOptionType(JOptionPane.YES_NO_OPTION);
        Thread t = show(box);
        answer("Keep it?", null, "No");
        returned(t);
        assertEquals("No", box.getBoxButtonPressed());

        // a box of its own buttons closed by its window
        box.setBoxAlertType(MessageBox.typeIsMyButtons);
        // The box is given its own two buttons, "Yes" and "No", for the next show.
        box.setBoxButtonOptions(new Object[] {"Yes", "No"});
        t = show(box);
        final JDialog d = showing("Keep it?");
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // A WINDOW_CLOSING event is what the title-bar close button sends, so no button is
                // pressed.
                d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
            }
        });
        returned(t);
        assertEquals("NONE", box.getBoxButtonPressed());

        // Escape in the persistent box
        box.setBoxAlertType(MessageBox.typeIsPersistant);
        t = show(box);
        final JOptionPane pane = (JOptionPane) find(showing("Keep it?"), JOptionPane.class);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // Runs the pane's "close" action, which Swing's option pane binds to Escape,
                // without typing the key.
                pane.getActionMap().get("close").actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED, "close"));
            }
        });
        returned(t);
        assertEquals("NONE", box.getBoxButtonPressed());
    }
}
