/*
 * Holds the common settings of one syncable data set (credentials, name, description, enabled
 * flag, auto-sync mode and two ids) and tracks whether they were modified. Subclasses supply only
 * a priority and a server path segment, and instances are ordered by that priority.
 */
package sync.settings.databases;

public abstract class AbstractEverdroidDatabase implements EverdroidDatabase {
    public static final String TAG = "AbstractEverdroidDatabase";
    protected String mUsername = "";
    protected String mPassword = "";
    protected String mName = "";
    protected String mDescription = "";
    protected boolean mEnabled = false;
    /**
     * Set by setEnabled and setAutoSync and cleared only through setChanged, so code that persists
     * the settings must reset it itself.
     */
    protected boolean mChanged = false;
    protected long mId = 0;
    protected long mMetaId = 0;
    protected int mAutoSync = 0;
    
    public AbstractEverdroidDatabase(String username,
    								 String password,
                                     String name,
                                     String description,
                                     boolean enabled,
                                     boolean changed,
                                     long id,
                                     long metaId,
                                     int autoSync) {
        mUsername = username;
        mPassword = password;
        mName = name;
        mDescription = description;
        mEnabled = enabled;
        mChanged = changed;
        mId = id;
        mMetaId = metaId;
        mAutoSync = autoSync;
    }
    
    @Override
    public boolean changed() {
        return mChanged;
    }

    @Override
    public boolean enabled() {
        return mEnabled;
    }
    
    @Override
    public int getAutoSync() {
        return mAutoSync;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public long getId() {
        return mId;
    }
    
    @Override
    public long getMetaId() {
        return mMetaId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    @Override
    public String getUsername() {
        return mUsername;
    }

    @Override
    public void setAutoSync(int autoSyncMode) {
        mAutoSync = autoSyncMode;
        // The flag is set even when the new mode equals the old one.
        mChanged = true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        mChanged = true;
    }

    @Override
    public int compareTo(Object another) {
        // Sorts by ascending priority: contacts (0) against SMS (3) gives 0 - 3 = -3, so contacts
        // come first. The argument must be an EverdroidDatabase, or the cast throws
        // ClassCastException.
        return getPriority() - ((EverdroidDatabase)another).getPriority();
    }
    
    @Override
    public void setChanged(boolean hasChanged) {
        // The only way to clear the modified flag, for example after the settings are saved.
        mChanged = hasChanged;
    }
    
	@Override
	public abstract String getServerUri();
}
