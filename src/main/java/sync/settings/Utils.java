/*
 * Static helpers with no shared state, used by the sync settings code to turn values into display
 * text and to query the platform. Timestamps become either a full date and time or, in the compact
 * form, a time for today and a bare date otherwise. Resource and package lookups fall back to a
 * default instead of failing, and ContentValues or Bundle contents are flattened for logging. Each
 * method reads only its arguments, the Context and the system services it reaches.
 */
package sync.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import core.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import si.meldalio.rokovnik.R;

public class Utils
{
    private static final String TAG = Utils.class.getSimpleName();
    /**
     * Zero or negative millis mean the account has never synced, so the localized never-synced
     * string is shown; otherwise the text has the shape yyyy-MM-dd HH:mm:ss in the default time
     * zone.
     */
    public static String getLastSynchronizedAsText( long dateInMillis, Context context )
    {
        String date = null;
        if(dateInMillis>0)
        {
            Date lastSynchronized = new Date(dateInMillis);
            date = String.format("%tF %tH:%tM:%tS", lastSynchronized, lastSynchronized, lastSynchronized, lastSynchronized);
        }
        else
        {
            date = context.getString(R.string.app_backup_status_box_lastsync_neversynced);
        }
        return date;
    }
    public static String getLastSynchronizedAsTextDeluxe( long dateInMillis, Context context )
    {
    	// Passing -1 as the end time makes the three-argument form use dateInMillis.
    	return getLastSynchronizedAsTextDeluxe(dateInMillis, context, -1);
    }
    /**
     * A positive endDateMillis wins over dateInMillis. A moment on the current calendar day
     * renders as HH:mm:ss and any other moment as yyyy-MM-dd. When neither value is positive the
     * result is a dash.
     */
    public static String getLastSynchronizedAsTextDeluxe( long dateInMillis, Context context, long endDateMillis )
    {
        String date = null;
        Date lastSynchronized = null;
        Log.debug(TAG, "Language: "+Locale.getDefault().getLanguage());
        if(endDateMillis>0)
        {
        	lastSynchronized = new Date(endDateMillis);
        }
        else if(dateInMillis>0)
        {
        	lastSynchronized = new Date(dateInMillis);
        }
        if(lastSynchronized!=null)
        {
            if(isToday(lastSynchronized))
            {
                date = String.format("%tH:%tM:%tS",lastSynchronized,lastSynchronized,lastSynchronized);
            }
            else
            {
                date = String.format("%tF",lastSynchronized);
            }
        }
        else
        {
            date = "-";
        }
        return date;
    }
    /**
     * Compares year and day-of-year in the default calendar and time zone. Both must match,
     * because day-of-year alone repeats every year.
     */
    private static boolean isToday(Date date)
    {
        boolean result = false;
        Calendar calendarNow = Calendar.getInstance();
        Calendar calendarThe = Calendar.getInstance();
        calendarThe.setTime(date);
        boolean sameYear = (calendarNow.get(Calendar.YEAR)==calendarThe.get(Calendar.YEAR))?true:false;
        boolean sameDay = (calendarNow.get(Calendar.DAY_OF_YEAR)==calendarThe.get(Calendar.DAY_OF_YEAR))?true:false;
        if(sameYear && sameDay)
        {
            result = true;
        }
        return result;
    }
    /**
     * Looks the string up in the resources of the named package, not the caller's. A zero id, a
     * missing package or a missing resource all return defaultValue, and only the two lookup
     * failures are logged as warnings.
     */
    public static String getResourceString( String packageName, int resourceId, String defaultValue, Context context )
    {
        String value = defaultValue;
        if( resourceId != 0 )
        {
            try
            {
                value = context.getPackageManager().getResourcesForApplication(packageName).getString(resourceId);
            }
            catch( Resources.NotFoundException e )
            {
                Log.warn(TAG, "Cannot find string resource, id = " +resourceId);
            }
            catch( PackageManager.NameNotFoundException e )
            {
                Log.warn(TAG, "Cannot find package, packageName = " + packageName);
            }
        }
        else
        {
            Log.debug(TAG, "Resource id = 0, returning default value, defaultValue = " + defaultValue);
        }
        return value;
    }
    /**
     * Applies the upper bound first, then the lower: clamp(15, 0, 10) gives min(15,10)=10, then
     * max(10,0)=10. If min exceeds max, min is returned.
     */
    public static int clamp(int value, int min, int max)
    {
        return Math.max(Math.min(value, max), min);
    }
    public static String asString(CharSequence s)
    {
        // Both null and zero-length text map to null, so callers only have to test for null.
        return (TextUtils.isEmpty(s) ? null : s.toString());
    }
    public static void printBundleContents( Bundle bundle )
    {
        for( String key : bundle.keySet() )
        {
            Log.debug(TAG, "[Bundle] " + key + " - " + bundle.get(key));
        }
    }
    public static void printContentValues( ContentValues contentValues )
    {
        for(Map.Entry<String, Object>e : contentValues.valueSet())
        {
            Log.debug(TAG, "[ContentValues] " + e.getKey() + " - " + e.getValue());
        }
    }
    /**
     * Joins the entries as key = value pairs separated by commas and strips the trailing comma.
     * Empty ContentValues yield an empty string.
     */
    public static String contentValuesToString( ContentValues contentValues )
    {
        String result = "";
        for(Map.Entry<String, Object>e : contentValues.valueSet())
        {
            result += e.getKey() + " = " + e.getValue() + ",";
        }
        if(result.endsWith(","))
        {
        	result=result.substring(0, result.length()-1);
        }
        return result;
    }
    public static String getAppVersion( Context context )
    {
        // This value is returned unchanged when the package manager cannot find this app's own
        // package.
        String version = "0.0.0";
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try
        {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        }
        catch( PackageManager.NameNotFoundException ignored )
        {
        }
        return version;
    }
    
    /**
     * Counts the raw contacts of one fixed account name and type that are not marked deleted. A
     * result of -1 means the query returned no cursor, so callers can tell it apart from zero
     * contacts.
     */
    public static int getNbrContacts(Context context)
    {
    	String createSelection = 
                ContactsContract.RawContacts.ACCOUNT_NAME+"='Mobitel'" +
                " AND " + ContactsContract.RawContacts.ACCOUNT_TYPE+"='si.meldalio.rokovnik'" +
                " AND " + ContactsContract.RawContacts.DELETED+"!=1"; 
    	Cursor cur = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, createSelection, null,null);
    	if (cur != null) 
    	{
			try 
			{
				return cur.getCount();
				
			} 
			finally 
			{
				// It's our responsibility to close this resource
				cur.close();
			}
		}
		// Cursor could not be created
		return -1;
    }
}
