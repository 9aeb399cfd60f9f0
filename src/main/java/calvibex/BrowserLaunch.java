/*
 * Opens a URL in the default browser through java.awt.Desktop when it supports browsing, and
 * otherwise by running xdg-open; any failure is only printed.
 */
package calvibex;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL in the machine's default browser.
 */
public class BrowserLaunch
{
    public static void openURL(String url)
    {
        try
        {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            {
                Desktop.getDesktop().browse(new URI(url));
            } else
            {
                // The array form passes the URL to xdg-open as a single argument, so spaces in it
                // aren't split.
                Runtime.getRuntime().exec(new String[] {"xdg-open", url});
            }
        } catch (Exception e)
        {
            System.out.println("Error attempting to launch web browser " + e.getMessage());
        }
    }
}
