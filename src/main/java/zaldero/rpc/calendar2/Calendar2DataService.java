/*
 * Describes the calendar sync source to the sync service. createDataSource builds a
 * Calendar2DataSource for the account, and fillDataInformation advertises what that source
 * handles. The source exchanges only vCalendar 1.0 in both directions and keeps its own change
 * log. It also lists the vCalendar properties and values it understands, including the parameters
 * allowed on ATTENDEE.
 */
package zaldero.rpc.calendar2;

import android.net.Uri;

import java.util.LinkedList;
import java.util.List;

import sync.service.SyncConstants;
import sync.service.rpc.ICTType;
import sync.service.rpc.IContentInformation;
import sync.service.rpc.IDataInformation;
import sync.service.rpc.IDataSource;
import sync.service.rpc.IParameterInformation;
import sync.service.rpc.IPropertyInformation;

import zaldero.rpc.VDataService;

public class Calendar2DataService extends VDataService {
    @Override
    protected IDataSource createDataSource(Uri account, int anchor,
            ICTType ctType) {
        // The account URI is mapped through getAccountUri before the data source receives it.
        return new Calendar2DataSource(getApplicationContext(),
                getAccountUri(account), ctType);
    }

    @Override
    protected void fillDataInformation(int anchor, IDataInformation info) {
        // minimum Android API level
        info.minSdk = 8;
        info.authority = "com.android.calendar";
        info.uri = SyncConstants.URI_CALENDAR;
        info.alertTypes = null;
        info.name = 0;
        info.description = 0;

        // One content type object serves receive, transmit and the single content information
        // entry, so changing it here changes all three.
        ICTType VERSION_1_0 = new ICTType("text/x-vcalendar", "1.0");
        info.receivable = new ICTType[] { VERSION_1_0 };
        info.transmittable = new ICTType[] { VERSION_1_0 };

       info.repeatsModifications = false;
       info.requiresIdentifiers = false;
       // Matches Calendar2DataSource, which tracks changes itself and rejects known(String[]).
       info.supportsChangeLog = true; 
       info.supportsHierarchicalSync = false;
       info.supportsLargeObjectTransfers = false;
        
        IContentInformation contentInfo = new IContentInformation();
        contentInfo.ctType = VERSION_1_0;
        contentInfo.supportsFieldLevelModifications = false;
        List<IPropertyInformation> properties = new LinkedList<IPropertyInformation>();

        // Allowed values for the ATTENDEE parameters; these objects are passed to the ATTENDEE
        // property below.
        IParameterInformation STATUS = param("STATUS", "ACCEPTED", "DECLINED",
                "SENT", "TENTATIVE");
        IParameterInformation ROLE = param("ROLE", "ATTENDEE", "ORGANIZER");
        IParameterInformation EXPECT = param("EXPECT", "REQUEST", "REQUIRE");

        properties
                .add(prop("BEGIN", "VCALENDAR", "VEVENT"));
        properties.add(prop("END", "VCALENDAR", "VEVENT"));
        properties.add(prop("VERSION", "1.0"));
        properties.add(prop("SUMMARY"));
        properties.add(prop("DESCRIPTION"));
        properties.add(prop("DTSTART"));
        properties.add(prop("DTEND"));
        properties.add(prop("CLASS", "PUBLIC", "PRIVATE", "CONFIDENTIAL"));
        properties.add(prop("LOCATION"));
        // These value lists match what VCalendarProducer emits for STATUS, TRANSP and CLASS.
        properties.add(prop("STATUS", "CONFIRMED", "CANCELLED", "TENTATIVE"));
        properties.add(prop("TRANSP", "0", "1"));
        properties.add(prop("ATTENDEE", -1, STATUS, ROLE, EXPECT));
        properties.add(prop("RRULE"));
        properties.add(prop("EXRULE"));
        properties.add(prop("EXDATE"));
        properties.add(prop("AALARM"));
        properties.add(prop("DALARM"));
        properties.add(prop("PALARM"));
        properties.add(prop("TZ"));

        contentInfo.properties = properties
                .toArray(new IPropertyInformation[properties.size()]);
        info.contentInformation = new IContentInformation[] { contentInfo };
    }

}
