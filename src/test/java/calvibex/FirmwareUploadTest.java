/*
 * Tests the firmware window's upload against a UDP socket on port 69 that plays the module's TFTP
 * server, and also tests its address list and port command. The helpers open the window from the
 * menu, choose a file with a mouse click on Browse, write hex files of a given size, and answer or
 * hold back TFTP ACKs. serve keeps receiving until the status line shows the failure text, so
 * tests can count retries and check every packet sent. Tests that change shared state, such as
 * sendPort or the module's socket, put it back in finally.
 */
package calvibex;

import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import static calvibex.ModuleSide.*;
import static org.junit.Assert.*;

public class FirmwareUploadTest
{
    /**
     * The exact status-line text after a failed upload. serve stops when it appears.
     */
    private static final String FAILED = " Could not upload Please check and try again";

    /**
     * The firmware window is a field of Control and is opened with jMenuItem5. The method returns
     * only once the window is showing.
     */
    private static FirmwareUpload window(Control c) throws Exception
    {
        final FirmwareUpload fw = (FirmwareUpload) get(c, "myFirmWareUpload");
        click(c, "jMenuItem5");
        waitFor(new Callable()
        {
            public Object call()
            {
                return fw.isShowing() ? "" : null;
            }
        });
        return fw;
    }

    // the browse button answers mouse clicks, as a person gives them
    private static void browse(FirmwareUpload fw, File file) throws Exception
    {
        final JButton b = (JButton) get(fw, "jButton2");
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // A single left-button click at (5,5), sent on the event thread. choose then picks
                // the file in the dialog this click opens.
                b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            }
        });
        choose(file);
        // The choice is complete once its full path shows in jTextField1.
        waitForText(fw, "jTextField1", file.getAbsolutePath());
    }

    private static File hexFile(String name, int size) throws Exception
    {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++)
        {
            // Byte i is character i % 19 of the 16 hex digits, ':', CR and LF, so the content
            // tells where each byte belongs; byte 19 is '0' again.
            b[i] = (byte) "0123456789ABCDEF:\r\n".charAt(i % 19);
        }
        File f = new File(dir, name);
        Files.write(f.toPath(), b);
        return f;
    }

    private static void ack(DatagramSocket tftp, DatagramPacket to, byte high, byte low) throws Exception
    {
        // A TFTP ACK is opcode 4 followed by the block number, high byte first. It goes back to
        // the address and port the packet came from.
        tftp.send(new DatagramPacket(new byte[] {0, 4, high, low}, 4, to.getSocketAddress()));
    }

    // presses Upload and confirms the module, the status line cleared first
    private static void upload(FirmwareUpload fw) throws Exception
    {
        ((JLabel) get(fw, "jLabel3")).setText("");
        click(fw, "jButton1");
        answer("is the IP address of the", null, "Yes");
    }

    // the module's TFTP side until the status line tells of a failed upload: write requests are
    // answered, DATA after the first unanswered ones unless it is block never; returns all that came
    private static List serve(FirmwareUpload fw, DatagramSocket tftp, int unanswered, int never) throws Exception
    {
        List got = new ArrayList();
        int data = 0;
        // After 45 s with no failure text shown, the test fails instead of waiting forever.
        long end = System.currentTimeMillis() + 45000;
        // A 100 ms timeout lets the loop check the status line between packets.
        tftp.setSoTimeout(100);
        while (true)
        {
            assertTrue("no failure shown", System.currentTimeMillis() < end);
            byte[] buf = new byte[600];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try
            {
                tftp.receive(p);
            } catch (java.net.SocketTimeoutException e)
            {
                if (FAILED.equals(text(fw, "jLabel3")))
                {
                    return got;
                }
                continue;
            }
            got.add(Arrays.copyOf(buf, p.getLength()));
            // Opcode 2 is a write request. It is always answered with block 0, which starts the
            // transfer.
            if (buf[1] == 2)
            {
                ack(tftp, p, (byte) 0, (byte) 0);
            } else if (data++ >= unanswered && (((buf[2] & 0xff) << 8) | (buf[3] & 0xff)) != never)
            {
                ack(tftp, p, buf[2], buf[3]);
            }
        }
    }

    @Test
    public void uploadSendsTheFileByTftp() throws Exception
    {
        Control c = ensureConnected();
        FirmwareUpload fw = window(c);
        assertEquals("Current firmware version is 1.05", text(fw, "jLabel5"));
        // 256 full blocks: block 256 goes out as high byte 1, low byte 0, and an empty block ends the file
        File file = hexFile("IPMSW1_test.hex", 256 * 512);
        browse(fw, file);
        DatagramSocket tftp = bind(69);
        try
        {
            // The 10 s timeout makes a stalled upload fail the test instead of hanging it.
            tftp.setSoTimeout(10000);
            upload(fw);
            byte[] buf = new byte[600];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            tftp.receive(p);
            // The write request holds opcode 2, the remote name Firmware.hex and the mode
            // netascii, each ended by a zero byte. The local file name is not sent.
            assertEquals("\0\2Firmware.hex\0netascii\0", new String(buf, 0, p.getLength()));
            ack(tftp, p, (byte) 0, (byte) 0);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int block = 0;
            do
            {
                p = new DatagramPacket(buf, buf.length);
                tftp.receive(p);
                assertEquals(3, buf[1]);
                block++;
                // Blocks count up from 1 with no gap. Block 256 arrives as the bytes 1, 0.
                assertEquals(block, ((buf[2] & 0xff) << 8) | (buf[3] & 0xff));
                data.write(buf, 4, p.getLength() - 4);
                ack(tftp, p, buf[2], buf[3]);
            } while (p.getLength() == 4 + 512);
            assertEquals(257, block);
            // The bytes received must equal the file exactly.
            assertArrayEquals(Files.readAllBytes(file.toPath()), data.toByteArray());
            waitForText(fw, "jLabel3", "done!");
        } finally
        {
            tftp.close();
        }
    }

    @Test
    public void uploadWithoutAFileOrOfAFileNotNamedForTheModuleSendsNothing() throws Exception
    {
        Control c = ensureConnected();
        FirmwareUpload fw = window(c);
        DatagramSocket tftp = bind(69);
        try
        {
            // as at the start, before browse
            Globals.sourceFile = null;
            Globals.hexFile = null;
            upload(fw);
            // An upload with no file chosen must report an error.
            answer("Firmware upload error", null, "OK");
            browse(fw, hexFile("other.hex", 100));
            upload(fw);
            answer("Filename does not contain IPMSW1", null, "OK");
            answer("Firmware upload error", null, "OK");
            // A packet arriving within 1.5 s fails the test. The timeout exception is how the test
            // passes.
            tftp.setSoTimeout(1500);
            tftp.receive(new DatagramPacket(new byte[600], 600));
            fail("the file was sent");
        } catch (java.net.SocketTimeoutException e)
        {
        } finally
        {
            tftp.close();
        }
    }

    @Test
    public void anUnansweredBlockGoesAgainUnderItsNumberAndAnUnansweredEndFails() throws Exception
    {
        Control c = ensureConnected();
        FirmwareUpload fw = window(c);
        File file = hexFile("IPMSW1_short.hex", 600);
        browse(fw, file);
        byte[] bytes = Files.readAllBytes(file.toPath());
        DatagramSocket tftp = bind(69);
        try
        {
            upload(fw);
            // the first two sends of block 1 go unanswered, and block 2, the last, is never answered
            List got = serve(fw, tftp, 2, 2);
            int requests = 0;
            for (Object o : got)
            {
                byte[] b = (byte[]) o;
                // Write requests are counted, not compared with the file.
                if (b[1] == 2)
                {
                    requests++;
                    continue;
                }
                int block = ((b[2] & 0xff) << 8) | (b[3] & 0xff);
                assertTrue("block " + block, block == 1 || block == 2);
                // Each DATA payload must be its block's slice of the file: block 1 is bytes 0 to
                // 511, and block 2 is bytes 512 to 599, cut at the file's length of 600 by
                // Math.min.
                assertArrayEquals(Arrays.copyOfRange(bytes, 512 * (block - 1), Math.min(512 * block, 600)), Arrays.copyOfRange(b, 4, b.length));
            }
            // three attempts, each ending in the unanswered block 2
            assertEquals(3, requests);
            // After the attempts run out, the window's TFTPUpload keeps its success flag false.
            assertFalse(((TFTPUpload) get(fw, "sendFile")).uploadSuccessfull);
        } finally
        {
            tftp.close();
        }
    }

    @Test
    public void uploadWithoutItsLocalPortOrOfAMissingFileFails() throws Exception
    {
        Control c = ensureConnected();
        FirmwareUpload fw = window(c);
        browse(fw, hexFile("IPMSW1_test.hex", 100));
        DatagramSocket tftp = bind(69);
        // Holding UDP 1157 before the upload leaves the program without the local port it sends
        // from.
        DatagramSocket held = new DatagramSocket(1157);
        try
        {
            upload(fw);
            // With that port taken, no packet at all reaches port 69 before the failure is shown.
            assertEquals(0, serve(fw, tftp, 0, 0).size());
            held.close();
            // the failed upload has cleared moduleFound
            ensureConnected();
            // The path names a file that doesn't exist on disk.
            browse(fw, new File(dir, "IPMSW1_missing.hex"));
            upload(fw);
            // three write requests, and no DATA
            assertEquals(3, serve(fw, tftp, 0, 0).size());
        } finally
        {
            // close is called again in case the assertions failed before the earlier close;
            // closing twice does nothing more.
            held.close();
            tftp.close();
        }
    }

    @Test
    public void ipListAddsGoodAddressesDeletesAndKeepsTheList() throws Exception
    {
        Control c = ensureConnected();
        FirmwareUpload fw = window(c);
        final JComboBox combo = (JComboBox) get(fw, "jComboBox1");
        click(fw, "jButton7");
        // "10.0.0" has only three groups, so checkIP refuses it and the error box follows.
        answer("Please enter new target address", "10.0.0", "OK");
        answer("error in IP address", null, "OK");
        click(fw, "jButton7");
        // A valid address is added, made current and selected, and is already in the saved file.
        answer("Please enter new target address", "127.0.0.3", "OK");
        idle();
        assertEquals("127.0.0.3", Globals.currentIP);
        assertEquals("127.0.0.3", combo.getSelectedItem());
        // the saved file, read as the next start reads it
        String config = new File(dir, "config.xml").getPath();
        assertTrue(((List) new LoadData(config).getObject()).contains("127.0.0.3"));
        // jButton9 is Delete. It removes the selected address from the list and from the saved
        // file.
        click(fw, "jButton9");
        idle();
        assertNotEquals("127.0.0.3", combo.getItemAt(combo.getItemCount() - 1));
        // The saved list must return to the discovery address and the module, which later tests
        // expect.
        assertEquals(Arrays.asList(Globals.discoveryIP, MODULE), new LoadData(config).getObject());

        // a config file that can't be opened, then one whose disk is full; Delete saves with no
        // address selected too
        File file = new File(config);
        file.delete();
        // A folder at the config file's path cannot be opened as a file for writing.
        file.mkdir();
        select(combo, Globals.discoveryIP);
        click(fw, "jButton9");
        answer("Error saving config file", null, "OK");
        file.delete();
        // On Linux, /dev/full can be opened but every write to it fails with no space left.
        Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full"));
        click(fw, "jButton9");
        answer("Error saving config file", null, "OK");
        file.delete();
        // The link is removed and the module selected again, so later tests start as before.
        select(combo, MODULE);
    }

    private static void select(final JComboBox combo, final Object item) throws Exception
    {
        // The selection is made on the event thread, which runs the combo box's listeners.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                combo.setSelectedItem(item);
            }
        });
    }

    @Test
    public void setPortMovesModuleAndProgramToTheNewPort() throws Exception
    {
        Control c = ensureConnected();
        FirmwareUpload fw = window(c);
        // cmd is the socket on which ModuleSide's module receives commands. It is swapped for one
        // on 30001 and put back in finally.
        DatagramSocket old = cmd;
        DatagramSocket moved = bind(30001);
        try
        {
            // before any discovery reply the module port is not known
            JTextField modulePort = (JTextField) get(fw, "jTextField2");
            modulePort.setText("");
            click(fw, "jButton10");
            answer("Please enter IR port", "30001", "OK");
            answer("error in port number", null, "OK");
            // With no module port known, the new port is refused and no cmdP command goes out
            // within 1 s.
            assertNull(poll("cmdP", 1000));
            modulePort.setText("65432");
            click(fw, "jButton10");
            answer("Please enter IR port", "30001", "OK");
            // The port command is sent to the module on its old port.
            expect("cmdP30001");
            // From here the module listens on the new port.
            cmd = moved;
            waitForText(fw, "jTextField7", "30001");
            // the module's discovery reply names its new port, and the program reads from there
            connect();
            waitForText(fw, "jTextField2", "30001");
        } finally
        {
            cmd = old;
            moved.close();
            // sendPort is shared through Globals, so it is reset to its default of 65432 for later
            // tests.
            Globals.sendPort = 65432;
        }
    }
}
