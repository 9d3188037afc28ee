package zaldero.rpc.calendar2;

import java.io.IOException;
import java.util.ArrayList;

import se.melterel.keso.pim.zaldero.VException;

import sync.service.rpc.IItem;

/**
 * Stateless calendar decoder, which decodes a Zaldero item into calendar rows.
 */
public interface CalendarDecoder {
    /** Decodes the specified item into the rows of one event. */
    ArrayList<CalendarHandler.Row> decode(IItem item) throws VException, IOException;

    /** A null decoder (Null Object). */
    CalendarDecoder NO_DECODER = new CalendarDecoder() {
        // Always throws, so an unsupported type fails at decode time instead of needing a null
        // check.
        @Override
        public ArrayList<CalendarHandler.Row> decode(IItem item) throws VException, IOException {
            throw new VException("Unsupported format");
        }
    };
}
