/*
 * Shows an alert telling the user that permissions are required, with a single OK button, and
 * tells the host activity when the alert goes away. The host must implement
 * PermissionsRequiredDialogListener; onAttach checks this and fails with a descriptive
 * ClassCastException otherwise.
 */
package app.controller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import si.meldalio.rokovnik.R;

public class PermissionsRequiredDialogFragment extends DialogFragment {

	public interface PermissionsRequiredDialogListener {
		void permissionDialogDismissed();
	}

	private PermissionsRequiredDialogListener mListener;

	public static PermissionsRequiredDialogFragment newInstance() {
		return new PermissionsRequiredDialogFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (PermissionsRequiredDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement PermissionsRequiredDialogListener");
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs however the dialog closes, including the OK button, whose empty handler still lets
		// AlertDialog dismiss itself.
		mListener.permissionDialogDismissed();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.permissions_required_title)
				.setMessage(R.string.permissions_required_text)
				.setNeutralButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { }
					}
			);
		return builder.create();
	}
}
