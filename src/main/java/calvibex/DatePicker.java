package calvibex;

import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * Shows and edits one date and time: day, month, year, hour and minute.
 */
public class DatePicker extends JPanel
{
    private JSpinner jSpinner1 = new JSpinner(new SpinnerDateModel());

    public DatePicker()
    {
        jSpinner1.setEditor(new JSpinner.DateEditor(jSpinner1, "dd/MM/yyyy HH:mm"));
        add(jSpinner1);
    }

    public void setCurrentDate(Date date)
    {
        jSpinner1.setValue(date);
    }

    public Date getFullDate()
    {
        return (Date) jSpinner1.getValue();
    }
}
