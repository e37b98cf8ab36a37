/*
 * Stand-in for the app store's record of purchases (a billing service, not rebuilt here). It
 * answers unpaid: a purchase asked for through it is never made. Only a test's own call to
 * recordPurchase records one.
 */
package galbeto.animation;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class Tokens
{
  public static final String kPaintSku = "bg2_feature_paint";
  private final Set<String> mPurchases = new HashSet<String>();

  public synchronized boolean hasPaint()
  {
    return mPurchases.contains(kPaintSku);
  }

  /** No paint is left over from a trial or an earlier purchase. */
  public boolean isPaintStillAvailable()
  {
    return false;
  }

  /** The store answers unpaid. */
  public boolean purchase(String sku)
  {
    Log.i("Store", "purchase of " + sku + " not paid");
    return false;
  }

  synchronized void recordPurchase(String sku)
  {
    mPurchases.add(sku);
  }
}
