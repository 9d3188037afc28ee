/*
 * Derives an account name and a composite identifier for a sync database by reading two provider
 * rows. The constructor queries the database URI for its account id and server URI, then reads the
 * linked server row for its URI, user and name. When all required fields are present, the
 * identifier is the database's server URI, the server URI and the user joined by colons, and the
 * account name is the server's name or, if that is empty, the server URI. Any missing row or field
 * leaves both values as empty strings, never null. Both cursors are closed in finally blocks even
 * if a read throws.
 */
package zaldero.rpc.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import sync.service.provider.Account;

public class SemcCalendarIdentifier {

    private static final String[] sAccountProjection = new String[] {
            "_serveruri", "_serveruser", "_name"
    };
    private static final String[] sDatabaseProjection = new String[] {
            "_accountid", "_serveruri"
    };
    private final ContentResolver cr;
    private String accountName;
    private String identifier;

    public SemcCalendarIdentifier(final ContentResolver cr, final Uri databaseUri) {
        this.cr = cr;
        // Empty defaults keep the getters non-null, so callers store an empty string when the
        // lookup fails.
        accountName = "";
        identifier = "";
        create(databaseUri);
    }

    private void create(final Uri databaseUri) {
        if (databaseUri != null) {
            final Cursor cursor = cr.query(databaseUri, sDatabaseProjection, null, null, null);
            if (cursor != null) {
                try {
                    // Both the account id and the server URI must be present; otherwise both
                    // values stay empty.
                    if (cursor.moveToFirst() && !cursor.isNull(0) && !cursor.isNull(1)) {
                        final long serverId = cursor.getLong(0);
                        final String serverMobileUri = cursor.getString(1);
                        if (!TextUtils.isEmpty(serverMobileUri)) {
                            // The account id from the database row selects which server row is
                            // read.
                            final Uri serverUri = ContentUris.withAppendedId(Account.Server.CONTENT_URI, serverId);
                            Cursor serverCursor = null;
                            try {
                                serverCursor = cr.query(serverUri, sAccountProjection, null, null, null);

                                if (serverCursor != null) {
                                    // Only the server URI and user must be non-null; a null name
                                    // falls back to the server URI below.
                                    if (serverCursor.moveToFirst() && !serverCursor.isNull(0)
                                            && !serverCursor.isNull(1)) {
                                        final String serverUriString = serverCursor.getString(0);
                                        String otherinfo = serverCursor.getString(1);
                                        // Read before the URI check; the name is kept only when
                                        // the identifier is built.
                                        final String name = serverCursor.getString(2);

                                        if (!TextUtils.isEmpty(serverUriString)) {
                                            // The user here is never null, so an empty one just
                                            // leaves the identifier ending in a colon, such as
                                            // m:s: for database URI m and server URI s.
                                            if (TextUtils.isEmpty(otherinfo))
                                                otherinfo = "";

                                            accountName = TextUtils.isEmpty(name) ? serverUriString : name;

                                            // With database server URI m, server URI s and user u,
                                            // the identifier is m:s:u.
                                            identifier = new StringBuilder(serverMobileUri).append(':')
                                                    .append(serverUriString).append(':').append(otherinfo).toString();
                                        }
                                    }
                                }
                            } finally {
                                if (serverCursor != null)
                                    serverCursor.close();
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    public String getAccountName() {
        return accountName;
    }

    public String getIdentifier() {
        return identifier;
    }
}
