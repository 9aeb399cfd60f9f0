/*
 * Runs a desktop window that finds network switch modules and controls their two switches and
 * timers. The constructor loads the saved configuration and registers one Listen instance on three
 * sources: the discovery link, the switch-control link and the firmware uploader. It then sends a
 * discovery packet, which timer1 repeats every 10 seconds until Globals.moduleFound is set. When
 * the uploader reports an IP address, Listen records the module and starts timer2, which sends one
 * status request per tick so the replies come back spaced out. Listen decodes each reply into the
 * switch labels, start-mode controls, enable boxes, module clock and the timer-event dialog, while
 * most buttons and the Timers menu send "KMS " text commands to Globals.currentIP.
 */
package calvibex;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Main window; most shared state lives in Globals, which it shares with the discovery and
 * switch-control links, and this class mirrors the module's replies into its widgets.
 */
public class Control extends javax.swing.JFrame
{
    private FirmwareUpload myFirmWareUpload;
    private Utilities utils = new Utilities();
    /**
     * Reused message box; the constructor's config error and the subnet check each replace it with
     * a fresh instance before showing their text.
     */
    private MessageBox MyMsg = new MessageBox();
    private KTimer timer1;
    private KTimer timer2;
    private Listen listen = new Listen();
    private Toolkit MyTools;
    private String MyDir = System.getProperty("user.dir");
    private String FileSep = System.getProperty("file.separator");
    private JPopupMenu jPop;
    /**
     * Flat list of pairs, one pair per combo box item: index 2n holds item n's IP address and 2n+1
     * its module type string.
     */
    private ArrayList ip_array = new ArrayList();
    /**
     * This computer's own address, used only for the subnet comparison; it stays null if the
     * lookup in the constructor fails.
     */
    private InetAddress MyAddress = null;
    /**
     * Menu-bar items used as read-only labels for the module's clock; they show placeholder text
     * until a D+T reply arrives and are reset whenever settings are re-read.
     */
    private JMenuItem ModuleDate = new JMenuItem ();
    private JMenuItem ModuleTime = new JMenuItem ();
    /**
     * One timer-event dialog reused for every Timer reply; sortData refills it and shows it again
     * each time.
     */
    private SwTimer setTimer = new SwTimer ();
    
    /**
     * True only after a D+T reply has been decoded; it gates the two switch toggle buttons and is
     * cleared whenever a settings read-back starts.
     */
    boolean connected = false;    
    /**
     * Step of the timer2 request sequence: 0 waits one tick, 1 to 5 each send one request, 6 stops
     * timer2, and the counter never climbs past 10.
     */
    private int UpdateState = 0; // used to space the update requests
    private int startMode1= 0;  // Start mode of switch 1
    private int startMode2= 0;  // Start mode of switch 2
    /**
     * Held in the range 0 to 255; a negative byte from the module is shifted up by 256 before it
     * is stored.
     */
    private int delay1= 0;      // delay setting of switch 1
    private int delay2= 0;      // delay setting of switch 2
    private boolean  panel_sw_enabled = true;  // used to toggle the enable/disable panel switchesbutton
    private String userName = "admin";
    /**
     * Replaced by the first field of each discovery reply.
     */
    private String hostName = "IPSWITCH";

    // The following are auto generated
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.ButtonGroup buttonGroup2;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton4;
    private javax.swing.JButton jButton5;
    private javax.swing.JButton jButton6;
    private javax.swing.JButton jButton7;
    
    private javax.swing.JCheckBox jCheckBox1;
    private javax.swing.JCheckBox jCheckBox2;
    private javax.swing.JComboBox jComboBox1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenu jMenu2;
    private javax.swing.JMenu jMenu3;
    private javax.swing.JMenu jMenu4;
    private javax.swing.JMenu jMenu5;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JMenuItem jMenuItem10;
    private javax.swing.JMenuItem jMenuItem11;
    private javax.swing.JMenuItem jMenuItem12;
    private javax.swing.JMenuItem jMenuItem13;
    
    private javax.swing.JMenuItem jMenuItem2;
    private javax.swing.JMenuItem jMenuItem3;
    private javax.swing.JMenuItem jMenuItem4;
    private javax.swing.JMenuItem jMenuItem5;
    private javax.swing.JMenuItem jMenuItem6;
    private javax.swing.JMenuItem jMenuItem7;
    private javax.swing.JMenuItem jMenuItem8;
    private javax.swing.JMenuItem jMenuItem9;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JRadioButton jRadioButton1;
    private javax.swing.JRadioButton jRadioButton2;
    private javax.swing.JRadioButton jRadioButton3;
    private javax.swing.JRadioButton jRadioButton4;
    private javax.swing.JRadioButton jRadioButton5;
    private javax.swing.JRadioButton jRadioButton6;
    private javax.swing.JRadioButton jRadioButton7;
    private javax.swing.JRadioButton jRadioButton8;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JSplitPane jSplitPane2;
    private javax.swing.JTextField jTextField1;
    private javax.swing.JTextField jTextField2;
    private javax.swing.JTextField jTextField3;
    private javax.swing.JTextField jTextField4;
    private javax.swing.JTextField jTextField6;
    private javax.swing.JToggleButton jToggleButton1;
    private javax.swing.JToggleButton jToggleButton2;
    

    /**
     * Builds the window and starts discovery; later steps rely on the order below, since
     * components must exist before they are filled and listeners must be registered before the
     * first packet goes out.
     */
    public Control()
    {
        Globals.sendPort = 65432;
        
        // Any failure to apply the platform look and feel is ignored, and Swing keeps its default
        // one.
        try
        {
            UIManager.setLookAndFeel(
                UIManager.getSystemLookAndFeelClassName());
        } catch (UnsupportedLookAndFeelException e) {
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
        
        // The same Listen instance serves every source and tells them apart by evt.getSource();
        // registering it here means replies to the discovery packet sent at the end of the
        // constructor reach it.
        Globals.DoDiscovery.addPropertyChangeListener(listen);
        Globals.DoSwCtrl.addPropertyChangeListener(listen);

        // Turn off bold fonts in the Metal look and feel
        UIManager.put("swing.boldMetal", Boolean.FALSE);

        // initComponents creates every widget, so all component calls below must come after it.
        initComponents();
        // Clears the designer's placeholder entries; real entries are added only as modules are
        // reported through Listen.
        jComboBox1.removeAllItems();
        jTextField2.setText("Searching");
        // The config file is looked up in the working directory; a false result from loadNow is
        // reported below once the form exists.
        Globals.DirInUse = MyDir + FileSep;
        boolean result = Globals.loadNow();
        Globals.initialiseDates();
        // Grouping makes each set of four start-mode buttons mutually exclusive, one group per
        // switch, as setStartMode1/2 and updateSettings expect.
        buttonGroup1.add(jRadioButton1);
        buttonGroup1.add(jRadioButton2);
        buttonGroup1.add(jRadioButton3);
        buttonGroup1.add(jRadioButton4);
        buttonGroup2.add(jRadioButton5);
        buttonGroup2.add(jRadioButton6);
        buttonGroup2.add(jRadioButton7);
        buttonGroup2.add(jRadioButton8);
        // Delay fields start at 0 so updateSettings can parse them before any START reply has
        // filled them.
        jTextField3.setText("0");
        jTextField4.setText("0");
        if (!result)
        {
            MyMsg = new MessageBox();
            MyMsg.setBoxMsg("Error loading config file - using defaults");
            MyMsg.show();
        }
        // This is to add the module date/time stamps to the menu bar
        jMenuBar1.add(Box.createHorizontalGlue());
        ModuleDate.setText("Module Date");
        ModuleTime.setText("Module Time");
        jMenuBar1.add(ModuleDate);
        jMenuBar1.add(ModuleTime);
        // Clearing these marks no module as selected; timer1 and timer2 both check moduleFound on
        // each tick.
        Globals.moduleFound = false;
        Globals.currentIP = "";
        Globals.currentMAC = "";
        MyMsg.setVisible(false);
        try
        {
            // Resolves this computer's address for the subnet check in jComboBox1ActionPerformed;
            // on failure MyAddress stays null and that check compares the module's address with
            // itself.
            MyAddress = InetAddress.getByName(InetAddress.getLocalHost().getHostAddress());
        }catch(Exception e)
        {
            System.out.println("Inet error" + e.getMessage());
        }
        // the 1st timer is set to re-send discovery requests every 10 seconds
        timer1 = new KTimer();
        timer1.setDelay(10000);
        timer1.start();
        timer1.setOnceOnly(false);
        timer1.addTimerListener(new TimerListener()
        {

            public void onTime(ActionEvent evt)
            {
              timer1OnTime(evt);
            }
        });
        // the second timer is used to space out requests when the main connection is initiated
        timer2 = new KTimer();
        // Created but not started here; the Listen handler, updateSettings and the Refresh button
        // each start it after resetting UpdateState to 0.
        timer2.setDelay(1000);
        timer2.setOnceOnly(false);
        timer2.addTimerListener(new TimerListener()
        {
            public void onTime(ActionEvent evt)
            {
              timer2OnTime(evt);
            }
        });
        
        center(this);
        MyTools = Toolkit.getDefaultToolkit();
        MyTools.beep();
        // The uploader also reports discovered modules and switch state, through the same Listen
        // instance.
        myFirmWareUpload = new FirmwareUpload();
        myFirmWareUpload.addPropertyChangeListener(listen);
        // moduleFound was cleared above, so this normally sends the first discovery packet at once
        // instead of waiting 10 seconds for timer1.
        if (Globals.moduleFound == false)
        {
            Globals.DoDiscovery.sendCode("disD Discovery packet for the keene IR_Anywhere system", Globals.discoveryIP);   // send discovery packet
        }
    }


    /**
     * Positioning is done by the CentreFrm constructor; the instance itself is not kept.
     */
    private void center(Window w)
    {
        new CentreFrm(w);
    }

    // auto re-send discovery packet
    private void timer1OnTime(ActionEvent evt)
    {
        // Stops itself on the first tick after a module is found; after that only the Refresh
        // button sends discovery again.
        if (!Globals.moduleFound)
        {
            Globals.DoDiscovery.sendCode("disD Discovery packet for the keene IR_Anywhere system", Globals.discoveryIP);
        } else
        {
            timer1.stop();
        }

    }

    // used to space out requests
    private void timer2OnTime(ActionEvent evt)
    {
        // If no module is known the sequence is abandoned and timer2 stops at once.
        if (Globals.moduleFound)
        {
            // One request per tick keeps the replies apart: after a start, the tick that sees
            // state 0 sends nothing, states 1 to 5 each send one command, and state 6 stops the
            // timer, so with 1000 ms ticks the five requests go out about one second apart.
            switch (UpdateState)
            {
                case 0:
                    break;
                case 1:
                    // Its reply contains START, which Listen decodes through setStartMode1 and
                    // setStartMode2.
                    Globals.DoSwCtrl.sendData("KMS RS1".getBytes(),Globals.currentIP); // request start settings
                    break;
                case 2:
                    // Answered with an ENABLE reply that sets the two timer check boxes.
                    Globals.DoSwCtrl.sendData("KMS RE".getBytes(),Globals.currentIP);  // request enable settings
                    break;
                case 3:
                    // Answered with "Sw 1 is" / "Sw 2 is" text that updates Globals.Switch1,
                    // Globals.Switch2 and the toggle labels.
                    Globals.DoSwCtrl.sendData("KMS O?".getBytes(),Globals.currentIP);  // ask for switch settings
                    break;
                case 4:
                    // The D+T reply to this request is what sets connected to true and fills the
                    // date and time in the menu bar.
                    Globals.DoSwCtrl.sendData("KMS RT".getBytes(),Globals.currentIP);  // request the module date and time
                    break;
                case 5:
                    // Resetting panel_sw_enabled and the label keeps jButton6 in step with the
                    // SPON just sent, so its next press sends SPOFF.
                    Globals.DoSwCtrl.sendData("KMS SPON".getBytes(),Globals.currentIP);  // enable panel switches (in case they were disabled)
                    panel_sw_enabled = true;
                    jButton6.setText("Disable panel switches");
                    break;
                case 6:
                    timer2.stop();
                    break;
                default:
                    // Reached only if the counter is 7 or more while still ticking; pinning it at
                    // 10 stops the increment below.
                    UpdateState = 10;  // Only need to get here once to set this
                    break;
            }
            if (UpdateState < 10)
            {
                UpdateState++;    // increment to next step
            }
        } else
        {
            timer2.stop();
        }
    }

    // opens the default web page in the IE/Firefox or whatever default web page utility the machine is running
    private void openDefaultWebPage(String page)
    {
        BrowserLaunch.openURL("http://" + Globals.currentIP.trim() + "/" + page);
    }

    // Used to update the GUI for switch 1
    private void setStartMode1(byte mode, byte delay)
    {
        // Java bytes are signed, so a delay above 127 arrives negative; adding 256 restores the 0
        // to 255 range, e.g. 0xC8 arrives as -56 and becomes 200.
        String StrDelay;
        this.startMode1 = mode;
        this.delay1 = delay;
        if (delay1 < 0)
        {
            delay1 += 256;
        }
        StrDelay = Integer.toString(delay1);
        // Modes 1 to 4 select Start Same, Start OFF, Start ON and Start ON delayed; any other
        // value leaves the current radio selection unchanged.
        switch (startMode1)
        {
            case 1:
                this.jRadioButton1.setSelected(true);
                break;
            case 2:
                this.jRadioButton2.setSelected(true);
                break;
            case 3:
                this.jRadioButton3.setSelected(true);
                break;
            case 4:
                this.jRadioButton4.setSelected(true);
                break;
        }
        this.jTextField3.setText(StrDelay);
    }

    // Used to update the GUI for switch 2
    private void setStartMode2(byte mode, byte delay)
    {
        // Same byte-to-unsigned conversion as setStartMode1, applied to switch 2's controls.
        String StrDelay;
        this.startMode2 = mode;
        this.delay2 = delay;
        if (delay2 < 0)
        {
            delay2 += 256;
        }
        StrDelay = Integer.toString(delay2);
        // Modes outside 1 to 4 leave switch 2's selection as it was.
        switch (startMode2)
        {
            case 1:
                this.jRadioButton5.setSelected(true);
                break;
            case 2:
                this.jRadioButton6.setSelected(true);
                break;
            case 3:
                this.jRadioButton7.setSelected(true);
                break;
            case 4:
                this.jRadioButton8.setSelected(true);
                break;
        }
        this.jTextField4.setText(StrDelay);
    }

    /**
     * Decodes a 20-byte timer reply into the matching Globals timer entry, then loads that entry
     * into setTimer and shows it.
     */
    private void sortData(byte[] dataBytes)
    {  // This is used to decode the data when a timer event is received
        byte Tnum, month, day, hours, minutes, SwNum, flags;
        int year;
        Date newStartDate, newEndDate;  // holds date/time tuples, converts bytes to a single date

        // Byte 5 is an ASCII digit; subtracting 48 gives the timer number, e.g. '4' (52) gives 4.
        // Numbers 0 to 2 belong to switch 1 and 3 to 5 to switch 2, matching the T0R to T5R menu
        // requests, and a byte below '0' makes the reply ignored.
        Tnum = (byte) (dataBytes[5] - 48);
        if (Tnum < 0)
        {
            return;
        }
        // Layout: byte 6 holds flags, bytes 7 to 11 the start minute, hour, day, month and year,
        // byte 12 is not read, and bytes 13 to 17 hold the end time in the same order.
        flags = dataBytes[6];
        minutes = dataBytes[7];
        hours = dataBytes[8];
        day = dataBytes[9];
        month = dataBytes[10];
        // Years are sent as an offset from 2000, e.g. 11 becomes 2011; because Listen pads the
        // reply to 20 bytes with zeros, a short reply yields zero fields rather than an index
        // error.
        year = dataBytes[11] + 2000;
        newStartDate = convertToDate(minutes, hours, day, month, year);
        minutes = dataBytes[13];
        hours = dataBytes[14];
        day = dataBytes[15];
        month = dataBytes[16];
        year = dataBytes[17] + 2000;
        newEndDate = convertToDate(minutes, hours, day, month, year);

        // Example: timer number 4 becomes index 1 of Sw2TimerDates; the length check drops any
        // number that has no entry.
        if (Tnum > 2)
        {
            Tnum -= 3;
            if (Tnum >= Globals.Sw2TimerDates.length)
            {
                return;
            }
            Globals.Sw2TimerDates[Tnum].setEndDate(newEndDate);
            Globals.Sw2TimerDates[Tnum].setStartDate(newStartDate);
            SwNum = 2;
            // Flag bits are 0x01 enabled, 0x02 switch on at start, 0x04 on during event, 0x08
            // weekly, 0x10 monthly and 0x20 daily. The top two bits are not read.
            if ((flags & 0x01) > 0)
            {
                Globals.Sw2TimerDates[Tnum].setEventEnabled(true);
            } else
            {
                Globals.Sw2TimerDates[Tnum].setEventEnabled(false);
            }
            if ((flags & 0x04) > 0)
            {
                Globals.Sw2TimerDates[Tnum].setOnDuringEvent(true);
            } else
            {
                Globals.Sw2TimerDates[Tnum].setOnDuringEvent(false);
            }
            if ((flags & 0x08) > 0)
            {
                Globals.Sw2TimerDates[Tnum].setRepeatWeekly(true);
            } else
            {
                Globals.Sw2TimerDates[Tnum].setRepeatWeekly(false);
            }
            if ((flags & 0x10) > 0)
            {
                Globals.Sw2TimerDates[Tnum].setRepeatMonthly(true);
            } else
            {
                Globals.Sw2TimerDates[Tnum].setRepeatMonthly(false);
            }
            if ((flags & 0x20) > 0)
            {
                Globals.Sw2TimerDates[Tnum].setRepeatDaily(true);
            } else
            {
                Globals.Sw2TimerDates[Tnum].setRepeatDaily(false);
            }
            Globals.Sw2TimerDates[Tnum].setSwitchIsOn((flags & 0x02) > 0);
            Globals.Sw2TimerDates[Tnum].setSwitch2(true);
            // setTimer is refilled from the stored entry, so the dialog shows what Globals now
            // holds rather than the raw bytes.
            this.setTimer.setStartDate(Globals.Sw2TimerDates[Tnum].getStartDate());
            this.setTimer.setEndDate(Globals.Sw2TimerDates[Tnum].getEndDate());
            this.setTimer.dailyRepeats = Globals.Sw2TimerDates[Tnum].getRepeatDaily();
            this.setTimer.weeklyRepeats = Globals.Sw2TimerDates[Tnum].getRepeatWeekly();
            this.setTimer.monthlyRepeats = Globals.Sw2TimerDates[Tnum].getRepeatMonthly();
            this.setTimer.on_during_event = Globals.Sw2TimerDates[Tnum].getOnDuringEvent();
            this.setTimer.eventEnabled = Globals.Sw2TimerDates[Tnum].getEventEnabled();
            this.setTimer.switch2 = true;
        } else
        {
            SwNum = 1;
            if (Tnum >= Globals.Sw1TimerDates.length)
            {
                return;
            }
            Globals.Sw1TimerDates[Tnum].setEndDate(newEndDate);
            Globals.Sw1TimerDates[Tnum].setStartDate(newStartDate);
            if ((flags & 0x01) > 0)
            {
                Globals.Sw1TimerDates[Tnum].setEventEnabled(true);
            } else
            {
                Globals.Sw1TimerDates[Tnum].setEventEnabled(false);
            }
            if ((flags & 0x04) > 0)
            {
                Globals.Sw1TimerDates[Tnum].setOnDuringEvent(true);
            } else
            {
                Globals.Sw1TimerDates[Tnum].setOnDuringEvent(false);
            }
            if ((flags & 0x08) > 0)
            {
                Globals.Sw1TimerDates[Tnum].setRepeatWeekly(true);
            } else
            {
                Globals.Sw1TimerDates[Tnum].setRepeatWeekly(false);
            }
            if ((flags & 0x10) > 0)
            {
                Globals.Sw1TimerDates[Tnum].setRepeatMonthly(true);
            } else
            {
                Globals.Sw1TimerDates[Tnum].setRepeatMonthly(false);
            }
            if ((flags & 0x20) > 0)
            {
                Globals.Sw1TimerDates[Tnum].setRepeatDaily(true);
            } else
            {
                Globals.Sw1TimerDates[Tnum].setRepeatDaily(false);
            }
            Globals.Sw1TimerDates[Tnum].setSwitchIsOn((flags & 0x02) > 0);
            Globals.Sw1TimerDates[Tnum].setSwitch2(false);
            this.setTimer.setStartDate(Globals.Sw1TimerDates[Tnum].getStartDate());
            this.setTimer.setEndDate(Globals.Sw1TimerDates[Tnum].getEndDate());
            this.setTimer.dailyRepeats = Globals.Sw1TimerDates[Tnum].getRepeatDaily();
            this.setTimer.weeklyRepeats = Globals.Sw1TimerDates[Tnum].getRepeatWeekly();
            this.setTimer.monthlyRepeats = Globals.Sw1TimerDates[Tnum].getRepeatMonthly();
            this.setTimer.on_during_event = Globals.Sw1TimerDates[Tnum].getOnDuringEvent();
            this.setTimer.eventEnabled = Globals.Sw1TimerDates[Tnum].getEventEnabled();
            this.setTimer.switch2 = false;
        }
        // setup receives the switch-local index 0 to 2 and the switch number 1 or 2.
        this.setTimer.setup(Tnum, SwNum);
        this.setTimer.setVisible(true);
    }

    /**
     * Builds a Date by formatting the fields as text and parsing it back with SimpleDateFormat.
     * Minutes come first to match the mm:HH pattern, e.g. 7 minutes, 14 hours, 5/3/2011 gives
     * "07:14 05/03/2011", and SimpleDateFormat takes a four-digit year literally even under yy.
     * The default lenient parser rolls out-of-range fields over, and text that cannot be parsed
     * returns null after the exception is printed.
     */
    private Date convertToDate(byte minutes, byte hours, byte day, byte month, int year)
    {  // this mess converts a tuple of ints to a date format
        Date rtnDate = null;
        String StrMins, StrHours, StrDays, StrMonths, StrYears, newTime, newDate;
        StrMins = Integer.toString(minutes);
        if (StrMins.length() < 2)
        {
            StrMins = "0" + StrMins;
        }
        StrHours = Integer.toString(hours);
        if (StrHours.length() < 2)
        {
            StrHours = "0" + StrHours;
        }
        newTime = StrMins + ":" + StrHours;
        StrDays = Integer.toString(day);
        StrMonths = Integer.toString(month);
        StrYears = Integer.toString(year);
        if (StrDays.length() < 2)
        {
            StrDays = "0" + StrDays;
        }
        if (StrMonths.length() < 2)
        {
            StrMonths = "0" + StrMonths;
        }
        if (StrYears.length() < 2)
        {
            StrYears = "0" + StrYears;
        }
        newDate = StrDays + "/" + StrMonths + "/" + StrYears;
        try
        {
            String str_date = newTime + " " + newDate;
            java.text.DateFormat formatter = new java.text.SimpleDateFormat("mm:HH dd/MM/yy");
            rtnDate = formatter.parse(str_date);
        } catch (Exception e)
        {
            System.out.println("Exception :" + e);
        }
        return rtnDate;
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        buttonGroup2 = new javax.swing.ButtonGroup();
        jSplitPane1 = new javax.swing.JSplitPane();
        jTextField6 = new javax.swing.JTextField();
        jSplitPane2 = new javax.swing.JSplitPane();
        jTextField1 = new javax.swing.JTextField();
        jTextField2 = new javax.swing.JTextField();
        jButton2 = new javax.swing.JButton();
        jButton1 = new javax.swing.JButton();
        jComboBox1 = new javax.swing.JComboBox();
        jLabel1 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        jToggleButton2 = new javax.swing.JToggleButton();
        jCheckBox2 = new javax.swing.JCheckBox();
        jRadioButton5 = new javax.swing.JRadioButton();
        jRadioButton6 = new javax.swing.JRadioButton();
        jButton5 = new javax.swing.JButton();
        jRadioButton7 = new javax.swing.JRadioButton();
        jRadioButton8 = new javax.swing.JRadioButton();
        jTextField4 = new javax.swing.JTextField();
        jPanel2 = new javax.swing.JPanel();
        jToggleButton1 = new javax.swing.JToggleButton();
        jCheckBox1 = new javax.swing.JCheckBox();
        jRadioButton1 = new javax.swing.JRadioButton();
        jRadioButton2 = new javax.swing.JRadioButton();
        jRadioButton3 = new javax.swing.JRadioButton();
        jButton4 = new javax.swing.JButton();
        jRadioButton4 = new javax.swing.JRadioButton();
        jTextField3 = new javax.swing.JTextField();
        jButton3 = new javax.swing.JButton();
        jButton6 = new javax.swing.JButton();
        jButton7 = new javax.swing.JButton();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        jMenuItem6 = new javax.swing.JMenuItem();
        jMenu3 = new javax.swing.JMenu();
        jMenuItem3 = new javax.swing.JMenuItem();
        jMenuItem4 = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        jMenuItem13 = new javax.swing.JMenuItem();
        jMenu4 = new javax.swing.JMenu();
        jMenuItem5 = new javax.swing.JMenuItem();
        jMenu2 = new javax.swing.JMenu();
        jMenuItem1 = new javax.swing.JMenuItem();
        jMenuItem12 = new javax.swing.JMenuItem();
        jMenu5 = new javax.swing.JMenu();
        jMenuItem2 = new javax.swing.JMenuItem();
        jMenuItem7 = new javax.swing.JMenuItem();
        jMenuItem8 = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        jMenuItem9 = new javax.swing.JMenuItem();
        jMenuItem10 = new javax.swing.JMenuItem();
        jMenuItem11 = new javax.swing.JMenuItem();

        // Closing the window exits without the Globals.saveNow call that the Exit menu item makes.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setMinimumSize(new java.awt.Dimension(520, 390));
        // Null layout: every component is placed by its own setBounds call, so moving one means
        // editing its coordinates.
        getContentPane().setLayout(null);

        jSplitPane1.setDividerLocation(250);

        jTextField6.setText("jTextField6");
        jSplitPane1.setRightComponent(jTextField6);

        jSplitPane2.setDividerLocation(80);

        jTextField1.setText("IP Address");
        jSplitPane2.setRightComponent(jTextField1);

        jTextField2.setText("jTextField2");
        jSplitPane2.setLeftComponent(jTextField2);

        jSplitPane1.setLeftComponent(jSplitPane2);

        getContentPane().add(jSplitPane1);
        jSplitPane1.setBounds(10, 300, 480, 24);

        jButton2.setText("Delete");
        getContentPane().add(jButton2);
        jButton2.setBounds(240, 50, 67, 23);

        jButton1.setText("Add");
        getContentPane().add(jButton1);
        jButton1.setBounds(170, 50, 58, 23);

        // Placeholder entries only; the constructor removes them before any module is added.
        jComboBox1.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jComboBox1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBox1ActionPerformed(evt);
            }
        });
        getContentPane().add(jComboBox1);
        jComboBox1.setBounds(170, 20, 140, 20);

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 12));
        jLabel1.setText("<html>(C) Acme Devices<br> Co 2011 </html>");
        getContentPane().add(jLabel1);
        jLabel1.setBounds(180, 220, 140, 50);

        jPanel1.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel1.setLayout(null);

        jToggleButton2.setText("Switch 2 is ON");
        jToggleButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButton2ActionPerformed(evt);
            }
        });
        jPanel1.add(jToggleButton2);
        jToggleButton2.setBounds(20, 10, 110, 60);

        jCheckBox2.setSelected(true);
        jCheckBox2.setText("Timer 2  Enabled");
        jPanel1.add(jCheckBox2);
        jCheckBox2.setBounds(20, 80, 120, 23);

        jRadioButton5.setText("Start Same");
        jPanel1.add(jRadioButton5);
        jRadioButton5.setBounds(20, 110, 110, 23);

        jRadioButton6.setText("Start delayed");
        jRadioButton6.setActionCommand("Start OFF");
        jPanel1.add(jRadioButton6);
        jRadioButton6.setBounds(20, 130, 110, 23);

        jButton5.setText("update");
        jButton5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton5);
        jButton5.setBounds(40, 240, 67, 23);

        jRadioButton7.setText("Start ON");
        jPanel1.add(jRadioButton7);
        jRadioButton7.setBounds(20, 150, 67, 23);

        jRadioButton8.setText("Start ON delayed");
        jPanel1.add(jRadioButton8);
        jRadioButton8.setBounds(20, 170, 120, 23);

        jTextField4.setText("jTextField4");
        jPanel1.add(jTextField4);
        jTextField4.setBounds(30, 200, 59, 20);

        getContentPane().add(jPanel1);
        jPanel1.setBounds(330, 10, 150, 270);

        jPanel2.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel2.setLayout(null);

        jToggleButton1.setText("Switch 1 is ON");
        jToggleButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButton1ActionPerformed(evt);
            }
        });
        jPanel2.add(jToggleButton1);
        jToggleButton1.setBounds(20, 10, 110, 60);

        jCheckBox1.setSelected(true);
        jCheckBox1.setText("Timer 1 Enabled");
        jPanel2.add(jCheckBox1);
        jCheckBox1.setBounds(20, 80, 120, 23);

        jRadioButton1.setText("Start Same");
        jPanel2.add(jRadioButton1);
        jRadioButton1.setBounds(20, 110, 100, 23);

        jRadioButton2.setText("Start OFF");
        jPanel2.add(jRadioButton2);
        jRadioButton2.setBounds(20, 130, 73, 20);

        jRadioButton3.setText("Start ON");
        jPanel2.add(jRadioButton3);
        jRadioButton3.setBounds(20, 150, 67, 23);

        jButton4.setText("update");
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });
        jPanel2.add(jButton4);
        jButton4.setBounds(40, 240, 67, 23);

        jRadioButton4.setText("Start ON delayed");
        jPanel2.add(jRadioButton4);
        jRadioButton4.setBounds(20, 170, 110, 23);

        jTextField3.setText("jTextField3");
        jPanel2.add(jTextField3);
        jTextField3.setBounds(30, 200, 59, 20);

        getContentPane().add(jPanel2);
        jPanel2.setBounds(10, 10, 150, 270);

        jButton3.setText("Set time from PC");
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        getContentPane().add(jButton3);
        jButton3.setBounds(170, 100, 140, 23);

        jButton6.setText("Disable panel buttons");
        jButton6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton6ActionPerformed(evt);
            }
        });
        getContentPane().add(jButton6);
        jButton6.setBounds(170, 130, 140, 23);

        jButton7.setText("Refresh");
        jButton7.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton7ActionPerformed(evt);
            }
        });
        getContentPane().add(jButton7);
        jButton7.setBounds(170, 160, 140, 23);

        jMenu1.setText("File");

        jMenuItem6.setText("Exit");
        jMenuItem6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem6ActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem6);

        jMenuBar1.add(jMenu1);

        jMenu3.setText("WebPages");

        jMenuItem3.setText("open index page");
        jMenuItem3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem3ActionPerformed(evt);
            }
        });
        jMenu3.add(jMenuItem3);

        jMenuItem4.setText("open browser control page");
        jMenuItem4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem4ActionPerformed(evt);
            }
        });
        jMenu3.add(jMenuItem4);
        jMenu3.add(jSeparator2);

        jMenuItem13.setText("Update website from file");
        jMenuItem13.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem13ActionPerformed(evt);
            }
        });
        jMenu3.add(jMenuItem13);

        jMenuBar1.add(jMenu3);

        jMenu4.setText("Firmware");

        jMenuItem5.setText("Firmware update");
        jMenuItem5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem5ActionPerformed(evt);
            }
        });
        jMenu4.add(jMenuItem5);

        jMenuBar1.add(jMenu4);

        jMenu2.setText("Actions");

        jMenuItem1.setText("find modules");
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jMenu2.add(jMenuItem1);

        jMenuItem12.setText("Set all to current subnet");
        jMenu2.add(jMenuItem12);

        jMenuBar1.add(jMenu2);

        jMenu5.setText("Timers");

        jMenuItem2.setText("Timer 1 Event 1");
        jMenuItem2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });
        jMenu5.add(jMenuItem2);

        jMenuItem7.setText("Timer 1 Event 2\n");
        jMenuItem7.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem7ActionPerformed(evt);
            }
        });
        jMenu5.add(jMenuItem7);

        jMenuItem8.setText("Timer 1 Event 3");
        jMenuItem8.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem8ActionPerformed(evt);
            }
        });
        jMenu5.add(jMenuItem8);
        jMenu5.add(jSeparator1);

        jMenuItem9.setText("Timer 2 Event 1\n");
        jMenuItem9.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem9ActionPerformed(evt);
            }
        });
        jMenu5.add(jMenuItem9);

        jMenuItem10.setText("Timer 2 Event 2");
        jMenuItem10.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem10ActionPerformed(evt);
            }
        });
        jMenu5.add(jMenuItem10);

        jMenuItem11.setText("Timer 2 Event 3");
        jMenuItem11.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem11ActionPerformed(evt);
            }
        });
        jMenu5.add(jMenuItem11);

        jMenuBar1.add(jMenu5);

        setJMenuBar(jMenuBar1);

        pack();
    }// </editor-fold>

    /**
     * Runs whenever the selection changes, including when Listen adds and selects a newly reported
     * module.
     */
    private void jComboBox1ActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Returns on an empty list, as after removeAllItems in the constructor.
        if (jComboBox1.getItemCount() < 1)
        {
            return;
        }
        // Each combo item has two ip_array entries, so item n's address is at 2n and its type at
        // 2n+1, e.g. item 1 reads indexes 2 and 3.
        int x = jComboBox1.getSelectedIndex() * 2;
        // With a single item the globals are left as they are; after the first report they already
        // describe that module.
        if (jComboBox1.getItemCount() > 1)
        {
            Globals.currentIP = (String) ip_array.get(x);
            Globals.moduleTypeAsString = (String) ip_array.get(x + 1);
        }
        // Each address is cut after its own first three octets. Without a local address the
        // module is compared with itself.
        String localAddress = MyAddress == null ? Globals.currentIP : MyAddress.getHostAddress();
        localAddress = localAddress.substring(0, localAddress.lastIndexOf('.'));
        String remoteAddress = Globals.currentIP.substring(0, Globals.currentIP.lastIndexOf('.'));
        // Example: local x.y.1.20 and module x.y.2.7 give prefixes x.y.1 and x.y.2, which differ,
        // so the warning is shown; the combo box still switches to that module.
        if (!remoteAddress.matches(localAddress))
        {
            MyMsg = new MessageBox();
            MyMsg.setBoxMsg("One of the modules is on a different subnet to this computer: " + Globals.moduleTypeAsString + " " + Globals.currentIP);
            MyMsg.show();
        }
        jTextField1.setText(Globals.moduleTypeAsString + " " + Globals.currentIP);
    }

    /**
     * Opens the uploader created in the constructor, so its Listen registration stays in place,
     * and has it load the current firmware details.
     */
    private void jMenuItem5ActionPerformed(java.awt.event.ActionEvent evt)
    {
        myFirmWareUpload.setVisible(true);
        myFirmWareUpload.setCurrentFirmware();
    }

    private void jMenuItem3ActionPerformed(java.awt.event.ActionEvent evt)
    {
        openDefaultWebPage("index.htm");
    }

    private void jMenuItem4ActionPerformed(java.awt.event.ActionEvent evt)
    {
        openDefaultWebPage("remote1.htm");
    } 

    private void jMenuItem1ActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Only shows the shared Globals.output window; it sends no discovery packet itself.
        Globals.output.setVisible(true);
    }

    private void jMenuItem6ActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Saves the configuration before exiting; the window's close button exits without saving.
        Globals.saveNow();
        System.exit(0);
    }

    private void jToggleButton1ActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Ignored until a D+T reply has set connected, that is, until the timer2 sequence has read
        // the module clock.
        if (connected == true)
        {
            // Globals.Switch1 mirrors the last reported state, so the command sent is its
            // opposite.
            if (Globals.Switch1)
            {
                Globals.DoSwCtrl.sendData("KMS OFF1".getBytes(),Globals.currentIP);
            } else
            {
                Globals.DoSwCtrl.sendData("KMS ON1".getBytes(),Globals.currentIP);
            }
            // wait until the switch command is sent, or the request below replaces it
            while (Globals.dataSent == false){};
            // After the pause, KMS O? asks for the switch states; the "Sw 1 is" reply in Listen
            // updates Globals.Switch1 and the button label.
            try
            {
                Thread.sleep(300);
                Globals.DoSwCtrl.sendData("KMS O?".getBytes(),Globals.currentIP);
            } catch (Exception e)
            {
            }
        }
    }

    private void jToggleButton2ActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Same flow as switch 1, using Globals.Switch2 and the ON2/OFF2 commands.
        if (connected == true)
        {
            if (Globals.Switch2)
            {
                Globals.DoSwCtrl.sendData("KMS OFF2".getBytes(),Globals.currentIP);
            } else
            {
                Globals.DoSwCtrl.sendData("KMS ON2".getBytes(),Globals.currentIP);
            }
            // wait until the switch command is sent, or the request below replaces it
            while (Globals.dataSent == false){};
            try
            {
                Thread.sleep(300);
                Globals.DoSwCtrl.sendData("KMS O?".getBytes(),Globals.currentIP);
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Each Timers menu item asks for one timer event by number, T0R to T2R for switch 1 and T3R to
     * T5R for switch 2; the Timer reply reaches sortData, which opens setTimer.
     */
    private void jMenuItem2ActionPerformed(java.awt.event.ActionEvent evt) {
        Globals.DoSwCtrl.sendData("KMS T0R".getBytes(),Globals.currentIP);
    }

    private void jMenuItem7ActionPerformed(java.awt.event.ActionEvent evt) {
        Globals.DoSwCtrl.sendData("KMS T1R".getBytes(),Globals.currentIP);
    }

    private void jMenuItem8ActionPerformed(java.awt.event.ActionEvent evt) {
        Globals.DoSwCtrl.sendData("KMS T2R".getBytes(),Globals.currentIP);
    }

    private void jMenuItem9ActionPerformed(java.awt.event.ActionEvent evt) {
        Globals.DoSwCtrl.sendData("KMS T3R".getBytes(),Globals.currentIP);
    }

    private void jMenuItem10ActionPerformed(java.awt.event.ActionEvent evt) {
        Globals.DoSwCtrl.sendData("KMS T4R".getBytes(),Globals.currentIP);
    }

    private void jMenuItem11ActionPerformed(java.awt.event.ActionEvent evt) {
        Globals.DoSwCtrl.sendData("KMS T5R".getBytes(),Globals.currentIP);
    }
    /**
     * Both update buttons run the same method, which sends the settings of both switches.
     */
    private void jButton5ActionPerformed(java.awt.event.ActionEvent evt) {
       updateSettings();
 
    }

    /**
     * Sends the start modes, delays and timer enables of both switches in two packets, then
     * restarts the timer2 sequence to read them back. The packet buffer is shared, so the second
     * packet overwrites only bytes 4 to 7 and sends bytes 8 to 11 from the first packet again.
     */
    private void updateSettings()
    { 
        byte[] newData = new byte[12];
        // Non-numeric text makes parseInt throw here, before anything is sent.
        delay1 = Integer.parseInt(jTextField3.getText());
        delay2 = Integer.parseInt(jTextField4.getText());
        // Negative delays become 0 and values of 256 or more are reduced modulo 256, e.g. 300
        // becomes 44; the corrected value is written back to the field.
        if (delay1 < 0)
        {
            delay1 = 0;
            jTextField3.setText(Integer.toString(delay1));
        } else if (delay1 >= 256)
        {
            while ( delay1 >= 256)
            {
                delay1 -= 256;
            }
            jTextField3.setText(Integer.toString(delay1));
        }
        if (delay2 < 0)
        {
            delay2 = 0;
            jTextField4.setText(Integer.toString(delay2));
        } else if (delay2 >= 256)
        {
            while ( delay2 >= 256)
            {
                delay2 -= 256;
            }
            jTextField4.setText(Integer.toString(delay2));
        }
        // The first packet is "KMS SS1" followed by mode byte, delay byte, '2', mode byte and
        // delay byte, 12 bytes in all.
        newData[0] = 'K';
        newData[1] = 'M';
        newData[2] = 'S';
        newData[3] = ' ';
        newData[4] = 'S';
        newData[5] = 'S';
        newData[6] = '1';
        // The selected radio gives '1' to '4', the same mode numbers setStartMode1 reads back;
        // with none selected the byte stays 0.
        if (jRadioButton1.isSelected())
        {
            newData[7] = '1';
        } else if (jRadioButton2.isSelected())
        {
            newData[7] = '2';
        } else if (jRadioButton3.isSelected())
        {
            newData[7] = '3';
        } else if (jRadioButton4.isSelected())
        {
            newData[7] = '4';
        }
        // The delay goes as a raw byte, e.g. 200 is stored as -56 and reads back as 200 in
        // setStartMode1.
        newData[8] = (byte) delay1;
        // '2' pairs with the '1' at index 6.
        newData[9] = '2';
        if (jRadioButton5.isSelected())
        {
            newData[10] = '1';
        } else if (jRadioButton6.isSelected())
        {
            newData[10] = '2';
        } else if (jRadioButton7.isSelected())
        {
            newData[10] = '3';
        } else if (jRadioButton8.isSelected())
        {
            newData[10] = '4';
        }
        newData[11] = (byte) delay2;

        Globals.DoSwCtrl.sendData(newData, Globals.currentIP);
        while (Globals.dataSent == false){};
        // The 200 ms pause after the send keeps the two packets apart.
        try
        {
            Thread.sleep(200);
        } catch (Exception e)
        {
        }
        // Turns the header into "KMS ET" and puts '1' or '0' for each timer check box in bytes 6
        // and 7.
        newData[4] = 'E';
        newData[5] = 'T';
        if (jCheckBox1.isSelected())
        {
            newData[6] = '1';
        } else
        {
            newData[6] = '0';
        }
        if (jCheckBox2.isSelected())
        {
            newData[7] = '1';
        } else
        {
            newData[7] = '0';
        }
        Globals.DoSwCtrl.sendData(newData, Globals.currentIP);
        jTextField2.setText("Updating");
        // Marks the link as unconfirmed, so the toggle buttons are ignored until the D+T reply of
        // the new read-back.
        connected = false;
        // Restarting from 0 replays the whole request sequence, and its replies reload the
        // controls from the module.
        UpdateState = 0;
        ModuleDate.setText("Module Date");
        ModuleTime.setText("Module Time");
        timer2.start();     
    }
    
    
    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {
       updateSettings();
   }
   

    /**
     * Switches between the two commands. The flag and the label record the last of them sent, here
     * or by the settings read that timer2 runs.
     */
    private void jButton6ActionPerformed(java.awt.event.ActionEvent evt) {
        if (panel_sw_enabled)
        {
            Globals.DoSwCtrl.sendData("KMS SPOFF".getBytes(),Globals.currentIP);
            // The flag only records the last command sent; no reply is read to confirm it.
            panel_sw_enabled = false;
            jButton6.setText("Enable panel switches");
        } else
        {
            Globals.DoSwCtrl.sendData("KMS SPON".getBytes(),Globals.currentIP);
            panel_sw_enabled = true;
            jButton6.setText("Disable panel switches");
        }
    }

    /**
     * Sends the PC clock as "KMS MDT" followed by dd/MM/yy and HH:mm, with no separator between
     * year and hour, e.g. 5 March 2011 14:07 gives KMS MDT05/03/1114:07.
     */
    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt)
    {
        Calendar Tnow = java.util.GregorianCalendar.getInstance();
        byte[] data = new byte[20];
        data[0] = 'K';
        data[1] = 'M';
        data[2] = 'S';
        data[3] = ' ';
        data[4] = 'M';
        data[5] = 'D';
        data[6] = 'T';
        // The year is sent as two digits, an offset from 2000; Calendar.MONTH is zero-based, hence
        // the +1.
        byte year = (byte) (Tnow.get(Calendar.YEAR) - 2000);
        byte month = (byte) (Tnow.get(Calendar.MONTH) + 1);
        byte day = (byte) (Tnow.get(Calendar.DAY_OF_MONTH));
        byte hour = (byte) (Tnow.get(Calendar.HOUR_OF_DAY));
        byte minute = (byte) (Tnow.get(Calendar.MINUTE));
        // Each value is split into tens and units, and 48 ('0') is added to make ASCII digits,
        // e.g. hour 14 gives '1' and '4'.
        data[7] = (byte) (day / 10 + 48);
        data[8] = (byte) (day % 10 + 48);
        data[9] = '/';
        data[10] = (byte) (month / 10 + 48);
        data[11] = (byte) (month % 10 + 48);
        data[12] = '/';
        data[13] = (byte) (year / 10 + 48);
        data[14] = (byte) (year % 10 + 48);
        data[15] = (byte) (hour / 10 + 48);
        data[16] = (byte) (hour % 10 + 48);
        data[17] = ':';
        data[18] = (byte) (minute / 10 + 48);
        data[19] = (byte) (minute % 10 + 48);
        Globals.DoSwCtrl.sendData(data, Globals.currentIP);
    }  

    /**
     * Forces a fresh discovery and read: moduleFound is cleared, a discovery packet goes out and
     * timer2 restarts from state 0. If moduleFound is still false at timer2's first tick, the
     * sequence stops there.
     */
    private void jButton7ActionPerformed(java.awt.event.ActionEvent evt)
    {
          Globals.moduleFound = false;
          Globals.DoDiscovery.sendCode("disD Discovery packet for the keene IR_Anywhere system", Globals.discoveryIP);  // send discovery packet
          UpdateState = 0;
          timer2.start();
          ModuleDate.setText("Module Date");
          ModuleTime.setText("Module Time");   
    }

    private void jMenuItem13ActionPerformed(java.awt.event.ActionEvent evt)
    {
        openDefaultWebPage("WebUpload.htm");   
    }

   /**
    * @param args the command line arguments
    */
   public static void main(String args[])
   {
      // Builds and shows the window on the Swing event thread.
      java.awt.EventQueue.invokeLater(new Runnable()
      {

         public void run()
         {
            new Control().setVisible(true);
         }
      });
   }

   /**
    * Shows jPop at the pointer when the platform reports a popup trigger; both press and release
    * are checked because platforms differ on which of them is the trigger.
    */
   class PopupListener extends MouseAdapter
   {

      public void mousePressed(MouseEvent e)
      {
         maybeShowPopup(e);
      }

      public void mouseReleased(MouseEvent e)
      {
         maybeShowPopup(e);
      }

      private void maybeShowPopup(MouseEvent e)
      {
         if (e.isPopupTrigger())
         {
            int x = e.getX();
            int y = e.getY();
            jPop.show(e.getComponent(), x, y);
         }
      }
   }

   /**
    * Single handler for every source: each source puts a tag string in the event's old value to
    * say what changed, and the payload, if any, in the new value.
    */
   class Listen implements PropertyChangeListener
   {
       Listen ()
       {
       
       }
       public void propertyChange(PropertyChangeEvent evt)
       {
           Object source = evt.getSource();
           String text;
           // The cast assumes every source sends a String tag as the old value.
           String oldValue = (String) evt.getOldValue();
 
           if (source == myFirmWareUpload)
           {
               // A module was reported. Its address and type are appended as a pair to ip_array
               // before the combo item is added, so the index*2 lookup in
               // jComboBox1ActionPerformed finds them when the new item is selected.
               if (oldValue.matches("IPAddress"))
               {
                    ip_array.add(Globals.currentIP);
                    ip_array.add(Globals.moduleTypeAsString);
                    jTextField1.setText(Globals.moduleTypeAsString + " " + Globals.currentIP);
                    jComboBox1.addItem(Globals.currentIP);
                    // Selecting the last item fires jComboBox1ActionPerformed for the module just
                    // added.
                    jComboBox1.setSelectedIndex(jComboBox1.getItemCount() - 1);
                    jTextField6.setText("MAC address:- " + Globals.currentMAC);
                    jTextField2.setText("Updating");
                    connected = false;
                    UpdateState = 0;
                    ModuleDate.setText("Module Date");
                    ModuleTime.setText("Module Time");
                    // Begins the spaced request sequence for this module; connected stays false
                    // until its D+T reply.
                    timer2.start();
                }
               else if (oldValue.matches("switches"))
               {
                    // Relabels the buttons from the values already in Globals.Switch1 and Switch2;
                    // nothing is sent.
                    if (Globals.Switch1 == true)
                    {
                        jToggleButton1.setText("Switch 1 is ON");
                    }
                    else
                    {
                        jToggleButton1.setText("Switch 1 is OFF");
                    }
                    if (Globals.Switch2 == true)
                    {
                        jToggleButton2.setText("Switch 2 is ON");
                    }
                    else
                    {
                        jToggleButton2.setText("Switch 2 is OFF");
                    }
               } 
           }
           else if (source == Globals.DoDiscovery)
           {
                // A discovery reply is CR-separated text that must hold at least 17 fields, since
                // each indexOf result is used as it stands.
                if (oldValue.matches("discovery"))
                {
                    text = (String) evt.getNewValue();
                    char Cr = 0x0D;
                    String shortList = text;
                    int x = 0;
                    int z = 0;
                    // skip the first 16 CR-separated fields, the first one is the host name
                    for (x = 0; x < 16; x++)
                    {
                        z = shortList.indexOf(Cr);
                        if (x == 0)
                        {
                            hostName = shortList.substring(0, z).trim();
                        }
                        shortList = shortList.substring(z + 1);
                    }
                    // With 16 fields skipped, the 17th is the firmware version, stored in
                    // Globals.firmwareVersion.
                    z = shortList.indexOf(Cr);
                    String version = shortList.substring(0, z).trim();
                    Globals.firmwareVersion = version;
                }
           }
            else if (source == Globals.DoSwCtrl)
           {
               // Replies arrive as bytes. The text copy only picks the branch, while the START,
               // ENABLE and Timer branches decode the byte array because their fields are binary.
               byte[] newBytes = (byte[])evt.getNewValue();
               String response = new String(newBytes);
               response = response.trim();
               // The checks run in this order and only the first match is handled.
               if (response.indexOf("D+T") != -1)
               {
                   // Fixed offsets after trim: characters 3 to 10 are the date and everything from
                   // 13 on is the time; this reply is what marks the link connected.
                   ModuleDate.setText("Date:- " + response.substring(3,11));
                   ModuleTime.setText("Time:- " + response.substring(13));
                   jTextField2.setText("connected");
                   connected = true;
               }
               else if (response.indexOf("Sw 1 is") !=  -1)
               {
                    // One reply may carry both switches; each of the four phrases is tested on its
                    // own, so either state or both are updated.
                    if (response.indexOf("Sw 1 is ON") != -1)
                    {
                        Globals.Switch1 = true;
                        jToggleButton1.setText("Switch 1 is ON");
                    }
                    if (response.indexOf("Sw 1 is OFF") != -1)
                    {
                        Globals.Switch1 = false;
                        jToggleButton1.setText("Switch 1 is OFF");
                    }
                    if (response.indexOf("Sw 2 is ON") != -1)
                    {
                        Globals.Switch2 = true;
                        jToggleButton2.setText("Switch 2 is ON");
                    }
                    if (response.indexOf("Sw 2 is OFF") != -1)
                    {
                        Globals.Switch2 = false;
                        jToggleButton2.setText("Switch 2 is OFF");
                    }
               }
               else if (response.indexOf("Timer") != -1)
               {
                    // Padding to 20 bytes with zeros lets sortData read up to index 17 even from a
                    // shorter reply; longer replies are cut to 20.
                    byte[] dataBytes = Arrays.copyOf( newBytes, 20);
                    sortData(dataBytes);
                   
               }
               else if (response.indexOf("START") != -1 && newBytes.length > 10)
               {
                    // START reply: bytes 6 and 7 are switch 1's mode and delay, bytes 9 and 10 are
                    // switch 2's, and the length check guarantees that index 10 exists.
                    setStartMode1(newBytes[6],newBytes[7]);
                    setStartMode2(newBytes[9],newBytes[10]);
               }
               else if (response.indexOf("ENABLE") != -1 && newBytes.length > 9)
               {
                   // ENABLE reply: a non-zero byte 7 ticks the Timer 1 box and a non-zero byte 9
                   // ticks Timer 2; the length check guarantees that index 9 exists.
                   if (newBytes[7] != 0)
                   {
                        jCheckBox1.setSelected(true);
                   }
                   else
                   {
                       jCheckBox1.setSelected(false);
                   }
                   if (newBytes[9] != 0)
                   {
                        jCheckBox2.setSelected(true);
                   }
                   else
                   {
                       jCheckBox2.setSelected(false);
                   }
               }
           }
       }
   }

}
