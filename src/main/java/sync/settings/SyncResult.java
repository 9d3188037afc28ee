/*
 * Integer codes for how a sync run ended, with asString returning each code's constant name.
 */
package sync.settings;

/**
 * Defines results of a synchronization run
 */
public class SyncResult
{
	public static final int RESULT_SUCCESSFUL = 0;
	public static final int RESULT_FAILED = 1;
	public static final int RESULT_CANCELLED = 2;		
	
	public static String asString(int result)
	{
		switch (result)
		{
		case RESULT_SUCCESSFUL:
			return "RESULT_SUCCESSFUL";
		case RESULT_FAILED:
			return "RESULT_FAILED";
		case RESULT_CANCELLED:
			return "RESULT_CANCELLED";
		}
		
		// Any value other than 0, 1 or 2 lands here.
		return "UNKNOWN RESULT(!)";
	}
}
