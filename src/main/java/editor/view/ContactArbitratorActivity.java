/*
 * Decides which raw contact of an aggregated contact should be edited, and returns that choice to
 * its caller in the result intent. onCreate loads the constituent contacts for the intent's URI.
 * If none belongs to ACCOUNT_TYPE, it finishes at once with RESULT_OK and no extras. If the only
 * constituent belongs to that account, it returns that one without asking. Otherwise it shows a
 * dialog listing every constituent. The adapter and the click handler index the same
 * mConstituentContacts array, so a list position is an array index. Cancelling the dialog returns
 * RESULT_CANCELED.
 */
package editor.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import editor.utils.Constants;
import editor.utils.ContactsUtils;
import editor.utils.ContactsUtils.ConstituentContact;

import si.meldalio.rokovnik.R;

public class ContactArbitratorActivity extends Activity {

    private static final String TAG = ContactArbitratorActivity.class.getSimpleName(); 

    /**
     * If set, this is the raw ID of a contact to edit in Mobical. 
     */
    public static final String SELECTED_RAW_ID = "selected_raw_id";
    
    /**
     * Pass in an Intent, ContactArbitratorActivity will set this flag to true
     * if a Mobical contact is selected. 
     */
    public static final String MOBICAL_CONTACT_SELECTED = "mobical_contact_selected";

    // State
    private ConstituentContact[] mConstituentContacts;
    
    // IDs for Dialogs
    private static final int DIALOG_PICK_CONTACT = 1;

    // State
    private Intent mResultIntent;
    
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.editor_contact_arbitrator_activity);

        Intent intent = getIntent();

        mConstituentContacts = ContactsUtils.getConstituentContactsForContactUriIntent(
                        getContentResolver(), 
                        intent);
        
        // Shared between onCreate and the dialog's click handler, which fill in its extras before
        // setResult.
        mResultIntent = new Intent();

        boolean mobicalContactsPresent = false;
        for(ConstituentContact c : mConstituentContacts) {
            if(Constants.ACCOUNT_TYPE.equals(c.getAccountType())) {
                mobicalContactsPresent = true;
                // A single constituent that belongs to this account leaves nothing to choose, so
                // it is returned directly.
                if (mConstituentContacts.length == 1) {
                    mResultIntent.putExtra(SELECTED_RAW_ID, c.getId());
                    mResultIntent.putExtra(MOBICAL_CONTACT_SELECTED, true);
                    
                    setResult(RESULT_OK, mResultIntent);
                    finish();
                }
                // Only the presence of one ACCOUNT_TYPE contact matters, so the scan stops at the
                // first match.
                break;
            }
        }

        if(!mobicalContactsPresent) {
            setResult(RESULT_OK, mResultIntent);
            finish();
        }

        // The branches above may already have called finish(); this check keeps the dialog from
        // opening on a finishing activity.
        if(!isFinishing()) {
            showDialog(DIALOG_PICK_CONTACT);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Hard-coded for the single dialog which interests us
        if(id == DIALOG_PICK_CONTACT) {

            AlertDialog.Builder bob = new AlertDialog.Builder(this);
            bob.setTitle(R.string.editor_arbitrator_edit_which_account);
            bob.setAdapter(new PickContactAdapter(), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the list position, equal to the array index because the adapter
                    // reads the same array.
                    mResultIntent.putExtra(SELECTED_RAW_ID, mConstituentContacts[which].getId());
                    // Only contacts of this app's account set the flag. For other accounts the
                    // caller finds the flag missing and reads its default of false.
                    if(Constants.ACCOUNT_TYPE.equals(mConstituentContacts[which].getAccountType())) {
                        mResultIntent.putExtra(MOBICAL_CONTACT_SELECTED, true);
                    }
                    
                    setResult(RESULT_OK, mResultIntent);
                    finish();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    // No data intent is set, so the caller receives null data with
                    // RESULT_CANCELED.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            dialog = bob.create();
        }

        return dialog;
    }
    
    /**
     * Reads mConstituentContacts live, so the list shows the array in cursor order.
     */
    private class PickContactAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mConstituentContacts.length;
        }

        @Override
        public Object getItem(int position) {
            return mConstituentContacts[position];
        }

        @Override
        public long getItemId(int position) {
            return mConstituentContacts[position].getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            
            if(result == null) {
                LayoutInflater inflater = getLayoutInflater();
                result = inflater.inflate(R.layout.editor_pick_contact_item, null);
            }
            
            TextView mainText = (TextView)result.findViewById(R.id.maintext);
            // The account name is the main line, and the name from getNameForRawContact is the
            // subline, which may be empty.
            mainText.setText(mConstituentContacts[position].getAccountName());
            
            TextView subText = (TextView)result.findViewById(R.id.subtext);
            subText.setText(mConstituentContacts[position].getDisplayName());
            return result;
        }
        
    }

}
