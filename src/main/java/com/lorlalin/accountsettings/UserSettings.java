/*
 * Changes device settings and audio on request, as a single shared instance. Each method acts
 * directly on a system service, on a settings provider or, for mobile data, on hidden connectivity
 * members reached through reflection. Failures are either caught and shown as a toast or passed up
 * to the caller. The class listens for audio focus so that setAudioProfile can take short-lived
 * focus around its volume changes and give it up afterward. toggleVariable records the last
 * requested state for some toggles.
 */
package com.lorlalin.accountsettings;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UserSettings implements AudioManager.OnAudioFocusChangeListener {

	private static final String TAG = UserSettings.class.getName();
	/**
	 * Written by the Bluetooth, mobile data, Wi-Fi and GPS toggles, and read only by toggleWifi.
	 */
	private boolean toggleVariable;
	private static UserSettings mInstance;

	public enum VOLUME {	
		MAXVOLUME, MINVOLUME, SILENT
	}

	public enum LOCK_MODE {
		NONE, PIN, PATTERN, PASSWORD
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized UserSettings getSettings() {
		if (mInstance == null)
			mInstance = new UserSettings();
		return mInstance;
	}
	
	/*
	 * Method would be called to turn on or off Bluetooth connection
	 * @param btOnDevice -> pass "true" if Bluetooth
	 * is to be turned On
	 * @param btOnDevice -> pass "false" for turning it off
	 */
	public void toggleBluetooth(boolean btOnDevice) {
		toggleVariable = btOnDevice;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// On a device without Bluetooth the default adapter is null, and the call does nothing.
		if (bluetoothAdapter != null) {
			if (btOnDevice) {
				bluetoothAdapter.enable();
			} else {
				bluetoothAdapter.disable();
			}
		}
	}

	public void collapseNotifications(boolean collapseNotif, Context context) {
		
	}

	public void toggleMobileData(Context context, boolean toggleData) {
		toggleVariable = toggleData;
		try {
			final ConnectivityManager conman = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Reflection reads ConnectivityManager's private mService field, then calls
			// setMobileDataEnabled(boolean) on that object's class. A missing field or method, or
			// a refused call, lands in the catch and shows a toast.
			final Class conmanClass = Class.forName(conman.getClass().getName());
			final Field iConnectivityManagerField = conmanClass
					.getDeclaredField("mService");
			// Needed because mService is private; without it, get throws IllegalAccessException.
			iConnectivityManagerField.setAccessible(true);
			final Object iConnectivityManager = iConnectivityManagerField
					.get(conman);
			final Class iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());
			final Method toggleMobileDataEnabled = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			toggleMobileDataEnabled.setAccessible(true);
			toggleMobileDataEnabled.invoke(iConnectivityManager, toggleData);
		} catch (Exception e) {
			Toast.makeText(context,
					"Something went wrong while turning on DataConnectivity..!",
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}


	public void toggleWifi(Context context, boolean toggleWifi) {
		toggleVariable = toggleWifi;
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null)
			wifiManager.setWifiEnabled(toggleVariable);
	}

	public void toggleAirplaneMode(Context context, boolean airplaneModevalue) {
		if (airplaneModevalue) {
			// Writing Settings.Global needs permission to change global settings, and a
			// SecurityException from putInt is not caught here.
			android.provider.Settings.Global.putInt(context.getContentResolver(),
					android.provider.Settings.Global.AIRPLANE_MODE_ON, 1);
		} else {
			android.provider.Settings.Global.putInt(context.getContentResolver(),
					android.provider.Settings.Global.AIRPLANE_MODE_ON, 0);
		}

		// Post an intent to reload
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		// The state extra carries the requested value so receivers of the airplane-mode broadcast
		// can read it.
		intent.putExtra("state", airplaneModevalue);
		context.sendBroadcast(intent);
	}

	public void toggleCamera(Context context, boolean cameraToggle) {
	}

	public void toggleGPS(Context context, boolean gpsvalue) {
		toggleVariable = gpsvalue;
		// LOCATION_PROVIDERS_ALLOWED is a list of provider names, and the checks below test
		// whether gps appears in it.
		final String provider = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		// A broadcast goes out only when the listed gps state differs from the requested one; both
		// directions send the same intent.
		if (!provider.contains("gps") && gpsvalue)
		{
			final Intent poke = new Intent();
			poke.setClassName("com.android.settings",
					"com.android.settings.widget.SettingsAppWidgetProvider");
			poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
			poke.setData(Uri.parse("3"));
			context.sendBroadcast(poke); // turn on gps
		} else if (provider.contains("gps") && !gpsvalue) {
			final Intent poke = new Intent();
			poke.setClassName("com.android.settings",
					"com.android.settings.widget.SettingsAppWidgetProvider");
			poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
			poke.setData(Uri.parse("3"));
			context.sendBroadcast(poke); // turn off gps
		}
	}

	public void setAudioProfile(Context context, VOLUME volume) {

		final AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Short-lived audio focus is requested for the music, system and ring streams before their
		// volumes change, and given up once they have.
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		audioManager.requestAudioFocus(this, AudioManager.STREAM_SYSTEM,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		
		audioManager.requestAudioFocus(this,
		AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		
		
		// Maximize the volume of all streams.
		if (volume == VOLUME.MAXVOLUME) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
			audioManager.setStreamVolume(AudioManager.STREAM_RING,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);

		}
		// Minimize all streams
		if (volume == VOLUME.MINVOLUME) {
			// All three streams are set to 0 without changing the ringer mode.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
			audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
		}
		// Mute all stream
		if (volume == VOLUME.SILENT)
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// One abandon for this listener releases the focus taken by all three requests above.
		audioManager.abandonAudioFocus(this);
	}



	public void disableAllSettings() {
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Only full gain and loss are logged; transient and ducking changes fall through with no
		// effect.
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:{
			Log.e(TAG,"AUDIO FOCUS GAIN");
		}
			break;

		case AudioManager.AUDIOFOCUS_LOSS:{
			Log.e(TAG,"AUDIO FOCUS LOSS");
		}
			break;
		}
	}

}
