/*
 * Looks up a display label for an account type. It scans the authenticators registered with
 * AccountManager and loads the label string of the first one whose type matches from that
 * authenticator's own package. When no label can be loaded, it returns the type string itself.
 */
package core.service.contactsimport.search;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageManager;

import core.util.Log;

public class AccountUtils {
	private static final String TAG = AccountUtils.class.getSimpleName();

	public static String getAccountLabelForType(String type, Context ctx) {
		String result = null;

		AccountManager mgr = AccountManager.get(ctx);
		AuthenticatorDescription[] descriptions = mgr.getAuthenticatorTypes();

		AuthenticatorDescription desc;
		for (int i = 0; i < descriptions.length; i++) {
			desc = descriptions[i];
			// A null type never matches, so the loop ends with null and the fallback below returns
			// that same null.
			if (type != null && type.equals(desc.type)) {
				try {
					Context pkgCtx = ctx.createPackageContext(desc.packageName,
							0);
					result = pkgCtx.getString(desc.labelId);
				} catch (PackageManager.NameNotFoundException nnfe) {
					// fallback is the type itself
					Log.debug(TAG, "getAccountLabelForType(" + type
							+ "): No label found, using account type instead.");
					nnfe.printStackTrace();
					// For example, an authenticator whose package cannot be opened yields its raw
					// type string instead of a label.
					result = type;
				}
				break;
			}
		}

		if (result == null) {
			Log.debug(TAG, "getAccountLabelForType(" + type
					+ "): No matching AuthenticatorDescription found(!), returning account type.");
			result = type;
		}

		return result;
	}
}
