package sync.service;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import sync.service.log.Log;
import sync.service.provider.Account;

/**
 * Broadcast-intent receiver for client provisioning messages from the Android client provisioning service
 *
 */
public class ClientProvisioningReceiver extends BroadcastReceiver {

	protected static final String TAG = "ClientProvisioningReceiver";

	/**
	 * When true, onReceive logs every extra and every config entry, masking only AAUTHSECRET
	 * values in the config list.
	 */
	protected static final boolean DEBUG = true;
	
	protected static final String CHARACTERISTIC_TYPE_APPLICATION = "APPLICATION";
	protected static final String CHARACTERISTIC_TYPE_APPAUTH = "APPAUTH";
	protected static final String CHARACTERISTIC_TYPE_RESOURCE = "RESOURCE";
	
	/**
	 * Config entries ending in these suffixes open or close a nested characteristic instead of
	 * carrying a parameter; parseParameters tests for START before END.
	 */
	protected static final String CHARACTERISTIC_START = "/START";
	protected static final String CHARACTERISTIC_END = "/END";

	// These are the parameters in the characteristic for the APPLICATION type
	// when syncing with a provider-id connection using SyncML DS
	// An example is shown here:
	// <wap-provisioningdoc>
	//	<characteristic type="APPLICATION">
	//		<parm name="ADDR" value="<syncml server uri>"/>
	//		<parm name="PROVIDER-ID" value="W500888888"/>
	//	<characteristic type="APPAUTH">
	//		<parm name="AAUTHLEVEL" value="APPSRV"/>
	//		<parm name="AAUTHNAME" value="<syncml account name>"/>
	//		<parm name="AAUTHSECRET" value="<syncml server password>"/>
	//	</characteristic>
	//	<characteristic type="APPAUTH">
	//		<parm name="AAUTHLEVEL" value="CLIENT"/>
	//		<parm name="AAUTHNAME" value="<syncml client's user name>"/>
	//		<parm name="AAUTHSECRET" value="<syncml client's password>"/>
	//	</characteristic>
	//	<characteristic type="RESOURCE">
	//		<parm name="NAME" value="Contacts_CTC"/>
	//		<parm name="URI" value="./contacts"/>
	//		<parm name="AACCEPT" value="text/vcard"/>
	//	</characteristic>
	//	<characteristic type="RESOURCE">
	//		<parm name="NAME" value="Calendar_CTC"/>
	//		<parm name="URI" value="./calendar"/>
	//		<parm name="AACCEPT" value="text/x-vcalendar"/>
	//	</characteristic>
	// </characteristic>
	// </wap-provisioningdoc>
	protected static final String PARAM_NAME_NAME = "NAME";
	protected static final String PARAM_NAME_ADDR = "ADDR";
	protected static final String PARAM_NAME_PROVIDER_ID = "PROVIDER-ID";
	protected static final String PARAM_NAME_AACCEPT = "AACCEPT";
	protected static final String PARAM_NAME_URI = "URI";
	protected static final String PARAM_NAME_AAUTHLEVEL = "AAUTHLEVEL";
	protected static final String PARAM_NAME_AAUTHNAME = "AAUTHNAME";
	protected static final String PARAM_NAME_AAUTHSECRET = "AAUTHSECRET";
	protected static final String PARAM_NAME_AAUTHDATA = "AAUTHDATA";
	/**
	 * Values of AAUTHLEVEL: APPSRV credentials are stored as the server user, password and nonce,
	 * and CLIENT credentials as the client ones.
	 */
	protected static final String PARAM_VALUE_APPSRV = "APPSRV";
	protected static final String PARAM_VALUE_CLIENT = "CLIENT";

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri uri = intent != null ? intent.getData() : null;
		if (uri == null || !"cp".equalsIgnoreCase(uri.getScheme()) || !"w5".equalsIgnoreCase(uri.getHost())) {
			Log.error(TAG, "Invalid use, must start with Intent (data = cp://w5), got " + intent + "(data="+uri+")");
			return;
		}

		Bundle extras = intent.getExtras();
		if (DEBUG && extras != null) {
			Log.debug(TAG, "Received extras:");
			Iterator<String> keys = extras.keySet().iterator();
			String key, value;
			while (keys.hasNext()) {
				key = keys.next();
				value = String.valueOf(extras.get(key));
				Log.debug(TAG, "Key=" + key + " contains " + value);
			}
		}

		// A message without a security-mode extra is dropped before any parsing; otherwise the
		// mode goes to the overridable isClientProvisioningAllowed hook.
		String secmode = intent.getStringExtra("com.sonyericsson.android.omacp.EXTRA_SECMODE");
		if (secmode == null || !isClientProvisioningAllowed(context, secmode)) {
			// No security mode, or a mode that is not allowed: ignore the message
			return;
		}

		String[] config = intent.getStringArrayExtra("com.sonyericsson.android.omacp.EXTRA_CONFIG");
		if (config != null) {
			if (DEBUG) {
				Log.debug(TAG, "Parameters received in intent:");
				for (int i=0; i<config.length; i++) {
					// Keep secrets out of the log
					if (PARAM_NAME_AAUTHSECRET.equals(getParameterName(config[i]))) {
						Log.debug(TAG, "  "+config[i].substring(0, config[i].indexOf('=') + 1)+"***");
					} else {
						Log.debug(TAG, "  "+config[i]);
					}
				}
			}
			parseParameters(context, config);
		} else {
			Log.error(TAG, "No extras in intent.");
		}
	}

	/**
	 * Expects a non-null array in which each START entry has a matching END. The root
	 * characteristic sits at the bottom of the stack, so parameters outside any nested block land
	 * in it.
	 */
	protected void parseParameters(Context context, String[] config) {
		Stack<Characteristic> stack = new Stack<Characteristic>();
		Characteristic application = new Characteristic(CHARACTERISTIC_TYPE_APPLICATION);
		stack.add(application);

		// Build the app, resource, appauth tree
		for (int i=0; i<config.length; i++) {
			// Start c.f. <wap-provisioningdoc> <characteristic type="APPLICATION">
			if (config[i].endsWith(CHARACTERISTIC_START)) {
				// The type is the text before the first slash, so RESOURCE/START gives RESOURCE.
				// The new node is attached to its parent and receives the following parameters
				// until its END.
				Characteristic subc = new Characteristic(getParameterType(config[i]));
				stack.peek().addCharacteristic(subc);
				stack.add(subc);
				
			} else

			// End c.f. </characteristic>
			if (config[i].endsWith(CHARACTERISTIC_END)) {
				// Popping makes the enclosing characteristic the target for parameters again.
				stack.pop();
			} else {

			// Parameter c.f. <parm name="ADDR" value="<syncml server uri>"/>
				Characteristic topc = stack.peek();
				String name = getParameterName(config[i]);
				String value = getParameterValue(config[i]);
				// Entries without '=' yield an empty name and are skipped. A repeated name in the
				// same characteristic overwrites the earlier value.
				if (!name.equals("")) {
					topc.addParameter(name, value);
				}
			}
		}

		// Only parameters added directly to the root are read here. A nested characteristic that
		// is neither APPAUTH nor RESOURCE is never attached to the tree, so its parameters are not
		// seen.
		String name = application.getParameterValue(PARAM_NAME_NAME);
		String uri = application.getParameterValue(PARAM_NAME_ADDR);
		String providerContentsTitle = application.getParameterValue(PARAM_NAME_PROVIDER_ID);
		String user = null, password = null, nonce = null;
		String remoteUser = null, remotePassword = null, remoteNonce = null;

		ArrayList<Characteristic> appauthlist = application.getAppAuthCharacteristics();
		// If several APPAUTH blocks carry the same level, the last one in the list wins. Blocks
		// without AAUTHLEVEL, or with any other level, are ignored.
		for (int i=0; i<appauthlist.size(); i++) {
			Characteristic authc = appauthlist.get(i);
			String level = authc.getParameterValue(PARAM_NAME_AAUTHLEVEL);
			if (level != null) {
				if (level.equals(PARAM_VALUE_APPSRV)) {
					 user = authc.getParameterValue(PARAM_NAME_AAUTHNAME);
					 password = authc.getParameterValue(PARAM_NAME_AAUTHSECRET);
					 nonce = authc.getParameterValue(PARAM_NAME_AAUTHDATA);
				} else if (level.equals(PARAM_VALUE_CLIENT)) {
					 remoteUser = authc.getParameterValue(PARAM_NAME_AAUTHNAME);
					 remotePassword = authc.getParameterValue(PARAM_NAME_AAUTHSECRET);
					 remoteNonce = authc.getParameterValue(PARAM_NAME_AAUTHDATA);
				}
			}
		}

		ArrayList<String[]> resources = new ArrayList<String[]>();
		ArrayList<Characteristic> resourcelist = application.getResourceCharacteristics();
		for (int i=0; i<resourcelist.size(); i++) {
			Characteristic resourcec = resourcelist.get(i);
			String aaccept = resourcec.getParameterValue(PARAM_NAME_AACCEPT);
			String resourceUri = resourcec.getParameterValue(PARAM_NAME_URI);
			if (aaccept != null && resourceUri != null && resourceUri != "") {
				// Remove any charset parts from 'text/vcard;charset=UTF-8' etc
				int semicolon = aaccept.indexOf(";");
				if (semicolon >= 0) {
					aaccept = aaccept.substring(0, semicolon);
				}
				String lowercaseUri = resourceUri.toLowerCase();
				// A URI containing ?myprofile is left out.
				if (aaccept.equals("text/vcard") || aaccept.equals("text/x-vcard")) {
					if (!lowercaseUri.contains("?myprofile")) {
						// Contacts, under either vCard type (the registry is matched the same way below)
						resources.add(new String[] { "text/vcard", resourceUri });
					}
				} else if (aaccept.equals("text/x-vcalendar")) {
					if (!lowercaseUri.contains("?todo") && !lowercaseUri.contains("?task")) {
						// Calendar
						resources.add(new String[] { aaccept, resourceUri });
					}
				}
			}
		}

		// No account is written unless the name and address are non-empty and at least one
		// contacts or calendar resource passed the filters.
		if (name != null && !name.equals("") && uri != null && !uri.equals("") && (resources.size() > 0)) {
			// Delete any existing accounts with this URI or name
			context.getContentResolver().delete(Account.Server.CONTENT_URI, "_name=? OR _serveruri=?", new String[] { name, uri });

			// Create account
			ContentValues values = new ContentValues();
			values.put("_name", name);
			values.put("_serveruri", uri);
			// Optional fields are put only when present, so absent ones are left out of the
			// insert.
			if (providerContentsTitle != null)
				values.put("_provisioningid", providerContentsTitle);

			if (user != null) values.put("_serveruser", user);
			if (password != null) values.put("_serverpassword", password);
			if (nonce != null) values.put("_servernonce", nonce);

			if (remoteUser != null) values.put("_clientuser", remoteUser);
			if (remotePassword != null) values.put("_clientpassword", remotePassword);
			if (remoteNonce != null) values.put("_clientnonce", remoteNonce);

			Uri server = context.getContentResolver().insert(Account.Server.CONTENT_URI, values);
			// When insert returns no URI, no database is enabled.
			if (server != null) {
				Uri registry = Account.DatabaseRegistryView.getUriForAccount(server);

				// Enable the databases
				Cursor cursor = context.getContentResolver().query(registry, DATABASE_REGISTRY_PROJECTION, null, null, "_id");
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							do {
								for (int i=0; i<resources.size(); i++) {
									// Each registry row is tested against every resource. If two
									// resources share a MIME type, the row is updated twice and
									// keeps the URI of the later one.
									if (cursor.getString(DATABASE_REGISTRY_PROJECTION_IDX_MIMETYPE).replace("text/x-vcard", "text/vcard").equals(resources.get(i)[0])) {
										// Enable the database
										values = new ContentValues();
										values.put("_enabled", Integer.valueOf(1));
										values.put("_serveruri", resources.get(i)[1]);
										context.getContentResolver().update(ContentUris.withAppendedId(Account.Database.CONTENT_URI, cursor.getLong(DATABASE_REGISTRY_PROJECTION_IDX_ID)), values, null, null);
									}
								}
							} while (cursor.moveToNext());
						}
					} finally {
						// Closing in finally releases the cursor even if an update throws.
						cursor.close();
					}
				}
			}
		}
	}


	/**
	 * Returns the text before the first slash, or an empty string when there is no slash.
	 */
	protected String getParameterType(String config) {
		int slash = config.indexOf('/');
		if (slash >= 0) {
			return config.substring(0, slash);
		}
		return "";
	}

	/**
	 * Takes the text before the first '=' and then the part after its last slash, so
	 * X/AAUTHNAME=bob gives AAUTHNAME. With no '=' the result is empty.
	 */
	protected String getParameterName(String config) {
		String name = "";
		int equals = config.indexOf('=');
		if (equals >= 0) {
			name = config.substring(0, equals);
			int slash = name.lastIndexOf('/');
			if (slash >= 0 && ++slash < config.length()) {
				name = name.substring(slash);
			}
		}
		return name;
	}

	/**
	 * Everything after the first '=' is the value, so A=b=c gives b=c. A missing '=', or one at
	 * the very end, yields an empty string.
	 */
	protected String getParameterValue(String config) {
		String value = "";
		int equals = config.indexOf('=');
		if (equals >= 0 && ++equals < config.length()) {
			value = config.substring(equals);
		}
		return value;
	}


	/**
	 * Hook for security-checks
	 * @param context            Context of this SyncService
	 * @param clientSecurityFlag Client-security claimed by sender. The default implementation will do nothing.
	 * @return                   true, if configuration should be applied
	 */
	protected boolean isClientProvisioningAllowed(Context context, String clientSecurityFlag) {
		// Just continue for all cases.
		return true;
	}


	/**
	 * One node of the provisioning tree. It holds its own parameter map plus separate lists of
	 * APPAUTH and RESOURCE children, kept in arrival order.
	 */
	private static class Characteristic {
		private String type = null;
		private HashMap<String, String> params = null;
		private ArrayList<Characteristic> appauth = null, resource = null;

		protected Characteristic(String type) {
			this.type = type;
			this.params = new HashMap<String, String>();
			this.appauth = new ArrayList<Characteristic>();
			this.resource = new ArrayList<Characteristic>();
		}

		protected String getType() {
			return type;
		}

		protected void addParameter(String name, String value) {
			params.put(name, value);
		}

		protected String getParameterValue(String name) {
			return params.get(name);
		}

		/**
		 * Children of any other type are not stored here, although parseParameters still pushes
		 * them and fills their parameters.
		 */
		protected void addCharacteristic(Characteristic child) {
			if (child.getType().equals(CHARACTERISTIC_TYPE_APPAUTH)) {
				appauth.add(child);
			} else if (child.getType().equals(CHARACTERISTIC_TYPE_RESOURCE)) {
				resource.add(child);
			}
		}

		protected ArrayList<Characteristic> getAppAuthCharacteristics() {
			return appauth;
		}

		protected ArrayList<Characteristic> getResourceCharacteristics() {
			return resource;
		}
	}

	/**
	 * Columns queried from the registry view. The IDX constants below are positions in this array
	 * and must change with it.
	 */
	protected static final String[] DATABASE_REGISTRY_PROJECTION =
	{
		"_id",
		"_mimeType"
	};
	protected static final int DATABASE_REGISTRY_PROJECTION_IDX_ID = 0;
	protected static final int DATABASE_REGISTRY_PROJECTION_IDX_MIMETYPE = 1;
}
