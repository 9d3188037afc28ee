package se.melterel.keso.sync.protocol;

import se.melterel.keso.sync.SyncException;
import se.melterel.keso.sync.representation.ParentNode;

/**
 * Builds the credentials a client sends to a server.
 */
public interface Authentication {

	/**
	 * @return the Cred element, or null when there is nothing to send
	 */
	ParentNode serverAuthentication(String credentialType, String credFormat, byte[] credData, byte[] nonce,
			byte[] syncMLExtAuthQueryData) throws SyncException;
}
