package se.melterel.keso.sync.protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.melterel.keso.sync.SyncException;
import se.melterel.keso.sync.StoreSettings;
import se.melterel.keso.sync.util.Pair;

/**
 * The state of one SyncML session: its phase, the statuses to send, the store sessions, and the
 * commands sent, marked by (command, MsgID, CmdID) so the server's statuses can be matched to them.
 */
public class SyncMLSession {

	public interface SyncMLSessionFactory {
		SyncMLSession newSession(Logger logger);
	}

	public static final SyncMLSessionFactory FACTORY = new SyncMLSessionFactory() {
		@Override
		public SyncMLSession newSession(Logger logger) {
			return new SyncMLSession();
		}
	};

	public enum SessionState {
		CLIENT_INIT,
		REMOTE_INIT,
		SERVER_INIT,
		CLIENT_MODIFICATIONS,
		SERVER_MODIFICATIONS,
		CLIENT_DATA_UPDATE,
		FINISHED,
		FAILED,
		SUSPENDING_CLIENT_MODIFICATIONS,
		SUSPENDING_SERVER_MODIFICATIONS,
		SUSPENDED;

		/**
		 * @return true in the states in which the server's Sync is taken
		 */
		public boolean isReceiving() {
			return this == SERVER_MODIFICATIONS || this == SUSPENDING_SERVER_MODIFICATIONS;
		}
	}

	/**
	 * A command sent for a store session, and the item it carried.
	 */
	private static class Mark {
		final StoreSession storeSession;
		String itemId;

		Mark(StoreSession storeSession, String itemId) {
			this.storeSession = storeSession;
			this.itemId = itemId;
		}
	}

	private String sessionId = Integer.toString((int) (System.currentTimeMillis() & 0xffff));
	private SyncException.Error error;
	private SessionState sessionState = SessionState.CLIENT_INIT;
	private final LinkedList<Status> statuses = new LinkedList<Status>();
	private final List<StoreSession> storeSessions = new ArrayList<StoreSession>();
	private StoreSession currentStoreSession;
	private final Map<CommandIdentifier, Mark> marks = new HashMap<CommandIdentifier, Mark>();
	private final Map<CommandIdentifier, Pair<String, String>> maps = new HashMap<CommandIdentifier, Pair<String, String>>();
	private int clientMsgId;
	private String serverMsgID;
	private String responseURI;
	private int commandsReceived;
	private boolean syncHdrOk;
	private int authenticationFailures;
	private CommandIdentifier devInfResults;
	private String challengeType;
	private byte[] challengeNonce;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public SyncException.Error getError() {
		return error;
	}

	public void setError(SyncException.Error error) {
		this.error = error;
	}

	public SessionState getSessionState() {
		return sessionState;
	}

	/**
	 * A failed session stays failed.
	 *
	 * @return true when the state changed
	 */
	public boolean setSessionState(SessionState state) {
		if (sessionState == state || sessionState == SessionState.FAILED) {
			return false;
		}
		sessionState = state;
		return true;
	}

	public void addStatus(Status status) {
		statuses.add(status);
	}

	public int getNumberOfStatuses() {
		return statuses.size();
	}

	/**
	 * @return the statuses not sent yet, in order; the caller removes those it sends
	 */
	public List<Status> getStatusQueue() {
		return statuses;
	}

	public StoreSession createStoreSession(StoreSettings settings) {
		StoreSession storeSession = new StoreSession(settings);
		storeSessions.add(storeSession);
		return storeSession;
	}

	public int getNumberOfStoreSessions() {
		return storeSessions.size();
	}

	public List<StoreSession> getStoreSessions() {
		return storeSessions;
	}

	/**
	 * @return the store session of the server and client database URIs, or null
	 */
	public StoreSession getStoreSession(String serverDbURI, String clientDbURI) {
		for (StoreSession storeSession : storeSessions) {
			StoreSettings settings = storeSession.getSettings();
			if (settings.getServerURI().equals(serverDbURI) && settings.getClientURI().equals(clientDbURI)) {
				return storeSession;
			}
		}
		return null;
	}

	/**
	 * @return the store session of the server's Sync being read, or null outside a Sync
	 */
	public StoreSession getCurrentStoreSession() {
		return currentStoreSession;
	}

	public void setCurrentStoreSession(StoreSession storeSession) {
		currentStoreSession = storeSession;
	}

	/**
	 * Marks a command sent for a store session, with the id of the item it carried, if any.
	 */
	public void markStoreSession(SyncMLCommands cmd, String msgId, String cmdId, String itemId, StoreSession storeSession) {
		marks.put(new CommandIdentifier(cmd, msgId, cmdId), new Mark(storeSession, itemId));
	}

	public StoreSession findMarkedStoreSession(SyncMLCommands cmd, String msgRef, String cmdRef) {
		Mark mark = marks.get(new CommandIdentifier(cmd, msgRef, cmdRef));
		return mark == null ? null : mark.storeSession;
	}

	/**
	 * @return the item id of the marked command, which is forgotten; the store session stays marked
	 */
	public String removeMarkedItemId(SyncMLCommands cmd, String msgRef, String cmdRef) {
		Mark mark = marks.get(new CommandIdentifier(cmd, msgRef, cmdRef));
		if (mark == null) {
			return null;
		}
		String itemId = mark.itemId;
		mark.itemId = null;
		return itemId;
	}

	/**
	 * Marks the mapping (client id, server id) sent by a command.
	 */
	public void markMap(String msgId, String cmdId, Pair<String, String> mapping) {
		maps.put(new CommandIdentifier(null, msgId, cmdId), mapping);
	}

	public Pair<String, String> findMarkedMap(String msgRef, String cmdRef) {
		return maps.get(new CommandIdentifier(null, msgRef, cmdRef));
	}

	/**
	 * @return the MsgID of the message being written
	 */
	public String getClientMsgId() {
		return Integer.toString(clientMsgId);
	}

	/**
	 * Starts the next message.
	 */
	String nextClientMsgId() {
		return Integer.toString(++clientMsgId);
	}

	public String getServerMsgID() {
		return serverMsgID;
	}

	public void setServerMsgID(String serverMsgID) {
		this.serverMsgID = serverMsgID;
	}

	public String getResponseURI() {
		return responseURI;
	}

	public void setResponseURI(String responseURI) {
		this.responseURI = responseURI;
	}

	/**
	 * @return the number of commands in the server's message being read, without Status
	 */
	public int getCommandsReceived() {
		return commandsReceived;
	}

	public void setCommandsReceived(int commandsReceived) {
		this.commandsReceived = commandsReceived;
	}

	public boolean isSyncHdrOk() {
		return syncHdrOk;
	}

	public void setSyncHdrOk(boolean syncHdrOk) {
		this.syncHdrOk = syncHdrOk;
	}

	public int getAuthenticationFailures() {
		return authenticationFailures;
	}

	public void setAuthenticationFailures(int authenticationFailures) {
		this.authenticationFailures = authenticationFailures;
	}

	/**
	 * @return the server's Get for our device information, to answer with Results, or null
	 */
	public CommandIdentifier getDevInfResults() {
		return devInfResults;
	}

	public void setDevInfResults(CommandIdentifier devInfResults) {
		this.devInfResults = devInfResults;
	}

	/**
	 * @return the authentication type of the server's challenge in this session, or null
	 */
	public String getChallengeType() {
		return challengeType;
	}

	public byte[] getChallengeNonce() {
		return challengeNonce;
	}

	/**
	 * @param type null to forget the challenge
	 */
	public void setChallenge(String type, byte[] nonce) {
		challengeType = type;
		challengeNonce = nonce;
	}
}
