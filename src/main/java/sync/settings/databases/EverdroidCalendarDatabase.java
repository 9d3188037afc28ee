/*
 * Calendar data set: it passes all settings to the shared base and adds priority 1, which sorts it
 * right after contacts, and the server path segment "cal".
 */
package sync.settings.databases;

public class EverdroidCalendarDatabase extends AbstractEverdroidDatabase {

    public EverdroidCalendarDatabase(String username,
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
        return 1;
    }

    @Override
    public String getServerUri() {
        return "cal";
    }

}
