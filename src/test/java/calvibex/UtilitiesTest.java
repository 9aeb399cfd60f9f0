/*
 * Checks that mid counts positions from 1, and that a length of 0 takes the rest of the string.
 */
package calvibex;

import org.junit.Test;

import static org.junit.Assert.*;

public class UtilitiesTest
{
    @Test
    public void midTakesLengthCharactersFromStartOrTheRest()
    {
        Utilities u = new Utilities();
        assertEquals("cd", u.mid("abcdef", 3, 2));
        assertEquals("cdef", u.mid("abcdef", 3, 0));
    }
}
