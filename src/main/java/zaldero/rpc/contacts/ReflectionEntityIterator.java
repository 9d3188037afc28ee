/*
 * Wraps a contacts entity query that is reached only through reflection, so callers can step
 * through its results as an REntityIterator. A static initializer looks up
 * `ContentResolver.queryEntities` and the `hasNext`, `next`, `reset` and `close` methods of
 * `android.content.EntityIterator` once, and every instance shares them. The constructor runs the
 * query and keeps the iterator it returns. Later calls forward to that iterator and turn
 * reflective failures into RemoteException. After `close`, the stored iterator is null, and
 * `hasNext`, `next` and `reset` then throw.
 */
package zaldero.rpc.contacts;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import sync.service.log.Log;

@Deprecated
public class ReflectionEntityIterator implements ContactsContractDataSource.REntityIterator {

    private final ReflectionEntity mREntity;

    /**
     * Iterator returned by `queryEntities`. It is set to null by `close`, and the other methods
     * check for null to detect that state.
     */
    private Object mEntityIterator;

    /**
     * Stays null when the lookup fails. Every constructor call then logs an error and throws
     * RemoteException.
     */
    private static Method sQueryEntitiesMethod;

    private static Method sClose;

    private static Method sHasNext;

    private static Method sNext;

    private static Method sReset;

    static {
        try {
            // The signature must match exactly: Uri, selection String, String[] selection
            // arguments, and sort order String.
            sQueryEntitiesMethod = ContentResolver.class.getMethod( "queryEntities", Uri.class, String.class,
                    new String[] {}.getClass(), String.class );
        }
        catch (SecurityException e) {
            Log.error( "SYNCML/CONTACTSCONTRACT",
                    "Error obtaining method \"queryEntities\" from the ContentResolver class", e );
        }
        catch (NoSuchMethodException e) {
            Log.error( "SYNCML/CONTACTSCONTRACT",
                    "Could not obtain method \"queryEntities\" from the ContentResolver class", e );
        }

        try {
            Class<?> cls = Class.forName( "android.content.EntityIterator" );
            sHasNext = cls.getMethod( "hasNext" );
            sNext = cls.getMethod( "next" );
            sReset = cls.getMethod( "reset" );
            sClose = cls.getMethod( "close" );
        }
        catch (ClassNotFoundException e) {
            Log.error( "SYNCML/CONTACTSCONTRACT", "Error obtaining android.content.EntityIterator", e );
        }
        catch (SecurityException e) {
            Log.error( "SYNCML/CONTACTSCONTRACT", "Error fetching methods from android.content.EntityIterator", e );
        }
        catch (NoSuchMethodException e) {
            Log.error( "SYNCML/CONTACTSCONTRACT", "Error fetching methods from android.content.EntityIterator", e );
        }
    }

    /**
     * Passes the arguments unchanged to `queryEntities` as URI, selection, selection arguments and
     * sort order. Each reflective failure is logged and rethrown as RemoteException, so no
     * instance exists without a completed query call.
     */
    public ReflectionEntityIterator(ContentResolver resolver, Uri uri, String clause, String[] params, String order)
            throws RemoteException {
        if (sQueryEntitiesMethod == null) {
            Log.error( "SYNCML/CONTACTSCONTRACT", "Method \"queryEntities\" is not available" );
            throw new RemoteException();
        }
        try {
            mEntityIterator = sQueryEntitiesMethod.invoke( resolver, uri, clause, params, order );
        }
        catch (IllegalArgumentException e) {
            Log.error( "SYNCML/CONTACTSCONTRACT", "Error calling " + sQueryEntitiesMethod, e );
            throw new RemoteException();
        }
        catch (IllegalAccessException e) {
            Log.error( "SYNCML/CONTACTSCONTRACT", "Error calling " + sQueryEntitiesMethod, e );
            throw new RemoteException();
        }
        catch (InvocationTargetException e) {
            Log.error( "SYNCML/CONTACTSCONTRACT", "Error calling " + sQueryEntitiesMethod, e );
            throw new RemoteException();
        }

        // One entity wrapper is created here and reused by every `next` call.
        mREntity = new ReflectionEntity();
    }

    public boolean hasNext() throws RemoteException {
        if (mEntityIterator == null) {
            Log.error( "SYNCML/CONTACTSCONTRACT", "REntityIterator: already closed" );
            throw new RemoteException();
        }
        try {
            // The reflective result is boxed, so it is cast back to Boolean before being returned.
            return (Boolean) sHasNext.invoke( mEntityIterator );
        }
        catch (IllegalArgumentException e) {
            throw new RemoteException();
        }
        catch (IllegalAccessException e) {
            throw new RemoteException();
        }
        catch (InvocationTargetException e) {
            throw new RemoteException();
        }
    }

    /**
     * Returns the same wrapper object on each call, with its entity replaced. A caller that keeps
     * an earlier result will see it change after the following `next`.
     */
    public ContactsContractDataSource.REntity next() throws RemoteException {
        if (mEntityIterator == null) {
            Log.error( "SYNCML/CONTACTSCONTRACT", "REntityIterator: already closed" );
            throw new RemoteException();
        }
        try {
            mREntity.setEntity( sNext.invoke( mEntityIterator ) );
        }
        catch (IllegalArgumentException e) {
            throw new RemoteException();
        }
        catch (IllegalAccessException e) {
            throw new RemoteException();
        }
        catch (InvocationTargetException e) {
            throw new RemoteException();
        }
        return mREntity;
    }

    public void reset() throws RemoteException {
        if (mEntityIterator == null) {
            Log.error( "SYNCML/CONTACTSCONTRACT", "REntityIterator: already closed" );
            throw new RemoteException();
        }
        try {
            sReset.invoke( mEntityIterator );
        }
        catch (IllegalArgumentException e) {
            throw new RemoteException();
        }
        catch (IllegalAccessException e) {
            throw new RemoteException();
        }
        catch (InvocationTargetException e) {
            throw new RemoteException();
        }
    }

    /**
     * Calling this twice is harmless, because the second call finds a null iterator and skips the
     * close. Reflective errors are swallowed, so this method declares no exceptions.
     */
    public void close() {
        try {
            if (mEntityIterator != null) {
                sClose.invoke( mEntityIterator );
            }
            // Marks the instance as closed, so `hasNext`, `next` and `reset` will throw
            // RemoteException from now on.
            mEntityIterator = null;
        }
        catch (IllegalArgumentException e) {
        }
        catch (IllegalAccessException e) {
        }
        catch (InvocationTargetException e) {
        }
    }

}
