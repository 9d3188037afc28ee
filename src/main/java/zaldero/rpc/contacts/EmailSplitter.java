/*
 * Splits a mail-header style string into a display name and an address, and
 * EmailAddress.asString() joins them back; null input clears both parts.
 */
package zaldero.rpc.contacts;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * Utility class to help splitting email address and display name.
 *
 */
public class EmailSplitter {

	public void split(EmailAddress address, String _email) {
		if (_email != null) {

			int start = _email.indexOf("<");
			int end = _email.indexOf(">");

			// For the input "A B" <x>, with the quotes, the address is x and the name is A B. Text
			// before '<' and after '>' is trimmed, unquoted and joined without a separator, so
			// "<x>" gives an empty name. Without a well-ordered bracket pair the whole string
			// becomes the address and the name is null.
			if (start != -1 && end != -1 && start < end) {
				address.setEmailAddress(_email.substring(start+1, end));

				// Take off any quotation to prevent quotation issues
				String first = unquote(_email.substring(0, start).trim());
				String last = unquote(_email.substring(end+1).trim());
				address.setDisplayName(first+last);
			} else {
				address.setDisplayName(null);
				address.setEmailAddress(_email);
			}
		} else {
			address.setDisplayName(null);
			address.setEmailAddress(null);
		}
	}

	/**
	 * Keeps the text between the first and last double quote plus anything after the last one,
	 * dropping text before the first. With fewer than two quotes the text is returned unchanged.
	 */
	private String unquote(String text) {
		String ret = text;

		int qLeft = text.indexOf('"');
		int qRight = text.lastIndexOf('"');

		if(qLeft != -1 && qRight != -1 && qLeft < qRight) {
			StringBuilder sb = new StringBuilder(text.substring(qLeft+1, qRight));
			sb.append(text.substring(qRight+1));
			ret = sb.toString(); 
		} 

		return ret;
	}

	public static class EmailAddress {

		private String mDisplayName;
		private String mEmailAddress;

		public EmailAddress() {
		}

		/**
		 * Takes the display name from "data4" and the address from "data1".
		 */
		public EmailAddress(ContentValues values) {
			mDisplayName = values.getAsString("data4");
			mEmailAddress = values.getAsString("data1");
		}

		public EmailAddress(String displayName, String emailAddress) {
			mDisplayName = displayName;
			mEmailAddress = emailAddress;
		}

		public String getDisplayName() {
			return mDisplayName;
		}

		public String getEmailAddress() {
			return mEmailAddress;
		}

		public void setDisplayName(String name) {
			mDisplayName = name;
		}


		public void setEmailAddress(String email) {
			mEmailAddress = email;
		}

		public String asString() {

			String ret = null;

			// Returns null when both parts are empty. Otherwise it gives the trimmed name followed
			// by " <address>" when an address exists, or the trimmed address alone.
			if (!(TextUtils.isEmpty(mEmailAddress)
					&& TextUtils.isEmpty(mDisplayName))) {

				StringBuilder sb = new StringBuilder();

				if (!TextUtils.isEmpty(mDisplayName)) {
					sb.append(mDisplayName.trim());
					if (!TextUtils.isEmpty(mEmailAddress)) {
						sb.append(" <");
						sb.append(mEmailAddress.trim());
						sb.append(">");
					}
				} else {
					sb.append(mEmailAddress.trim());
				}

				ret = sb.toString();
			}

			return ret;
		}
	}
}
