package sync.manual;

import java.util.ArrayList;

/**
 * Listener for the progress and the result of a manual synchronization.
 */
public interface ManualSyncListener
{
	public void itemUpdated(int database, int sent, int received);
	
	/**
	 * result is 0 when finished, 1 when failed and 2 when cancelled; errors may be null.
	 */
	public void syncFinished(int result, ArrayList<String[]> errors);
}
