/*
 * Checks that the system settings stored for a user are applied to the device once that user has
 * logged in and setupSettingsForLoggedInUser runs. Wifi and Bluetooth start in the opposite state
 * to the stored values, so the assertions only pass if the stored values were applied.
 */
package com.lorlalin.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.lorlalin.TestSupport;
import com.lorlalin.account.UserAccountController;
import com.lorlalin.account.UserAccountController.SystemSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings stored for the user are applied when the user logs in. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

    @Test
    public void storedSettingsAreAppliedAtLogin() throws Exception {
        TestSupport.resetSingletons();
        Application context = RuntimeEnvironment.getApplication();
        UserAccountController uac = UserAccountController.getInstance();
        TestSupport.addUser(context, "kid", false, UserSettings.LOCK_MODE.NONE, "");
        // Stored for kid: WIFI on, BLUETOOTH off, VOLUME off, OUTGOINGCALLS on, LOGOUTONSCREENOFF
        // on and AIRPLANE on.
        uac.toggleUserSetting(context, "kid", SystemSettings.WIFI, true);
        uac.toggleUserSetting(context, "kid", SystemSettings.BLUETOOTH, false);
        uac.toggleUserSetting(context, "kid", SystemSettings.VOLUME, false);
        uac.toggleUserSetting(context, "kid", SystemSettings.OUTGOINGCALLS, true);
        uac.toggleUserSetting(context, "kid", SystemSettings.LOGOUTONSCREENOFF, true);
        uac.toggleUserSetting(context, "kid", SystemSettings.AIRPLANE, true);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wifi is set off and Bluetooth on, the reverse of the stored values, so a pass shows a
        // change made at login.
        wifi.setWifiEnabled(false);
        BluetoothAdapter.getDefaultAdapter().enable();

        TestSupport.login(context, "kid", "");
        // Login comes first, so kid is the logged-in user whose settings are applied.
        uac.setupSettingsForLoggedInUser(context);

        assertTrue(wifi.isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A VOLUME setting of false shows up as the silent ringer mode.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(uac.isCallsAllowed());
        assertTrue(uac.logoutOnScreenOff());
        // The airplane flag is read with a default of 0, so an unset value would count as off and
        // fail the test.
        assertEquals(1, Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0));
    }
}
