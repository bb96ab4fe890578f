package uk.org.galrivio.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import uk.org.galrivio.xmds.AppSettings;

/**
 * Activity for displaying the settings.
 */
public class SettingsActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Set by any change except externalStorageLocation. Cleared on start and after applying on
	 * stop.
	 */
	private boolean settingsChanged = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Settings screen use counts as user activity, each time it shows. onPause clears it.
		Xibo.setActive(true);
	}

	@Override
	protected void onPause() {
    	Xibo.setActive(false);
    	super.onPause();
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The storage location is applied at once. Other keys are batched and applied on stop. The
		// key is null after a clear of the preferences (API 30+).
		if ("externalStorageLocation".equals(key)) {
			AppSettings.applyPreferences(PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()), this.getApplicationContext(), true);
		} else {
			this.settingsChanged = true;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		this.settingsChanged = false;
		super.onStart();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		// Many edits in one visit cost a single applyPreferences call when the screen is left.
		if (this.settingsChanged) {
			// Save the preferences
			AppSettings.applyPreferences(PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()), this.getApplicationContext(), true);
			this.settingsChanged = false;
		}

		super.onStop();
	}
}
