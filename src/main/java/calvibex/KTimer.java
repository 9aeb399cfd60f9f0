package calvibex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Timer;

/**
 * Calls onTime of every TimerListener on the Swing event thread when the delay runs out; once per
 * start when set once only, else again after every delay.
 */
public class KTimer
{
    private ArrayList listeners = new ArrayList();
    private Timer timer = new Timer(1000, new ActionListener()
    {
        public void actionPerformed(ActionEvent evt)
        {
            for (int i = 0; i < listeners.size(); i++)
            {
                ((TimerListener) listeners.get(i)).onTime(evt);
            }
        }
    });

    public void setDelay(int ms)
    {
        timer.setInitialDelay(ms);
        timer.setDelay(ms);
    }

    public void setOnceOnly(boolean once)
    {
        timer.setRepeats(!once);
    }

    public void start()
    {
        timer.start();
    }

    public void stop()
    {
        timer.stop();
    }

    public void addTimerListener(TimerListener listener)
    {
        listeners.add(listener);
    }
}
