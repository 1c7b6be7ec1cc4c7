/*
 * Turns a JSON event item into a prefilled calendar edit screen. create copies the dates,
 * location, url, notes and all-day flag from the item's data, and open passes them in an
 * ACTION_EDIT intent to whichever app handles event items. shouldShow always reports false.
 */
package app.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;

import androidx.annotation.Nullable;

import java.util.Calendar;

import org.json.JSONObject;

public class CalendarEventFragment extends BaseFragment implements ItemFactory.Openable {
  private long startDate, endDate;
  private String location, url, notes;
  private boolean allDay;

  public static CalendarEventFragment create(JSONObject data, ContentFragment host) {
    CalendarEventFragment fragment = new CalendarEventFragment();
    fragment.setData(data, host);
    // Dates are seconds since the epoch, because open multiplies them by 1000; 0 stands for unset.
    fragment.startDate = fragment.getData().optLong("startDate", 0);
    fragment.endDate = fragment.getData().optLong("endDate", 0);
    fragment.location = fragment.getData().optString("location", "");
    fragment.url = fragment.getData().optString("url", "");
    fragment.notes = fragment.getData().optString("notes", "");
    fragment.allDay = fragment.getData().optBoolean("allDay", false);

    return fragment;
  }

  /**
   * getOffset includes daylight saving at that instant. Example for a zone at UTC+1: 3 600 000 ms
   * is added. For a zone whose raw offset is negative, such as UTC-5, the -18 000 000 ms offset
   * becomes +18 000 000 ms, so five hours are added.
   */
  public static long toLocalMillis(long utcMillis) {
    Calendar cal = Calendar.getInstance();
    int timeZoneOffset = cal.getTimeZone().getOffset(utcMillis);

    // zones west of UTC have their offset sign flipped
    if (cal.getTimeZone().getRawOffset() < 0) {
      timeZoneOffset *= -1;
    }

    return utcMillis + timeZoneOffset;
  }

  @Override public void open(Activity a) {
    Calendar beginTime = Calendar.getInstance();
    beginTime.setTimeInMillis(startDate * 1000L);
    Calendar endTime = Calendar.getInstance();
    endTime.setTimeInMillis(endDate * 1000L);
    Intent calIntent = new Intent(Intent.ACTION_EDIT);
    calIntent.setType("vnd.android.cursor.item/event");
    // The begin and end extras are added only for positive stored seconds, leaving the calendar
    // app's own defaults otherwise.
    if (startDate > 0) {
      calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis());
    }
    if (endDate > 0) {
      calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis());
    }
    calIntent.putExtra(CalendarContract.Events.ALL_DAY, allDay);
    calIntent.putExtra(CalendarContract.Events.TITLE, getTitle());
    // Notes and url are joined by a blank line. Both default to empty, so an item with neither
    // still sends two newlines.
    calIntent.putExtra(CalendarContract.Events.DESCRIPTION, notes+"\n\n"+url);
    calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
    a.startActivity(calIntent);
  }

  @Override public Boolean shouldShow() {
    return false;
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
