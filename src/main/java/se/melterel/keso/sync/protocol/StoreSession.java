/*
 * Tracks how far one store pair has got within a session: whether the alert and sync were sent,
 * received and acknowledged, large-object and resume flags, anchor handling, the next anchor, and
 * an item held back for a later message. The flags are independent fields with setters, and the
 * class enforces no order between them, so callers decide which transitions make sense. reset
 * clears everything except the settings, so the same object can be reused when a session starts
 * over.
 */
package se.melterel.keso.sync.protocol;

import se.melterel.keso.sync.StoreSettings;
import se.melterel.keso.sync.store.Item;

/**
 * How the synchronization of one database pair stands in a session.
 */
public class StoreSession {

	/**
	 * The only field reset keeps; toString, and the URI lookup in SyncMLSession.getStoreSession,
	 * read the store URIs through it.
	 */
	private final StoreSettings settings;
	private boolean alertReceived;
	private boolean alertSent;
	private boolean alertSentOk;
	private boolean anchorNoUpdate;
	private boolean anchorStored;
	private boolean receivingLargeObject;
	private boolean sendingLargeObject;
	private boolean resuming;
	private boolean syncReceived;
	private boolean syncSent;
	private boolean syncSentOk;
	private boolean syncStarted;
	/**
	 * Stays set until it is replaced, cleared with null, or reset.
	 */
	private Item cachedItem;
	/**
	 * Null until set, and null again after reset.
	 */
	private String nextAnchor;

	public StoreSession(StoreSettings settings) {
		this.settings = settings;
	}

	public StoreSettings getSettings() {
		return settings;
	}

	/**
	 * Forgets everything, for a session that starts over.
	 */
	public void reset() {
		// Chained assignments clear the flags in groups: alert, anchor, large object and resume,
		// then sync.
		alertReceived = alertSent = alertSentOk = false;
		anchorNoUpdate = anchorStored = false;
		receivingLargeObject = sendingLargeObject = resuming = false;
		syncReceived = syncSent = syncSentOk = syncStarted = false;
		// The held-back item is dropped too, so a restarted session cannot send an item cached by
		// the old one.
		cachedItem = null;
		nextAnchor = null;
	}

	public boolean isAlertReceived() {
		return alertReceived;
	}

	public void setAlertReceived(boolean alertReceived) {
		this.alertReceived = alertReceived;
	}

	public boolean isAlertSent() {
		return alertSent;
	}

	public void setAlertSent(boolean alertSent) {
		this.alertSent = alertSent;
	}

	public boolean isAlertSentOk() {
		return alertSentOk;
	}

	public void setAlertSentOk(boolean alertSentOk) {
		this.alertSentOk = alertSentOk;
	}

	public boolean isAnchorNoUpdate() {
		return anchorNoUpdate;
	}

	public void setAnchorNoUpdate(boolean anchorNoUpdate) {
		this.anchorNoUpdate = anchorNoUpdate;
	}

	public void setAnchorStored(boolean anchorStored) {
		this.anchorStored = anchorStored;
	}

	public boolean isReceivingLargeObject() {
		return receivingLargeObject;
	}

	public void setReceivingLargeObject(boolean receivingLargeObject) {
		this.receivingLargeObject = receivingLargeObject;
	}

	public void setSendingLargeObject(boolean sendingLargeObject) {
		this.sendingLargeObject = sendingLargeObject;
	}

	public boolean isResuming() {
		return resuming;
	}

	public void setResuming(boolean resuming) {
		this.resuming = resuming;
	}

	public boolean isSyncReceived() {
		return syncReceived;
	}

	public void setSyncReceived(boolean syncReceived) {
		this.syncReceived = syncReceived;
	}

	public boolean isSyncSent() {
		return syncSent;
	}

	public void setSyncSent(boolean syncSent) {
		this.syncSent = syncSent;
	}

	public boolean isSyncSentOk() {
		return syncSentOk;
	}

	public void setSyncSentOk(boolean syncSentOk) {
		this.syncSentOk = syncSentOk;
	}

	public boolean isSyncStarted() {
		return syncStarted;
	}

	public void setSyncStarted(boolean syncStarted) {
		this.syncStarted = syncStarted;
	}

	/**
	 * @return an item taken from the store that did not fit the last message
	 */
	public Item getCachedItem() {
		return cachedItem;
	}

	public void setCachedItem(Item cachedItem) {
		this.cachedItem = cachedItem;
	}

	public String getNextAnchor() {
		return nextAnchor;
	}

	public void setNextAnchor(String nextAnchor) {
		this.nextAnchor = nextAnchor;
	}

	@Override
	public String toString() {
		// For client URI "contacts" and server URI "card" this gives "contacts <-> card".
		return settings.getClientURI() + " <-> " + settings.getServerURI();
	}
}
