/*
 * Exposes a sync data-service binder that describes one data type and hands out data sources for
 * it, leaving the type-specific parts to subclasses. A bind with the expected action gets the
 * binder created in onCreate, and each remote call is forwarded to an overridable or abstract
 * method of the outer service. getDataInformation presets defaults, lets fillDataInformation
 * complete them, then validates the result before returning it. Helpers build property and
 * parameter descriptions and resolve the account row behind a content Uri.
 */
package zaldero.rpc;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import sync.service.SyncConstants;
import sync.service.log.Log;
import sync.service.provider.Account;
import sync.service.rpc.ICTType;
import sync.service.rpc.IDataInformation;
import sync.service.rpc.IDataService;
import sync.service.rpc.IDataSource;
import sync.service.rpc.IParameterInformation;
import sync.service.rpc.IPropertyInformation;

public abstract class VDataService extends Service {

    /**
     * getClass() is the runtime class, so log lines carry the concrete subclass name.
     */
    protected final String TAG = getClass().getSimpleName();

    protected IDataService.Stub binder;

    @Override
    public void onCreate() {
        super.onCreate();

        // The binder exists before any client can bind, because onBind only runs after onCreate.
        binder = new IDataServiceImpl();
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        // Any other or missing action returns null, which refuses the bind.
        return action != null && action.equals(SyncConstants.ACTION_IDATASERVICE) ? binder : null;
    }

    /**
     * True for a null or empty array, or as soon as one entry has an empty ctType; the loop stops
     * at the first such entry.
     */
    protected boolean invalid(ICTType[] type) {
        boolean invalid = type == null || type.length == 0;
        if (!invalid) {
            for (int i = 0, n = type.length; !invalid && i < n; ++i) {
                invalid = TextUtils.isEmpty(type[i].ctType);
            }
        }
        return invalid;
    }

    /**
     * Name is required. A call with only a name, such as prop("SUMMARY"), resolves to this
     * overload with an empty enumeration array.
     */
    protected IPropertyInformation prop(String name, String... valueEnumeration) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException();
        }
        IPropertyInformation property = new IPropertyInformation();
        property.name = name;
        property.valueEnumeration = valueEnumeration;
        return property;
    }

    protected IPropertyInformation prop(String name, int maxOccurrences, IParameterInformation... params) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException();
        }
        IPropertyInformation property = new IPropertyInformation();
        property.name = name;
        // Zero or negative leaves maxOccurrences at whatever IPropertyInformation starts with.
        if (maxOccurrences > 0) {
            property.maxOccurrences = maxOccurrences;
        }
        property.propertyParameters = params;
        return property;
    }

    protected IPropertyInformation prop(String name, int maxSize) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException();
        }
        IPropertyInformation property = new IPropertyInformation();
        property.name = name;
        // Only values above 1 are stored, so prop(name, 1) and prop(name, 0) both keep the default
        // maxSize.
        if (maxSize > 1) {
            property.maxSize = maxSize;
        }
        return property;
    }

    /**
     * Unlike prop, no check is made on name here.
     */
    protected IParameterInformation param(String name, String... valueEnumeration) {
        IParameterInformation param = new IParameterInformation();
        param.name = name;
        param.valueEnumeration = valueEnumeration;
        return param;
    }

    /**
     * Joins the non-empty values with commas, skipping null and empty ones: array("a", "", null,
     * "b") gives "a,b", and a null array gives "".
     */
    protected String array(String... values) {
        StringBuilder x = new StringBuilder();
        if (values != null) {
            for (String v : values) {
                if (!TextUtils.isEmpty(v)) {
                    if (x.length() > 0) {
                        x.append(',');
                    }
                    x.append(v);
                }
            }
        }
        return x.toString();
    }

    /**
     * Default returns no settings Intent; subclasses override to offer one for the given Uri.
     */
    protected Intent createSettingsIntent(Uri uri) {
        return null;
    }

    /**
     * Called on every getDataInformation call with the three support flags already false; it must
     * set uri, receivable and transmittable, or the call returns null.
     */
    protected abstract void fillDataInformation(int itemSet, IDataInformation info);

    /**
     * Default ignores information sent back by the client.
     */
    protected void receiveDataInformation(int itemSet, Uri uri, IDataInformation[] info) {
    }

    private static final String[] ACCOUNT_ID_PROJECTION = { "_accountid" };

    /**
     * Looks up the "_accountid" of <code>uri</code> and returns the matching
     * <code>Account.Server</code> Uri.
     *
     * @param uri
     *            the Uri to read the "_accountid" from.
     * @return the matching Uri, or <code>null</code> if none found.
     */
    protected Uri getAccountUri(Uri uri) {
        Uri account = null;
        // Only the first row counts. A null cursor or no rows gives null, and the cursor is closed
        // in every case. For example, an _accountid of 12 yields Account.Server.CONTENT_URI with
        // 12 appended.
        Cursor serverCursor = getContentResolver().query(uri, ACCOUNT_ID_PROJECTION, null, null, null);
        if (serverCursor != null) {
            try {
                if (serverCursor.moveToFirst()) {
                    account = ContentUris.withAppendedId(Account.Server.CONTENT_URI, serverCursor.getLong(0));
                }
            } finally {
                serverCursor.close();
            }
        }
        return account;
    }

    private static final String[] ACCOUNT_NAME_PROJECTION = { "_name", "_serveruri", };

    /**
     * Returns the account name for <code>uri</code>, taken from the column
     * "_name". If that is empty, the value of the column "_serveruri" is
     * returned instead, as a fallback.
     *
     * @param uri
     *            the Uri to read the "_accountid" from.
     * @return an account name, or <code>null</code> if none found.
     */
    protected String getAccountName(Uri uri) {
        String accountName = null;
        ContentResolver resolver = getContentResolver();
        // Two lookups: first the _accountid of uri, then the _name and _serveruri columns of that
        // server row. A missing cursor or row at either step returns null.
        Cursor serverCursor = resolver.query(uri, ACCOUNT_ID_PROJECTION, null, null, null);
        if (serverCursor != null) {
            try {
                if (serverCursor.moveToFirst()) {
                    Uri account = ContentUris.withAppendedId(Account.Server.CONTENT_URI, serverCursor.getLong(0));
                    Cursor accountCursor = resolver.query(account, ACCOUNT_NAME_PROJECTION, null, null, null);
                    if (accountCursor != null) {
                        try {
                            if (accountCursor.moveToFirst()) {
                                accountName = accountCursor.getString(0);
                                // An empty _name falls back to column 1, _serveruri.
                                if (TextUtils.isEmpty(accountName)) {
                                    accountName = accountCursor.getString(1);
                                }
                            }
                        } finally {
                            accountCursor.close();
                        }
                    }
                }
            } finally {
                serverCursor.close();
            }
        }
        return accountName;
    }

    protected abstract IDataSource createDataSource(Uri accountUri, int itemSet, ICTType type);

    public class IDataServiceImpl extends IDataService.Stub {

        @Override
        public IDataSource getDataSourceForCTType(String uri, int itemSet, ICTType type) throws RemoteException {
            // A null uri reaches createDataSource as a null Uri, so implementations must accept
            // that.
            return createDataSource(uri == null ? null : Uri.parse(uri), itemSet, type);
        }

        @Override
        public IDataInformation[] getDataInformation(int itemSet) throws RemoteException {
            IDataInformation[] info = null;
            IDataInformation dataInfo = new IDataInformation();
            dataInfo.supportsLargeObjectTransfers = false;
            dataInfo.supportsHierarchicalSync = false;
            dataInfo.supportsChangeLog = false;
            fillDataInformation(itemSet, dataInfo);

            // Either a one-element array or null comes back; null results whenever the uri is
            // empty or either type array fails invalid(). The error lines below then name the uri
            // and any null or empty array.
            if (!TextUtils.isEmpty(dataInfo.uri) && !invalid(dataInfo.receivable)
                    && !invalid(dataInfo.transmittable)) {
                info = new IDataInformation[] { dataInfo };

            } else {

                Log.warn(TAG, DbgTool.D("Invalid IDataInformation created."));
                if (TextUtils.isEmpty(dataInfo.uri)) {
                    Log.error(TAG, DbgTool.D("IDataInformation#uri MUST not be null or empty"));
                }

                if (dataInfo.receivable == null || dataInfo.receivable.length == 0) {
                    Log.error(TAG, DbgTool.D("IDataInformation#receivable MUST not be null or empty"));
                }

                if (dataInfo.transmittable == null || dataInfo.transmittable.length == 0) {
                    Log.error(TAG, DbgTool.D("IDataInformation#transmittable MUST not be null or empty"));
                }
            }
            return info;
        }

        @Override
        public Intent getSettingsIntent(String uri) throws RemoteException {
            // The string is parsed before the subclass sees it.
            return createSettingsIntent(Uri.parse(uri));
        }

        @Override
        public void setDataInformation(int itemSetSource, Uri account, IDataInformation[] info) throws RemoteException {
            receiveDataInformation(itemSetSource, account, info);
        }

    }
}
