package sync.settings.databases;

/**
 * One synced data type of an account: its credentials, name and sync settings. Databases sort by
 * {@link #getPriority()}.
 */
public interface EverdroidDatabase extends Comparable<Object> {

    boolean changed();

    boolean enabled();

    int getAutoSync();

    String getDescription();

    long getId();

    long getMetaId();

    String getName();

    String getPassword();

    String getUsername();

    void setAutoSync(int autoSyncMode);

    void setEnabled(boolean enabled);

    void setChanged(boolean hasChanged);

    /**
     * @return the database's name on the server, such as "con"
     */
    String getServerUri();

    /**
     * @return the sort key; lower values come first
     */
    int getPriority();
}
