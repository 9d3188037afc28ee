/*
 * Holds the fixed property lines of a vMessage 1.1 as shared VNode constants. These cover the
 * message, envelope and body markers, the markers and version of an embedded vCard 2.1, and the
 * folder, status and delivery values a writer picks among. Each constant is one name/value pair
 * built by node.
 */
package zaldero.rpc.sms;

import se.melterel.keso.pim.zaldero.VNode;
import se.melterel.keso.pim.zaldero.VValue;

/**
 * The fixed lines of a vMessage 1.1. Values are those SMSDataService announces.
 */
final class VMessage {

	/**
	 * Only constants live here, so no instance is ever made.
	 */
	private VMessage() {
	}

	static final VNode BEGIN_VMSG = node("BEGIN", "VMSG");
	static final VNode END_VMSG = node("END", "VMSG");
	static final VNode VERSION_11 = node("VERSION", "1.1");
	static final VNode BEGIN_VENV = node("BEGIN", "VENV");
	static final VNode END_VENV = node("END", "VENV");
	static final VNode BEGIN_VBODY = node("BEGIN", "VBODY");
	static final VNode END_VBODY = node("END", "VBODY");
	static final VNode BEGIN_VCARD = node("BEGIN", "VCARD");
	static final VNode END_VCARD = node("END", "VCARD");
	static final VNode VERSION_21 = node("VERSION", "2.1");
	static final VNode N_EMPTY = node("N", "");

	/**
	 * Folder values; the sent folder's value is SENT, although its constant is named SENTBOX.
	 */
	static final VNode X_IRMC_BOX_INBOX = node("X-IRMC-BOX", "INBOX");
	static final VNode X_IRMC_BOX_SENTBOX = node("X-IRMC-BOX", "SENT");
	static final VNode X_IRMC_BOX_DRAFT = node("X-IRMC-BOX", "DRAFT");
	static final VNode X_IRMC_BOX_OUTBOX = node("X-IRMC-BOX", "OUTBOX");
	static final VNode X_IRMC_BOX_FAILED = node("X-IRMC-BOX", "FAILED");

	/**
	 * X_STATUS_FAILED below is the same instance as X_STATUS_UNSENT, so the two compare equal even
	 * by identity.
	 */
	static final VNode X_STATUS_UNREAD = node("X-IRMC-STATUS", "UNREAD");
	static final VNode X_STATUS_READ = node("X-IRMC-STATUS", "READ");
	static final VNode X_STATUS_SENT = node("X-IRMC-STATUS", "SENT");
	static final VNode X_STATUS_UNSENT = node("X-IRMC-STATUS", "UNSENT");
	// X-IRMC-STATUS has no failed state; a failed message was not sent.
	static final VNode X_STATUS_FAILED = X_STATUS_UNSENT;

	static final VNode X_DELIVERY_COMPLETE = node("X-DELIVERY", "COMPLETE");
	static final VNode X_DELIVERY_PENDING = node("X-DELIVERY", "PENDING");
	static final VNode X_DELIVERY_FAILED = node("X-DELIVERY", "FAILED");
	static final VNode X_DELIVERY_NONE = node("X-DELIVERY", "NONE");

	/**
	 * Wraps a plain string value in a VValue to form one property line.
	 */
	private static VNode node(String name, String value) {
		return new VNode(name, new VValue(value));
	}
}
