package core.net.mobical.xml;

import android.util.Xml;

import core.util.Log;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Builds the XML body of a <i>Put Device</i> request.
 *
 */
public class XMLBuilder {

	private static final String TAG = "XMLBuilder"; 

	/**
	 * Prepares our XML which will be sent as a PUT body.
	 * The live-id and msisdn elements are only added when not empty.
	 * 
	 * @return String XML to send with PUT body
	 */
	public static String generatePutDeviceBody(String userId, String imei,
			String liveId, String msisdn, String swv, String hwv, String fwv,
			String man, String mod, String oem, String userAgent) {
		// If the serializer throws, the exception is only logged and whatever text was already
		// written is returned.
		StringWriter writer = new StringWriter();

		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			serializer.setFeature(
					"http://xmlpull.org/v1/doc/features.html#indent-output",
					true);
			serializer.startTag(null, "user-device");
			// The root element always carries device-type="SYNCML".
			serializer.attribute(null, "device-type", "SYNCML");

			serializer.startTag(null, "user-id");
			serializer.text(userId);
			serializer.endTag(null, "user-id");

			serializer.startTag(null, "device-id");
			// The IMEI is prefixed, e.g. imei "123" gives <device-id>IMEI:123</device-id>.
			serializer.text("IMEI:" + imei);
			serializer.endTag(null, "device-id");
			
			// live-id and msisdn are left out when null or empty. All other elements are always
			// written, in the order below.
			if(liveId != null && !liveId.equals("")) {
				serializer.startTag(null, "live-id");
				serializer.text(liveId);
				serializer.endTag(null, "live-id");
			}
			
			if(msisdn != null && !msisdn.equals("")) {
				serializer.startTag(null, "msisdn");
				serializer.text(msisdn);
				serializer.endTag(null, "msisdn");
			}

			serializer.startTag(null, "swv");
			// The software version is null when the manifest has no versionName.
			serializer.text(swv != null ? swv : "");
			serializer.endTag(null, "swv");

			serializer.startTag(null, "hwv");
			serializer.text(hwv);
			serializer.endTag(null, "hwv");

			serializer.startTag(null, "fwv");
			serializer.text(fwv);
			serializer.endTag(null, "fwv");

			serializer.startTag(null, "man");
			serializer.text(man);
			serializer.endTag(null, "man");

			serializer.startTag(null, "mod");
			serializer.text(mod);
			serializer.endTag(null, "mod");

			serializer.startTag(null, "oem");
			serializer.text(oem);
			serializer.endTag(null, "oem");

			serializer.startTag(null, "user-agent");
			serializer.text(userAgent);
			serializer.endTag(null, "user-agent");

			serializer.endTag(null, "user-device");
			serializer.endDocument();

			// Flushing pushes buffered output into the writer before toString reads it.
			serializer.flush();
		} catch (Exception e) {
			Log.debug(TAG, "Exception when trying to create XML for request body");
		}

		return writer.toString();
	}
}
