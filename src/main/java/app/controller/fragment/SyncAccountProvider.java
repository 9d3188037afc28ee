/*
 * Host activities implement this so fragments can fetch the SyncAccount they edit.
 */
package app.controller.fragment;

import sync.settings.SyncAccount;

public interface SyncAccountProvider {
	SyncAccount getSyncAccount();
}
