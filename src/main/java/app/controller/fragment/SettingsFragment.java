/*
 * Shows sync settings for the host's SyncAccount: one checkbox row per database and an auto/manual
 * sync radio pair. Each change is written straight to the account objects, then the host is
 * notified. onAttach takes both host interfaces, onCreateView inflates the layout and caches its
 * views, and onActivityCreated fills them. The cached views and the provider must therefore both
 * be set before onActivityCreated runs.
 */
package app.controller.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import si.meldalio.rokovnik.R;

import sync.settings.SyncAccount;
import sync.settings.databases.EverdroidDatabase;

public class SettingsFragment extends RetainedFragment {

	private OnSettingsChangedListener mListener;
	private SyncAccountProvider mAccountProvider;

	private ViewGroup mDatabaseList;
	private RadioButton mAutoSyncRadio;
	private RadioButton mManualSyncRadio;

	public interface OnSettingsChangedListener {
		void onSettingsChanged();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final SyncAccount syncAccount = mAccountProvider.getSyncAccount();

		for (EverdroidDatabase database : syncAccount.getDatabases()) {
			View item = createDatabaseItem(database);
			mDatabaseList.addView(item);
		}

		// The aggregate value seeds both radios; the manual radio shows its inverse.
		boolean autoSync = syncAccount.getAggregateAutoSync();
		mAutoSyncRadio.setChecked(autoSync);
		mManualSyncRadio.setChecked(!autoSync);

		// The listener is attached after the initial setChecked calls, so seeding the radios
		// neither writes to the account nor notifies the host.
		mAutoSyncRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// Only the auto radio carries a listener, and its checked state is what
				// setAutoSync receives.
				syncAccount.setAutoSync(isChecked);
				mListener.onSettingsChanged();
			}
		});
	}

	private View createDatabaseItem(final EverdroidDatabase database) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Passing the list as parent with attachToRoot false gives the row the list's layout
		// params without adding it; onActivityCreated adds it.
		View view = inflater.inflate(R.layout.app_database_setting, mDatabaseList, false);

		TextView nameTextView = (TextView) view.findViewById(R.id.checkbox_text_main);
		nameTextView.setText(database.getName());

		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		checkBox.setChecked(database.enabled());
		// As with the radios, the initial setChecked comes before the listener, so it triggers
		// nothing.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				database.setEnabled(isChecked);
				mListener.onSettingsChanged();
			}
		});

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mListener = (OnSettingsChangedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " + OnSettingsChangedListener.class.getSimpleName());
		}

		try {
			mAccountProvider = (SyncAccountProvider) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " + SyncAccountProvider.class.getSimpleName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.app_whitebox_backup_settings, container, false);

		mAutoSyncRadio = (RadioButton) root.findViewById(R.id.radio_auto);
		mManualSyncRadio = (RadioButton) root.findViewById(R.id.radio_manual);
		mDatabaseList = (ViewGroup) root.findViewById(R.id.databases);

		return root;
	}

}
