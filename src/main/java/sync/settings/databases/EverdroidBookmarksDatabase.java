/*
 * Bookmarks data set: it keeps every setting in the shared base and adds priority 2, which sorts
 * it after contacts and calendar and before SMS, and the server path segment "bmark".
 */
package sync.settings.databases;

public class EverdroidBookmarksDatabase extends AbstractEverdroidDatabase {

    public EverdroidBookmarksDatabase(String username,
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
        return 2;
    }

    @Override
    public String getServerUri() {
        return "bmark";
    }

}
