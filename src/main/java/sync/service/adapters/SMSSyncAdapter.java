package sync.service.adapters;

import android.accounts.Account;
import android.content.Context;
import android.provider.Telephony;

import sync.service.BasicOMADSListener;
import sync.service.BasicSyncManager;
import sync.service.BasicSyncOperation;
import sync.service.rpc.ICTType;

import zaldero.rpc.DataSource;
import zaldero.rpc.sms.SMSDataSource;

/**
 * A minimal sync adapter for SMSes.
 *
 * @param <ListenerType> Type of OMA DS listener
 * @param <OpType>       Type of sync operation
 * @param <ManagerType>  Type of sync manager
 * @see DataSourceSyncAdapter
 */
public class SMSSyncAdapter<ListenerType extends BasicOMADSListener,
        OpType extends BasicSyncOperation<ListenerType>,
        ManagerType extends BasicSyncManager<ListenerType, OpType>>
        extends DataSourceSyncAdapter<ListenerType, OpType, ManagerType> {

    /**
     * Every instance reports this vMessage 1.1 content type, whatever account or folder is being
     * synced.
     */
    private final ICTType CTTYPE = new ICTType("text/x-vMessage", "1.1");

    /**
     * Constructor
     *
     * @param context The application context
     * @param manager Manager to be used
     */
    public SMSSyncAdapter(Context context, ManagerType manager) {
        // The base adapter is built with the authority of the SMS provider's content URI.
        super(context, manager, Telephony.Sms.CONTENT_URI.getAuthority());
    }

    @Override
    protected DataSource getDataSource(Account account, ICTType type, long folderId) {
        // The account and folder id are ignored. Each call builds a new data source over the same
        // context and requested type.
        return new SMSDataSource(getContext(), type);
    }

    @Override
    protected ICTType getICTType() {
        return CTTYPE;
    }

}
