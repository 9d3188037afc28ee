/*
 * Wraps the calls an Android client makes to a REST server for version checks, captcha fetching,
 * user and device registration, and sync settings. Each public method builds a request object for
 * the configured base URL, runs it on a new HTTP client, reads the reply through the matching
 * response class, and closes that client in a finally block. Network and protocol exceptions are
 * logged and swallowed, so callers get default values (0, null, -1, an empty string or a
 * ServerSettings carrying -1) instead of an exception. The instance keeps the cookie from the last
 * captcha and the user id and password from the last successful user creation.
 */
package core.net.mobical;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.TelephonyManager;

import core.net.mobical.request.CreateUserRequest;
import core.net.mobical.request.CreateUserResponse;
import core.net.mobical.request.GetCaptchaRequest;
import core.net.mobical.request.GetCaptchaResponse;
import core.net.mobical.request.GetSettingsRequest;
import core.net.mobical.request.GetSettingsResponse;
import core.net.mobical.request.MobicalResponse;
import core.net.mobical.request.PutDeviceRequest;
import core.net.mobical.request.PutDeviceResponse;
import core.net.mobical.request.VersionCheckRequest;
import core.net.mobical.request.VersionCheckResponse;
import core.util.Log;

import java.io.IOException;

import se.melterel.httpclient.HttpResponse;
import se.melterel.httpclient.auth.AuthScope;
import se.melterel.httpclient.auth.UsernamePasswordCredentials;
import se.melterel.httpclient.client.ClientProtocolException;
import se.melterel.httpclient.client.HttpClient;
import se.melterel.httpclient.client.config.RequestConfig;
import se.melterel.httpclient.client.utils.HttpClientUtils;
import se.melterel.httpclient.impl.client.DefaultHttpClient;
import se.melterel.httpclient.impl.client.HttpClientBuilder;

import si.meldalio.rokovnik.R;

/**
 * This class has all the methods for communicating with mobical rest servers 
 * and stores the session state (cookies) between calls.
 */
public class MobicalAPIManager {
    
    private static final String TAG = "MobicalAPIManager";

    public final static String SETTINGS_FILE = "RestSettings";
    public final static String KEY_REST_URL = "restUrl";
    
    /**
     * Base URL read once from a string resource in the constructor and passed to every request, so
     * the server address is fixed per build.
     */
    private String mRestUrl;
    /**
     * Empty until a getCaptcha call succeeds, then replaced by each later successful call.
     */
    private String mCookie = "";
    /**
     * Together with mPassword, filled only when createUser gets REQUEST_OK_USER_CREATED; any other
     * outcome keeps the previous values, which start empty.
     */
    private String mUserId = "";
    private String mPassword = "";
    private DeviceInfo mDeviceInfo;
    private Context mContext;
    
    public MobicalAPIManager(Context context, DeviceInfo deviceInfo) {
        this.mContext = context;
        this.mDeviceInfo = deviceInfo;
        this.mRestUrl = mContext.getResources().getString(R.string.restURL);
        Log.debug(TAG, "Using REST URL = " + mRestUrl);
    }

    /**
     * Returns the result parsed by VersionCheckResponse, or 0 when the request throws a
     * ClientProtocolException or IOException.
     */
    public int checkVersion() {
        int result = 0;
        // Reading the device ID through TelephonyManager needs the phone-state permission on
        // Android.
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        VersionCheckRequest vcr = new VersionCheckRequest(mRestUrl,
        		"TTS-Android-Mobitel",
        		telephonyManager.getDeviceId(),
        		mDeviceInfo.getOem(),
        		mDeviceInfo.getManufacturer(),
        		mDeviceInfo.getModel(),
        		mDeviceInfo.getSoftwareVersion(),
        		mDeviceInfo.getHardwareVersion(),
        		mDeviceInfo.getFirmwareVersion());
        
        // A new client is made per call, and the finally block shuts down its connection manager
        // whether or not execute threw.
        DefaultHttpClient client = new DefaultHttpClient();
        
        try {
            HttpResponse response = client.execute(vcr);
            VersionCheckResponse vcrsp = new VersionCheckResponse(response);
            result = vcrsp.getResult();
            
        } catch (ClientProtocolException cpe) {
        	
            Log.error(TAG, "Exception during version check");
            cpe.printStackTrace();
            
        } catch (IOException ioe) {
                        
            Log.error(TAG, "Exception during version check");
            ioe.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        
        return result;
    }

    /**
     * Returns an empty string before the first successful getCaptcha.
     */
    public String getLastCookie() {
        return mCookie;
    }

    /**
     * Passes maxX and maxY into the captcha request, stores the reply's cookie in mCookie and
     * returns the image; the finally block still shuts the client down before the caller gets the
     * bitmap.
     */
    public Bitmap getCaptcha(int maxX, int maxY) {

        GetCaptchaRequest gcr = new GetCaptchaRequest(mRestUrl, maxX, maxY);
        DefaultHttpClient client = new DefaultHttpClient();

        try {
            HttpResponse getCaptchaResponse = client.execute(gcr);
            GetCaptchaResponse gcres = new GetCaptchaResponse(getCaptchaResponse);
            mCookie = gcres.getResponseCookie();
            return gcres.getResponseImage();

        } catch (ClientProtocolException cpe) {

            cpe.printStackTrace();

        } catch (IOException ioe) {

            ioe.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }

        // Reached only after one of the caught exceptions, so null means the request failed.
        return null;
    }

    /**
     * Holds the id issued by the server in the last successful createUser, not the username passed
     * in.
     */
    public String getUserId() {
        return mUserId;
    }
    
    public String getPassword() {
        return mPassword;
    }

    /**
     * Create a new user on Mobical's servers.
     * 
     * @param username Name of the user.
     * @param password Password of the user.
     * @param email Email of the user.
     * @param msisdnAsString String of the MSISDN to verify that the user
     *            is user of this MSISDN.
     * @param captchaStringAnswer String containing the verification answer the user has provided to the captcha
     *            question.
     * @param allowSpam true if spam
     */
    public int createUser(String username, String password, String email, 
            String msisdnAsString, String captchaStringAnswer, boolean allowSpam) {

        // Stays -1 if execute throws, so -1 means no reply was read.
        int result = -1;

        // Timeouts of 5000 ms apply to connecting and to getting a connection from the pool. The
        // other methods use DefaultHttpClient with its default settings instead.
        RequestConfig.Builder requestBuilder = RequestConfig.custom();
        requestBuilder = requestBuilder.setConnectTimeout(5000);
        requestBuilder = requestBuilder.setConnectionRequestTimeout(5000);
        
        CreateUserRequest cur = new CreateUserRequest(mRestUrl, username, password, email, msisdnAsString, captchaStringAnswer, allowSpam);
        
        // Built through HttpClientBuilder so the timeout config applies; it is released with
        // closeQuietly rather than by shutting down a connection manager.
        HttpClient client = HttpClientBuilder.create()
                                        .setDefaultRequestConfig(requestBuilder.build())
                                        .build();
        
        try {
           
            HttpResponse response = client.execute(cur);
            CreateUserResponse cuser = new CreateUserResponse(response);
            
            // Starts as the code from CreateUserResponse. For INVALID_PARAMETERS it is replaced by
            // a more specific code chosen from the error cause, compared ignoring case; for
            // example a cause of "Captcha" gives CAPTCHA_ERROR. A cause matching none of the three
            // leaves INVALID_PARAMETERS.
            result = cuser.getResponseCode();
            
            if (result == CreateUserResponse.REQUEST_OK_USER_CREATED) {
                Log.debug(TAG, "[" + result + "] User '"  + username + "' created OK");
                // The stored credentials are the "id" and "password" values from the reply, which
                // later calls such as createDevice and getSettings can take through the getters.
                mUserId = cuser.getValue("id");
                mPassword = cuser.getValue("password");
                
            } else if (result == CreateUserResponse.INVALID_PARAMETERS) {
                // Bad request returned
                if ("userId".equalsIgnoreCase(cuser.getErrorCause())) {
                    Log.debug(TAG, "[" + result + "] Error: Username already taken");
                    result = CreateUserResponse.USER_ID_TAKEN;
                } else if ("msisdn".equalsIgnoreCase(cuser.getErrorCause())) {
                    Log.debug(TAG, "[" + result + "] Error: Invalid phone number");
                    result = CreateUserResponse.DIALING_CODE_WRONG_COUNTRY;
                } else if("captcha".equalsIgnoreCase(cuser.getErrorCause())) {
                    Log.debug(TAG, "[" + result + "] Error: Captcha does not match");
                    result = CreateUserResponse.CAPTCHA_ERROR;
                }
                
            } else {
                // Any other code is returned to the caller unchanged.
                Log.debug(TAG, "[" + result + "] Result code " + result + " not handled by MobicalAPIManager");
            }
            
        } catch (ClientProtocolException cpe) {
            
            Log.error(TAG, "Exception during create user request");
            cpe.printStackTrace();
            
        } catch (IOException ioe) {
            
            Log.error(TAG, "Exception during create user request");
            ioe.printStackTrace();
        } finally {
            HttpClientUtils.closeQuietly(client);
        }
        
        return result;
    }

    /**
     * Create a new Mobical device on mobical servers.
     *
     * @param userId The Id for the user this device belongs to
     * @param password Password
     * @param friendlyDeviceName Any name for the device
     */
    public String createDevice(final String userId, final String password, final String friendlyDeviceName) {
        // Returns "CREATED-<token>" on success, "FAILED-<code>" when the reply was read but was
        // not accepted, and "" when execute threw.
        int resultCode = -1;
        String returnToken = "";
        String responseValue = "";
        
        TelephonyManager telephonyManager = 
                (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        
        // Sends the IMEI and the line number from TelephonyManager along with the stored device
        // details.
        PutDeviceRequest pdr = new PutDeviceRequest(mRestUrl,
                userId,
                telephonyManager.getDeviceId(),
                friendlyDeviceName, 
                telephonyManager.getLine1Number(),
                mDeviceInfo.getSoftwareVersion(), 
                mDeviceInfo.getHardwareVersion(), 
                mDeviceInfo.getFirmwareVersion(),
                mDeviceInfo.getManufacturer(),
                mDeviceInfo.getModel(),
                mDeviceInfo.getOem(),
                mDeviceInfo.getUserAgent()); 
        
        DefaultHttpClient client = new DefaultHttpClient();
        
        try {
            UsernamePasswordCredentials creds =
                    new UsernamePasswordCredentials(userId, password);
            // The credentials apply to any host, any port (-1) and any realm, so the client uses
            // them for whatever host the request reaches.
            client.getCredentialsProvider().setCredentials(
                    new AuthScope(AuthScope.ANY_HOST, -1, AuthScope.ANY_REALM),
                    creds);
            
            HttpResponse httpResponse = client.execute(pdr);
            PutDeviceResponse pdrsp = new PutDeviceResponse(httpResponse);
            resultCode = pdrsp.getResponseCode();
            returnToken = pdrsp.getValue("sync-token");
            
            Log.debug(TAG, "RESULT: " + resultCode);
            Log.debug(TAG, "TOKEN: " + returnToken);

            // Example: a 200 reply with the token "abcdef" gives "CREATED-abcdef"; a 200 reply
            // whose token is null or only 4 characters gives "FAILED-200"; a 401 reply gives
            // "FAILED-401". This token test is the same one ServerSettings uses for validToken.
            responseValue = "FAILED-" + resultCode;
            if (resultCode == MobicalResponse.HTTP_200_OK && returnToken != null && returnToken.length() > 4) {
                responseValue = "CREATED-" + returnToken; 
            }
            
        } catch (ClientProtocolException cpe) {
            
            Log.error(TAG, "Exception during create device request");
            cpe.printStackTrace();
            
        } catch (IOException ioe) {
            
            Log.error(TAG, "Exception during create device request");
            ioe.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        
        return responseValue;
    }

    /**
     * Returns the AUTH token, URL and mash settings from the server
     *
     * @param userId The Id of the user
     * @param password Password
     */
    public ServerSettings getSettings(String userId, String password) {

        // Defaults used when the reply is not 200 or the request throws: resultCode -1, empty
        // strings, port -1 and one sync per hour.
        GetSettingsRequest gsr; 
        String returnToken = "";
        String newSyncUrl = "";
        String newMashDom = "";
        String mashApplicationId = "";
        int newMashPort = -1;
        int resultCode = -1;
        int  maxSyncsPerHour = 1;
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        gsr = new GetSettingsRequest(mRestUrl, userId, telephonyManager.getDeviceId());
        
        DefaultHttpClient client = new DefaultHttpClient();
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userId, password);
        client.getCredentialsProvider().setCredentials(
                new AuthScope(AuthScope.ANY_HOST, -1, AuthScope.ANY_REALM),
                creds);

        try {
            HttpResponse httpResponse = client.execute(gsr);
            GetSettingsResponse gsrsp = new GetSettingsResponse(httpResponse);

            resultCode = gsrsp.getResponseCode();

            if (resultCode == MobicalResponse.HTTP_200_OK) {
                returnToken = gsrsp.getValue("sync-token");
                newSyncUrl = gsrsp.getValue("sync-server-url");
                newMashDom = gsrsp.getValue("mash-registration-domain");
                try {
                    // A missing or non-numeric value makes parseInt throw NumberFormatException,
                    // which is caught so that the port stays -1.
                    newMashPort = Integer.parseInt(gsrsp.getValue("mash-registration-port"));
                } catch (NumberFormatException nfe) {
                    Log.debug(TAG, "Could not parse mash port number in get settings response.");
                }
                mashApplicationId = gsrsp.getValue("mash-application-id");

                try {
                    // A missing or non-numeric value keeps the default of 1, giving an interval of
                    // 3600000 ms.
                    maxSyncsPerHour = Integer.parseInt(gsrsp.getValue("max-syncs-per-hour"));
                } catch (NumberFormatException nfe) {
                    Log.debug(TAG, "Could not parse max syncs per hour in get settings response.");
                }

                Log.debug(TAG, "RESULT: " + resultCode);

            } else {
                // For a non-200 reply the strings stay empty, while resultCode keeps the server's
                // code.
                returnToken = "";
                newSyncUrl = "";
                newMashDom = "";
                mashApplicationId = "";
            }

        } catch (ClientProtocolException cpe) {

            Log.error(TAG, "Exception during get settings request");
            cpe.printStackTrace();

        } catch (IOException ioe) {

            Log.error(TAG, "Exception during get settings request");
            ioe.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        
        // A ServerSettings is returned even after an exception. In that case resultCode is -1 and
        // validToken is false.
        return new ServerSettings(resultCode, returnToken, 
                newSyncUrl, newMashDom, newMashPort, mashApplicationId, maxSyncsPerHour);
    }

    /**
     * An inner, non-static class, so it can only be created through a MobicalAPIManager instance;
     * it bundles what getSettings parsed.
     */
    public class ServerSettings {
        public final int resultCode;
        public final String syncToken;
        /**
         * True only for a 200 code with a token longer than 4 characters. For example, code 200
         * with the token "abcd" gives false.
         */
        public final boolean validToken;
        public final String syncUrl;
        public final String mashDomain;
        public final int mashPort;
        public final String mashAppId;
        /**
         * The only field that is not final, so callers can change the interval after construction.
         */
        public long minTimeBetweenSyncsMs;

        public ServerSettings(int resultCode, String syncToken, String syncUrl,String mashDomain,
                              int mashPort, String mashAppId, int maxSyncsPerHour) {

            this.resultCode = resultCode;
            this.syncToken = syncToken;
            validToken = resultCode == MobicalResponse.HTTP_200_OK && syncToken != null && syncToken.length() > 4;
            this.syncUrl = syncUrl;
            this.mashDomain = mashDomain;
            this.mashPort = mashPort;
            this.mashAppId = mashAppId;
            // Integer division of one hour in milliseconds: 4 per hour gives 900000 ms, and 7 per
            // hour gives 514285 ms, rounded down.
            minTimeBetweenSyncsMs = 3600000 / maxSyncsPerHour;

            Log.debug(TAG, "Max " + maxSyncsPerHour + " per hour -> " + minTimeBetweenSyncsMs + " ms interval");
        }
    }

    public Intent getMarketIntent() {
        Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        return intent;
    }
}
