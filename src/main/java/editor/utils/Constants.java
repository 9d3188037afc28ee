package editor.utils;

/**
 * ContactArbitratorActivity compares each raw contact's account type against ACCOUNT_TYPE.
 */
public class Constants {

    /**
     * The account type of this application. This is the account type under which
     * contacts will be stored.
     */
    public static final String ACCOUNT_TYPE = "si.meldalio.rokovnik";
    
}
