/*
 * Callbacks reporting that the mobile APN is ready or failed with a code.
 */
package core.net.mobical;

import android.content.Context;

public interface ApnListener {
    public void apnReady();
    public void failure(Context context, int error);
}
