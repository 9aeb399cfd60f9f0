package calvibex;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class timer_dates {

    /**
     * Each instance is one timer event.
     */
    private boolean switch_is_on;
    private boolean on_during_event;
    private boolean repeat_weekly;
    private boolean repeat_monthly;
    private boolean repeat_daily;
    private boolean switch2;
    private boolean enabled;
    private Date startDate;
    private Date endDate;

    /**
     * A new event: both dates are now, on_during_event is set and every other flag is cleared.
     */
    public timer_dates(){
        startDate = new Date();
        endDate = new Date();
        enabled = false;
        switch2 = false;
        repeat_daily = false;
        repeat_monthly = false;
        repeat_weekly = false;
        on_during_event = true;
        switch_is_on = false;
    }

    public boolean getRepeatWeekly(){
        return repeat_weekly;
    }

    public boolean getRepeatDaily(){
        return repeat_daily;
    }

    public boolean getRepeatMonthly(){
        return repeat_monthly;
    }

    public boolean getOnDuringEvent(){
       return on_during_event;
    }

    public boolean getEventEnabled(){
        return enabled;
    }

    public Date getStartDate(){
        return startDate;
    }

    public Date getEndDate(){
        return endDate;
    }

    public void setRepeatWeekly(boolean bool){
        repeat_weekly = bool;
    }

    public void setRepeatDaily(boolean bool){
        repeat_daily = bool;
    }

    public void setRepeatMonthly(boolean bool){
        repeat_monthly = bool;
    }

    public void setOnDuringEvent(boolean bool){
       on_during_event = bool;
    }

    public void setEventEnabled(boolean bool){
        enabled = bool;
    }

    public void setStartDate(Date newDate){
         startDate = newDate;
    }

    public void setEndDate(Date newDate){
         endDate = newDate;
    }

    public void setSwitch2(boolean bool){
        switch2 = bool;
    }

    public void setSwitchIsOn(boolean bool){
        switch_is_on = bool;
    }

    /**
     * Packs the timer into 13 bytes: byte 0 holds the flags, 1-6 the start and 7-12 the end. Each
     * group is minute, hour, day, month, year and weekday. A null date makes setTime throw
     * NullPointerException.
     */
    public byte[] getData(){

        byte rtn[] = new byte[13];

        // Fields are read in the JVM's default time zone, so the same Date can encode differently
        // on another machine.
        Calendar Scal = GregorianCalendar.getInstance();
        Calendar Ecal = GregorianCalendar.getInstance();
        Scal.setTime(this.startDate);
        Ecal.setTime(this.endDate);

        /*Grab the START date*/
        rtn[0] = 0;  //clear everything
        if(enabled) rtn[0] = (byte) (rtn[0]| 0x01);  //1   Bit 0 enables the timer
        if(switch_is_on) rtn[0] = (byte) (rtn[0]| 0x02);  //2   Bit 1 tells the switches initial state 
        if(on_during_event) rtn[0] = (byte) (rtn[0]| 0x04);  //4   Bit 2 tells wether or not the swith stays on during the event
        if(repeat_weekly) rtn[0] = (byte) (rtn[0]| 0x08);  //8   Bit 3 repeats this timer every week
        if(repeat_monthly) rtn[0] = (byte) (rtn[0]| 0x10);  //16   Bit 4 repeats this timer every month
        if(repeat_daily) rtn[0] = (byte) (rtn[0]| 0x20);  //32   Bit 5 repeats this timer every day
        if(switch2) rtn[0] = (byte) (rtn[0]| 0x40);  //64   Bit 6 tells switch real value

        rtn[1] =    (byte) Scal.get(Calendar.MINUTE);     //MM      0->59
        rtn[2] =  (byte) Scal.get(Calendar.HOUR_OF_DAY);  //Hr      0->23
        rtn[3] =      (byte) Scal.get(Calendar.DAY_OF_MONTH);  //Dd      1->31
        // Calendar.MONTH counts from 0, so June (5) is sent as 6.
        rtn[4] =    (byte) (Scal.get(Calendar.MONTH)+1); //Mm      1->12   (Jan > 1)
        // Year is stored as an offset from 2000, so 2013 becomes 13. The cast keeps only the low 8
        // bits.
        rtn[5] =    (byte) (Scal.get(Calendar.YEAR) -2000);         //Yr      0 -> 2000   ; 13 -> 2013
        rtn[6] =    (byte) Scal.get(Calendar.DAY_OF_WEEK);   //Days    1->7    (Sunday  > 1)


        /* Grab the END date*/
        rtn[7] =    (byte) Ecal.get(Calendar.MINUTE);     //MM      0->59
        rtn[8] =    (byte) Ecal.get(Calendar.HOUR_OF_DAY); //Hr      0->23
        rtn[9] =     (byte) Ecal.get(Calendar.DAY_OF_MONTH);  //Dd      1->31
        rtn[10] =    (byte) (Ecal.get(Calendar.MONTH)+1); //Mm      1->12   (Jan > 1)
        rtn[11] =   (byte) (Ecal.get(Calendar.YEAR)-2000);         //Yr      0 -> 2000   ; 13 -> 2013
        rtn[12] =   (byte) Ecal.get(Calendar.DAY_OF_WEEK);   //Days    1->7    (Sunday  > 1)

        return rtn;
    }
}
