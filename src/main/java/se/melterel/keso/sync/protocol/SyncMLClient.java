/*
 * Runs SyncML synchronization sessions over a Transport, one at a time per client, driving a
 * protocol object and a state object through repeated request/response exchanges.
 * synchronize(ClientSettings) takes the lock and creates a session from the factory. It hands the
 * session and the settings to the protocol, then executes one SyncMLRequest. Each response is
 * parsed with the protocol as document listener, and the state decides whether the same request
 * object is executed again. suspend and suspendAsync let another thread stop a running session,
 * and suspend uses the lock and condition to wait until synchronize has released it.
 */
package se.melterel.keso.sync.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

import se.melterel.keso.sync.ClientSettings;
import se.melterel.keso.sync.SyncException;
import se.melterel.keso.sync.representation.DocumentReader;
import se.melterel.keso.sync.representation.DocumentWriter;
import se.melterel.keso.sync.transport.HttpTransport;
import se.melterel.keso.sync.transport.Request;
import se.melterel.keso.sync.transport.RequestBase;
import se.melterel.keso.sync.transport.Response;
import se.melterel.keso.sync.transport.Transport;
import se.melterel.keso.sync.transport.TransportException;

public class SyncMLClient 
{
	private final Logger mLogger;
	private final Transport mTransport;
	/**
	 * Pairs the protocol with the state whose callbacks, after each write and each read, decide
	 * whether the session continues.
	 */
	private ProtoState<?> mProtocolState;
	private SyncMLSession.SyncMLSessionFactory mSessionFactory;
	/**
	 * Held for the whole of synchronize(ClientSettings); suspend waits on mCondition, which
	 * synchronize signals just before it releases the lock.
	 */
	private final ReentrantLock mLock;
	private final Condition mCondition;
	/**
	 * Set while synchronize(ClientSettings) holds the lock; suspend waits on the condition only
	 * when this is true.
	 */
	private boolean mSynchronizing;
		
	protected static final String MIME_TYPE = "application/vnd.syncml+wbxml";
	
	/**
	 * Binds a protocol and a state to the same listener type, so the state's callbacks receive a
	 * matching protocol together with its current session.
	 */
	protected static class ProtoState<T extends SyncMLListener>
	{
		public final SyncMLState<T> state;
		public final SyncMLProtocolBase<T> protocol;
		
		public ProtoState(SyncMLProtocolBase<T> protocol, SyncMLState<T> state)
		{
			this.protocol = protocol;
			this.state = state;
		}
		
		boolean onRequestWritten(Logger log) throws SyncException
		{
			return state.onRequestWritten(protocol, protocol.getSession(), log);
		}
		
		boolean onResponseRead(Logger log) throws SyncException
		{
			return state.onResponseRead(protocol, protocol.getSession(), log);
		}
	}
	
	/**
	 * create client with default protocol/state
	 */
	public SyncMLClient(Logger log)
	{
		// Uses OMADS12Protocol with OMADSState.INSTANCE over an HttpTransport, all sharing the
		// given logger.
		this(new OMADS12Protocol(log), OMADSState.INSTANCE, new HttpTransport(log), log);
	}
	
	public <ListenerType extends SyncMLListener>SyncMLClient(SyncMLProtocolBase<ListenerType> protocol, SyncMLState<ListenerType> state, Transport transport, Logger log)
	{
		// All four arguments are required. The session factory starts as SyncMLSession.FACTORY and
		// can be replaced before synchronizing.
		if (protocol==null||state==null||transport==null||log==null)
			throw new IllegalArgumentException();
		
		mProtocolState = new ProtoState<ListenerType>(protocol, state);
		mTransport = transport;		
		mLogger = log;
		mSessionFactory = SyncMLSession.FACTORY;
		mLock = new ReentrantLock();
		mCondition = mLock.newCondition();
		mSynchronizing = false;
	}
	
	protected Logger getLogger()
	{
		return mLogger;
	}
	
	public void setSyncMLSessionFactory(SyncMLSession.SyncMLSessionFactory factory)
	{
		if (factory==null)
			throw new NullPointerException();
		// Takes effect on the next synchronize call, since the session is created there.
		mSessionFactory = factory;
	}
	
	/**
	 * suspends an ongoing synchronization. This method does not throw IllegalStateException
	 * if no sync session is running; it returns immediately in this case.
	 * 
	 * @throws TimeoutException 
	 * @throws InterruptedException 
	 */
	public void suspend(long timeoutMillisecs) throws TimeoutException, InterruptedException
	{
		// suspendAsync takes no lock, so a running session is asked to stop before waiting for mLock.
		if (mLock.isLocked())
			suspendAsync();
		// A negative timeout waits without limit. Otherwise the same timeout applies separately to
		// taking the lock and to waiting on the condition, so 1000 ms can mean up to about 2000 ms
		// in total.
		if (timeoutMillisecs<0)
			mLock.lockInterruptibly();
		else if (!mLock.tryLock(timeoutMillisecs, TimeUnit.MILLISECONDS))
			throw new TimeoutException();
		try{
			// await releases the lock, so the thread running synchronize can finish and call
			// signalAll.
			if (mSynchronizing)
			{
				suspendAsync();
				if (timeoutMillisecs<0)
					mCondition.await();
				else if (!mCondition.await(timeoutMillisecs, TimeUnit.MILLISECONDS))
					throw new TimeoutException();
			}
		}finally{
			mLock.unlock();
		}
	}
	
	/**
	 * suspends an ongoing synchronization and immediately or asynchronously returns. The method actually invoked
	 * on successful suspendal will be {@link SyncMLListener#onSessionEnded(boolean)}.
	 */
	public void suspendAsync()
	{
		// With no session there is nothing to stop. Protocols that support suspend are asked to
		// suspend; otherwise the session is marked FAILED with error Aborted, and a session that
		// is not FINISHED makes synchronize throw once its loop ends.
		SyncMLSession s = mProtocolState.protocol.getSession();
		if (s!=null)
		{
			if (mProtocolState.protocol.isSuspendSupported())
			{
				mProtocolState.protocol.suspend();
			}
			else
			{
				s.setError(SyncException.Error.Aborted);
				s.setSessionState(SyncMLSession.SessionState.FAILED);
			}
		}
	}
	
	protected void suspendIfInterrupted()
	{
		// Thread.interrupted clears the interrupt flag, so each interrupt causes one suspend
		// request and is not seen again by later checks.
		if (Thread.interrupted())
		{
			mLogger.info("Interrupted, suspending/aborting synchronization session");
			suspendAsync();
		}
	}

	public void synchronize(ClientSettings cs) throws IOException, SyncException 
	{
		try {
			// An interrupt while waiting for the lock aborts this call. The listener gets
			// onSessionError and the Aborted exception is thrown, without onSessionStarted or
			// onSessionEnded.
			mLock.lockInterruptibly();
		} catch (InterruptedException e) {
			if (mProtocolState.protocol.session != null)
				mProtocolState.protocol.session.setError(SyncException.Error.Aborted);
			SyncException ex = new SyncException(SyncException.Error.Aborted);
			mProtocolState.protocol.getListener().onSessionError(ex);
			throw ex;
		}
		mSynchronizing = true;
		boolean finishNormally = false;
		try {
			// The transport first targets the server id; a RespURI from the server re-points it
			// later.
			mTransport.initialize(cs.getServerId());
			SyncMLSession session = mSessionFactory.newSession(mLogger);
			if (session == null)
				throw new SyncException(SyncException.Error.Unspecified, "Failed to get session from factory");
			
			String sessionId = cs.getSessionId();
			// Only a non-null id from the settings overrides the id of the new session.
			if (sessionId != null)
				session.setSessionId(sessionId);
			
			mProtocolState.protocol.setSyncMLSession(session);
			mProtocolState.protocol.setClientSettings(cs);
			
			// Checked before the first request, so an interrupt that arrived during setup suspends
			// the session before anything is sent.
			suspendIfInterrupted();
			
			// One request object serves every exchange, because its writeTo starts a fresh
			// document from the protocol each time it is called.
			final SyncMLRequest req = new SyncMLRequest(MIME_TYPE);
			try{
				mProtocolState.protocol.getListener().onSessionStarted();
				Response resp = mTransport.execute(req);
				
				/* Process response */
				synchronize(resp, req);
				
				// at this point session is either finished or has failed
				finishNormally = true;
				synchronized (mProtocolState.protocol.getSession()) 
				{
					// Read under the session's monitor, the same one held while responses are
					// parsed.
					finishNormally = mProtocolState.protocol.getSession().getSessionState() == SyncMLSession.SessionState.FINISHED;
				}
			}catch(SyncException e){
				mLogger.log(Level.WARNING ,"Exception caught", e);
				// The session records the error, and the listener receives a new exception that
				// carries only that error code.
				mProtocolState.protocol.session.setError(e.getError());
				mProtocolState.protocol.getListener().onSessionError(new SyncException(mProtocolState.protocol.session.getError()));
				throw e;
			}catch(TransportException e){
				mLogger.log(Level.WARNING ,"Transport exception caught", e);
				// TransportException supplies its own error code; the other I/O failures below
				// report code 0.
				mProtocolState.protocol.getListener().onTransportError(e, e.getErrorCode());
				throw e;
			}catch(UnknownHostException e){
				mLogger.log(Level.WARNING ,"UnknownHost exception caught", e);
				mProtocolState.protocol.getListener().onTransportError(e, 0);
				throw e;
			}catch(MalformedURLException e){
				mLogger.log(Level.WARNING ,"Malformed URL", e);
				mProtocolState.protocol.getListener().onTransportError(e, 0);
				throw e;
			}catch(IOException e){
				mLogger.log(Level.WARNING ,"I/O exception caught", e);
				mProtocolState.protocol.getListener().onTransportError(e, 0);
				throw e;
			}catch(RuntimeException e){
				mLogger.log(Level.WARNING ,"Runtime exception caught", e);
				// Unchecked failures go to onInternalError and are rethrown unchanged.
				mProtocolState.protocol.getListener().onInternalError(e);
				throw e;
			}
			finally{
				// Runs after any error callback and before the lock is released, with true only
				// when the session state was FINISHED.
				mProtocolState.protocol.getListener().onSessionEnded(finishNormally);
			}
		} finally{
			// Cleared and signalled before unlocking, so a suspend waiting on the condition wakes
			// to find the session over.
			mSynchronizing = false;
			mCondition.signalAll();
			mLock.unlock();
		}
	}	
	
	/**
	 * Handles one server response per pass: parse it, follow any RespURI, then let the state
	 * decide whether to send another request. The loop ends when onResponseRead returns false. It
	 * then throws unless the session is FINISHED, using the session error or Unspecified when none
	 * was set.
	 */
	protected void synchronize(Response resp, Request req) throws IOException, SyncException
	{
		while (resp !=null)
		{
			suspendIfInterrupted();
			
			mLogger.info("Processing server response");
						
			/** (re)initialize reader */
			DocumentReader reader = new DocumentReader();
			
			// A new reader is built for each response, listening for command elements and Final,
			// so no parsing state carries over between messages.
			reader.addDocumentListener(SyncMLCommands.asCollection, mProtocolState.protocol);
			reader.addDocumentListener(SyncMLAttributes.Final,		mProtocolState.protocol);			
			
			try
			{
				synchronized (mProtocolState.protocol.getSession()) {
					reader.readDocument(resp.getInputStream(), resp.getMimeType());
				}
				/* Set respuri if the server sent one */
				if (mProtocolState.protocol.getSession().getResponseURI() != null) {
					mLogger.info("Setting RespURI (" + mProtocolState.protocol.getSession().getResponseURI() + ")");
					// Later requests go to the server-supplied URI instead of the server id.
					mTransport.initialize(mProtocolState.protocol.getSession().getResponseURI());
				}
				// Drops the stream of the request just sent; writeTo sets the next one before
				// writing.
				mProtocolState.protocol.setOutputStream(null);
			}catch(SAXException e) {
				// Parse errors are reported as RepresentationError.
				throw new SyncException(SyncException.Error.RepresentationError, e);
			}

			suspendIfInterrupted();
			
			// true executes the same request again, whose writeTo builds the next message.
			if (mProtocolState.onResponseRead(mLogger))
			{
				resp = mTransport.execute(req);
			}
			else
			{
				mLogger.info("#preUpdate() returns false, session ends");
				resp = null;
			}
		}
		
		// return if session finished properly
		synchronized (mProtocolState.protocol.getSession()) {
			if (mProtocolState.protocol.getSession().getSessionState()!=SyncMLSession.SessionState.FINISHED)
			{
				SyncException.Error err = mProtocolState.protocol.getSession().getError();
				if (err==null)
					err = SyncException.Error.Unspecified;
				throw new SyncException(err, "Synchronization session failed, state on exit was " + mProtocolState.protocol.getSession().getSessionState()+"; err="+err);
			}
		}
	}
	
	/**
	 * The body is produced on demand by the protocol's writer each time writeTo is called; only
	 * the MIME type is fixed at construction.
	 */
	protected class SyncMLRequest extends RequestBase
	{
		public SyncMLRequest(String mimeType)
		{
			setMimeType(mimeType);
		}
	
		@Override
		public void writeTo(OutputStream requestStream) throws IOException, SyncException
		{
			try {
				// The protocol writes directly into the transport's stream. The writer is locked
				// and the document started before the state's onRequestWritten adds the message
				// content.
				mProtocolState.protocol.setOutputStream(requestStream);
				
				DocumentWriter writer = mProtocolState.protocol.getWriter();
				writer.lock();
				writer.startDocument();
				// A false return from the state ends the session by throwing, with the session
				// error or ClientError when none was set.
				if (!mProtocolState.onRequestWritten(mLogger))
				{
					mLogger.warning("#onRequestWritten(...) returns false, session ends.");
					SyncException.Error e = mProtocolState.protocol.session.getError();
					if (e==null)
						e = SyncException.Error.ClientError;
					throw new SyncException(e, "SyncMLState#onRequestWritten() returns false");
				}
				writer.endDocument();
				int size = writer.commit();
				mLogger.info("Size of sent SyncML document is " + size + " bytes");
				writer.unlock();
			} catch (SAXException e) {
				mLogger.log(Level.WARNING, "Error writing document (session=" + mProtocolState.protocol.getSession() + ")", e);
				// A SyncException or IOException wrapped in the SAXException is unwrapped so
				// callers see the original; any other cause becomes RepresentationError.
				if(e.getCause() instanceof  SyncException) {
					throw (SyncException) e.getCause();
				} else if(e.getCause() instanceof IOException) {
					throw (IOException) e.getCause();
				} else {
					throw new SyncException(SyncException.Error.RepresentationError, e);
				}
			}
		}
	}
}
