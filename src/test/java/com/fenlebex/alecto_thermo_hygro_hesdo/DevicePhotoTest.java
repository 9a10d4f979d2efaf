/*
 * Drives the photo page for a sensor, opened from the list thumbnail or from the device info
 * image, through its popup menu. The camera item hands out a FileProvider URI that a scripted
 * camera writes a JPEG into. The library item asks for storage permission and then copies a picked
 * image whose path comes from the Gallery provider, and the delete item removes the file. Each
 * test checks the page's image, the list thumbnail and the photo file against colours or
 * placeholder drawables. Before every test, start resets process-wide state so the test begins
 * with one kitchen sensor listed.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import static com.fenlebex.alecto_thermo_hygro_hesdo.DeviceInfoTest.fragmentView;
import static com.fenlebex.alecto_thermo_hygro_hesdo.DeviceInfoTest.header;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicePhotoTest {

    // The popup's items in popup_menu's order.
    private static final int USE_CAMERA = 0, PHOTO_LIBRARY = 1, DELETE_PHOTO = 2;

    private final StandInSensor kitchen = new StandInSensor("C4:7C:8D:6A:00:01");
    private MainActivity activity;
    /**
     * Where the sensor's photo is expected to be kept: its address plus .jpg in the external
     * Pictures folder.
     */
    private File photoFile;

    @Before
    public void start() {
        // FileProvider keeps its roots per process; each test has its own external files folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Android decodes a missing file to null; Robolectric's legacy decoder, unless told so,
        // makes up a bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        DeviceStore.getInstance().getSavedDevices().clear();
        activity = AndroidHost.start().get();
        kitchen.measure(21.5f, 45, 4.5f);
        kitchen.advertise();
        AndroidHost.idle(1);
        photoFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), kitchen.address + ".jpg");
    }

    @After
    public void newProcess() {
        DeviceStore.getInstance().getSavedDevices().clear();
    }

    private View photoPage() {
        return fragmentView(activity, "devicePhotoFragment");
    }

    /**
     * Opens the popup from the edit button and calls its listener directly with the item at that
     * index, instead of clicking a shown menu entry.
     */
    private void choose(int item) {
        photoPage().findViewById(R.id.device_photo_editbutton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
        AndroidHost.idle(0);
    }

    private static void writeJpeg(OutputStream out, int color) throws IOException {
        // A 40 by 30 image of one flat colour keeps its centre pixel's channel above 200 after
        // JPEG loss. Try-with-resources closes the caller's stream once compressing ends.
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        try (OutputStream o = out) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
    }

    /** The camera app's part: it writes a red photo through the URI it was handed and returns OK. */
    private Uri takeRedPhoto() throws IOException {
        // Registering this ResolveInfo makes the capture intent resolve to an activity in the
        // shadow package manager.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        choose(USE_CAMERA);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // The output location travels in EXTRA_OUTPUT; writing through the content resolver fills
        // the file that URI maps to.
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new FileOutputStream(activity.getContentResolver().openFileDescriptor(output, "w").getFileDescriptor()), Color.RED);
        // The result carries no data intent, so the photo can only be found at the URI that was
        // handed out.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        AndroidHost.idle(1);
        return output;
    }

    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static int centre(ImageView view) {
        Bitmap bitmap = bitmap(view);
        // Samples the middle pixel; JPEG shifts colours slightly, so tests check one channel above
        // 200 rather than exact values.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private ImageView shownPhoto() {
        return (ImageView) photoPage().findViewById(R.id.device_photo_iv);
    }

    private ImageView listThumbnail() {
        return (ImageView) header(activity, 0).findViewById(R.id.device_info_iv);
    }

    private Bitmap drawable(int id) {
        // Decodes a placeholder drawable so sameAs can tell whether a view still shows it.
        return BitmapFactory.decodeResource(activity.getResources(), id);
    }

    /** Under the NATIVE graphics that the start draws with, as Android decodes. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPhotoShowsOnThePageAndInTheList() throws IOException {
        // Before any photo, the list shows the hollow add icon and the page the filled one.
        assertTrue(bitmap(listThumbnail()).sameAs(drawable(R.drawable.add_icon_hollow)));
        listThumbnail().performClick();
        AndroidHost.idle(1);
        // When the page is opened from the list, its back button reads Home.
        assertEquals("Home", ((Button) photoPage().findViewById(R.id.back_Device_photo_button)).getText().toString());
        assertTrue(bitmap(shownPhoto()).sameAs(drawable(R.drawable.add_icon)));

        Uri output = takeRedPhoto();

        // The URI is under the pictures root, with each colon of the address percent-encoded as
        // %3A.
        assertEquals("content://com.fenlebex.alecto_thermo_hygro_hesdo.fileprovider/pictures/C4%3A7C%3A8D%3A6A%3A00%3A01.jpg",
                output.toString());
        assertTrue(photoFile.length() > 0);
        assertTrue(Color.red(centre(shownPhoto())) > 200);
        assertTrue(Color.red(centre(listThumbnail())) > 200);
        // Taking a photo leaves exactly one saved entry for the sensor.
        assertEquals(1, DeviceStore.getInstance().getSavedDevices().size());

        photoPage().findViewById(R.id.back_Device_photo_button).performClick();
        AndroidHost.idle(1);
        assertNull(photoPage());
    }

    /** The gallery app's part: a picked image's content URI whose query answers the _data path. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by pick before each result; a null path makes the query answer a row without a file
         * path.
         */
        static String path;

        @Override public boolean onCreate() { return true; }

        /**
         * Every query answers a fresh single-row cursor with only the DATA column, whatever
         * projection or selection is asked for.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public String getType(Uri uri) { return "image/jpeg"; }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private void pick(int color) throws IOException {
        // The picked image is written to the app's cache folder, so the path handed to the copy
        // points at a real file.
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        writeJpeg(new FileOutputStream(picked), color);
        pick(picked.getAbsolutePath());
    }

    private void pick(String path) {
        Gallery.path = path;
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The library item must have started a pick. Its result carries a content URI under the
        // gallery authority that Gallery is registered for.
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery/images/7")));
        AndroidHost.idle(1);
    }

    @Test
    public void libraryAsksForStorageOnceThenCopiesThePickedImage() throws IOException {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        listThumbnail().performClick();
        AndroidHost.idle(1);
        takeRedPhoto();

        choose(PHOTO_LIBRARY);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The callback below must answer with this same request code, 464.
        assertEquals(464, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivityForResult(); // the permission dialog
        // Until the permission is answered, no picker has been started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The test grants the permission in the shadow application and delivers the result by
        // hand, after which the picker must have started.
        activity.onRequestPermissionsResult(464, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        pick(Color.BLUE);
        assertTrue(Color.blue(centre(shownPhoto())) > 200);
        assertTrue(Color.blue(centre(listThumbnail())) > 200);

        // With the permission already held, this pick goes straight to the picker and replaces the
        // photo.
        choose(PHOTO_LIBRARY);
        pick(Color.GREEN);
        assertTrue(Color.green(centre(shownPhoto())) > 200);
        assertTrue(Color.green(centre(listThumbnail())) > 200);
        // A camera photo and two library picks for one sensor still leave one saved entry.
        assertEquals(1, DeviceStore.getInstance().getSavedDevices().size());

        // An image whose query answers no file path is a failed copy; the page stays.
        choose(PHOTO_LIBRARY);
        pick((String) null);
        assertNotNull(photoPage());
    }

    @Test
    public void deleteFromDeviceInfoPutsThePlaceholdersBack() throws IOException {
        header(activity, 0).findViewById(R.id.home_row1_rightArrow).performClick();
        AndroidHost.idle(1);
        fragmentView(activity, "deviceInfoFragment").findViewById(R.id.device_info_iv).performClick();
        AndroidHost.idle(1);
        // When the page is opened from device info, its back button reads Device Info.
        assertEquals("Device Info", ((Button) photoPage().findViewById(R.id.back_Device_photo_button)).getText().toString());
        takeRedPhoto();

        choose(DELETE_PHOTO);
        // Delete removes the file and restores both placeholders.
        assertFalse(photoFile.exists());
        assertTrue(bitmap(shownPhoto()).sameAs(drawable(R.drawable.add_icon)));
        assertTrue(bitmap(listThumbnail()).sameAs(drawable(R.drawable.add_icon_hollow)));

        photoPage().findViewById(R.id.back_Device_photo_button).performClick();
        AndroidHost.idle(1);
        assertNull(photoPage());
        // Back returns to the info page, which is still attached, and its image also shows the
        // hollow placeholder.
        View info = fragmentView(activity, "deviceInfoFragment");
        assertNotNull(info);
        assertTrue(bitmap((ImageView) info.findViewById(R.id.device_info_iv)).sameAs(drawable(R.drawable.add_icon_hollow)));
    }
}
