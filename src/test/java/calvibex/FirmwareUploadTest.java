package calvibex;

import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

import static calvibex.ModuleSide.*;
import static org.junit.Assert.*;

public class FirmwareUploadTest
{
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
                b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            }
        });
        choose(file);
        waitForText(fw, "jTextField1", file.getAbsolutePath());
    }

    private static File hexFile(String name, int size) throws Exception
    {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++)
        {
            b[i] = (byte) "0123456789ABCDEF:\r\n".charAt(i % 19);
        }
        File f = new File(dir, name);
        Files.write(f.toPath(), b);
        return f;
    }

    private static void ack(DatagramSocket tftp, DatagramPacket to, byte high, byte low) throws Exception
    {
        tftp.send(new DatagramPacket(new byte[] {0, 4, high, low}, 4, to.getSocketAddress()));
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
            tftp.setSoTimeout(10000);
            click(fw, "jButton1");
            answer("is the IP address of the", null, "Yes");
            byte[] buf = new byte[600];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            tftp.receive(p);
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
                assertEquals(block, ((buf[2] & 0xff) << 8) | (buf[3] & 0xff));
                data.write(buf, 4, p.getLength() - 4);
                ack(tftp, p, buf[2], buf[3]);
            } while (p.getLength() == 4 + 512);
            assertEquals(257, block);
            assertArrayEquals(Files.readAllBytes(file.toPath()), data.toByteArray());
            waitForText(fw, "jLabel3", "upload complete");
        } finally
        {
            tftp.close();
        }
    }

    @Test
    public void uploadOfAFileNotNamedForTheModuleSendsNothing() throws Exception
    {
        Control c = ensureConnected();
        FirmwareUpload fw = window(c);
        browse(fw, hexFile("other.hex", 100));
        DatagramSocket tftp = bind(69);
        try
        {
            click(fw, "jButton1");
            answer("is the IP address of the", null, "Yes");
            answer("Filename does not contain IPMSW1", null, "OK");
            answer("Firmware upload error", null, "OK");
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
    public void ipListAddsGoodAddressesDeletesAndKeepsTheList() throws Exception
    {
        Control c = ensureConnected();
        FirmwareUpload fw = window(c);
        final JComboBox combo = (JComboBox) get(fw, "jComboBox1");
        click(fw, "jButton7");
        answer("Please enter new target address", "10.0.0", "OK");
        answer("error in IP address", null, "OK");
        click(fw, "jButton7");
        answer("Please enter new target address", "127.0.0.3", "OK");
        idle();
        assertEquals("127.0.0.3", Globals.currentIP);
        assertEquals("127.0.0.3", combo.getSelectedItem());
        // the saved file, read as the next start reads it
        String config = new File(dir, "config.xml").getPath();
        assertTrue(((List) new LoadData(config).getObject()).contains("127.0.0.3"));
        click(fw, "jButton9");
        idle();
        assertNotEquals("127.0.0.3", combo.getItemAt(combo.getItemCount() - 1));
        assertEquals(Arrays.asList(Globals.discoveryIP, MODULE), new LoadData(config).getObject());
    }

    @Test
    public void setPortMovesModuleAndProgramToTheNewPort() throws Exception
    {
        Control c = ensureConnected();
        FirmwareUpload fw = window(c);
        DatagramSocket old = cmd;
        DatagramSocket moved = bind(30001);
        try
        {
            click(fw, "jButton10");
            answer("Please enter IR port", "30001", "OK");
            expect("cmdP30001");
            cmd = moved;
            waitForText(fw, "jTextField7", "30001");
            // the module's discovery reply names its new port, and the program reads from there
            connect();
            waitForText(fw, "jTextField2", "30001");
        } finally
        {
            cmd = old;
            moved.close();
            Globals.sendPort = 65432;
        }
    }
}
