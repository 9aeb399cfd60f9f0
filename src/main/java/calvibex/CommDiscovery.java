package calvibex;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Discovery channel on UDP port 30303. One background thread owns the socket and both receives and
 * sends on it, so callers only queue data and flip flags. Received text reaches listeners as a
 * "DiscoveryData" property change.
 */
public class CommDiscovery {
    private int DiscoveryPort = 30303;
    private boolean listenForDiscoveryData = true;
    private PropertyChangeSupport propertySupport;
    private String PROP_SAMPLE_PROPERTY = "DiscoveryData";
    private String CodeString = "";
    private DatagramSocket UDPListen = null; // to receive
    private DatagramPacket sndDta = null;
    private InetAddress MyDestAddress;
    private InetAddress MyAddress;
    private Thread Ears; // receiving thread
    private boolean dataReady = false; // true if data to send ready to go
    private int oldPort = 0; // used to check if port has been changed.

    public void addPropertyChangeListener(PropertyChangeListener pTlistener) {
        propertySupport.addPropertyChangeListener(pTlistener);
    }

    public void removePropertyChangeListener(PropertyChangeListener pTlistener) {
        propertySupport.removePropertyChangeListener(pTlistener);
    }
    
    public void setListen(boolean on) {
    	this.listenForDiscoveryData = on;
    }

    /**
     * Only queues the packet, addressed to DiscoveryPort. The thread sends it on its next pass, so
     * a second call before then replaces the first.
     */
    public synchronized void sendCode(String data, String IPAddress) {
        try {
            MyDestAddress = InetAddress.getByName(IPAddress);
            sndDta = new DatagramPacket(data.getBytes(), data.getBytes().length, MyDestAddress, DiscoveryPort);
            dataReady = true; // signal to send thread
            // Clearing this flag is what moves the thread into its send branch. The thread sets it
            // back once the packet is handed to the socket.
            listenForDiscoveryData = false; // suspend receiving data until data sent
        } catch (Exception e) {
            System.out.println("Send code error " + e.getMessage());
        }
    }

    public CommDiscovery() {

        try {
			// Used only to drop our own packets. If the lookup fails it stays null, and no address
			// equals null, so every packet is then processed.
			MyAddress = InetAddress.getByName(InetAddress.getLocalHost().getHostAddress());
		} catch (Exception e) {
			System.out.println("Discovery Inet error" + e.getMessage());
		}

    	propertySupport = new PropertyChangeSupport(this);
        Ears = new Thread() {

            public synchronized void run() {
                while (true) {
                    try {
                        // oldPort starts at 0, so the first pass always opens the socket. A later
                        // change of DiscoveryPort reopens it.
                        if (oldPort != DiscoveryPort) { // check if port been changed!
                            oldPort = DiscoveryPort;
                            if (UDPListen != null) { // if it has, disconnect and close socket
                                if (UDPListen.isConnected()) {
                                    UDPListen.disconnect();
                                    UDPListen.close();
                                }
                                UDPListen = null;
                            }
                            UDPListen = new DatagramSocket(DiscoveryPort);
                            UDPListen.setBroadcast(true);
                            // The timeout stops receive from blocking forever, so the loop can
                            // notice a queued send. A timeout arrives as an exception and is
                            // ignored below.
                            UDPListen.setSoTimeout(200);
                        }
                    } catch (Exception e) {
                        // the port may be held by another program: try again a second later
                        oldPort = 0;
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }
                    }
                    if (UDPListen != null) {
                        if (listenForDiscoveryData) { // waiting for data, receiving is given priority
                            try {
                                byte [] buff = new byte[3000];
                                DatagramPacket recDta = new DatagramPacket(buff, buff.length);
                                UDPListen.receive(recDta);
                                if (!recDta.getAddress().equals(MyAddress)) { // ignore own packets
                                    // getData returns the whole 3000-byte buffer, so trim is what
                                    // strips the zero padding. For example, a 5-byte "HELLO" gives
                                    // a 3000-char string that trims to "HELLO". Leading or
                                    // trailing spaces in the payload are lost too.
                                    CodeString = new String(recDta.getData());
                                    CodeString = CodeString.trim();
                                    // Set for every foreign packet, even one that trims to empty.
                                    Globals.sourceIP = recDta.getAddress().getHostAddress();

                                    if (CodeString.length() > 0) { // got data

                                        // No event fires when old and new values are equal, so a
                                        // payload of exactly "discovery" is never reported.
                                        propertySupport.firePropertyChange(PROP_SAMPLE_PROPERTY, "discovery", CodeString);
                                    }

                                    CodeString = "";
                                }
                            } catch (Exception e) {  // if timeout, do nothing
                            }
                        } else {
                            if (dataReady) // data waiting to be sent
                            {
                                try {
                                    // Flags are reset before sending, so a send that throws is not
                                    // retried. sendCode waits while this runs, so a packet it
                                    // queues is not cleared unsent.
                                    synchronized (CommDiscovery.this) {
                                        listenForDiscoveryData = true;
                                        dataReady = false;
                                        UDPListen.send(sndDta);
                                        sndDta = null;
                                    }

                                } catch (Exception e) {
                                    System.out.println("send on port: " + DiscoveryPort + " msg " + e.getMessage());
                                }
                            } else // nothing to send
                            {
                                try {
                                    // Only reached when not listening and nothing is queued. The
                                    // pause keeps the loop from spinning.
                                    Thread.sleep(200); // give receiving a chance
                                } catch (Exception e) {
                                    System.out.println("Sleep: " + e.getMessage());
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
