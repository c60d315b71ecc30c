/*
 * Tests renaming, taking a profile picture through the camera and crop screens, and the rules a
 * nickname must meet. Each test signs in before it runs and keeps the token for querying my_info
 * afterwards. open() waits until the loaded nickname is Aki, then taps the nickname row to start
 * editing; rename() types a name and taps the header's right text to submit it. The picture flow
 * is driven by hand: no camera runs, so the test writes the image file itself before returning OK.
 */
package jp.quatenex.linemanga.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.quatenex.linemanga.android.dialog.AlertDialogFragment;
import jp.quatenex.linemanga.android.ui.crop.ImageCropActivity;
import jp.quatenex.linemanga.android.utils.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The nickname and the profile picture, and the nickname's rules. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    private String token;

    @Before
    public void signIn() throws Exception {
        token = Screens.signIn();
    }

    private ProfileEditActivity open() {
        ProfileEditActivity activity = Robolectric.buildActivity(ProfileEditActivity.class,
                ProfileEditActivity.createIntent(RuntimeEnvironment.getApplication(), null, null)).setup().get();
        // Aki is the nickname the backend holds for the signed-in member; waiting for it makes
        // sure the profile has loaded before editing.
        Screens.waitFor(() -> "Aki".equals(activity.nickname));
        Screens.tap(activity.findViewById(R.id.nickname));
        return activity;
    }

    private static void rename(ProfileEditActivity activity, String name) {
        activity.mNameInputView.setText(name);
        Screens.tap(activity.findViewById(R.id.header_right_text));
    }

    @Test
    public void aNewNicknameAndPictureAreKept() throws Exception {
        ProfileEditActivity activity = open();
        rename(activity, "Akira");
        Screens.waitFor(() -> "Akira".equals(activity.nickname));
        assertEquals("Akira", activity.mNameView.getText().toString());

        Screens.tap(activity.findViewById(R.id.profile_icon));
        // The tap shows a menu dialog fragment; its button at index 1 is chosen directly through
        // onDialogButtonClick, which starts the camera for a result.
        Screens.waitFor(() -> !activity.getSupportFragmentManager().getFragments().isEmpty());
        Fragment menu = activity.getSupportFragmentManager().getFragments().get(0);
        activity.onDialogButtonClick((AlertDialogFragment) menu, 1);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The picture is written to the file FileUtils names for the profile image, as the camera
        // would.
        try (FileOutputStream out = new FileOutputStream(FileUtils.getProfileImageFile(activity))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, RESULT_OK, null);
        // After the camera's OK result the edit screen starts the crop screen for a result.
        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, cropIntent).setup().get();
        Screens.tap(crop.findViewById(R.id.header_right_text));
        // The crop screen's own result code and intent are fed back to the edit screen, which then
        // sets profileIconUrl.
        shadowOf(activity).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        Screens.waitFor(() -> activity.profileIconUrl != null);

        // The backend's my_info must hold the new nickname and a thumbnail equal to the URL the
        // screen now holds.
        com.google.gson.JsonObject info = Screens.call("api/member/my_info", null, token).getAsJsonObject("result");
        assertEquals("Akira", info.get("nickname").getAsString());
        assertEquals(activity.profileIconUrl, info.get("thumbnail").getAsString());
    }

    @Test
    public void aPictureOutlivesARebuiltScreenAndGoesWithACancelledCrop() throws Exception {
        ActivityController<ProfileEditActivity> screen = Robolectric.buildActivity(ProfileEditActivity.class,
                ProfileEditActivity.createIntent(RuntimeEnvironment.getApplication(), null, null)).setup();
        ProfileEditActivity activity = screen.get();
        Screens.tap(activity.findViewById(R.id.profile_icon));
        Screens.waitFor(() -> !activity.getSupportFragmentManager().getFragments().isEmpty());
        activity.onDialogButtonClick((AlertDialogFragment) activity.getSupportFragmentManager().getFragments().get(0), 1);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        File picture = FileUtils.getProfileImageFile(activity);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, RESULT_OK, null);
        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;

        // turned while the crop screen shows: the screen under it is built again
        screen.recreate();
        // The picture file outlives the rebuild.
        assertTrue(picture.exists());
        // A cancelled crop delivered to the rebuilt screen must delete the picture file.
        shadowOf(screen.get()).receiveResult(cropIntent, android.app.Activity.RESULT_CANCELED, null);
        assertFalse(picture.exists());
    }

    @Test
    public void aNicknameNeedsThreeCharacters() {
        ProfileEditActivity activity = open();
        // Two spaces give the invalid-input message; "Al" has 2 characters, under the minimum of
        // 3, and gives the length message formatted with 3; neither attempt changes the nickname
        // from Aki.
        rename(activity, "  ");
        assertEquals(activity.getString(jp.linebd.lbdmanga.R.string.error_input_correct_string), ShadowToast.getTextOfLatestToast());
        rename(activity, "Al");
        assertEquals(activity.getString(jp.linebd.lbdmanga.R.string.error_length_greater_than, 3), ShadowToast.getTextOfLatestToast());
        assertEquals("Aki", activity.nickname);
    }

    /**
     * Shortens android.app.Activity.RESULT_OK for the receiveResult calls above.
     */
    private static final int RESULT_OK = android.app.Activity.RESULT_OK;
}
