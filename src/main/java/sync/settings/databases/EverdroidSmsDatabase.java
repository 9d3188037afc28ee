/*
 * SMS data set: its settings live in the shared base, priority 3 is the highest of the four kinds
 * so it sorts last, and its server path segment is "sms".
 */
package sync.settings.databases;

public class EverdroidSmsDatabase extends AbstractEverdroidDatabase {

    public EverdroidSmsDatabase(String username,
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
        return 3;
    }

    @Override
    public String getServerUri() {
        return "sms";
    }

}
