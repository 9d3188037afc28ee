/*
 * Exposes one account's calendar to the sync service over Binder. It resolves the account from its
 * URI, finds or creates its calendar, and routes reads and writes through a CalendarHandler, whose
 * encoders and decoders turn rows into vCalendar items and back. A session must call anchor()
 * first, which stamps the current UTC time. first() then opens a full or delta iterator from that
 * anchor, next() encodes one entity per call until it returns null, and commit() hands the same
 * anchor to the handler. The row iterator is the state shared between first, next and destroy, and
 * a new first() closes any earlier one.
 */
package zaldero.rpc.calendar2;

import static zaldero.rpc.DbgTool.D;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import se.melterel.keso.pim.zaldero.VException;

import sync.service.SyncConstants;
import sync.service.log.Log;
import sync.service.rpc.ICTType;
import sync.service.rpc.IDataSource;
import sync.service.rpc.IItem;

public class Calendar2DataSource extends IDataSource.Stub {
    private static final String TAG = "SYNCML/CALENDAR";
    private final Context mContext;
    private final Uri mAccountUri;
    private final Account mAccount;
    private final ICTType mCTType;
    private final CalendarHandler mHandler;
    private final Uri mCalendarUri;
    private final TimeZone mCalendarTimeZone;
    private CalendarHandler.EntityIterator mRowIterator;
    /**
     * SimpleDateFormat is not thread-safe, hence the synchronized block in anchor(); it formats an
     * instant in UTC with a literal trailing Z.
     */
    private static final SimpleDateFormat ANCHOR_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    static {
        ANCHOR_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    /**
     * Set by anchor(); first() and commit() refuse to run while it is null.
     */
    private String mAnchor;

    public Calendar2DataSource(final Context context,
                               final Uri accountUri,
                               final ICTType ctType
                               ) {
        // Passing a null handler makes the other constructor choose one by platform level.
        this(context, null, accountUri, ctType);
    }
    
    public Calendar2DataSource(final Context context,
            final CalendarHandler handler,
            final Uri accountUri,
            final ICTType ctType
            ) {
        super();
        if(context == null
                || accountUri == null
                || ctType == null ) {
            throw new NullPointerException();
        }
        CalendarHandler h;
        if(handler == null) {
            h = getDefaultCalendarHandler(context);
        } else {
            h = handler;
        }
        mContext = context;
        mHandler = h;
        mAccountUri = accountUri;
        mCTType = ctType;

        // Construction fails unless an account of the sync account type carries a matching
        // _accountid.
        Account account = mAccount = getAccount(accountUri);
        if (account == null) {
            Log.warn(TAG, D("No Account matching " + accountUri));
            throw new IllegalArgumentException(accountUri.toString());
        }
        Log.debug(TAG, D("Calendar data source for mAccount="+ account
                + " created"));

        mHandler.setAccount(account);

        // Reuses the account's calendar or creates one; if creation also fails, construction is
        // aborted.
        Uri calendarUri = mHandler.getCalendar(account);
        if (calendarUri == null) {
            calendarUri = mHandler.createCalendar(account);
            if (calendarUri == null) {
                Log.warn(TAG, D("No Calendars row matching mAccount=" + account));
                throw new NullPointerException();
            }

        }
        
        // Runs only once the account is set on the handler and the calendar is known to exist.
        mHandler.prepare(account);
        
        Log.debug(TAG, D("Calendar uri = " + calendarUri));

        mCalendarUri = calendarUri;
        // Read once, and every encoder and decoder this source creates receives this zone.
        mCalendarTimeZone = mHandler.getCalendarTimeZone(mCalendarUri);
    }

    private CalendarHandler getDefaultCalendarHandler(Context mContext) {
        // Below API level 14 the older handler is used; from Ice Cream Sandwich on, the
        // CalendarContract-based one is used.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new Calendar2Handler(mContext);
        }
        return new CalendarContractHandler(mContext);
    }

    /**
     * Returns and remembers the current time as the anchor that later delta queries and commit()
     * use.
     */
    public String anchor(final String anchor) throws RemoteException {
        synchronized (ANCHOR_FORMAT) {
            return mAnchor = ANCHOR_FORMAT.format(new Date(System.currentTimeMillis()));
        }
    }

    public boolean clear() throws RemoteException {
        mHandler.delete(getAccount());
        return true;
    }
    public boolean commit() throws RemoteException {
        if(mAnchor == null) {
            throw new RemoteException();
        }
        return mHandler.commit(getAccount(), getCalendarUri(), mAnchor);
    }
    public boolean delete(final String id) throws RemoteException {
        Log.debug(TAG, D("Deleting " + id
                + " from " + getCalendarUri()));
        // A null id and a delete that touches no rows both report false.
        return !(id == null
                || mHandler.delete(id,getAccount()) <= 0);
    }

    public void destroy() throws RemoteException {
        destroyIterator();
    }
    
    
    public IItem first(final ICTType ctType, final int encoding,
            final boolean delta) throws RemoteException {
        // Closes any earlier iterator before opening a new one, so its cursor is not left open.
        destroyIterator();
        if(mAnchor == null) {
            Log.warn(TAG, "Call #anchor(String) before calling #first(ICTType, int, boolean)");
            throw new RemoteException();
        }
        if(delta) {
            mRowIterator = mHandler.delta(getAccount(), getCalendarUri(), mAnchor);
        }else {
            mRowIterator = mHandler.all(getAccount(), getCalendarUri(), mAnchor);
        }
        // first() returns the first item itself, so callers continue with next() from the second
        // one.
        return next(ctType, encoding);
    }

    public IItem next(final ICTType ctType, final int encoding)
        throws RemoteException {
        if(mRowIterator == null) throw new RemoteException();

        // A null or empty requested content type falls back to the source's own type.
        CalendarEncoder encoder = encoder(mimeType(ctType));

        try {
            // A null return tells the caller that the iteration has ended.
            return mRowIterator.hasNext()
                    ? encoder.encode(mRowIterator.next())
                    : null;
        } catch (VException e) {
            Log.warn(TAG, "Error encoding entity", e);
            throw new RemoteException();
        } catch (IOException e) {
            Log.warn(TAG, "Error encoding entity", e);
            throw new RemoteException();
        } catch (RuntimeException e) {
            Log.warn(TAG, "Error encoding entity", e);
            throw e;
        }
    }

    public IItem get(final String id) throws RemoteException {
        Log.debug(TAG, D("Retrieving event (id=" + id + ") belonging to "
                + getCalendarUri()));
        
        try {
            // Unlike next(), this always encodes with the source's own content type.
            return encoder(mCTType.ctType).encode(mHandler.get(id, getAccount()));
        } catch (VException e) {
            throw new RemoteException();
        } catch (IOException e) {
            throw new RemoteException();
        }
    }

    public String insert(final IItem item) throws RemoteException {
        Log.debug(TAG, D("Creating event (type=" + item.contentType
                + ") belonging to " + getCalendarUri()));

        String ctType = item.contentType;
        // Items without a content type are decoded as the source's own type.
        ctType = TextUtils.isEmpty(ctType) ? mCTType.ctType : ctType;

        try {
            Long id = mHandler.insert(decoder(ctType).decode(item),getAccount(), getCalendarUri());
            // A null id from the handler becomes a null result rather than the string "null".
            return id == null ? null : String.valueOf(id);
        } catch (VException e) {
            throw new RemoteException();
        } catch (IOException e) {
            throw new RemoteException();
        }
    }

    public boolean update(final IItem item) throws RemoteException {
        Log.debug(TAG, D("Updating event (id=" + item.id
                + ", type=" + item.contentType + ") belonging to "
                + getCalendarUri()));
        
        String ctType = item.contentType;
        ctType = TextUtils.isEmpty(ctType) ? this.mCTType.ctType : ctType;

        try {
            return mHandler.update(item.id,
                    decoder(ctType).decode(item),getAccount(),getCalendarUri());
        } catch (VException e) {
            throw new RemoteException();
        } catch (IOException e) {
            throw new RemoteException();
        }
    }

    /**
     * Moving items is not supported, so this always reports false.
     */
    public boolean move(String arg0, String arg1) throws RemoteException {
        return false;
    }
    
    public void known(String[] ids) throws RemoteException {
        Log.warn(TAG, D("#known(String[]) must not be called by the client, " +
                "this data source supplies its own change log"));
        throw new RemoteException();
    }

    public final Account getAccount() {
        return mAccount;
    }

    public final Uri getAccountUri() {
        return mAccountUri;
    }

    public final Uri getCalendarUri() {
        return mCalendarUri;
    }

    public final TimeZone getCalendarTimeZone() {
        return mCalendarTimeZone;
    }

    public final Context getContext() {
        return mContext;
    }

    /**
     * Clears the field after closing, so a second call does nothing.
     */
    protected void destroyIterator() {
        if (mRowIterator != null) {
            mRowIterator.close();
            mRowIterator = null;
        }
    }

    protected String mimeType(ICTType ctType) {
        String t = ctType == null ? null : ctType.ctType;
        
        if(TextUtils.isEmpty(t)) {
            t = mCTType.ctType;
        }
        
        return t;
    }

    protected CalendarDecoder decoder(String ctType) {
        return mHandler.getDecoder(ctType, mCalendarTimeZone);
    }

    protected CalendarEncoder encoder(String mimeType) {
        return mHandler.getEncoder(mimeType, mCalendarTimeZone);
    }
    
    protected final Account getAccount(Uri uri) {
        Account account = null;
        if (uri != null) {
            // Matches on the numeric id at the end of the URI; for example a URI ending in /42 is
            // matched against an _accountid of "42".
            String id = String.valueOf(ContentUris.parseId(uri));
            // Drops the Binder caller's identity so AccountManager is queried as this process; the
            // finally block restores it even if the lookup throws.
            long cid = Binder.clearCallingIdentity();
            try {
                
                AccountManager am = AccountManager.get(mContext);
                Account[] accounts = am
                        .getAccountsByType(SyncConstants.ACCOUNT_TYPE);
                // Stops at the first match; a SecurityException for one account is logged and the
                // search moves on to the next account.
                for (int i = 0; account == null
                        && i < accounts.length; i++) {
                    try {
                        if (id.equals(am.getUserData(accounts[i],
                                "_accountid"))) {
                            account = accounts[i];
                        }
                    } catch (SecurityException ex) {
                        Log.warn(TAG, D("Error fetching user data, account="
                                + accounts[i] + ", cid=" + cid + ", uid="
                                + Process.myUid()), ex);
                    }
                }
            } finally {
                Binder.restoreCallingIdentity(cid);
            }
        }
        return account;
    }
}
