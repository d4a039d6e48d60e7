/*
 * Saves a profile twice through EditProfileActivity while the home screen is paused, then checks
 * the name and avatar the home screen shows after resuming. It ends on the Wi-Fi receive screen
 * showing the same values. The Intent the profile button started is reused to open the form each
 * time.
 */
package com.lanlera.shareapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.wifi.WifiMainActivity;
import com.skyfishjy.library.RippleBackground;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    private static int avatar(Activity activity, int id) {
        // Compares avatars by the resource id their drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the form, checks it shows the saved name, then saves a new name and avatar. */
    private static void save(Intent intent, String shownName, String name, int avatar) {
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
        assertEquals(shownName, text(edit, R.id.etName));
        ((EditText) edit.findViewById(R.id.etName)).setText(name);
        GridView grid = (GridView) edit.findViewById(R.id.gridAvatar);
        // Position and id are both the avatar index; the checks below show index 5 becomes
        // avatar_5 and 3 becomes avatar_3.
        grid.performItemClick(null, avatar, avatar);
        edit.findViewById(R.id.btnSave).performClick();
        SplashActivityTest.idle();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void savedProfileShowsOnHomeAndWifiScreens() {
        ActivityController<SplashActivity> controller = SplashActivityTest.launch();
        SplashActivity home = controller.get();
        Intent intent = SplashActivityTest.click(home, R.id.llProfile);
        // An empty name falls back to the device model.
        controller.pause();
        // The form opens on the device model since no name has been saved yet.
        save(intent, Build.MODEL, "", 5);
        controller.resume();
        assertEquals(Build.MODEL, text(home, R.id.tvDeviceName));
        assertEquals(R.drawable.avatar_5, avatar(home, R.id.profile_image));

        controller.pause();
        // After the empty save the form still shows the device model; the surrounding spaces of
        // the new name are dropped, as the next check shows.
        save(intent, Build.MODEL, "  Alice  ", 3);
        controller.resume();
        assertEquals("Alice", text(home, R.id.tvDeviceName));
        assertEquals(R.drawable.avatar_3, avatar(home, R.id.profile_image));

        // The Wi-Fi screen shows this device as a peer will see it.
        Intent receive = SplashActivityTest.click(home, R.id.btn_receive);
        // Built from the Intent the receive button started, so WifiMainActivity gets the same
        // extras.
        WifiMainActivity wifi = Robolectric.buildActivity(WifiMainActivity.class, receive).setup().get();
        SplashActivityTest.idle();
        assertEquals("Alice", text(wifi, R.id.tvProfile));
        assertEquals(R.drawable.avatar_3, avatar(wifi, R.id.centerImage));
        assertTrue(((RippleBackground) wifi.findViewById(R.id.rippleAnimation)).isRippleAnimationRunning());
    }
}
