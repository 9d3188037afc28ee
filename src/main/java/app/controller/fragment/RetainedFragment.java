package app.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Base of the main screen's fragments: the instance is kept across a configuration change, so
 * its fields (the sync state) survive the activity being recreated.
 */
public class RetainedFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

}
