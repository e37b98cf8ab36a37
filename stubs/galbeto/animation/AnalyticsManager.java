/*
 * Stand-in for the analytics service (not reachable here): it logs each event.
 */
package galbeto.animation;

import android.app.Activity;
import android.util.Log;

public class AnalyticsManager
{
  public static void trackButtonEventWithLabel(Activity activity, String label, int value)
  {
    Log.i("Analytics", "button event: " + label + " " + value);
  }
}
