package waba.sys;

import java.util.Calendar;

/**
 * The local time of day when the object is created.
 */
public class Time
{
   public int hour;
   public int minute;
   public int second;
   public int millis;

   public Time()
   {
      Calendar c = Calendar.getInstance();
      hour = c.get(Calendar.HOUR_OF_DAY);
      minute = c.get(Calendar.MINUTE);
      second = c.get(Calendar.SECOND);
      millis = c.get(Calendar.MILLISECOND);
   }
}
