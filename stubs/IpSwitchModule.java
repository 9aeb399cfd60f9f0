// Stand-in for the IP switch module, for trying the program without the device.
// It is not the module's firmware: it keeps the module's state and answers the program's
// requests as the program's code speaks them (discovery, commands, TFTP firmware upload).
//
// Run without a build: java stubs/IpSwitchModule.java <its IP> <folder for uploads>

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class IpSwitchModule
{
    private static String myIP;
    private static File uploadDir;
    private static String mac = "00-04-A3-5C-1E-07";
    private static String version = "1.05";
    private static volatile int cmdPort = 65432;
    private static DatagramSocket cmdSocket;
    private static boolean sw1, sw2, panelOn = true, enable1 = true, enable2 = true;
    private static int mode1 = 1, mode2 = 1, delay1, delay2;
    private static long clockOffset;  // module clock less the machine's clock, in ms
    private static byte[][] timers = new byte[6][13];

    public static void main(String[] args) throws Exception
    {
        myIP = args[0];
        uploadDir = new File(args[1]);
        uploadDir.mkdirs();
        // every event starts disabled, from now for one hour
        for (int n = 0; n < 6; n++)
        {
            Calendar start = clock();
            Calendar end = clock();
            end.add(Calendar.HOUR_OF_DAY, 1);
            putDate(timers[n], 1, start);
            putDate(timers[n], 7, end);
        }
        final DatagramSocket discovery = new DatagramSocket(30303);
        final DatagramSocket tftp = new DatagramSocket(69);
        cmdSocket = new DatagramSocket(cmdPort);
        new Thread()
        {
            public void run()
            {
                serve(discovery, 0);
            }
        }.start();
        new Thread()
        {
            public void run()
            {
                serve(tftp, 1);
            }
        }.start();
        log("module " + myIP + " MAC " + mac + " firmware " + version + ", commands on port " + cmdPort);
        while (true)
        {
            serve(cmdSocket, 2);
            // the command socket was closed by cmdP: carry on with the new one
        }
    }

    // receives on one socket until it is closed; kind 0 discovery, 1 TFTP, 2 commands
    private static void serve(DatagramSocket socket, int kind)
    {
        byte[] buf = new byte[1600];
        while (!socket.isClosed())
        {
            try
            {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] data = new byte[p.getLength()];
                System.arraycopy(buf, 0, data, 0, data.length);
                if (kind == 0)
                {
                    discovery(socket, data, p.getSocketAddress());
                } else if (kind == 1)
                {
                    tftp(socket, data, p.getSocketAddress());
                } else
                {
                    command(socket, data, p.getSocketAddress());
                }
            } catch (Exception e)
            {
                if (!socket.isClosed())
                {
                    log("error " + e);
                }
            }
        }
    }

    private static synchronized void discovery(DatagramSocket socket, byte[] data, SocketAddress from) throws Exception
    {
        String text = new String(data, "ISO-8859-1");
        if (!text.startsWith("disD"))
        {
            return;
        }
        log("discovery request from " + from);
        // fields: 0 host, 1 IP, 2 MAC, 3 mode, 4 command port, 5-9 spare, 10 and 11 switches,
        // 12-15 spare, 16 firmware version, 17 description
        String[] fields = new String[18];
        java.util.Arrays.fill(fields, "");
        fields[0] = "IPSWITCH";
        fields[1] = myIP;
        fields[2] = mac;
        fields[3] = "04 IP switch";
        fields[4] = Integer.toString(cmdPort);
        fields[10] = "Switch 1 " + (sw1 ? "ON" : "OFF");
        fields[11] = "Switch 2 " + (sw2 ? "ON" : "OFF");
        fields[16] = version;
        fields[17] = "IP switch module";
        send(socket, String.join("\r\n", fields).getBytes("ISO-8859-1"), from);
    }

    private static synchronized void command(DatagramSocket socket, byte[] d, SocketAddress from) throws Exception
    {
        String text = new String(d, "ISO-8859-1");
        log("request from " + from + ": " + text.replaceAll("[^\\x20-\\x7e]", "."));
        if (text.startsWith("cmdP"))
        {
            cmdPort = Integer.parseInt(text.substring(4).trim());
            log("command port is now " + cmdPort);
            cmdSocket = new DatagramSocket(cmdPort);
            socket.close();
            return;
        }
        if (!text.startsWith("KMS "))
        {
            return;
        }
        String cmd = text.substring(4);
        if (cmd.equals("ON1") || cmd.equals("OFF1"))
        {
            sw1 = cmd.equals("ON1");
            log("switch 1 " + (sw1 ? "ON" : "OFF"));
        } else if (cmd.equals("ON2") || cmd.equals("OFF2"))
        {
            sw2 = cmd.equals("ON2");
            log("switch 2 " + (sw2 ? "ON" : "OFF"));
        } else if (cmd.equals("O?"))
        {
            reply(socket, from, "Sw 1 is " + (sw1 ? "ON" : "OFF") + "\r\nSw 2 is " + (sw2 ? "ON" : "OFF"));
        } else if (cmd.startsWith("SS1") && d.length >= 12)
        {
            mode1 = d[7] - '0';
            delay1 = d[8] & 0xff;
            mode2 = d[10] - '0';
            delay2 = d[11] & 0xff;
            log("start modes " + mode1 + " " + mode2 + ", delays " + delay1 + " " + delay2);
        } else if (cmd.startsWith("RS1"))
        {
            send(socket, new byte[] {'S', 'T', 'A', 'R', 'T', '1', (byte) mode1, (byte) delay1, '2', (byte) mode2, (byte) delay2}, from);
        } else if (cmd.startsWith("ET") && d.length >= 8)
        {
            enable1 = d[6] == '1';
            enable2 = d[7] == '1';
            log("timers enabled " + enable1 + " " + enable2);
        } else if (cmd.startsWith("RE"))
        {
            send(socket, new byte[] {'E', 'N', 'A', 'B', 'L', 'E', '1', (byte) (enable1 ? 1 : 0), '2', (byte) (enable2 ? 1 : 0)}, from);
        } else if (cmd.startsWith("MDT"))
        {
            Date set = new SimpleDateFormat("dd/MM/yyHH:mm").parse(cmd.substring(3));
            clockOffset = set.getTime() - System.currentTimeMillis();
            log("clock set to " + cmd.substring(3));
        } else if (cmd.startsWith("RT"))
        {
            Date now = clock().getTime();
            reply(socket, from, "D+T" + new SimpleDateFormat("dd/MM/yy").format(now) + "  " + new SimpleDateFormat("HH:mm").format(now));
        } else if (cmd.equals("SPON") || cmd.equals("SPOFF"))
        {
            panelOn = cmd.equals("SPON");
            log("panel buttons " + (panelOn ? "on" : "off"));
        } else if (cmd.length() >= 3 && cmd.charAt(0) == 'T' && cmd.charAt(1) >= '0' && cmd.charAt(1) <= '5')
        {
            int n = cmd.charAt(1) - '0';
            if (cmd.charAt(2) == 'R')
            {
                byte[] out = new byte[19];
                System.arraycopy("Timer".getBytes(), 0, out, 0, 5);
                out[5] = (byte) ('0' + n);
                System.arraycopy(timers[n], 0, out, 6, 13);
                send(socket, out, from);
            } else if (cmd.charAt(2) == 'S' && d.length >= 20)
            {
                System.arraycopy(d, 7, timers[n], 0, 13);
                log("timer " + n + " stored, flags " + timers[n][0]);
            }
        }
    }

    // TFTP write: the request and every DATA block come to port 69; a block under 512 ends the file
    private static FileOutputStream upload;
    private static int lastBlock = -1;
    private static int received;

    private static synchronized void tftp(DatagramSocket socket, byte[] d, SocketAddress from) throws Exception
    {
        if (d.length < 4)
        {
            return;
        }
        // TFTP opcodes are two bytes, and a TFTP server answers read requests and unknown opcodes
        // with an ERROR packet. This stub checks only the low opcode byte and drops every packet
        // other than a write request or a DATA block without any reply.
        if (d[1] == 2)
        {
            int end = 2;
            while (end < d.length && d[end] != 0)
            {
                end++;
            }
            String name = new File(new String(d, 2, end - 2, "ISO-8859-1")).getName();
            if (upload != null)
            {
                upload.close();
            }
            upload = new FileOutputStream(new File(uploadDir, name));
            lastBlock = 0;
            received = 0;
            log("firmware upload of " + name + " from " + from);
            // A TFTP server answers a write request from a newly chosen port, which then carries
            // the whole transfer. This stub sends every ACK from port 69 and ignores the transfer
            // mode named in the request, so the bytes are written as they arrive.
            send(socket, new byte[] {0, 4, 0, 0}, from);
        } else if (d[1] == 3)
        {
            int block = ((d[2] & 0xff) << 8) | (d[3] & 0xff);
            // A TFTP server writes only the block that follows the last one and acknowledges a
            // repeat again. Here any block number other than the last one is written, so a block
            // that arrives out of order is appended anyway.
            if (upload != null && block != lastBlock)
            {
                upload.write(d, 4, d.length - 4);
                received += d.length - 4;
                lastBlock = block;
                if (d.length - 4 < 512)
                {
                    upload.close();
                    upload = null;
                    log("firmware upload complete, " + received + " bytes");
                }
            }
            send(socket, new byte[] {0, 4, d[2], d[3]}, from);
        }
    }

    private static void reply(DatagramSocket socket, SocketAddress to, String text) throws Exception
    {
        send(socket, text.getBytes("ISO-8859-1"), to);
    }

    private static void send(DatagramSocket socket, byte[] data, SocketAddress to) throws Exception
    {
        socket.send(new DatagramPacket(data, data.length, to));
    }

    private static Calendar clock()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        return cal;
    }

    // minute, hour, day, month, year less 2000 and weekday, as the program packs a timer date
    private static void putDate(byte[] to, int at, Calendar cal)
    {
        to[at] = (byte) cal.get(Calendar.MINUTE);
        to[at + 1] = (byte) cal.get(Calendar.HOUR_OF_DAY);
        to[at + 2] = (byte) cal.get(Calendar.DAY_OF_MONTH);
        to[at + 3] = (byte) (cal.get(Calendar.MONTH) + 1);
        to[at + 4] = (byte) (cal.get(Calendar.YEAR) - 2000);
        to[at + 5] = (byte) cal.get(Calendar.DAY_OF_WEEK);
    }

    private static void log(String line)
    {
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + line);
    }
}
