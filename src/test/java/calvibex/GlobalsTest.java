/*
 * Checks the address rules. An IPv4 address needs exactly four dot-separated groups of one to
 * three digits, none above 255. A MAC needs six hex pairs in either case, joined by '-' or ':'.
 */
package calvibex;

import org.junit.Test;

import static org.junit.Assert.*;

public class GlobalsTest
{
    @Test
    public void addressRules()
    {
        assertTrue(Globals.checkIP("127.0.0.255"));
        assertTrue(Globals.checkIP("0.0.0.0"));
        assertFalse(Globals.checkIP("10.0.0"));
        assertFalse(Globals.checkIP("10.0.0.256"));
        assertFalse(Globals.checkIP("10.0.0.1.2"));
        // The empty group between the dots is kept by the split and fails the digit pattern.
        assertFalse(Globals.checkIP("10.0..1"));
        assertFalse(Globals.checkIP("a.b.c.d"));
        assertTrue(Globals.checkMAC("00-04-A3-5c-1E-07"));
        assertTrue(Globals.checkMAC("00:04:a3:5c:1e:07"));
        assertFalse(Globals.checkMAC("00-04-A3-5C-1E"));
        assertFalse(Globals.checkMAC("00-04-A3-5C-1E-G7"));
    }
}
