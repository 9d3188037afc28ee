/*
 * Maps vCalendar property names to small integer codes, and holds the MIME type, version,
 * component and enumerated value strings used with them. The static block fills propMap from the
 * name and code constants, pairing each name with its code. property() then turns a parsed name
 * into a code, so callers can switch on ints instead of comparing strings.
 */
package se.melterel.keso.pim.zaldero;

import java.util.HashMap;
import java.util.Map;

import se.melterel.keso.mime.MimeType;

public class VCalendarConstants {

	public static final String MIME_TYPE = "text/x-vcalendar";
	public static final String VERSION_DEFAULT  = "1.0"; 

	public static final String TYPE_VCALENDAR = "VCALENDAR"; 
	public static final String TYPE_VEVENT = "VEVENT"; 
	public static final String TYPE_VTODO = "VTODO"; 

	public static final String BEGIN = "BEGIN";
	public static final String CLASS = "CLASS";
	
    public static final String CLASS_PUBLIC = "PUBLIC";
    public static final String CLASS_PRIVATE = "PRIVATE";
    public static final String CLASS_CONFIDENTIAL = "CONFIDENTIAL";

	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String DTEND = "DTEND";
	public static final String DTSTART = "DTSTART";
	public static final String END = "END";
    public static final String EXDATE = "EXDATE";
    public static final String EXRULE = "EXRULE";
	public static final String LOCATION = "LOCATION";
    public static final String RDATE = "RDATE";
    public static final String RRULE = "RRULE";
	public static final String STATUS = "STATUS";
    public static final String STATUS_TENTATIVE = "TENTATIVE";
    public static final String STATUS_CONFIRMED = "CONFIRMED";
    public static final String STATUS_CANCELLED = "CANCELLED";
	public static final String SUMMARY = "SUMMARY";
	public static final String TRANSP = "TRANSP";
    /**
     * TRANSP takes the digits "0" and "1" as its values, not words such as OPAQUE or TRANSPARENT.
     */
    public static final String TRANSP_OPAQUE = "0";
    public static final String TRANSP_TRANSPARENT = "1";
	public static final String VERSION = "VERSION";
	public static final String AALARM = "AALARM";
	public static final String DALARM = "DALARM";
	public static final String PALARM = "PALARM";
	public static final String TZ = "TZ";
	public static final String DAYLIGHT = "DAYLIGHT";
	public static final String ATTENDEE = "ATTENDEE";
	
	/**
	 * Codes run without gaps from 0 to 20, one per name constant above. A name yields its code
	 * from property() only if it is also put into propMap in the static block.
	 */
	public static final int PROP_BEGIN = 0;
	public static final int PROP_CLASS = 1;
	public static final int PROP_DESCRIPTION = 2;
	public static final int PROP_DTEND = 3;
	public static final int PROP_DTSTART = 4;
	public static final int PROP_END = 5;
	public static final int PROP_EXDATE = 6;
	public static final int PROP_EXRULE = 7;
	public static final int PROP_LOCATION = 8;
	public static final int PROP_RDATE = 9;
	public static final int PROP_RRULE = 10;
	public static final int PROP_STATUS = 11;
	public static final int PROP_SUMMARY = 12;
	public static final int PROP_TRANSP = 13;
	public static final int PROP_VERSION = 14;
	public static final int PROP_AALARM = 15;
	public static final int PROP_DALARM = 16;
	public static final int PROP_PALARM = 17;
	public static final int PROP_TZ = 18;
	public static final int PROP_DAYLIGHT = 19;
	public static final int PROP_ATTENDEE = 20;
	
	/**
	 * Keys are the exact upper-case names, and HashMap lookups are case-sensitive, so "dtstart" is
	 * not found and property() returns -1 for it.
	 */
	protected static final Map<String, Integer> propMap = new HashMap<String,Integer>();

	/**
	 * Built once when the class loads, from the same string that MIME_TYPE holds.
	 */
	public static final MimeType MIME_TYPE_OBJ = MimeType.newInstance(MIME_TYPE);

    static {
    	propMap.put(BEGIN, PROP_BEGIN);
    	propMap.put(CLASS, PROP_CLASS);
    	propMap.put(DESCRIPTION, PROP_DESCRIPTION);
    	propMap.put(DTEND, PROP_DTEND);
    	propMap.put(DTSTART, PROP_DTSTART);
    	propMap.put(END, PROP_END);
    	propMap.put(EXDATE, PROP_EXDATE);
    	propMap.put(EXRULE, PROP_EXRULE);
    	propMap.put(LOCATION, PROP_LOCATION);
    	propMap.put(RDATE, PROP_RDATE);
    	propMap.put(RRULE, PROP_RRULE);
    	propMap.put(STATUS, PROP_STATUS);
    	propMap.put(SUMMARY, PROP_SUMMARY);
    	propMap.put(TRANSP, PROP_TRANSP);
    	propMap.put(VERSION, PROP_VERSION);
    	propMap.put(AALARM, PROP_AALARM);
    	propMap.put(DALARM, PROP_DALARM);
    	propMap.put(PALARM, PROP_PALARM);
    	propMap.put(TZ, PROP_TZ);
    	propMap.put(DAYLIGHT, PROP_DAYLIGHT);
    	propMap.put(ATTENDEE, PROP_ATTENDEE);
    }
	
    /**
     * Looks the name up in propMap and falls back to -1 when it is not mapped. For example,
     * "DTSTART" gives 4 and "X-FOO" gives -1; null also gives -1, because HashMap.get accepts a
     * null key and finds nothing.
     */
    public static final int property(String name) {
    	int result = -1;
    	Integer value = propMap.get(name);
    	
		// -1 can never be confused with a real code, because every code is 0 or greater.
		if (value != null) result = value.intValue();
		
		return result;
    }
}
