package zaldero.rpc.calendar2;

import java.io.IOException;
import java.util.ArrayList;

import se.melterel.keso.pim.zaldero.VException;

import sync.service.rpc.IItem;

/**
 * Stateless calendar encoder, which encodes calendar data as Zaldero item.
 */
public interface CalendarEncoder {
    /** Encodes the specified content value as a vCalendar item. */
    IItem encode(ArrayList<CalendarHandler.Row> row) throws VException, IOException;

    /** A null encoder (Null Object). */
    CalendarEncoder NO_ENCODER = new CalendarEncoder() {
        // Always throws, so an unsupported type fails at encode time instead of needing a null
        // check.
        @Override
        public IItem encode(ArrayList<CalendarHandler.Row> row) throws VException, IOException {
            throw new VException("Unsupported format");
        }
    };
}
