package uk.org.galrivio.player;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import de.greenrobot.event.EventBus;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import eu.chainfire.libsuperuser.Shell;

import app.diagnostics.Logger;
import app.messages.CheckLeRootCaEvent;
import app.messages.CheckSuEvent;
import app.messages.HousekeepingEvent;
import app.messages.KeyValuePair;
import app.messages.CheckLeRootCaResultEvent;
import app.messages.CheckSuResultEvent;
import app.galrivio.data.LogCleaner;
import app.galrivio.data.LogEntry;
import app.galrivio.data.StatCleaner;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;

import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.workaround.LetsEncryptRootCaInstaller;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.CachedFile;
import uk.org.galrivio.xmds.TaskDispatcher;

public class SettingsFragment extends PreferenceFragment
{
	private final String logTag = "XFA:" + SettingsFragment.class.getSimpleName();

	/**
	 * Reads only the first row of the MediaStore DATA column. Returns null when the provider gives
	 * no cursor, so the caller has to fall back to another path.
	 */
	public String getPathFromUri(Uri contentUri)
	{
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor != null)
		{
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String path = cursor.getString(column_index);
			cursor.close();
			return path;
		}

		return null;
	}

	/**
	 * Handles the result of the image chooser started by the splash screen preference. Request
	 * code 1 must match the one passed to startActivityForResult below, and any other code is
	 * ignored.
	 */
	public void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		if (reqCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				String newFilePath;
				try {
					Uri selectedImageUri = data.getData();
					String selectedImagePath = selectedImageUri.getPath();
					String filePath = getPathFromUri(selectedImageUri);
					// Prefer the MediaStore path and fall back to the URI's own path. A null
					// intent or URI throws here and ends the method without touching any settings.
					newFilePath = (filePath != null) ? filePath : selectedImagePath;
				}
				catch (Exception e)
				{
					// No usable file was returned
					return;
				}

				try {
					Context context = getActivity().getApplicationContext();
					FileManager fileManager = FileManager.getInstance(context);
					File originalFile = new File(newFilePath);
					String filename = originalFile.getName();

					File fileToCopyTo = FileManager.getFile(context, filename);
					Files.copy(originalFile, fileToCopyTo);

					// The previous splash file is removed from disk and from the file table once the
					// new one is copied, so only one replacement file is tracked at a time.
					if(!AppSettings.getSplashScreenReplacement().equals("") && !AppSettings.getSplashScreenReplacement().equals(filename)) {
						// delete the old file
						File oldFile = FileManager.getFile(context, AppSettings.getSplashScreenReplacement());
						oldFile.delete();
						fileManager.removeFile(oldFile.getName());
					}

					// The table records the MD5 of the copy rather than the source. The preference
					// is written only after the copy and the table save succeed, so a failure
					// before this point leaves the stored name unchanged.
					fileManager.putFile(filename, CachedFile.md5Of(fileToCopyTo));
					fileManager.saveFileTable(context);

					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor editor = sp.edit();

					editor.putString("splashScreenReplacement", filename);

					editor.commit();
				}
				catch (Exception e)
				{
					try {
						TaskDispatcher.reportError(new LogEntry(getActivity().getApplicationContext(),
								logTag, "Unable to save splash screen file"));
					}
					catch (Exception ignored) {
						// Nothing more can be done here
					}
				}
			} else {
				// A cancelled pick clears only the stored name. No file is deleted on this path.
				try {
					// reset the filename storage
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor editor = sp.edit();

					editor.putString("splashScreenReplacement", "");

					editor.commit();
				}
				catch (Exception ignored) {
					// Nothing more can be done here
				}
			}
		}
	}

	/**
	 * Builds the screen from one of two preference resources chosen by the XMDS version, then
	 * removes each preference whose resource boolean is false. Registering on the event bus here
	 * is paired with unregistering in onDestroy.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Listen for events
		EventBus.getDefault().register(this);

		// Get our resources
		Resources resource = getResources();

		// Versions above 3 load their own resource and skip all the licence and CMS adjustments
		// below.
		if (AppState.getXmdsVersion(getActivity().getApplicationContext(), true) > 3) {
			addPreferencesFromResource(PlayerStringResourceIds.b);
		} else {
			addPreferencesFromResource(PlayerStringResourceIds.a);

			// Licence
			PreferenceCategory licence_category = (PreferenceCategory) getPreferenceScreen().findPreference("pref_cat_lic");
			if( ! resource.getBoolean(BoolIds.o))
				licence_category.removePreference(getPreferenceScreen().findPreference("emailAddress"));
			else {
				EditTextPreference emailAddress = (EditTextPreference) getPreferenceManager().findPreference("emailAddress");
				emailAddress.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object o) {
						// The comparison ignores case, so changing only the letter case keeps the
						// licensed state.
						if (!o.toString().equalsIgnoreCase(AppSettings.getEmailAddress())) {
							// If the Email Address has changed, we are no longer licensed until we
							// successfully Licence again
							AppState.storeLicensed(getActivity(), false);
						}

						return true;
					}
				});
			}

			if( ! resource.getBoolean(BoolIds.v))
				licence_category.removePreference(getPreferenceScreen().findPreference("settingsPassword"));

			// CMS
			PreferenceCategory cms_category = (PreferenceCategory) getPreferenceScreen().findPreference("pref_cat_cms");
			if( ! resource.getBoolean(BoolIds.n))
				cms_category.removePreference(getPreferenceScreen().findPreference("displayName"));
			else {
				EditTextPreference displayName = (EditTextPreference) getPreferenceScreen().findPreference("displayName");
				// The device model is filled in only when the name is empty, so a value the user
				// entered is never overwritten.
				if(Strings.isNullOrEmpty(displayName.getText())) {
					displayName.setText(Build.MODEL);
				}
			}

			if( ! resource.getBoolean(BoolIds.l))
				cms_category.removePreference(getPreferenceScreen().findPreference("collectInterval"));
			else {
				ListPreference collectInterval = (ListPreference) getPreferenceManager().findPreference("collectInterval");
				collectInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object o) {
						// The list holds seconds and AppSettings holds milliseconds, so "300" is
						// compared with 300000. Only a changed value reschedules. Reusing request
						// code 0 with FLAG_UPDATE_CURRENT gives the PendingIntent of
						// XmdsServiceReceiver.scheduleXmdsService, so the new repeating alarm
						// replaces the collect alarm instead of adding a second. The first alarm
						// fires immediately, and each collect then schedules the next.
						if ((Integer.parseInt(o.toString()) * 1000) != AppSettings.getCollectInterval()) {
							// Schedule the collect (XmdsService) timer...
							// setRepeating() lets you specify a precise custom interval.
							Intent intent = new Intent(getActivity(), XmdsServiceReceiver.class);
							PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
							AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
							alarmManager.setRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis(),
									Integer.parseInt(o.toString()) * 1000, pendingIntent);
						}

						return true;
					}
				});
			}

			if( ! resource.getBoolean(BoolIds.i)) cms_category.removePreference(getPreferenceScreen().findPreference("serverAddress"));
			if( ! resource.getBoolean(BoolIds.k)) cms_category.removePreference(getPreferenceScreen().findPreference("serverKey"));
			if( ! resource.getBoolean(BoolIds.j)) cms_category.removePreference(getPreferenceScreen().findPreference("hardwareKey"));
			if( ! resource.getBoolean(BoolIds.C)) cms_category.removePreference(getPreferenceScreen().findPreference("statsEnabled"));
		}

		// Storage
		PreferenceCategory store_category = (PreferenceCategory) getPreferenceScreen().findPreference("pref_cat_store");
		// refresh must run before the entries are read, because the labels and paths come from its
		// static list. Both arrays are built from that same list, so entry i always pairs with
		// value i.
		if( ! resource.getBoolean(BoolIds.q)) {
			store_category.removePreference(getPreferenceScreen().findPreference("externalStorageLocation"));
		} else {

			// Get a list of Storage options.
			StorageOptions.refresh(this.getActivity().getApplicationContext());

			// Refresh the Storage Options list
			ListPreference externalStorage = (ListPreference) getPreferenceScreen().findPreference("externalStorageLocation");
			externalStorage.setEntries(StorageOptions.getStorageLabels());
			externalStorage.setEntryValues(StorageOptions.getStoragePaths());
		}

		if( ! resource.getBoolean(BoolIds.x)) {
			store_category.removePreference(getPreferenceScreen().findPreference("splashScreenReplacement"));
		}
		else {
			Preference splashScreenPreference = getPreferenceManager().findPreference("splashScreenReplacement");
			splashScreenPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent, "Select Image"), 1);

					return true;
				}
			});
		}

		// The test >= 4 selects the same versions as > 3 above.
		if (AppState.getXmdsVersion(getActivity().getApplicationContext(), true) >= 4) {
			// Hide everything not relevant to XMR.
			if( ! resource.getBoolean(BoolIds.j))
				store_category.removePreference(getPreferenceScreen().findPreference("hardwareKey"));
		}
		else {
			// Hide XMR options
			if( ! resource.getBoolean(BoolIds.u))
				store_category.removePreference(getPreferenceScreen().findPreference("orientation"));

			if( ! resource.getBoolean(BoolIds.B))
				store_category.removePreference(getPreferenceScreen().findPreference("startOnBoot"));

			if( ! resource.getBoolean(BoolIds.d))
				store_category.removePreference(getPreferenceScreen().findPreference("actionBarMode"));

			if( ! resource.getBoolean(BoolIds.c))
				store_category.removePreference(getPreferenceScreen().findPreference("actionBarDisplayDuration"));

			if( ! resource.getBoolean(BoolIds.w))
				store_category.removePreference(getPreferenceScreen().findPreference("screenDimensions"));

			if( ! resource.getBoolean(BoolIds.p))
				store_category.removePreference(getPreferenceScreen().findPreference("expireModifiedLayouts"));

			if( ! resource.getBoolean(BoolIds.F))
				store_category.removePreference(getPreferenceScreen().findPreference("updateStartWindow"));

			if( ! resource.getBoolean(BoolIds.E))
				store_category.removePreference(getPreferenceScreen().findPreference("updateEndWindow"));
		}

		// Debugging
		PreferenceCategory debug_category = (PreferenceCategory) getPreferenceScreen().findPreference("pref_cat_debug");
		if( ! resource.getBoolean(BoolIds.h))
			debug_category.removePreference(getPreferenceScreen().findPreference("checkSu"));
		else
			findPreference("checkSu").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {

					// Post a check su event
					EventBus.getDefault().post(new CheckSuEvent());

					return true;
				}
			});

		if( ! resource.getBoolean(BoolIds.g))
			debug_category.removePreference(getPreferenceScreen().findPreference("checkLeRootCa"));
		else
			findPreference("checkLeRootCa").setOnPreferenceClickListener(preference -> {
				// Post a check root CA event
				EventBus.getDefault().post(new CheckLeRootCaEvent());

				return true;
			});

		if( ! resource.getBoolean(BoolIds.s))
			debug_category.removePreference(getPreferenceScreen().findPreference("installWithAdb"));
		if( ! resource.getBoolean(BoolIds.f))
			debug_category.removePreference(getPreferenceScreen().findPreference("checkDateTimeOnStart"));
		if( ! resource.getBoolean(BoolIds.y))
			debug_category.removePreference(getPreferenceScreen().findPreference("restartWifiOnConnectionFailure"));

		// These removals apply only when the version is exactly 3. Every other version keeps all
		// of these debug preferences.
		if (AppState.getXmdsVersion(getActivity().getApplicationContext(), true) == 3) {
			if( ! resource.getBoolean(BoolIds.e))
				debug_category.removePreference(getPreferenceScreen().findPreference("autoRestart"));
			if( ! resource.getBoolean(BoolIds.A))
				debug_category.removePreference(getPreferenceScreen().findPreference("startOnBootDelay"));
			if( ! resource.getBoolean(BoolIds.m))
				debug_category.removePreference(getPreferenceScreen().findPreference("blacklistVideo"));
			if( ! resource.getBoolean(BoolIds.D))
				debug_category.removePreference(getPreferenceScreen().findPreference("storeHtmlOnInternal"));
			if( ! resource.getBoolean(BoolIds.t))
				debug_category.removePreference(getPreferenceScreen().findPreference("maxLogAge"));
			if( ! resource.getBoolean(BoolIds.z))
				debug_category.removePreference(getPreferenceScreen().findPreference("screenShotIntent"));
			if( ! resource.getBoolean(BoolIds.G))
				debug_category.removePreference(getPreferenceScreen().findPreference("webViewPluginState"));
			if( ! resource.getBoolean(BoolIds.r))
				debug_category.removePreference(getPreferenceScreen().findPreference("hardwareAccelerateWebViewMode"));
		}
	}

	/**
	 * Runs on an EventBus worker thread because Shell.SU.available() can block while it starts su.
	 * The reply is posted as a CheckSuResultEvent and shown as the checkSu summary.
	 */
	public void onEventAsync(CheckSuEvent message)
	{
		if(getResources().getBoolean(BoolIds.a)) {
			EventBus.getDefault().post(new CheckSuResultEvent(getString(StringIds.A)));
		}
		else if (Shell.SU.available()) {

			// Root is available
			EventBus.getDefault().post(new CheckSuResultEvent(getString(StringIds.B)));

		} else {

			EventBus.getDefault().post(new CheckSuResultEvent(getString(StringIds.C)));
		}
	}

	public void onEventBackgroundThread(HousekeepingEvent event)
	{
		TaskDispatcher.submitLogCleaner(new LogCleaner(getActivity().getApplicationContext()));
		TaskDispatcher.submitStatCleaner(new StatCleaner(getActivity().getApplicationContext()));
	}

	/**
	 * findPreference returns null once the preference has been removed or the screen has changed.
	 * The resulting exception is swallowed on purpose.
	 */
	public void onEventMainThread(CheckSuResultEvent message)
	{
		try {
			findPreference("checkSu").setSummary(message.text);
		}
		catch (NullPointerException e) {
			// we might be on a different screen
		}
	}

	public void onDestroy()
	{
		// Unregister
		EventBus.getDefault().unregister(this);

		super.onDestroy();
	}


	/**
	 * Moves each non-hidden file from the key directory to the value directory by copying and then
	 * deleting it. A file counts as failed if the copy throws or the delete returns false, and a
	 * failed copy leaves the source in place. The total counts every file seen: for example, 10
	 * files with 2 failures logs "10,2 failures."
	 * The protected files, the file table and the legacy_ scripts stay, as the player reads them
	 * from its own files folder.
	 */
	public void onEventBackgroundThread(KeyValuePair event)
	{
		// Do the library move, skipping hidden files and those the player keeps in its own folder.
		File requestLocation = new File(event.getKey());
		File[] files = requestLocation.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return !name.startsWith(".") && !FileManager.isProtectedFile(name) && !name.equals("FILEMANAGER") && !name.startsWith("legacy_");
			}
		});
		int fails = 0;
		for (File file : files) {
			boolean wasDeleted = false;
			File newFile = new File(event.getValue(), file.getName());
			try {
				Files.copy(file, newFile);
				// Remove the file from the current location
				wasDeleted = file.delete();
			} catch (IOException e) {
				// Do nothing - counted as a failure below
			}

			if (!wasDeleted) {
				// Count the failed move.
				fails++;
			}
		}

		// Log the event for auditing.
		TaskDispatcher.reportError(new LogEntry(getActivity().getApplicationContext(), LogEntry.TYPE_AUDIT, "setStorageLocation", "Library move moved " + files.length + "," + fails + " failures."));
	}

	public void onEventMainThread(CheckLeRootCaResultEvent event)
	{
		try {
			findPreference("checkLeRootCa").setSummary(event.label);
		}
		catch (NullPointerException e) {
			// we might be on a different screen
		}
	}

	/**
	 * Installs the root CA only when it is not already present. The outcome text, or the exception
	 * message on failure, is posted as a CheckLeRootCaResultEvent for the checkLeRootCa summary.
	 */
	public void onEventAsync(CheckLeRootCaEvent message)
	{
		try
		{

			LetsEncryptRootCaInstaller instance = new LetsEncryptRootCaInstaller(getActivity().getApplicationContext());
			if (!instance.isRootCaInstalled()) {

				// Do the install.
				instance.install();

				// set the message
				EventBus.getDefault().post(new CheckLeRootCaResultEvent(getString(StringIds.z)));
			}
			else {
				// set the message
				EventBus.getDefault().post(new CheckLeRootCaResultEvent(getString(StringIds.y)));
			}
		}
		catch (Exception e) {
			Logger.tag(logTag).error("Error checking LetsEncrypt Root CA from settings: %s", e.getMessage());
			EventBus.getDefault().post(new CheckLeRootCaResultEvent(e.getMessage()));
		}
	}
}
