/*
 * Runs a background thread that pushes a hex file to a network device over TFTP. It sends a write
 * request to port 69, then 512-byte DATA blocks, and each block must be acknowledged before the
 * next is sent. The run loop idles until another thread sets sendingFile, then calls UploadFile,
 * which resolves targetAddress and hands off to uploadNow for the handshake and the block loop.
 * receiveData waits for and checks each ACK. Progress is kept as text in status and pushed to
 * listeners through sendStatus, while lastBlock and sendCount carry each attempt's result from
 * uploadNow back to run, and shutdown resets them.
 */
package calvibex;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

// to upload new firmware.

public class TFTPUpload extends Thread
{
    /**
     * Holds the registered listeners; every status change reaches them as a property change named
     * by PROP_SAMPLE_PROPERTY.
     */
    private PropertyChangeSupport propertySupport;
     private String PROP_SAMPLE_PROPERTY = "TFTPUpload";
    private InetAddress MyDestAddress;
    private DatagramSocket UDPSocket;
    /**
     * Local UDP port bound anew for each attempt; the device's ACKs come back to it.
     */
    public int LocalreceivePort;
    private DatagramPacket sndDta;
    /**
     * Receive buffer shared by every receiveData call; only its first four bytes, the opcode and
     * the block number, are examined.
     */
    private byte[] buf = new byte[100];
    private String newstr = "";
    public File hexFile;
    /**
     * Latest progress text, overwritten before each sendStatus call and delivered to listeners as
     * the new value.
     */
    public String status = "";
    private final int TFTPPort = 69;
    /**
     * Set true from outside to start an upload; volatile so the polling run loop sees the change,
     * and cleared by run or shutdown when the upload ends.
     */
    public volatile boolean sendingFile = false;
    /**
     * Cleared at the start of every attempt and set only once the final block has been
     * acknowledged.
     */
    public boolean uploadSuccessfull = false;
    private boolean lastBlock = false;
    /**
     * Failed attempts so far in the current upload; run gives up when the third attempt fails.
     */
    private int sendCount = 0;
    private DatagramPacket recDta;
    public String targetAddress = "";

//-----------------------------------------------------------------------------

    public TFTPUpload()
    {
        super();
        // Fixed local port; uploadNow binds it on each attempt, so the socket has to be closed
        // between attempts.
        LocalreceivePort = 1157;
        propertySupport = new java.beans.PropertyChangeSupport(this);
    }

//-----------------------------------------------------------------------------
    // Register PropertyChangeListener to receive notification of property changes

    public void addPropertyChangeListener(PropertyChangeListener pTlistener)
    {
        propertySupport.addPropertyChangeListener(pTlistener);
    }

//-----------------------------------------------------------------------------
    // Deregister PropertyChangeListener to receive notification of property changes

    public void removePropertyChangeListener(PropertyChangeListener pTlistener)
    {
        propertySupport.removePropertyChangeListener(pTlistener);
    }

//-----------------------------------------------------------------------------

    public void run()
    {
        // Polls forever and the thread never ends; callers set hexFile and targetAddress, then
        // raise sendingFile, and the loop picks it up within about 500 ms.
        while (true)
        {
            if (sendingFile)
            {
                try
                {
                    status = "establishing connection";
                    sendStatus();
                    UploadFile();

                    // lastBlock is set once the final block has been read and cleared again when a
                    // block goes unanswered, so it marks a finished transfer.
                    if (lastBlock || sendCount >= 2)
                    {

                        // Three attempts in all: sendCount is 0 after the first failure and 1
                        // after the second, and both of those retry; the third failure finds it at
                        // 2.
                        sendingFile = false;
                        sendCount = 0;

                        if (!lastBlock)
                        {
                            status = " Could not upload Please check and try again";
                            // shutdown fires this final status and resets lastBlock and sendCount
                            // for the next upload.
                            shutdown();
                        }
                        else
                        {
                            status = "done!";
                            shutdown();
                        }
                    }
                    else
                    {
                        status = "Re-trying upload";
                        sendStatus();
                        sendCount ++;
                        // Short pause before the next attempt binds the local port again.
                        Thread.sleep(200);
                    }
                }
                catch (Exception ex)
                {
                    // An exception here leaves sendingFile set and sendCount unchanged, so the
                    // loop tries again without counting the attempt.
                    System.out.println("TFTP error" + ex.getMessage());
                }
            }
            else
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (Exception e){}
            }
        } // end while(true)
    }

//-----------------------------------------------------------------------------

    private void sendStatus()
    {
        // The fixed old value "Dummy" differs from every status assigned here, so
        // PropertyChangeSupport fires on each call, even when the same text is sent twice in a
        // row.
        propertySupport.firePropertyChange(PROP_SAMPLE_PROPERTY, "Dummy", status);
    }

//-----------------------------------------------------------------------------

    private void UploadFile()
    {
        try
        {
            MyDestAddress = InetAddress.getByName(targetAddress); // resolve the target module address
        }
        catch (Exception e)
        {
            // On failure MyDestAddress keeps whatever it held before, and the upload still goes
            // ahead.
            System.out.println("IPaddress" + e.getMessage());

        }
        uploadSuccessfull = false;
        uploadNow();
    }

//-----------------------------------------------------------------------------

    public void shutdown()
    {
        // The flag is cleared before firing, so listeners get the final status with the upload
        // already stopped.
        sendingFile = false;
        sendStatus();
        lastBlock = false;
        sendCount = 0;


        if (UDPSocket != null)
        {
            UDPSocket.disconnect();
             UDPSocket = null;
        }
    }

//-----------------------------------------------------------------------------

    private byte[] Merge(byte[] head, byte[] body)
    {
        int x;
        // Copies the header, then the body, into a new array; a 4-byte DATA header and a 512-byte
        // block give 516 bytes.
        byte[] arr = new byte[head.length + body.length];
        for (x = 0; x < head.length; x ++)
        {
            arr[x] = head[x];
        }
        for (x = 0; x < body.length; x ++)
        {
            arr[x + head.length] = body[x];
        }
        return arr;
    }

//-----------------------------------------------------------------------------

    private int receiveData(byte lowByte, byte highByte, int x)
    {
       // Waits for an ACK of the given block with up to 8 receives; at the 200 ms socket timeout
       // that is about 1.6 s at most. Returns 0 when the matching ACK arrives, 32 when an ACK came
       // but none for this block, and -1 when no ACK came.
       int Retries = 0;
        int rtn = -1;
            // see if there is a reply from the other end
            buf[0] = 0;
            buf[1] = 0;
            buf[2] = 0;
            buf[3] = 0;
            boolean done = false;
            for (Retries = 0; !done && Retries < 8; Retries ++ )
            {
                try
                {
                    recDta = new DatagramPacket(buf, buf.length); // set up the datagram
                    UDPSocket.receive(recDta); // and load it
                    // Index 1 is the low byte of the TFTP opcode, and 4 is ACK; any other packet
                    // still uses up one of the eight tries.
                    if (buf[1] == 4)
                    {
                        rtn = 32;
                        // check the buf against the required value
                        if (buf[3] == lowByte && buf[2] == highByte)
                        {
                            rtn = 0; done = true;
                        }
                        else
                        {
                            System.out.println("Incorrect Ack");
                        }
                    }
                }

                catch (Exception ex)
                {
                 // A receive timeout lands here; that try is counted and the loop goes on.
                 status = "Connected and waiting for module";
                    sendStatus();
                }
            } // we have looped back here until done
            return rtn;
        }

//-----------------------------------------------------------------------------



    private void uploadNow()
    {
        int i;
        int z;
        byte[] newArr;
        byte packetL, packetH;
        packetL = 0;
        packetH = 0;
        int x;
        int answer;
        boolean done = false;
        boolean Data_reqd = true;
        boolean started = false;
        int counter, send_count;
        int byteCount = 0;
        int fail_count = 0;
        send_count = 0;
        counter = 0;
        z = 0;
        x = 0;

        // first send the initial request packet


        newstr = "Firmware.hex";
        // Write request layout: 2-byte opcode, the name, a zero, the mode and a zero; with a
        // 12-character name and an 8-character mode this is 24 bytes.
        newArr = new byte[10 + newstr.length() + 2];

        // Opcode 2 is the TFTP write request.
        newArr[0] = 0; newArr[1] = 2;

        // Reset here, so a failed handshake leaves the attempt marked as failed for run.
        lastBlock = false;

        counter = 0;
        status = "";

        for (i = 0; i < newstr.length(); i ++)
        {
            newArr[i + 2] = newstr.getBytes()[i];

            z = i;
        }
        newstr = "netascii";
        // z is 11 after the name loop, so the separating zero goes at index 14.
        newArr[z + 3] = 0;
        for (i = 0; i < newstr.length(); i ++)
        {
            // The mode starts at fixed index 15, right after the 12-character name and its zero;
            // the loop leaves z at 22, so the final zero lands at index 23, the last byte.
            newArr[i + 15] = newstr.getBytes()[i];
             z = i + 15;
        }
        newArr[z + 1] = 0;

        try // create the download datagram
        {
            UDPSocket = new DatagramSocket(LocalreceivePort);
            // Each receive waits at most 200 ms, which bounds how long receiveData can take.
            UDPSocket.setSoTimeout(200);
            UDPSocket.setBroadcast(false);
            // create the datagram and send it
            sndDta = new DatagramPacket(newArr, newArr.length, MyDestAddress, TFTPPort);
            // target port 69 for TFTP
        }
        catch (Exception ex)
        {
            System.out.println("TFTP datagram error" + ex.getMessage());
            // without the socket this attempt fails, and run counts it
            return;
        }

        // Handshake: up to 10 rounds, each sending the write request and waiting for an ACK of
        // block 0, since packetL and packetH are still zero.
        x = 0;
        started = false;
        status = "Upload started";
        sendStatus();
        do
        {
            try
            {
                UDPSocket.send(sndDta); // send the initializing data block
            }
            catch (Exception ex)
            {
                System.out.println("TFTP UDP error" + ex.getMessage());
            }
            // now see if a reply comes back from the receiving end
            answer = receiveData(packetL, packetH, x + 1); // this time answer checks against the outgoing packet
             if (answer == 0)
             {
                started = true; done = true;
                status = "Correct ACK received";
                sendStatus();
            }
            // An ACK for another block means the device is answering; one more wait gives it a
            // chance to send the block 0 ACK before the request is resent.
            if (answer == 32)
            {
                status = "Board responding";
                sendStatus();
                answer = receiveData(packetL, packetH, x + 1); // this time answer checks against the outgoing packet
                 // should be the correct ack if the board is receiving data
                if (answer == 0)
                {
                    done = true;
                    started = true;
                }
            }

            x++; // attempt to restart
            if (x >= 10) done = true;
        }


        while (!done);


        // If no block 0 ACK came within 10 rounds, no data is sent and lastBlock stays false, so
        // run counts a failed attempt.
        if (started) // it worked the first time so its time to load the file
        {
            byte[] sendBuffer;
            int DL = 0;

            FileInputStream fis = null;
            FileReader fr = null;

            try
            {
                UDPSocket.setSoTimeout(200);
                UDPSocket.setBroadcast(false);
                // fis only supplies the length; the content is read as characters through fr.
                fis = new FileInputStream(hexFile);
                fr = new FileReader(hexFile);
                // available() is taken as the file length. If opening fails, no block is sent and
                // the attempt fails.
                DL = fis.available();

            }
            catch (Exception e)
            {
                DL = -1;
            }
            byte[] sendHdr = new byte[4];
            sendHdr[0] = 0;
            sendHdr[1] = 3;
            sendHdr[2] = 0;
            sendHdr[3] = 0;
            byte[] buffer;char cbuf[];
            // DATA blocks are numbered from 1, and the number travels big-endian as packetH, then
            // packetL.
            packetL = 1;packetH = 0;
            counter = 0;

            // Each pass sends one block while DL is not negative. For a 1000-byte file, block 1
            // carries 512 and DL drops to 488; block 2 carries 488, is the last, and leaves DL at
            // -24. A 1024-byte file ends with an empty third block, because DL reaches exactly 0.
            while (DL >= 0)
            {
                if (DL >= 512) {cbuf = new char[512];byteCount += 512;}
                else
                {
                    cbuf = new char[DL];lastBlock = true;
                    byteCount += DL;
                }
                // read the rest of the buffer into DATA
                try
                {
                     fr.read(cbuf);

                    DL = DL - 512;
                }
                catch (Exception e)
                {
                    System.out.println("File2 " + e.getMessage());
                }
                // The characters are turned back into bytes with the platform default charset
                // before the header is added.
                String s1 = new String(cbuf);
                buffer = s1.getBytes();

                sendHdr[3] = packetL;
                sendHdr[2] = packetH;
                Data_reqd = true;
                send_count = 0;
                sendBuffer = Merge(sendHdr, buffer);
                done = false;
                // Sends and waits until the block is acknowledged or the retries run out.
                while (Data_reqd)
                {
                    try
                    {
                        // create the datagram and send it
                        sndDta = new DatagramPacket(sendBuffer, sendBuffer.length, MyDestAddress, TFTPPort);
                        UDPSocket.send(sndDta);
                    }
                    catch (Exception ex)
                    {
                        DL = -1;
                        Data_reqd = false;
                        done = true;
                        lastBlock = false;
                    }
                    // now see if a reply comes back from the receiving end
                    answer = receiveData(packetL, packetH, send_count + 1); // this time answer checks against the outgoing packet
                     if (answer == 0)
                     {
                        Data_reqd = false;
                        status = "Bytes sent = " + Integer.toString(byteCount);
                        sendStatus();
                     }
                    else
                    {
                        send_count ++;
                        // Two unanswered sends make one failure round; two rounds, four sends in
                        // all, abort the transfer and clear lastBlock so run sees a failure.
                        if (send_count >= 2)
                        {
                            fail_count++;
                            send_count = 0;
                            sendHdr[3] = packetL;
                            sendHdr[2] = packetH;
                            sendBuffer = Merge(sendHdr, buffer);
                            if (fail_count >= 2) {DL = -1; Data_reqd = false; done = true; lastBlock = false;}
                        }
                    }
                }
                send_count = 0;
                // Retry counters start fresh for each block.
                fail_count = 0;
                // now send the next data packet if necessary
                packetL++;
                counter++; // this is used to keep file track
                // Counts the blocks sent since packetH last changed; at 255 the low byte wraps.
                // After block 255, packetL becomes 0 and packetH 1, so the next block is numbered
                // 256.
                int counter2 = counter - (256 * packetH);
                if (counter2 == 255) // next hi bit required
                 {packetL = 0; packetH++;}
                // Reaching here with lastBlock still set means the short final block was
                // acknowledged, because an aborted send clears it.
                if (lastBlock)
                {
                    status = "Transfere complete " + byteCount + " bytes. ";
                    uploadSuccessfull = true;
                    sendStatus();
                }
            }
            try
            {
                fis.close();
                fr.close();
            }
            catch (Exception e)
            {
            }

        }
        // Closed whether or not the handshake succeeded, so the next attempt can bind the same
        // local port.
        UDPSocket.close();
    }
}
