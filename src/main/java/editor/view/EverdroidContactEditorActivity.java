/*
 * Hosts the contact editor screen and first decides whether this app edits the contact or hands it
 * to another app. For an insert intent it asks which kind of contact to create. For any other
 * intent it starts ContactArbitratorActivity with the intent's data and waits for its result. Only
 * when this app's contact is chosen does it build a ContactDataModel, load it and initialize the
 * editor view; otherwise ContactsUtils.getAlternateIntent forwards the original intent and this
 * activity finishes. Done commits the model, Discard exits without saving, and PhotoEditorListener
 * handles picking or removing the photo through a second activity result.
 */
package editor.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import core.util.Log;

import editor.model.ContactDataModel;
import editor.model.PhotoEditor;
import editor.utils.ContactsUtils;

import si.meldalio.rokovnik.R;

public class EverdroidContactEditorActivity extends Activity implements View.OnClickListener,
        DialogInterface.OnCancelListener {

    public final static String TAG = EverdroidContactEditorActivity.class.getSimpleName();

    private static final int REQUEST_CODE_PICK_CONTACT = 1;

    private static final int PHOTO_PICKED_WITH_DATA = 2;

    /**
     * Stays null until the insert dialog's positive button, or a RESULT_OK pick of this app's
     * contact, creates it.
     */
    private ContactDataModel mContactDataModel;

    private EverdroidContactEditorView mEditorView;

    private static final int DIALOG_WHICH_CONTACT_TYPE = 3;
    
    // The intent which started the editor
    private Intent mIntent;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read the account type from the manifest meta-data
        PackageManager pm = getPackageManager();
        try {
            ActivityInfo ai = pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                String customAccountType = ai.metaData.getString("accountType");
                Log.debug(TAG, "Read account type: " + customAccountType);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Keeps the soft keyboard hidden when the editor first appears.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mIntent = getIntent();
        
        setContentView(R.layout.editor_edit_contact_activity);

        mEditorView = (EverdroidContactEditorView) findViewById(R.id.main_contact_editor);

        findViewById(R.id.btn_done).setOnClickListener(this);
        findViewById(R.id.btn_discard).setOnClickListener(this);

        // The listener is attached before any model exists, because photo requests come from the
        // view itself.
        mEditorView.getPhotoEditorView().setEditorListener(new PhotoEditorListener());

        if (Intent.ACTION_INSERT.equals(mIntent.getAction())) {
            Log.debug(TAG, "INSERT, Data is: " + mIntent.getData());
            showDialog(DIALOG_WHICH_CONTACT_TYPE);
        } else {
            // The arbitrator receives only the contact URI. Its answer arrives in onActivityResult
            // under REQUEST_CODE_PICK_CONTACT.
            Intent i = new Intent(this, ContactArbitratorActivity.class);
            i.setData(mIntent.getData());
            startActivityForResult(i, REQUEST_CODE_PICK_CONTACT);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == DIALOG_WHICH_CONTACT_TYPE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Cancelling the dialog, for example with the back key, reaches onCancel, which
            // finishes the activity.
            builder.setMessage(
                    R.string.editor_add_contact_select_type_dialog_message)
                    .setTitle(R.string.editor_add_contact_select_type_dialog_header)
                    .setCancelable(true)
                    .setPositiveButton(R.string.editor_add_contact_select_type_dialog_option_mobical,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The model is built with raw ID -1L rather than an existing
                                    // raw contact's ID, and the original intent's extras are
                                    // passed along.
                                    mContactDataModel = new ContactDataModel(
                                            EverdroidContactEditorActivity.this, -1L,
                                            mIntent.getExtras());
                                    mContactDataModel.loadContactData();
                                    mEditorView.initialize(mContactDataModel);
                                }
                            })
                    .setNegativeButton(R.string.editor_add_contact_select_type_dialog_option_other,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.debug(TAG,
                                            "Forwarding to default editor, 'Other' contact selected");
                                    // The original insert intent is forwarded to another app's
                                    // handler, if there is one, and this editor closes.
                                    Intent alternate = ContactsUtils.getAlternateIntent(
                                                    EverdroidContactEditorActivity.this, mIntent);
                                    // If no other app resolves the intent, nothing is opened, but
                                    // the editor still finishes.
                                    if (alternate != null) {
                                        startActivity(alternate);
                                    }
                                    finish();
                                }
                            })
                    .setOnCancelListener(this);

            dialog = builder.create();
        }

        return dialog;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_CONTACT) {
            // RESULT_CANCELED finishes the activity. RESULT_OK without MOBICAL_CONTACT_SELECTED,
            // or with null data, forwards to another app; this happens when no account contact
            // exists or another account was picked. Only RESULT_OK with the flag set opens this
            // editor.
            if (resultCode != RESULT_OK
                    || data == null
                    || !data.getBooleanExtra(ContactArbitratorActivity.MOBICAL_CONTACT_SELECTED,
                            false)) {
                if (resultCode == RESULT_CANCELED) {
                    Log.debug(TAG, "No contact was picked, finishing");
                    finish();
                } else {
                    Log.debug(TAG, "Non-Mobical contact was picked, launching default editor");
                    Intent alternate = ContactsUtils.getAlternateIntent(this, mIntent);
                    if (alternate != null) {
                        startActivity(alternate);
                    }
                    finish();
                }
            } else {
                Log.debug(TAG, "Mobical contact was picked, setting up Mobical editor");
                // Falls back to -1 when the arbitrator set no SELECTED_RAW_ID.
                long rawId = data.getLongExtra(ContactArbitratorActivity.SELECTED_RAW_ID, -1);
                mContactDataModel = new ContactDataModel(this, rawId, mIntent.getExtras());
                mContactDataModel.loadContactData();
                mEditorView.initialize(mContactDataModel);
            }
        } else if (requestCode == PHOTO_PICKED_WITH_DATA) {
            if (resultCode != RESULT_OK || data == null) {
                Log.debug(TAG, "No photo picked");
            } else {
                // The "data" extra holds the returned bitmap because getPhotoPickIntent sets
                // return-data.
                Bitmap newPhoto = (Bitmap) data.getParcelableExtra("data");
                mEditorView.setPhotoBitmap(newPhoto);
            }
        }
    }

    /**
     * Handles the DONE and DISCARD buttons
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_done:
            Log.debug(TAG, "Saving changes to database");

            // When commitToDatabase returns false, the screen stays open so the user can add a
            // name and retry.
            if (mContactDataModel.commitToDatabase()) {
                Toast.makeText(this, R.string.editor_changes_saved_toast, Toast.LENGTH_LONG)
                        .show();
                finish();
            } else {
                Log.debug(TAG, "Nothing saved to database, no name defined");
                Toast.makeText(this, R.string.editor_cannot_save_without_name, Toast.LENGTH_LONG)
                        .show();
            }
            break;
            
        case R.id.btn_discard:
            Log.debug(TAG, "Exiting without saving any changes");
            Toast.makeText(this, R.string.editor_no_changes_saved_toast, Toast.LENGTH_LONG)
                    .show();
            finish();
            break;

        }
    }

    private class PhotoEditorListener implements
            PhotoEditor.EditorListener, DialogInterface.OnClickListener {

        /**
         * Only request 1 is handled; any other value is ignored.
         */
        public void onRequest(int request) {
            // Request 1 asks for the photo dialog
            if (request == 1) {
                // If a photo is already set, the user chooses between remove and change; otherwise
                // the picker opens directly.
                if (mEditorView.getPhotoEditorView().hasSetPhoto()) {
                    Dialog photoDialog = createPhotoDialog();
                    photoDialog.show();
                } else {
                    doPickPhotoAction();
                }
            }
        }

        private boolean doPickPhotoAction() {
            try {
                // Launch picker to choose photo for selected contact
                final Intent intent = getPhotoPickIntent();
                startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(EverdroidContactEditorActivity.this,
                        R.string.editor_photoPickerNotFoundText, Toast.LENGTH_LONG).show();
            }
            return true;
        }

        /**
         * Constructs an intent for picking a photo
         */
        private Intent getPhotoPickIntent() {
            // The crop extras ask for a square 96 by 96 image returned inline in the result
            // intent; the receiving picker decides whether to honour them.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.setType("image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 96);
            intent.putExtra("outputY", 96);
            intent.putExtra("return-data", true);
            return intent;
        }

        public Dialog createPhotoDialog() {
            Context context = EverdroidContactEditorActivity.this;
            // The dialog and its list items are built with the light theme rather than the
            // activity's theme.
            Context dialogContext = new ContextThemeWrapper(context, android.R.style.Theme_Light);

            String[] choices;

            // Index 0 removes the photo and index 1 changes it; the switch in onClick relies on
            // this order.
            choices = new String[2];
            choices[0] = getString(R.string.editor_removePicture);
            choices[1] = getString(R.string.editor_changePicture);
            ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
                    android.R.layout.simple_list_item_1, choices);

            AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
            builder.setTitle(R.string.editor_attachToContact);
            // -1 preselects no item, and this listener receives the tap.
            builder.setSingleChoiceItems(adapter, -1, this);
            return builder.create();
        }

        public void onClick(DialogInterface dialog, int which) {
            // A single-choice list does not dismiss on a tap, so the dialog is closed here.
            dialog.dismiss();
            switch (which) {
                case 0:
                    // A null bitmap clears the photo shown in the editor.
                    mEditorView.setPhotoBitmap(null);
                    break;
                    
                case 1:
                    doPickPhotoAction();
                    break;
            }
        }
    }

    /**
     * Registered on the insert-type dialog, so dismissing that dialog closes the editor without a
     * result.
     */
    public void onCancel(DialogInterface dialog) {
        finish();

    }

}
