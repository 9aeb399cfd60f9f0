/*
 * Checks that a second CommDiscovery, started while the program already holds its UDP port, waits
 * for the port instead of looping, by measuring the CPU time its Ears thread uses.
 */
package calvibex;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import org.junit.Test;

import static calvibex.ModuleSide.*;
import static org.junit.Assert.*;

public class CommDiscoveryTest
{
    @Test
    public void aSecondChannelWaitsForTheHeldPortWithoutSpinning() throws Exception
    {
        // the program holds UDP 30303
        start();
        Thread ears = (Thread) get(new CommDiscovery(), "Ears");
        ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
        Thread.sleep(500);
        long used = cpu.getThreadCpuTime(ears.getId());
        Thread.sleep(2000);
        used = cpu.getThreadCpuTime(ears.getId()) - used;
        // The limit is 200,000,000 ns, a tenth of the 2 s measured, so a thread kept busy retrying
        // fails.
        assertTrue(used + " ns of CPU", used < 200000000L);
    }
}
