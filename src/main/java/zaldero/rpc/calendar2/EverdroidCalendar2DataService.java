/*
 * Builds the sync data source for a request, pairing it with a calendar handler chosen by the
 * platform API level and the account URI taken from the request URI.
 */
package zaldero.rpc.calendar2;

import android.net.Uri;
import android.os.Build;

import sync.service.rpc.ICTType;
import sync.service.rpc.IDataSource;

/**
 * Implementation of the Calendar2DataService API that has been adapted
 * to work with Everdroid.
 */
public class EverdroidCalendar2DataService extends Calendar2DataService {

    @Override
    protected IDataSource createDataSource(Uri uri, int mode, ICTType cType) {
        CalendarHandler handler;
        // Below API level 14 the older Calendar2Handler is used; 14 and above use
        // CalendarContractHandler.
        if (Build.VERSION.SDK_INT < 14)
            handler = new Calendar2Handler(this);
        else 
            handler = new CalendarContractHandler(this);
        handler.setColor(-7025805);
        return new EverdroidCalendar2DataSource(getApplicationContext(), handler, getAccountUri(uri), cType);
    }
}
