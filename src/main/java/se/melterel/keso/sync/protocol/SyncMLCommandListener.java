package se.melterel.keso.sync.protocol;

import se.melterel.keso.sync.representation.DocumentListener;
import se.melterel.keso.sync.representation.ParentNode;

/**
 * an extended command listener. it differs from {@link SyncMLBaseListener} in that
 * this listener
 * <ul>
 * <li>directly works on {@link ParentNode} parameters</li>
 * <li>supports doing blocking within commands by {@link #setBlocked(boolean) } and
 * related callbacks {@link #blockedStart(ParentNode)} and {@link #blockedEnd(ParentNode)}</li>
 * <li>directly performs error handling by calling {@link #error(ParentNode, CommandException)}
 * in case an unhandled exception occurs</li>
 * </ul>
 * to change baseline command implementation, override {@link #start(ParentNode)}, {@link #end(ParentNode)}
 * and/or {@link #error(ParentNode, CommandException)}.<br>
 *
 */
public class SyncMLCommandListener implements DocumentListener
{
	/**
	 * While true, command starts and ends go to blockedStart/blockedEnd instead of the command
	 * handlers. Final is still handled.
	 */
	private boolean mBlocked;

	public void add(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);
	}

	public void alert(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);
	}

	public void atomicEnd(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);
	}
	
	public void atomicStart(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);
	}
	
	/**
	 * Default no-op: elements seen while blocked are skipped silently.
	 */
	public void blockedEnd(ParentNode node) throws CommandException {
	}

	public void blockedStart(ParentNode node) throws CommandException {
	}

	public void copy(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);
	}
	
	public void delete(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);
	}
	
	@Override
	public void end(ParentNode node) {
		try {
			// Final is checked before the blocked flag, so finalSet runs even while blocked.
			if (node.getName().equals(SyncMLAttributes.Final.name()))
				finalSet();
			else{
				if (isBlocked())
					blockedEnd(node);
				else{
					// valueOf throws IllegalArgumentException for unknown names. The catch below
					// also swallows an IllegalArgumentException thrown from inside any handler.
					SyncMLCommands cmd = SyncMLCommands.valueOf(node.getName());
					/* 
					 * all SyncML commands are enumerated: compiler will warn
					 * if new commands are added
					 */
					switch (cmd) {
					// Atomic, Sequence and Sync get both a start and an end callback. All other
					// commands are dispatched only here, at their end.
					case Atomic:
						atomicEnd(node);
						break;
					case Sequence:
						sequenceEnd(node);
						break;
					case Sync:
						syncEnd(node);
						break;
					case Add:
						add(node);
						break;
					case Alert:
						alert(node);
						break;
					case Copy:
						copy(node);
						break;
					case Delete:
						delete(node);
						break;
					case Exec:
						exec(node);
						break;
					case Get:
						get(node);
						break;
					case Map:
						map(node);
						break;
					case Move:
						move(node);
						break;
					case Put:
						put(node);
						break;
					case Replace:
						replace(node);
						break;
					case Results:
						results(node);
						break;
					case Search:
						search(node);
						break;
					case Status:
						status(node);
						break;
					case SyncHdr:
						syncHdr(node);
						break;
					}
				}
			}
		}catch (IllegalArgumentException e) { // enum not found
			// unknown elements are ignored on end
		}catch (CommandException e) {
			// Handler failures go to error() and are not propagated to the document reader.
			error(node, e);
		}
	}

	/**
	 * Default discards the error; override to report status codes.
	 */
	public void error(ParentNode node, CommandException e) {
	}

	public void exec(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);
	}

	/**
	 * called by {@link #end(ParentNode)} when the final element is detected.<br>
	 * throws a {@link CommandException} with error {@link SyncMLErrorCodes#NotImplemented}
	 * by default
	 * @throws CommandException
	 */
	public void finalSet() throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);		
	}
	
	public void get(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);
	}
	
	public boolean isBlocked()
	{
		return mBlocked;
	}

	public void map(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);
	}

	public void move(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);		
	}

	public void put(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);
	}

	public void replace(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);
	}

	public void results(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);
	}

	public void search(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);
	}

	public void sequenceEnd(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);
	}
	
	public void sequenceStart(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);
	}
	
	public void setBlocked(boolean blocked)
	{
		mBlocked = blocked;
	}
	
	/** 
	 * start can be overridden to change how command starts are dispatched.<br>
	 * By default unknown element names are reported as BadRequest and callbacks that
	 * are not overridden as NotImplemented through {@link #error(ParentNode, CommandException)}.<br>
	 * overriding this method also simplifies the handling of supported vs. unsupported
	 * SyncML commands.
	 */
	@Override
	public void start(ParentNode node) {
		try {
			// Final has no start handling; it is acted on only at end.
			if (!node.getName().equals(SyncMLAttributes.Final.name()))
			{
				if (isBlocked())
					blockedStart(node);
				else{
					SyncMLCommands cmd = SyncMLCommands.valueOf(node.getName());
					// Only container commands react at start; other known commands are ignored
					// until their end.
					switch (cmd) {
					case Atomic:
						atomicStart(node);
						break;
					case Sequence:
						sequenceStart(node);
						break;
					case Sync:
						syncStart(node);
						break;
					}
				}
			}
		}catch (IllegalArgumentException e) { // enum not found
			// Unknown names are reported once, here; the matching end for the same node is
			// ignored.
			error(node, new CommandException(SyncMLErrorCodes.BadRequest, node.getName(), e));
		}catch (CommandException e) {
			error(node, e);
		}
	}

	public void status(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);
	}

	public void syncEnd(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);
	}

	public void syncHdr(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);
	}

	public void syncStart(ParentNode node) throws CommandException {
		throw new CommandException(SyncMLErrorCodes.NotImplemented);
	}
}
