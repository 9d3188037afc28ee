/*
 * Implements every callback of OMADSListener and of its parent SyncMLListener with an empty body,
 * so each event is ignored. A subclass overrides only the callbacks it cares about. The shared
 * INSTANCE serves wherever a listener must be given but no events are wanted.
 */
package se.melterel.keso.sync.protocol;

import java.io.IOException;

import se.melterel.keso.sync.ClientSettings;
import se.melterel.keso.sync.StoreSettings;
import se.melterel.keso.sync.SyncException;
import se.melterel.keso.sync.devinf.DevInf;
import se.melterel.keso.sync.representation.DocumentNode;

/**
 * An OMADSListener that does nothing; subclasses override what they need.
 */
public class OMADSListenerAdapter implements OMADSListener {

	/**
	 * Holds no state, so one shared instance can serve any number of sessions.
	 */
	public static final OMADSListenerAdapter INSTANCE = new OMADSListenerAdapter();

	/**
	 * The first five callbacks come from SyncMLListener; those from onItemReceived on are the
	 * store-level ones OMADSListener adds.
	 */
	@Override
	public void onSessionStarted() {
	}

	@Override
	public void onSessionEnded(boolean successful) {
	}

	@Override
	public void onSessionError(SyncException error) {
	}

	@Override
	public void onTransportError(IOException exception, int statusCode) {
	}

	@Override
	public void onInternalError(Throwable throwable) {
	}

	@Override
	public void onItemReceived(int operation, StoreSettings settings) {
	}

	@Override
	public void onItemSent(int operation, StoreSettings settings) {
	}

	@Override
	public void onNumberOfChanges(int numberOfChanges, StoreSettings settings) {
	}

	@Override
	public void onMessage(DocumentNode<?> message) {
	}

	@Override
	public void onStoreSessionStarted(StoreSettings settings) {
	}

	@Override
	public void onStoreSessionEnded(StoreSettings settings) {
	}

	@Override
	public void onStoreError(StoreSettings settings, int code) {
	}

	@Override
	public void onStoreSessionFailed(StoreSettings settings) {
	}

	@Override
	public void onServerDeviceInformation(ClientSettings settings, DevInf devInf) {
	}
}
