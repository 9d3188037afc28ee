/*
 * Finds installed services that answer SyncConstants.ACTION_IDATASERVICE, reads the XML meta-data
 * attributes of each into an IDataInformation, and mirrors the result into the "registry" table. A
 * caller runs getIDataInformation first, which adds components that fail parsing to the caller's
 * own list, and then passes the returned map to updateRegistry. updateRegistry works inside one
 * transaction: it keeps rows that already match, replaces or inserts the rest, and then deletes
 * every row whose _id was neither kept nor created. Provider and permission checks go through
 * validAuthority and checkPermission, and exists and asQuery build an equality match over every
 * column value.
 */
package sync.service.maintenance;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import sync.service.SyncConstants;
import sync.service.log.Log;
import sync.service.rpc.ICTType;
import sync.service.rpc.IDataInformation;

public class StaticMaintenanceManager {

    /**
     * Debug logs tag
     */
    private static final String TAG = "SYNCML/MAINTENANCE";

    private final Context mContext;

    public StaticMaintenanceManager(Context context) {
        this.mContext = context;
    }

    /**
     * Returns only components whose meta-data gave both a uri and a mime-type. Every other
     * resolved component, including one with no meta-data or a parse error, is appended to
     * notSyncable, which must therefore be non-null and mutable.
     */
    public Map<ComponentName, IDataInformation> getIDataInformation(
            List<ComponentName> notSyncable) {
        Intent intent = new Intent(SyncConstants.ACTION_IDATASERVICE);
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> infos = pm
                .queryIntentServices(intent,
                        PackageManager.GET_META_DATA);
        Map<ComponentName, IDataInformation> infoMap = new HashMap<ComponentName, IDataInformation>();

        if (infos != null && !infos.isEmpty()) {
            for (ResolveInfo info : infos) {
                ServiceInfo serviceInfo = info.serviceInfo;
                if (null == serviceInfo) {
                    continue;
                }

                ComponentName component = new ComponentName(
                        serviceInfo.packageName, serviceInfo.name);
                // loadXmlMetaData reads the meta-data entry named by the same action string. A
                // null parser means the service declares none, so the component goes straight to
                // notSyncable.
                XmlResourceParser parser = serviceInfo.loadXmlMetaData(pm,
                        SyncConstants.ACTION_IDATASERVICE);

                boolean success = false;
                if (parser != null) {
                    try {
                        AttributeSet attrs = Xml.asAttributeSet(parser);
                        int type;
                        // Skips anything before the root element so that attrs, a view over the
                        // parser, then reports that element's attributes. An empty document stops
                        // at END_DOCUMENT with no attributes and ends up unsyncable.
                        while ((type = parser.next()) != XmlPullParser.START_TAG
                                && type != XmlPullParser.END_DOCUMENT) {
                        }

                        IDataInformation data = new IDataInformation();
                        // res stays null when the package can't be found, and asString then
                        // returns raw attribute text instead of resolving resource references.
                        Resources res = null;
                        try {
                            res = pm.getResourcesForApplication(serviceInfo.packageName);
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.warn(TAG, "Could not read resources for " + component);
                        }
                        int size = attrs.getAttributeCount();
                        for (int i = 0; i < size; i++) {
                            String name = attrs.getAttributeName(i);
                            Log.debug(TAG, "Reading " + name + " from " + component);
                            if ("authority".equals(name)) {
                                data.authority = asString(res, attrs, i);
                            } else if ("name".equals(name)) {
                                data.name = attrs.getAttributeResourceValue(i, 0);
                            } else if ("description".equals(name)) {
                                data.description = attrs.getAttributeResourceValue(i, 0);
                            } else if ("uri".equals(name)) {
                                data.uri = asString(res, attrs, i);
                            } else if ("mime-type".equals(name)) {
                                // The single mime-type becomes the only entry of receivable, and
                                // transmittable points at the same array. A repeated attribute
                                // overwrites the earlier one.
                                ICTType ctType = new ICTType(asString(res, attrs, i), null);
                                data.receivable = new ICTType[] {
                                    ctType
                                };
                                data.transmittable = data.receivable;
                            } else if ("minsdk".equalsIgnoreCase(name)) {
                                try {
                                    data.minSdk = Integer.parseInt(asString(res, attrs, i));
                                } catch (NumberFormatException e) {
                                    Log.warn(TAG, "Invalid value for " + name, e);
                                }
                            } else if ("maxsdk".equalsIgnoreCase(name)) {
                                try {
                                    data.maxSdk = Integer.parseInt(asString(res, attrs, i));
                                } catch (NumberFormatException e) {
                                    Log.warn(TAG, "Invalid value for " + name, e);
                                }
                            }
                        }

                        // Authority is not required here, because an empty authority later passes
                        // validAuthority.
                        if (data.uri != null && data.receivable != null) {
                            infoMap.put(component, data);
                            success = true;
                        }
                    } catch (Resources.NotFoundException e) {
                        Log.warn(TAG, "String resource referenced by " + component + " not found", e);
                    } catch (XmlPullParserException e) {
                        Log.warn(TAG, "Error parsing idataservice from " + component, e);
                    } catch (IOException e) {
                        Log.warn(TAG, "Error reading idataservice from " + component, e);
                    } finally {
                        // close runs on every path, including the Resources.NotFoundException that
                        // asString throws for a missing string id.
                        parser.close();
                    }
                }

                if (!success) {
                    notSyncable.add(component);
                }
            }
        }

        return infoMap;
    }

    /**
     * Rows are matched by their full content. An unchanged entry keeps its existing _id, a changed
     * entry is written through replace, and stale rows are pruned at the end. An entry skipped for
     * an invalid authority gets no id, so its old row is deleted. Any exception before
     * setTransactionSuccessful rolls back the whole update.
     */
    public void updateRegistry(SQLiteDatabase db, Map<ComponentName, IDataInformation> componentNames) {

        db.beginTransaction();
        try {
            ArrayList<String> ids = new ArrayList<String>();
            Iterator<Map.Entry<ComponentName, IDataInformation>> entries = componentNames
                    .entrySet()
                    .iterator();
            while (entries.hasNext()) {
                Map.Entry<ComponentName, IDataInformation> entry = entries.next();
                ComponentName name = entry.getKey();
                IDataInformation info = entry.getValue();

                // Syncable unless the running SDK is outside the declared range.
                boolean syncable = true;

                // Skip services whose authority has no accessible provider.
                if (!validAuthority(getContext(), info.authority)) {
                    Log.debug(TAG, "No accessible provider matching "
                            + info.authority + ", syncable=0");
                    continue;
                }

                ContentValues values = new ContentValues();
                values.put("_packagename", name.getPackageName());
                values.put("_classname", name.getClassName());
                values.put("_clienturi", info.uri);
                values.put("_authority", info.authority);
                values.put("_name", info.name);
                values.put("_description", info.description);
                // Only the first transmittable type is stored. When there are no types, _mimeType
                // is absent from values, so exists places no condition on that column.
                if (info.transmittable != null && info.transmittable.length > 0) {
                    values.put("_mimeType", info.transmittable[0].ctType);
                }
                // Example: with minSdk 21 and maxSdk 0 on SDK 19, the first test fails because
                // maxSdk is below 1, and the second finds 19 < 21, so the row gets _syncable 0.
                if (info.maxSdk > 0 || info.minSdk > 0) {
                    int apiVersion = Build.VERSION.SDK_INT;
                    if (apiVersion > info.maxSdk && info.maxSdk >= 1) {
                        syncable = false;
                    } else if (apiVersion < info.minSdk && info.minSdk >= 1) {
                        syncable = false;
                    }
                }
                values.put("_syncable", syncable ? 1 : 0);

                // This check runs before replace so that an identical row keeps its _id, which
                // exists has already added to ids, and so survives the final delete.
                if (exists(db, values, ids)) {
                    Log.debug(TAG, "Row already exists, skipping update");
                    continue;
                }

                // replace returns -1 on failure. That entry then has no id, and any older row for
                // it is removed below.
                long _id = db.replace("registry", "_id", values);
                if (_id != -1) {
                    ids.add(String.valueOf(_id));
                }

                Log.debug(TAG, "Created new row in registry; values=" + values
                        + " in registry, resulting id, _id=" + _id);
            }

            // When nothing was kept or created, the table is cleared outright because there are no
            // ids to build an exclusion from.
            if (ids.isEmpty()) {
                Log.debug(TAG, "No registered applications, deleting all rows in registry");
                db.delete("registry", null, null);
            } else {
                Log.debug(TAG, "Found rows, deleting all missing rows in registry");
                // Builds one "_id!=?" term per id, joined by AND. For example, ids [3, 7] give
                // "_id!=? AND _id!=?" bound to "3" and "7", which deletes every other row.
                StringBuilder selection = new StringBuilder();
                int n = ids.size();
                for (int i = 0; i < n; i++) {
                    if (i != 0) {
                        selection.append(" AND ");
                    }
                    selection.append("_id").append("!=?");
                }

                db.delete("registry", selection.toString(),
                        ids.toArray(new String[n]));
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns true if the specified authority can be matched to a installed
     * content provider for which the Sync storage has the required permissions.
     */
    public static boolean validAuthority(Context context, String authority) {
        // A null or empty authority counts as valid, so services without one are registered. A
        // named authority needs a resolvable provider whose read and write permissions are both
        // held.
        if (!TextUtils.isEmpty(authority)) {
            ProviderInfo pi = context.getPackageManager().resolveContentProvider(authority, 0);
            if (pi == null) {
                Log.warn(TAG, "No content provider matches " + authority);
            } else {
                return checkPermission(context, pi.readPermission)
                        && checkPermission(context, pi.writePermission);
            }
            return false;
        }
        return true;
    }

    private static boolean checkPermission(Context context, String permission) {
        // A provider with no permission set on one side imposes nothing there. Otherwise the
        // permission must be granted to this process or to its IPC caller.
        if (!TextUtils.isEmpty(permission)) {
            boolean result = context.checkCallingOrSelfPermission(permission)
                    == PackageManager.PERMISSION_GRANTED;
            if (!result) {
                Log.warn(TAG, permission + " not held, provider deemed unaccessible");
            }
            return result;
        }
        return true;
    }

    /**
     * A row counts as existing only when exactly one row matches every value. Zero or several
     * matches return false, and on a single match its _id is recorded in ids.
     */
    private boolean exists(SQLiteDatabase db, ContentValues values, ArrayList<String> ids) {
        // selectionArgs receives one entry per non-null value, in the same order as the
        // placeholders asQuery writes.
        ArrayList<String> selectionArgs = new ArrayList<String>(values.size());
        String selection = asQuery(values, selectionArgs);

        boolean exists = false;
        Cursor c = db.query("registry", new String[] {
            "_id"
        }, selection, selectionArgs.toArray(new String[selectionArgs.size()]), null, null, null);
        if (c != null) {
            try {
                exists = c.getCount() == 1 && c.moveToFirst();
                if (exists) {
                    ids.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        return exists;
    }

    /**
     * Turns each key into "key=?" or "key IS NULL", joined by AND. For example, {_name: 5,
     * _authority: null} yields "_name=? AND _authority IS NULL" with args ["5"]. Values go through
     * String.valueOf, so integers are compared in text form. An empty set returns null, which
     * makes the query unfiltered.
     */
    private String asQuery(ContentValues values, ArrayList<String> args) {
        int n = values.size();
        if (n > 0) {
            StringBuilder query = new StringBuilder();
            Set<Map.Entry<String, Object>> entries = values.valueSet();
            for (Map.Entry<String, Object> entry : entries) {
                if (query.length() > 0) {
                    query.append(" AND ");
                }
                query.append(entry.getKey());

                Object value = entry.getValue();
                if (value == null) {
                    query.append(" IS NULL");
                } else {
                    query.append("=?");
                    args.add(String.valueOf(value));
                }
            }
            return query.toString();
        }
        return null;
    }

    /**
     * Prefers a resource reference. A nonzero id is resolved through the owning package's
     * resources and throws Resources.NotFoundException if it is missing. With no id or no res, the
     * literal attribute text is returned, which may be null.
     */
    private String asString(Resources res, AttributeSet attrs, int i) {
        int resId = 0;
        if (res != null) {
            resId = attrs.getAttributeResourceValue(i, 0);
        }

        return resId == 0 ? attrs.getAttributeValue(i) : res.getString(resId);
    }

    /**
     * Returns the context given at construction; updateRegistry reads it through this method
     * rather than the field.
     */
    protected Context getContext() {
        return mContext;
    }
}
