/*
 * Declares a listener type with one callback, onTime, that takes an ActionEvent.
 */
package calvibex;

import java.awt.event.ActionEvent;
import java.util.EventListener;

public interface TimerListener extends EventListener
{
    public void onTime (ActionEvent evt);
}
