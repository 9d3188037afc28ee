package zaldero.rpc.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.provider.SmsProvider;
import sync.service.SyncConstants;
import sync.service.rpc.IDataInformation;
import sync.service.rpc.IDataService;
import sync.service.rpc.IDataSource;
import sync.service.rpc.IItem;

/** The SMS job's data source as the app binds it: SMSDataService over content://sms. */
@RunWith(RobolectricTestRunner.class)
public class SmsDataServiceTest {

	private static final String[] FIELDS = { "address", "body", "date", "read", "status", "type", "service_center" };

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	private IDataInformation info;
	private IDataSource source;

	@Before
	public void bind() throws Exception {
		SmsProvider.install();
		SMSDataService service = Robolectric.buildService(SMSDataService.class).create().get();
		IDataService dataService = IDataService.Stub.asInterface(service.onBind(new Intent(SyncConstants.ACTION_IDATASERVICE)));
		info = dataService.getDataInformation(12)[0];
		source = dataService.getDataSourceForCTType("content://unused/1", 12, info.transmittable[0]);
	}

	@Test
	public void messagesComeBackAsTheyWentOut() throws Exception {
		put(9, 1, 1, 64, "+38640111222", "Hi,\r\nsee you at 8; bring \"snacks\"", 1700000000000L, null);
		put(10, 2, 0, 0, "+38641333444", "Sent from here\n", 1700000123000L, "+38641000000");
		List<String> before = rows();
		List<IItem> items = export(source, false);
		assertEquals(2, items.size());

		assertTrue(source.clear());
		assertEquals(0, rows().size());
		for (IItem item : items) {
			assertNotNull(source.insert(serverItem(item.data)));
		}
		assertEquals(before, rows());
	}

	@Test
	public void lfOnlyBodiesEndAtTheLineBreakBeforeEnd() throws Exception {
		for (String body : new String[] { "hi\n", "hi\n\n" }) {
			source.insert(serverItem(("BEGIN:VMSG\nVERSION:1.1\nX-IRMC-BOX:INBOX\nBEGIN:VENV\nBEGIN:VBODY\n" + body
					+ "END:VBODY\nEND:VENV\nEND:VMSG\n").getBytes(StandardCharsets.UTF_8)));
		}
		List<String> bodies = new ArrayList<String>();
		try (Cursor c = resolver.query(Telephony.Sms.CONTENT_URI, new String[] { "body" }, null, null, "_id")) {
			while (c.moveToNext()) {
				bodies.add(c.getString(0));
			}
		}
		assertEquals(Arrays.asList("hi", "hi\n"), bodies);
	}

	static void put(ContentResolver resolver, long id, int type, int read, int status, String address, String body,
			long date, String serviceCenter) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("type", type);
		values.put("read", read);
		values.put("status", status);
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		values.put("service_center", serviceCenter);
		resolver.insert(Telephony.Sms.CONTENT_URI, values);
	}

	private void put(long id, int type, int read, int status, String address, String body, long date, String sc) {
		put(resolver, id, type, read, status, address, body, date, sc);
	}

	/** The messages' synced fields, one string per row, in _id order. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		try (Cursor c = resolver.query(Telephony.Sms.CONTENT_URI, FIELDS, null, null, "_id")) {
			while (c.moveToNext()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < FIELDS.length; i++) {
					sb.append(i == 0 ? "" : "|").append(c.getString(i));
				}
				rows.add(sb.toString());
			}
		}
		return rows;
	}

	static List<IItem> export(IDataSource source, boolean delta) throws Exception {
		List<IItem> items = new ArrayList<IItem>();
		for (IItem item = source.first(null, -1, delta); item != null; item = source.next(null, -1)) {
			items.add(item);
		}
		return items;
	}

	/** An item as the server sends an addition: content and type, no local id. */
	private IItem serverItem(byte[] data) {
		IItem item = new IItem();
		item.contentType = info.transmittable[0].ctType;
		item.data = data;
		item.first = true;
		return item;
	}
}
