package se.melterel.keso.sync.protocol;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The SyncML commands; each name is the element name.
 */
public enum SyncMLCommands {
	Add, Alert, Atomic, Copy, Delete, Exec, Get, Map, Move, Put, Replace, Results, Search, Sequence, Status, Sync, SyncHdr;

	public static final Collection<SyncMLCommands> asCollection = Collections.unmodifiableList(Arrays.asList(values()));
}
