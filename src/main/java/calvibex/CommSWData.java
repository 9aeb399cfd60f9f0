/*
 * Runs one background thread that shares a single UDP socket, bound to Globals.sendPort, between
 * receiving and sending. While listening, each non-blank datagram is passed to registered
 * listeners as an "IRData" property change. sendData queues one packet and stops listening; the
 * thread then sends it sendsReqd times, pausing sendSpace ms before each send, and goes back to
 * listening.
 */
package calvibex;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class CommSWData {
    private boolean listenForData = true;
    private PropertyChangeSupport propertySupport;
    private String PROP_SAMPLE_PROPERTY = "IRData";
    private String DataString = "";
    private DatagramSocket UDPListen = null; // to receive
    private DatagramPacket sndDta = null;
    private InetAddress MyDestAddress;
    private Thread Ears; // receiving thread
    private boolean dataReady = false; // true if data to send ready to go
    private int oldPort = 0; // used to check if port has been changed.
    /**
     * Count of sends already made in the current batch; reset to zero once it reaches sendsReqd.
     */
    private int sendCount = 0;
    /**
     * Number of times the next queued packet is sent; set back to 1 after every batch, so callers
     * must set it before each sendData that needs repeats.
     */
    public int sendsReqd = 1;
    /**
     * Pause in milliseconds before each send of a batch; zero means no pause.
     */
    public int sendSpace = 0;

    public void addPropertyChangeListener(PropertyChangeListener pTlistener) {
        propertySupport.addPropertyChangeListener(pTlistener);
    }

    public void removePropertyChangeListener(PropertyChangeListener pTlistener) {
        propertySupport.removePropertyChangeListener(pTlistener);
    }

    public void setListen(boolean on) {
        listenForData = on;
    }

    /**
     * Holds the same lock as the thread's send step, so the packet and flags are never swapped
     * while a send is in progress.
     */
    public synchronized void sendData(byte[] data, String IPAddress) {
        String newstr = new String(data);
        if (Globals.showAllActivity) {
            Globals.output.addText(newstr);
            Globals.output.addText("sent to: " + IPAddress);
        }
        try {
            MyDestAddress = InetAddress.getByName(IPAddress);
            sndDta = new DatagramPacket(data, data.length, MyDestAddress, Globals.sendPort);
            dataReady = true; // signal to send thread
            listenForData = false; // suspend receiving data until data sent
            // Stays false until the thread has made the first send of this packet.
            Globals.dataSent = false;
        } catch (Exception e) {
            System.out.println("Swdata send eror" + e.getMessage());
        }
    }

    public CommSWData() {
        propertySupport = new PropertyChangeSupport(this);

        Ears = new Thread() {
            DatagramPacket recDta;

            public synchronized void run() {
                while (true) { // wait for data or requirement to send data
                    try {
                        if (oldPort != Globals.sendPort) { // check if port been changed!
                            oldPort = Globals.sendPort;
                            if (UDPListen != null) { // if it has, disconnect and close socket
                                if (UDPListen.isConnected()) {
                                    UDPListen.disconnect();
                                }
                                UDPListen.close();
                                UDPListen = null;
                            }
                            
                            // The socket is made unbound so that address reuse can be turned on
                            // before binding, which only takes effect if set before bind.
                            UDPListen = new DatagramSocket(null);
                            InetSocketAddress MyAddress  = new InetSocketAddress(Globals.sendPort);
                            UDPListen.setReuseAddress(true);
                            // The 400 ms receive timeout makes the loop recheck the port and the
                            // send flag at least that often.
                            UDPListen.setSoTimeout(400);
                            UDPListen.bind(MyAddress);
                            
                        }
                    } catch (Exception e) {
                    	System.out.println("CommSwCtrl " + e.getMessage());
                    }
                    if (UDPListen != null) {
                        if (listenForData) { // waiting for data, receiving is given priority
                            try {
                                byte[] buf = new byte[1536];
                                recDta = new DatagramPacket(buf, buf.length);
                                UDPListen.receive(recDta);
                
                                // The whole 1536-byte buffer is decoded, not just the packet
                                // length, and trim strips the trailing zero characters; a fresh
                                // buffer each pass keeps bytes from an earlier packet out.
                                DataString = new String(buf);
                                DataString = DataString.trim();

                                System.out.println("DataString" + DataString);

                                if (DataString.length() > 0) { // got data
                                    // The old value is a String and the new one a byte array,
                                    // which are never equal, so PropertyChangeSupport fires on
                                    // every non-blank packet and passes listeners the raw buffer.
                                    propertySupport.firePropertyChange(PROP_SAMPLE_PROPERTY, "SwData", buf);
                                    
                                    if (Globals.showAllActivity) {
                                        Globals.output.addText(DataString + "\r\n");
                                    }
                                }

                            } catch (Exception e) { //  if timeout do nothing
                            }
                        } else {
                            if (dataReady) // data waiting to be sent
                            {
                                try {
                                    byte[] buf = new byte[256];
                                    recDta = new DatagramPacket(buf, buf.length);
                                    if (sendSpace > 0)
                                       Thread.sleep(sendSpace);
                                    // sendData waits until the batch is finished or not yet sent
                                    synchronized (CommSWData.this) {
                                        UDPListen.send(sndDta);
                                        Globals.dataSent = true;
                                        sendCount += 1;
                                        // For example, with sendsReqd 3 and sendSpace 50, the
                                        // packet goes out three times, each after a 50 ms pause,
                                        // and only then does receiving resume.
                                        if (sendCount >= sendsReqd) { // all repeats sent, back to receiving
                                            sendCount = 0;
                                            sendsReqd = 1;
                                            dataReady = false;
                                            listenForData = true;
                                        }
                                    }
                                } catch (Exception e) {
                                    System.out.println("sw data ready error" + e.getMessage());
                                }
                            } else { // nothing to send
                                try {
                                    Thread.sleep(100); // give receiving a chance

                                } catch (Exception e) {
                                    System.out.println("sw data sleep error " + e.getMessage());
                                }
                            }
                        }
                    }
                }
            }
        };
        Ears.start(); // Ears start listening
    }
}
