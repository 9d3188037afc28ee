/*
 * Calendar data source whose only change to its base class is encoder selection, where the encoder
 * follows the same API level 14 split as the handler chosen by the service.
 */
package zaldero.rpc.calendar2;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import sync.service.rpc.ICTType;

public class EverdroidCalendar2DataSource extends Calendar2DataSource {
    public EverdroidCalendar2DataSource(Context context, CalendarHandler handler,
            Uri accountUri, ICTType containerType) {
        super(context, handler, accountUri, containerType);
    }

    /**
     * Returns an encoder matching the platform's calendar provider,
     * with all-day events encoded as local time.
     */
    @Override
    protected CalendarEncoder encoder(String type) {
        AbstractCalendarEncoder encoder;
        // Each branch builds its encoder with the calendar's time zone and calls
        // setAllDayAsLocal(true) through a cast to the class it just created, so the cast cannot
        // fail.
        if (Build.VERSION.SDK_INT < 14) {
            encoder = new VCalendar2Encoder(getCalendarTimeZone());
            ((VCalendar2Encoder)encoder).setAllDayAsLocal(true);

        } else {
            encoder = new VCalendarContractEncoder(getCalendarTimeZone());
            ((VCalendarContractEncoder)encoder).setAllDayAsLocal(true);
        }
        return encoder;
    }
}
