/*
 * Constant servlet names and path prefixes for the REST server's endpoints. The device prefix ends
 * with "IMEI:", so the device ID is appended right after it.
 */
package core.net.mobical;

public class RestApi {

    // Mobical REST API servlet names
    public static final String GET_CAPTCHA_SERVLET_NAME = "captcha";
    public static final String CREATE_USER_SERVLET_NAME = "user";
    public static final String VERSION_CHECK_SERVLET_NAME = "cvs";

    public static final String REST_API_USER_PART = "user/";
    public static final String REST_API_DEVICE_PART = "device/IMEI:";
    public static final String REST_API_SETTINGS_PART = "settings/";
    public static final String REST_API_MASH_SETTING = "setting";
    public static final String REST_API_PUBLIC_PART = "public/";
}
