package app.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import core.net.mobical.DeviceInfoImpl;
import core.net.mobical.MobicalAPIManager;
import core.net.mobical.request.CreateUserResponse;
import core.util.Log;

import editor.view.TextWatcherAdapter;

import si.meldalio.rokovnik.R;

import sync.service.SyncApplication;

/**
 * Activity for creating a new user
 * 
 * 
 */
public class CreateUserActivity extends Activity {

    public static final String TAG = "CreateUserActivity";

    /**
     * The captcha size is given in dip and converted to pixels with rounding. For example, at
     * density 1.5, 120 x 50 dip becomes 180 x 75 px.
     */
    private static final float CAPTCHA_WIDTH_DIP = 120;
    private static final float CAPTCHA_HEIGHT_DIP = 50;

    private String mUserName, mPhoneNbr, mCaptcha;

    private ImageView mCaptchaImageView;

    private EditText mEditUserName, mEditPhoneNbr, mEditCaptcha;

    private Bitmap mBitmap;

    private CreateUserTask mCreateUser;
    private GetCaptchaTask mGetCaptcha;

    private ProgressDialog mDialog;

    /**
     * Replaced by the cookie returned with each captcha fetch and sent with the create request
     * together with the typed answer.
     */
    private String mCookie = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_create);

        // Register register button listener
        ((Button) findViewById(R.id.register_button)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createUser();
            }
        });

        // Register username text change listener
        mEditUserName = (EditText) findViewById(R.id.edit_username);
        mEditUserName.addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public void afterTextChanged(Editable s) {
                mUserName = s.toString();
            }

        });

        // Set phone number from device
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String phoneNbr = null;
        String nbrFromDevice = mgr.getLine1Number();
        Log.debug(TAG, "LINE1: " + nbrFromDevice);
        // Only a device number with a leading "+" is prefilled. Anything else leaves the field
        // empty, which matches the check in isPhoneNbrValid.
        if (nbrFromDevice != null) {
            if (nbrFromDevice.startsWith("+")) {
                phoneNbr = nbrFromDevice;
            } else {
                phoneNbr = "";
            }
        } else {
            phoneNbr = "";
        }

        // Register phone number text change listener
        mEditPhoneNbr = (EditText) findViewById(R.id.edit_phonenumber);
        mEditPhoneNbr.setText(phoneNbr);
        // The listener is not registered yet, so take over the prefilled number here
        mPhoneNbr = phoneNbr;
        mEditPhoneNbr.addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public void afterTextChanged(Editable s) {
                mPhoneNbr = s.toString();
            }

        });

        // Register captcha text change listener
        mEditCaptcha = (EditText) findViewById(R.id.edit_captcha);
        mEditCaptcha.addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public void afterTextChanged(Editable s) {
                mCaptcha = s.toString();
            }

        });

        // Load the captcha image
        mCaptchaImageView = (ImageView) findViewById(R.id.captcha_image);

        // Register image view listener
        mCaptchaImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reloadCaptchaImage();
            }

        });
        reloadCaptchaImage();
    }

    /**
     * Create user
     */
    private void createUser() {
        // On failure every check runs again, so each invalid field gets its own toast.
        if (isUserNameValid() && isPhoneNbrValid() && isCaptchaValid()) {
            createUserInBackground();
        } else {
            if (!isUserNameValid()) {
                Log.debug(TAG, "Username not valid");
                toast(getString(R.string.app_create_invalid_username), Toast.LENGTH_SHORT);
            }
            if (!isPhoneNbrValid()) {
                Log.debug(TAG, "Phone number not valid");
                toast(getString(R.string.app_create_invalid_phone), Toast.LENGTH_SHORT);
            }
            if (!isCaptchaValid()) {
                Log.debug(TAG, "Captcha not valid");
                toast(getString(R.string.app_create_invalid_captcha), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Execute create user request. This method will be executed in a background thread!
     */
    private void createUserRequest() {
        // Runs on the CreateUserTask background thread. User feedback goes through toast(), which
        // posts to the UI thread.
        MobicalAPIManager mobical = new MobicalAPIManager(this, new DeviceInfoImpl(SyncApplication.getSyncResources(this)));
        int resultCode = mobical.createUser(mUserName, "", mPhoneNbr, mCaptcha, mCookie, false);
        boolean success = handleCreateUserResult(resultCode);
        // The activity finishes with RESULT_OK only on 201. On any other code the form stays open
        // for another attempt.
        if (success) {
            // Update result as ok and finish
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * This method will be called on the background thread
     * 
     * @param resultCode
     * 
     * @return true if new user created ok, false in other cases
     */
    private boolean handleCreateUserResult(int resultCode) {

        boolean success = false;

        // The codes are HTTP statuses. Only 201 counts as success. A 400 shows nothing to the
        // user, and unlisted codes are only logged.
        switch (resultCode) {
            case CreateUserResponse.REQUEST_OK_USER_CREATED: // Created
                toast(getString(R.string.app_create_successful), Toast.LENGTH_SHORT);
                success = true;
                break;

            case CreateUserResponse.CAPTCHA_ERROR: // Precondition failed
                final Bitmap captcha = getCaptchaImage();
                runOnUiThread(new Runnable() {
                    public void run() {
                        mCaptchaImageView.setImageBitmap(captcha);
                    }
                });
                // After a rejected captcha, a new image and cookie replace the old pair before the
                // next attempt.
                toast(getString(R.string.app_create_error_captcha), Toast.LENGTH_SHORT);
                break;

            case CreateUserResponse.USER_ID_TAKEN: // Conflict
                toast(getString(R.string.app_create_error_username_taken), Toast.LENGTH_SHORT);
                break;

            case CreateUserResponse.DIALING_CODE_WRONG_COUNTRY: // Forbidden
                toast(getString(R.string.app_create_error_not_available), Toast.LENGTH_LONG);
                break;

            case CreateUserResponse.INVALID_PARAMETERS: // Bad request
                break;

            default:
                Log.error(TAG, "Unknown result code received from create user request: " + resultCode);
        }

        return success;
    }

    /**
     * Show message in this activity
     * 
     * @param s Message to show
     * @param length Duration
     */
    private void toast(final String s, final int length) {
        // Can be called from any thread because the toast is always shown on the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(CreateUserActivity.this, s, length).show();
            }

        });
    }

    /**
     * Validate username
     * 
     * @return true if valid, false otherwise
     */
    private boolean isUserNameValid() {
        if (null != mUserName && !"".equals(mUserName)) {
            return true;
        }
        return false;
    }

    /**
     * Validate phone number
     * 
     * @return true if valid, false otherwise
     */
    private boolean isPhoneNbrValid() {
        // Requires a leading "+", the same rule used when prefilling from the device.
        if ("" != mPhoneNbr && null != mPhoneNbr && mPhoneNbr.startsWith("+")) {
            return true;
        }
        return false;
    }

    /**
     * Validate captcha
     * 
     * @return true if valid, false otherwise
     */
    private boolean isCaptchaValid() {
        if (null != mCaptcha && !"".equals(mCaptcha)) {
            return true;
        }
        return false;
    }

    /**
     * Get new captcha image from server. Method blocks until captcha has completely downloaded or connection timeouts.
     * 
     * 
     */
    private Bitmap getCaptchaImage() {

        // Get device DPI
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpi = displayMetrics.density;

        // Get new captcha from server
        MobicalAPIManager mobical = new MobicalAPIManager(this, new DeviceInfoImpl(SyncApplication.getSyncResources(this)));
        // Adding 0.5f before the int cast rounds to the nearest pixel. For example, 120 dip at
        // density 1.33 is 159.6, which becomes 160 px.
        mBitmap = mobical.getCaptcha((int) (CAPTCHA_WIDTH_DIP * dpi + 0.5f), (int) (CAPTCHA_HEIGHT_DIP * dpi + 0.5f));
        // The cookie is read right after this fetch, so it belongs to the captcha just returned.
        // This call blocks and expects a non-UI thread.
        mCookie = mobical.getLastCookie();
        // mBitmap is also set when the fetch returns null, so the next reload shows the white
        // placeholder again.
        return mBitmap;

    }

    /**
     * Starts async task to get new captcha image
     */
    private void getCaptchaImageInBackground() {
        mGetCaptcha = new GetCaptchaTask();
        mGetCaptcha.execute();
    }

    /**
     * Starts async task to create the user
     */
    private void createUserInBackground() {
        mCreateUser = new CreateUserTask();
        mCreateUser.execute();
    }

    /**
     * Reload captcha image from server. This method will show an empty image until the download has completed and then switch to the new image. The work will be done in an asynchronous task.
     */
    private void reloadCaptchaImage() {

        // If we aren't already using a legal captcha image, set it to the empty image so the user isn't thinking that a bogus image is a real captcha image
        if (mBitmap == null) {
            // Get device DPI
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float dpi = displayMetrics.density;

            // Create empty white image
            int imageWidth = (int) (CAPTCHA_WIDTH_DIP * dpi + 0.5f);
            int imageHeight = (int) (CAPTCHA_HEIGHT_DIP * dpi + 0.5f);
            // One int per pixel. For example, 180 x 75 px gives 13500 entries.
            int[] pixels = new int[imageWidth * imageHeight];
            for (int i = 0; i < pixels.length; i++) {
                // Opaque white in ARGB_8888.
                pixels[i] = 0xFFFFFFFF;
            }
            mBitmap = Bitmap.createBitmap(pixels, imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            mCaptchaImageView.setImageBitmap(mBitmap);
        }

        // Get Captcha from server in background thread
        getCaptchaImageInBackground();
    }

    /**
     * Async task for creating the user
     */
    private class CreateUserTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Show wait dialog
            mDialog = new ProgressDialog(CreateUserActivity.this);
            mDialog.setMessage(getString(R.string.app_create_creating_user));
            // The wait dialog cannot be cancelled, so the form cannot be edited while the request
            // is running.
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            createUserRequest();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs after doInBackground, including when createUserRequest has already called
            // finish().
            mDialog.dismiss();
        }

    }

    /**
     * Async task for getting new captcha
     */
    private class GetCaptchaTask extends AsyncTask<Void, Void, Void> {

        /**
         * Carries the fetched image from doInBackground to onPostExecute on the UI thread.
         */
        private Bitmap mNewCaptcha;

        @Override
        protected void onPreExecute() {
            // Show wait dialog
            mDialog = new ProgressDialog(CreateUserActivity.this);
            mDialog.setMessage(getString(R.string.app_create_getting_captcha));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            mNewCaptcha = getCaptchaImage();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mDialog.dismiss();
            if (mNewCaptcha != null) {
                mCaptchaImageView.setImageBitmap(mNewCaptcha);
            } else {
                // On failure the view keeps whatever image it showed before.
                Log.debug(TAG, "Could not get a new captcha from server");
            }
        }

    }

}
