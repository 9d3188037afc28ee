package sync.service.provider;

import android.content.ContentUris;
import android.net.Uri;

import sync.service.SyncConstants;

/**
 * The contract of {@link AccountProvider}: its authority and, per table, the URIs its UriMatcher
 * accepts and the MIME types getType returns. A "protected/" URI reaches the same rows without
 * the update and delete locks.
 */
public final class Account {

    public static final String AUTHORITY = SyncConstants.ACCOUNT_AUTHORITY;

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private static final String DIR = "vnd.android.cursor.dir/" + SyncConstants.ACCOUNT_VENDOR + ".";

    private static final String ITEM = "vnd.android.cursor.item/" + SyncConstants.ACCOUNT_VENDOR + ".";

    /** The sync accounts (servers), table "server". */
    public static final class Server {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "server");

        public static final Uri PROTECTED_CONTENT_URI = Uri.withAppendedPath(BASE_URI, "protected/server");

        public static final String CONTENT_TYPE = DIR + "server";

        /**
         * The type of one account is the platform account type as well: a sync service started
         * with an account URI passes it on to AccountManager.getAccountsByType.
         */
        public static final String CONTENT_ITEM_TYPE = SyncConstants.ACCOUNT_TYPE;
    }

    /** The databases of the accounts, table "database"; also reachable below server/#. */
    public static final class Database {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "database");

        public static final Uri PROTECTED_CONTENT_URI = Uri.withAppendedPath(BASE_URI, "protected/database");

        /** Also the type of the registry rows. */
        public static final String CONTENT_TYPE = DIR + "database";

        public static final String CONTENT_ITEM_TYPE = ITEM + "database";
    }

    /** The data services found on the device, table "registry". */
    public static final class Registry {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "registry");
    }

    /** The databases joined with their registry rows, view "database_registry". */
    public static final class DatabaseRegistryView {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "database/registry");

        public static final String CONTENT_TYPE = DIR + "database_registry";

        public static final String CONTENT_ITEM_TYPE = ITEM + "database_registry";

        /**
         * The view rows of one account: server/&lt;id&gt;/database/registry, with the id taken
         * from the last path segment of accountUri; its query, such as "?manual=true", is dropped.
         */
        public static Uri getUriForAccount(Uri accountUri) {
            return Uri.withAppendedPath(ContentUris.withAppendedId(Server.CONTENT_URI,
                    ContentUris.parseId(accountUri)), "database/registry");
        }
    }

    /** The suspend and resume log of sent items, table "sr"; also reachable below database/#. */
    public static final class SuspendResume {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "sr");

        public static final String CONTENT_TYPE = DIR + "sr";

        public static final String CONTENT_ITEM_TYPE = ITEM + "sr";
    }
}
