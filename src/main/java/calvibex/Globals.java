package calvibex;

import java.io.File;
import java.util.ArrayList;

/**
 * State shared by every window and thread: the two UDP channels, the activity window, the module
 * in use and the configuration saved in the working folder.
 */
public class Globals
{
    // Address the discovery requests go to; -DdiscoveryIP points them at a test LAN
    public static String discoveryIP = System.getProperty("discoveryIP", "255.255.255.255");
    private static String configFile = "config.xml";

    // Read by the CommSWData thread while the windows change them
    public static volatile int sendPort = 65432;
    public static volatile boolean dataSent = false;
    public static volatile boolean moduleFound = false;

    public static String currentIP = "";
    public static String currentMAC = "";
    public static String sourceIP = "";
    public static int moduleType = 0;
    public static String moduleTypeAsString = "";
    public static int programType = 0;
    public static String firmwareVersion = "";
    public static boolean Switch1 = false;
    public static boolean Switch2 = false;
    public static boolean showAllActivity = false;
    public static int appMode = 0;  // 0 is the normal, checked upload
    public static boolean overrideType = false;
    public static boolean IpIsSelected = false;
    public static File sourceFile = null;
    public static File hexFile = null;
    public static String DirInUse = "";
    // The firmware window never selects or deletes the first entry, so it holds the discovery address
    public static ArrayList IPList = new ArrayList();
    public static timer_dates[] Sw1TimerDates;
    public static timer_dates[] Sw2TimerDates;

    public static CommDiscovery DoDiscovery = new CommDiscovery();
    public static CommSWData DoSwCtrl = new CommSWData();
    public static OutPut output = new OutPut();

    static
    {
        IPList.add(discoveryIP);
    }

    // three timer events for each switch
    public static void initialiseDates()
    {
        Sw1TimerDates = new timer_dates[3];
        Sw2TimerDates = new timer_dates[3];
        for (int i = 0; i < 3; i++)
        {
            Sw1TimerDates[i] = new timer_dates();
            Sw2TimerDates[i] = new timer_dates();
        }
    }

    // returns false when there is no config file to load
    public static boolean loadNow()
    {
        LoadData load = new LoadData(DirInUse + configFile);
        if (load.getObject() == null)
        {
            return false;
        }
        IPList = (ArrayList) load.getObject();
        return true;
    }

    public static void saveNow()
    {
        SaveData save = new SaveData(DirInUse + configFile);
        save.setObject(IPList);
        if (!save.saveNow())
        {
            MessageBox msg = new MessageBox();
            msg.setBoxMsg("Error saving config file");
            msg.show();
        }
    }

    // four dot separated numbers 0-255
    public static boolean checkIP(String ip)
    {
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4)
        {
            return false;
        }
        for (int i = 0; i < parts.length; i++)
        {
            if (!parts[i].matches("[0-9]{1,3}") || Integer.parseInt(parts[i]) > 255)
            {
                return false;
            }
        }
        return true;
    }

    // six two digit hex groups separated by '-' or ':'
    public static boolean checkMAC(String mac)
    {
        return mac.matches("[0-9A-Fa-f]{2}([-:][0-9A-Fa-f]{2}){5}");
    }
}
