/*
 * Static helpers that query the Android contacts provider to relate an aggregated contact to its
 * raw contacts and to other apps' activities. getConstituentContactsForContactUriIntent resolves
 * an intent's contact URI to an aggregated contact ID, using queryForContactId when the URI names
 * a raw contact. It then lists every raw contact in that aggregate and labels each one with a name
 * built by getNameForRawContact. getAlternateIntent builds a fresh intent from the given one and
 * targets it at the first resolving activity outside this package. Every cursor these methods open
 * is closed in a finally block.
 */
package editor.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import core.util.Log;

import java.util.List;

public class ContactsUtils {

    private static final String TAG = ContactsUtils.class.getSimpleName();

    /**
     * Holds one raw contact's ID, account type, account name and display name, fixed at
     * construction; an array of these backs the account pick list.
     */
    public static class ConstituentContact {
        private long mId;
        private String mAccountType;
        private String mAccountName;
        private String mDisplayName;

        public ConstituentContact(long id, String accountType, String accountName, String displayName) {
            mId = id;
            mAccountType = accountType;
            mAccountName = accountName;
            mDisplayName = displayName;
        }

        public long getId() {
            return mId;
        }

        public String getAccountType() {
            return mAccountType;
        }

        public String getAccountName() {
            return mAccountName;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        @Override
        public String toString() {
            // For example, raw ID 5 with display name "A B", account name "acct" and type "type"
            // prints as "[5][A B] acct / type".
            return "[" + mId + "][" + mDisplayName + "] " + mAccountName + " / " + mAccountType;
        }
    }

    /**
     * Return an intent for the task of editing or inserting contacts which is
     * closest to the provided intent's main selector, but which is not handled
     * by this app. Returns null if no other handler is found.
     * <p/>
     * Note that this method makes no attempt to understand intent filters.
     * 
     * @param context
     * @param focusedIntent
     */
    public static Intent getAlternateIntent(Context context, Intent focusedIntent) {
        
        Log.debug(TAG, "Looking for alternate handler of intent: " + focusedIntent);

        // Collect any information which could help us audition for the 
        // most suitable alternate
        String action = focusedIntent.getAction();
        Uri data = focusedIntent.getData();
        String type = focusedIntent.getType();
        Bundle extras = focusedIntent.getExtras();

        // Flags, categories and any explicit component of the focused intent are not copied onto
        // audition, so resolution is not pinned to this app's own component.
        Intent audition = new Intent(action);
        if(data != null) {
            audition.setData(data);
        }
        if (type != null) {
            audition.setType(type);
        }
        if(extras != null) {
            audition.putExtras(extras);
        }

        Log.debug(TAG, "Focused intent: " + audition);
        Log.debug(TAG, "Focused bundle: " + extras);
        if(extras != null) {
            for(String key : extras.keySet()) {
                Log.debug(TAG, "  -- Focused extra: " + key + " - " + extras.get(key));
            }
        }

        // Create a list of candidates which have the potential to handle
        // the audition intent
        PackageManager packageManager = context.getPackageManager();
        // Resolution uses flags 0 and keeps the package manager's order. The loop takes the first
        // activity whose package differs from this app's. An empty list, or one holding only this
        // app, falls through to return null.
        List<ResolveInfo> appList = packageManager.queryIntentActivities(
                        audition, 0);

        // The auditions
        for (ResolveInfo rInfo : appList) {
            Log.debug(TAG, "Resolved possible alternate intent handler: " + 
                            rInfo.activityInfo.packageName + " - " + rInfo.activityInfo.name);

            // Anyone but this app
            if (!context.getPackageName().equals(rInfo.activityInfo.packageName)) {
                Log.debug(TAG, 
                        "Selecting best alternate intent handler: " + 
                        rInfo.activityInfo.packageName + " - " + rInfo.activityInfo.name);
                // setPackage returns the same Intent, so the caller receives audition restricted
                // to the chosen package.
                return audition.setPackage(rInfo.activityInfo.packageName);
            }
        }

        return null;
    }

    /**
     * Returns the corresponding (aggregated) contact ID for a given raw
     * contact id.
     */
    public static long queryForContactId(ContentResolver cResolver, long rawContactId) {
        Cursor contactIdCursor = null;
        // Stays -1 when the query returns no cursor or no raw contact has that ID.
        long contactId = -1;
        try {
            // Only CONTACT_ID is projected, so column 0 of the first row is the aggregated ID.
            contactIdCursor = cResolver.query(RawContacts.CONTENT_URI, new String[] {
                RawContacts.CONTACT_ID
            }, RawContacts._ID + "=" + rawContactId, null, null);
            if (contactIdCursor != null && contactIdCursor.moveToFirst()) {
                contactId = contactIdCursor.getLong(0);
            }
        }

        finally {
            if (contactIdCursor != null) {
                contactIdCursor.close();
            }
        }
        return contactId;
    }

    /**
     * Given an intent for viewing a contact URI attached to an aggregated contact,
     * return information about related raw contacts
     */
    public static ConstituentContact[] getConstituentContactsForContactUriIntent(
            ContentResolver cResolver, Intent pickContactIntent) {
        /*
         * For every aggregated contact, the pair (account_name, account_type) is
         * expected to be unique, so the RawContacts table is queried for the
         * raw contacts belonging to it.
         */
        Log.debug(TAG, "Finding raw contact IDs for URI " + pickContactIntent.getData());

        ConstituentContact[] cachedConstituentContacts = null;
        String targetContactType = pickContactIntent.resolveType(cResolver);

        Log.debug(TAG, "Mime type of intent is " + targetContactType);

        // A selection of "0" is always false in SQL. A URI that is neither an aggregated nor a raw
        // contact item therefore matches no rows and yields an empty array.
        String queryString = "0";
        if (Contacts.CONTENT_ITEM_TYPE.equals(targetContactType)) {
            long targetContactId = ContentUris.parseId(pickContactIntent.getData());
            Log.debug(TAG, "The URI contact is of type AGGREGATED, with ID = " + targetContactId);
            queryString = RawContacts.CONTACT_ID + "=" + targetContactId;
        } else if (RawContacts.CONTENT_ITEM_TYPE.equals(targetContactType)) {
            long targetContactId = ContentUris.parseId(pickContactIntent.getData());
            Log.debug(TAG, "The URI contact is of type RAW, with ID = " + targetContactId);
            // A raw contact URI is mapped to its aggregate, so all its sibling raw contacts are
            // listed, itself included. If the lookup fails, the ID is -1 and the selection asks
            // for CONTACT_ID=-1.
            targetContactId = queryForContactId(cResolver, targetContactId);
            Log.debug(TAG,
                    "The raw contact's corresponding (aggregated) contact ID is: "
                            + targetContactId);
            queryString = RawContacts.CONTACT_ID + "=" + targetContactId;
        }

        Cursor rawContactsCursor = cResolver.query(RawContacts.CONTENT_URI, null,
            queryString, null, null);
        String constituentAccountName;
        String constituentAccountType;

        if (rawContactsCursor != null) {
            // The array is sized from getCount before iterating, and i fills it in cursor order.
            cachedConstituentContacts = new ConstituentContact[rawContactsCursor.getCount()];

            try {
                int i = 0;
                while (rawContactsCursor.moveToNext()) {
                    constituentAccountName = rawContactsCursor.getString(
                        rawContactsCursor.getColumnIndexOrThrow(RawContacts.ACCOUNT_NAME));
                    constituentAccountType = rawContactsCursor.getString(
                        rawContactsCursor.getColumnIndexOrThrow(RawContacts.ACCOUNT_TYPE));
                    long rawContactId = rawContactsCursor.getInt(rawContactsCursor.getColumnIndexOrThrow(RawContacts._ID));
                    // Each raw contact costs one more Data query to build its name.
                    String displayName = getNameForRawContact(cResolver, rawContactId);
                    
                    cachedConstituentContacts[i] = new ConstituentContact(
                                    rawContactId,
                                    constituentAccountType,
                                    constituentAccountName, 
                                    displayName);
                    i++;
                }
            } finally {
                rawContactsCursor.close();
            } 

            Log.debug(TAG, "The raw contacts referenced by the supplied intent are:");
            for (int i = 0; i < cachedConstituentContacts.length; i++) {
                Log.debug(TAG, cachedConstituentContacts[i].toString());
            }
        } else {
            Log.warn(TAG, "No raw IDs found for URI: " + pickContactIntent.getData()
                + ", returning empty array");
            // A null cursor gives an empty array, never null, so callers can iterate the result
            // directly.
            cachedConstituentContacts = new ConstituentContact[0];
        }
        return cachedConstituentContacts;
    }

    /**
     * Retrieve name for a raw contact. Input is the raw contact ID
     */
    public static String getNameForRawContact(ContentResolver cResolver, long rawContactId) {
        // Restricts Data rows to this raw contact's structured-name rows; the mime type is quoted
        // as an SQL string literal.
        final String NAME_WHERE = ContactsContract.Data.RAW_CONTACT_ID + "=" + rawContactId +
            " AND " + Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'";

        String displayName = "";
        Cursor c = cResolver.query(Data.CONTENT_URI, null, NAME_WHERE, null, null);

        if (c != null) {
            try {
                // Only the first matching row is read; with no row, the result stays "".
                if (c.moveToFirst()) {
                    String firstName = c.getString(c.getColumnIndexOrThrow(StructuredName.GIVEN_NAME));
                    String lastName = c.getString(c.getColumnIndexOrThrow(StructuredName.FAMILY_NAME));
                    firstName = cleanNameString(firstName);
                    lastName = cleanNameString(lastName);
                    // Given " A " and family "B", this gives "A B". Given null and family "B", it
                    // gives "B" with no leading space.
                    displayName = firstName + (firstName.length() > 0 ? " " : "") + lastName; 
                }
            } finally {
                if (c != null) c.close();
            }
        }
        return displayName;
    }

    /*
     * See if anything's there, trim it off and return it, or return empty
     */
    private static String cleanNameString(String in) {
        // Treats both Java null and the literal text "null" as absent; the equals check is
        // case-sensitive, so "NULL" is kept.
        return (in == null || NULL_STRING.equals(in)) ? "" : in.trim();
    }
    
    private static final String NULL_STRING = "null";
}
