/*
 * Runs SMSDataService, bound through DataServices, against the SMS content provider. Tests write
 * rows straight through the ContentResolver, export them as items, clear the store, insert the
 * items again and compare the synced columns before and after. One test feeds hand-written
 * vMessage text to show how line breaks at the end of a body are read. Another wraps the source in
 * HashedDataSource to check that commit records a state, so the next export lists only changed,
 * deleted and added ids.
 */
package zaldero.rpc.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static zaldero.rpc.DataServices.added;
import static zaldero.rpc.DataServices.export;
import static zaldero.rpc.DataServices.ids;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.provider.SmsProvider;
import sync.service.SyncConstants;
import sync.service.provider.HashStrategy;
import sync.service.rpc.IDataService;
import sync.service.rpc.IDataSource;
import sync.service.rpc.IItem;
import zaldero.rpc.DataServices;
import zaldero.rpc.hash.HashedDataSource;

/** The SMS job's data source as the app binds it: SMSDataService over content://sms. */
@RunWith(RobolectricTestRunner.class)
public class SmsDataServiceTest {

	/**
	 * _id is left out, so rows inserted again under new ids still compare equal; the query's _id
	 * ordering alone keeps the rows aligned.
	 */
	private static final String[] FIELDS = { "address", "body", "date", "read", "status", "type", "service_center" };

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	private Uri database;
	private IDataService service;
	private IDataSource source;

	@Before
	public void bind() throws Exception {
		SmsProvider.install();
		database = DataServices.database(SyncConstants.URI_SMS, "text/x-vMessage");
		service = DataServices.bind(SMSDataService.class);
		source = DataServices.source(service, database);
	}

	@Test
	public void messagesComeBackAsTheyWentOut() throws Exception {
		// The first body has CRLF, a semicolon and quotes and no service center; the second ends
		// in a newline and has one, so the round trip covers both null and set columns.
		put(9, 1, 1, 64, "+38640111222", "Hi,\r\nsee you at 8; bring \"snacks\"", 1700000000000L, null);
		put(10, 2, 0, 0, "+38641333444", "Sent from here\n", 1700000123000L, "+38641000000");
		List<String> before = rows();
		List<IItem> items = export(source, false);
		assertEquals(2, items.size());

		assertTrue(source.clear());
		assertEquals(0, rows().size());
		for (IItem item : items) {
			assertNotNull(source.insert(added(item)));
		}
		// Holds only if every column in FIELDS survives export and insert, and the items come back
		// in the same _id order.
		assertEquals(before, rows());
	}

	@Test
	public void failedAndPendingMessagesKeepTheirDeliveryState() throws Exception {
		put(1, 2, 0, Telephony.Sms.STATUS_FAILED, "+386401", "failed", 1700000000000L, null);
		put(2, 2, 0, Telephony.Sms.STATUS_PENDING, "+386402", "pending", 1700000001000L, null);
		List<String> before = rows();
		List<IItem> items = export(source, false);
		// Export order follows the rows put above: item 0 is the failed message with _id 1, and
		// item 1 is the pending one.
		assertTrue(new String(items.get(0).data, StandardCharsets.UTF_8).contains("X-DELIVERY:FAILED"));
		assertTrue(new String(items.get(1).data, StandardCharsets.UTF_8).contains("X-DELIVERY:PENDING"));

		assertTrue(source.clear());
		for (IItem item : items) {
			assertNotNull(source.insert(added(item)));
		}
		assertEquals(before, rows());
	}

	@Test
	public void lfOnlyBodiesEndAtTheLineBreakBeforeEnd() throws Exception {
		IItem item = new IItem();
		item.contentType = "text/x-vMessage";
		for (String body : new String[] { "hi\n", "hi\n\n" }) {
			// Line breaks here are bare LF. With body "hi\n\n", only the last break before
			// END:VBODY is taken as the end of the text, so the stored body is "hi\n", as asserted
			// below.
			item.data = ("BEGIN:VMSG\nVERSION:1.1\nX-IRMC-BOX:INBOX\nBEGIN:VENV\nBEGIN:VBODY\n" + body
					+ "END:VBODY\nEND:VENV\nEND:VMSG\n").getBytes(StandardCharsets.UTF_8);
			source.insert(item);
		}
		List<String> bodies = new ArrayList<String>();
		try (Cursor c = resolver.query(Telephony.Sms.CONTENT_URI, new String[] { "body" }, null, null, "_id")) {
			while (c.moveToNext()) {
				bodies.add(c.getString(0));
			}
		}
		assertEquals(Arrays.asList("hi", "hi\n"), bodies);
	}

	@Test
	public void deltaAfterChangeDeleteAndAdd() throws Exception {
		put(8, 1, 1, -1, "+386401", "eight", 1700000000000L, null);
		put(9, 1, 1, -1, "+386402", "nine", 1700000001000L, null);
		put(10, 1, 1, -1, "+386403", "ten", 1700000002000L, null);
		// As Product builds the store: no change log of its own, so hashed, with the session's strategy.
		HashStrategy strategy = new HashStrategy(context);
		IDataSource hashed = new HashedDataSource(database, strategy, service.getDataInformation(12)[0], source);
		// The first export of the hashed source lists all three rows; commit records that state as
		// the base of the next delta.
		assertEquals(3, export(hashed, false).size());
		assertTrue(hashed.commit());

		ContentValues changed = new ContentValues();
		changed.put("body", "eight!");
		resolver.update(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, 8), changed, null, null);
		resolver.delete(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, 9), null, null);
		put(11, 1, 0, -1, "+386404", "eleven", 1700000003000L, null);
		// Measured against the committed state: 8 changed, 9 deleted (reported with a minus sign)
		// and 11 added. A second commit then leaves nothing to report.
		assertEquals(Arrays.asList("8", "-9", "11"), ids(export(hashed, true)));
		assertTrue(hashed.commit());
		assertEquals(0, export(hashed, true).size());
	}

	private void put(long id, int type, int read, int status, String address, String body, long date, String sc) {
		ContentValues values = new ContentValues();
		// An explicit _id fixes the ids that the update, the delete and the expected delta refer
		// to.
		values.put("_id", id);
		values.put("type", type);
		values.put("read", read);
		values.put("status", status);
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		values.put("service_center", sc);
		resolver.insert(Telephony.Sms.CONTENT_URI, values);
	}

	/** The messages' synced fields, one string per row, in _id order. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		try (Cursor c = resolver.query(Telephony.Sms.CONTENT_URI, FIELDS, null, null, "_id")) {
			while (c.moveToNext()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < FIELDS.length; i++) {
					// A null column, such as service_center when put is given null, is appended by
					// StringBuilder as the text "null", so the before and after rows still compare
					// equal.
					sb.append(i == 0 ? "" : "|").append(c.getString(i));
				}
				rows.add(sb.toString());
			}
		}
		return rows;
	}
}
