package se.melterel.keso.sync.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

import se.melterel.keso.codec2.Base64Decoder;
import se.melterel.keso.codec2.Base64Encoder;
import se.melterel.keso.sync.ClientSettings;
import se.melterel.keso.sync.SyncException;
import se.melterel.keso.sync.representation.DocumentNode;
import se.melterel.keso.sync.representation.DocumentUtil;
import se.melterel.keso.sync.representation.DocumentWriter;
import se.melterel.keso.sync.representation.ParentNode;
import se.melterel.keso.sync.wbxml.WBXMLOutputFormat;
import se.melterel.keso.sync.wbxml.WBXMLWriter;
import se.melterel.keso.sync.wbxml.cp.SyncML12Codespace;

/**
 * The client side of a SyncML session: receives the server's commands (as a
 * SyncMLCommandListener) and writes the client's messages. Each message gets its SyncHdr, with
 * credentials while the session starts or a challenge is open, CmdIDs counted from 1, and Final
 * when set; sizes are checked against the maximum message size.
 */
public abstract class SyncMLProtocolBase<T extends SyncMLListener> extends SyncMLCommandListener {

	/**
	 * Bytes that closing a WBXML message adds: Final and the ends of SyncBody and SyncML.
	 */
	private static final int CLOSING_SIZE = 3;

	protected SyncMLSession session;
	protected ClientSettings settings;
	protected final Logger logger;
	protected T listener;
	protected final String verDTD;
	protected final String verProto;
	/**
	 * Set when a message's SyncHdr is written, cleared when the server's is read.
	 */
	protected boolean syncHdrWritten;
	/**
	 * Set when the server's message had Final.
	 */
	protected boolean receivedFinalFlag;

	private final Authentication authentication = new SyncMLAuthentication();
	private OutputStream outputStream;
	private MessageWriter writer;
	private int commandId;
	private boolean finalFlag;

	protected SyncMLProtocolBase(String verDTD, String verProto, Logger logger) {
		this.verDTD = verDTD;
		this.verProto = verProto;
		this.logger = logger;
	}

	public T getListener() {
		return listener;
	}

	public void setListener(T listener) {
		this.listener = listener;
	}

	public SyncMLSession getSession() {
		return session;
	}

	public void setSyncMLSession(SyncMLSession session) {
		this.session = session;
	}

	public ClientSettings getClientSettings() {
		return settings;
	}

	public void setClientSettings(ClientSettings settings) {
		this.settings = settings;
	}

	/**
	 * Sets the stream of the next message; null after a message was sent.
	 */
	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
		writer = null;
	}

	/**
	 * @return the writer of the message on the current output stream
	 */
	public DocumentWriter getWriter() {
		if (writer == null && outputStream != null) {
			writer = new MessageWriter(outputStream);
		}
		return writer;
	}

	/**
	 * @return a new CmdID of the message being written
	 */
	public String getCommandId() {
		return Integer.toString(commandId++);
	}

	/**
	 * @return true when a message of size bytes can still be closed within the maximum size
	 */
	public boolean sizeOk(int size) {
		return size + CLOSING_SIZE <= settings.getMaximumMessageSize();
	}

	/**
	 * @return the bytes left in the message after size bytes
	 */
	public int available(int size) {
		return settings.getMaximumMessageSize() - size - CLOSING_SIZE;
	}

	/**
	 * Sets whether the message being written ends its package.
	 */
	public void finalFlag(boolean value) {
		finalFlag = value;
	}

	/**
	 * @return true when the server's last message ended its package
	 */
	public boolean isFinalSet() {
		return receivedFinalFlag;
	}

	public abstract boolean isSuspendSupported();

	public void suspend() {
	}

	@Override
	public void finalSet() throws CommandException {
		receivedFinalFlag = true;
	}

	/**
	 * Answers a failed command with its status; a failed SyncHdr fails the session.
	 */
	@Override
	public void error(ParentNode node, CommandException e) {
		logger.log(Level.WARNING, "Command " + node.getName() + " failed", e);
		if (!SyncMLCommands.Status.name().equals(node.getName())) {
			session.addStatus(new Status(e.getCode(), session.getServerMsgID(), node, null));
		}
		if (SyncMLCommands.SyncHdr.name().equals(node.getName())) {
			session.setSessionState(SyncMLSession.SessionState.FAILED);
		}
	}

	/**
	 * Keeps a server's challenge (Chal) for the following messages of the session; null forgets it.
	 */
	public void setChallenge(DocumentNode<?> challenge, SyncMLSession session) {
		if (challenge == null) {
			session.setChallenge(null, null);
		} else {
			session.setChallenge(DocumentUtil.findText(challenge, SyncMLAttributes.Type), nonce(challenge));
		}
	}

	/**
	 * Keeps a server's challenge (Chal) in the settings, for the next session; null forgets the nonce.
	 */
	public void setChallenge(DocumentNode<?> challenge, ClientSettings settings) {
		if (challenge == null) {
			settings.setDigestNonce(null);
		} else {
			String type = DocumentUtil.findText(challenge, SyncMLAttributes.Type);
			if (type != null) {
				settings.setAuthenticationType(type);
			}
			settings.setDigestNonce(nonce(challenge));
		}
	}

	private byte[] nonce(DocumentNode<?> challenge) {
		byte[] nonce = DocumentUtil.asBytes(DocumentUtil.getFirstChild(challenge, SyncMLAttributes.NextNonce));
		if (nonce != null && "b64".equals(DocumentUtil.findText(challenge, SyncMLAttributes.Format))) {
			try {
				nonce = Base64Encoder.toByteArray(new Base64Decoder().decodeAsBytes(new String(nonce, "US-ASCII")));
			} catch (IOException e) {
				logger.log(Level.WARNING, "Bad nonce in challenge", e);
				nonce = null;
			}
		}
		return nonce;
	}

	/**
	 * @return the Cred of the next message, or null
	 */
	private ParentNode credentials() throws SyncException {
		String type = session.getChallengeType();
		byte[] nonce = session.getChallengeNonce();
		if (type == null) {
			if (session.getSessionState() != SyncMLSession.SessionState.CLIENT_INIT) {
				return null;
			}
			type = settings.getAuthenticationType();
			nonce = settings.getDigestNonce();
		}
		if (type == null || settings.getUserId() == null) {
			return null;
		}
		try {
			byte[] credentials = (settings.getUserId() + ':' + settings.getPassword()).getBytes("UTF-8");
			return authentication.serverAuthentication(type, "b64", credentials, nonce, null);
		} catch (IOException e) {
			throw new SyncException(SyncException.Error.ClientError, e);
		}
	}

	/**
	 * Writes a SyncML message: SyncHdr and the opened SyncBody with the document start, Final
	 * and the closing tags at its end, after dropping what was not committed.
	 */
	private class MessageWriter extends DocumentWriter {

		MessageWriter(OutputStream out) {
			super(wbxmlWriter(), out);
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			commandId = 1;
			finalFlag = false;
			try {
				ParentNode header = SyncMLUtil.newSyncHdr(verDTD, verProto, session.getSessionId(), session.nextClientMsgId(),
						settings.getServerId(), null, settings.getClientId(), null, credentials(), settings.getMaximumMessageSize());
				open(new ParentNode(SyncMLAttributes.SyncML));
				write(header);
				open(new ParentNode(SyncMLAttributes.SyncBody));
			} catch (SyncException e) {
				throw new SAXException(e);
			}
			commit();
			syncHdrWritten = true;
		}

		@Override
		public void endDocument() throws SAXException {
			reset();
			if (finalFlag) {
				write(new ParentNode(SyncMLAttributes.Final));
			}
			close(new ParentNode(SyncMLAttributes.SyncBody));
			close(new ParentNode(SyncMLAttributes.SyncML));
			super.endDocument();
		}
	}

	private static WBXMLWriter wbxmlWriter() {
		WBXMLOutputFormat format = new WBXMLOutputFormat();
		format.setCodeSpace(new SyncML12Codespace());
		WBXMLWriter writer = new WBXMLWriter();
		writer.setOutputFormat(format);
		return writer;
	}
}
