package se.melterel.keso.sync.protocol;

import se.melterel.keso.sync.ClientSettings;
import se.melterel.keso.sync.StoreSettings;
import se.melterel.keso.sync.devinf.DevInf;
import se.melterel.keso.sync.representation.DocumentNode;

/**
 * Hears how the stores of an OMA DS session go. Operations: 0 Add, 1 Replace, 2 Delete.
 */
public interface OMADSListener extends SyncMLListener {

	void onItemReceived(int operation, StoreSettings settings);

	void onItemSent(int operation, StoreSettings settings);

	void onNumberOfChanges(int numberOfChanges, StoreSettings settings);

	/**
	 * An Item of a server's Alert 100 (display a message).
	 */
	void onMessage(DocumentNode<?> message);

	void onStoreSessionStarted(StoreSettings settings);

	void onStoreSessionEnded(StoreSettings settings);

	void onStoreError(StoreSettings settings, int code);

	void onStoreSessionFailed(StoreSettings settings);

	void onServerDeviceInformation(ClientSettings settings, DevInf devInf);
}
