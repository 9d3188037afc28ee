/*
 * Contacts data set: its settings live in the shared base, priority 0 sorts it first, and its
 * server path segment is "con".
 */
package sync.settings.databases;

public class EverdroidContactsDatabase extends AbstractEverdroidDatabase {

	public EverdroidContactsDatabase(String username,
			String password,
			String name,
			String description,
			boolean enabled,
			boolean changed,
			long id,
			long metaId,
			int autoSync) {
		super(username,
				password,
				name,
				description,
				enabled,
				changed,
				id,
				metaId,
				autoSync);
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public String getServerUri() {
		return "con";
	}

}
