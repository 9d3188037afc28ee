/*
 * Holds the account type that ContactUtils excludes when counting raw contacts.
 */
package core.service.contactsimport;

public class Constants {

	public static final String ACCOUNT_TYPE = "com.telenor.sync";
}
