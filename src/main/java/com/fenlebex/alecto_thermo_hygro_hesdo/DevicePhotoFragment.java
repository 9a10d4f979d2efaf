/*
 * Shows and edits the photo of one sensor device, stored as "<uuid>.jpg" in the app's external
 * Pictures directory. onCreateView reads the device from DeviceStore by index. A popup then lets
 * the user take a camera photo, pick one from the gallery or delete the photo, and camera and
 * gallery results return through onActivityResult. After a change, the photo is redrawn as a
 * centred, EXIF-rotated square and the device is ensured in DeviceStore's saved list. Its 50 dp
 * thumbnail is replaced in the shared photos list at matching indices, and the saved list is
 * written to SharedPreferences as JSON.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DevicePhotoFragment extends Fragment {


    private View rootView;

    private Button backButton;
    private Button editButton;
    private ImageView photoView;

    /**
     * Absolute path of the file that showPhoto decodes, or null when there is none;
     * createPhotoFile and deletePhoto also set it as a side effect.
     */
    String photoPath;

    String deviceName;
    String deviceUuid;
    /**
     * A value of 0 labels the back button Home; any other value labels it Device Info.
     */
    int state;

    /**
     * Index into DeviceStore's devices list; it is also handed back through the callback when
     * leaving this screen.
     */
    int deviceIndex;

    /**
     * Set in attachCallback; it is null unless the host is a MainActivity.
     */
    PhotoCallback callback;

    /**
     * Both values go into the arguments bundle, so they survive recreation and readArguments can
     * read them back.
     */
    public static DevicePhotoFragment newInstance(int state, int index) {

        Bundle args = new Bundle();
        args.putInt("state", state);
        args.putInt("index", index);

        DevicePhotoFragment fragment = new DevicePhotoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no arguments the fields keep their defaults, so index 0 is used; the devices list must
     * have an entry at that index, or get throws.
     */
    private void readArguments(Bundle arguments) {

        if (arguments != null) {
            state = arguments.getInt("state");
            deviceIndex = arguments.getInt("index");

        }
        deviceName = DeviceStore.getInstance().getDevices().get(deviceIndex).getDeviceName();
        deviceUuid = DeviceStore.getInstance().getDevices().get(deviceIndex).getDeviceUuid();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View v = null;

        // With no container nothing is inflated and null is returned, so the arguments are never
        // read.
        if (viewGroup == null) {
            return v;
        } else {
            readArguments(getArguments());
            rootView = layoutInflater.inflate(R.layout.device_photo_vc, viewGroup, false);


            backButton = (Button) rootView.findViewById(R.id.back_Device_photo_button);
            if (state == 0) {
                backButton.setText(R.string.Home);
            } else {
                backButton.setText(R.string.Device_Info);
            }

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    callback.backToDevice(deviceIndex);

                }
            });

            editButton = (Button) rootView.findViewById(R.id.device_photo_editbutton);

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(getActivity(), editButton);
                    MenuInflater inflaterPup = popup.getMenuInflater();

                    inflaterPup.inflate(R.menu.popup_menu, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Items are told apart by comparing their titles with these localized
                            // strings, so the menu titles must match these string resources
                            // exactly.
                            if (item.getTitle().equals(getResources().getString(R.string.Use_Camera))) {
                                takePhoto();
                            } else if (item.getTitle().equals(getResources().getString(R.string.Photo_Library))) {
                                // Reading the gallery needs storage access; without it, only the
                                // permission request is made here.
                                if (callback.hasStoragePermission()) {
                                    pickFromLibrary();
                                } else {
                                    callback.requestStoragePermission();
                                }
                            } else if (item.getTitle().equals(getResources().getString(R.string.Delete_Photo))) {
                                deletePhoto();
                            }

                            // Returning false reports the click as not consumed, although the
                            // chosen action has already run.
                            return false;
                        }
                    });

                    popup.show();
                }
            });


            photoView = (ImageView) rootView.findViewById(R.id.device_photo_iv);

            // This is the app-specific external directory; the file name is the device uuid, so
            // each device has at most one photo here.
            File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);


            File image = new File(storageDir, deviceUuid + ".jpg");

            if (image.exists()) {
                photoPath = image.getAbsolutePath();
            } else {
                photoPath = null;
            }

            showPhoto();

            DeviceStore.getInstance().setNeedsRefresh(false);

            return rootView;
        }
    }

    /**
     * Falls back to "none.jpg" when the uuid is null, the same rule that createPhotoFile uses.
     */
    private void deletePhoto() {

        String fileUuid = "none";

        if (deviceUuid != null) {
            fileUuid = deviceUuid;
        }

        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir, fileUuid + ".jpg");

        if (image.exists()) {
            image.delete();
        }

        // photoPath now points at a missing file, so showPhoto's decode returns null and the
        // placeholder is shown.
        photoPath = image.getAbsolutePath();

        showPhoto();

        // The photos list is treated as parallel to devices: every device index with this uuid
        // gets its thumbnail replaced, and set throws if photos is shorter.
        if (DeviceStore.getInstance().getDevices() == null || DeviceStore.getInstance().getDevices().size() == 0) {

        } else {
            for (int i = 0; i < DeviceStore.getInstance().getDevices().size(); i++) {
                if (DeviceStore.getInstance().getDevices().get(i).getDeviceUuid().equals(deviceUuid)) {
                    // loadThumbnail(null) looks for "null.jpg"; when that file is absent, it
                    // returns the hollow add icon.
                    DeviceStore.getInstance().getPhotos().set(i, loadThumbnail(null));
                }
            }
        }

    }

    /**
     * The result arrives in onActivityResult under request code 12345.
     */
    private void pickFromLibrary() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");

        startActivityForResult(i, 12345);

    }

    /**
     * Does nothing when no camera app can handle the intent or when the target file could not be
     * prepared.
     */
    private void takePhoto() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

            File file = null;
            Uri uri;

            try {
                // Deletes any old photo first and sets photoPath to the file the camera will
                // write.
                file = createPhotoFile();

            } catch (IOException e) {

            }

            if (file != null) {

                // The authority must match the FileProvider declared for the app, or getUriForFile
                // throws.
                uri = FileProvider.getUriForFile(getActivity().getApplicationContext(), "com.fenlebex.alecto_thermo_hygro_hesdo.fileprovider", file);


                // Before Lollipop, the camera app does not get access to the EXTRA_OUTPUT URI by
                // itself, so the URI is added as ClipData with read and write grants.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    takePictureIntent.setClipData(ClipData.newRawUri("", uri));
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                }


                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // Request code 1 routes the result to the camera branch of onActivityResult.
                startActivityForResult(takePictureIntent, 1);
            }

        }
    }


    /**
     * Returns the target file without creating it. It returns null when an existing photo cannot
     * be deleted, and photoPath then keeps its old value.
     */
    private File createPhotoFile() throws IOException {

        String fileUuid = "none";

        if (deviceUuid != null) {
            fileUuid = deviceUuid;
        }

        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir, fileUuid + ".jpg");
        boolean success = true;
        if (image.exists()) {
            success = image.delete();
        }
        if (success) {
            photoPath = image.getAbsolutePath();
        } else {
            image = null;
        }
        return image;

    }

    /**
     * Decodes in two passes: the first reads only the image size, and the second decodes at a
     * reduced sample size. The bitmap is then cropped to a centred square and rotated by its EXIF
     * orientation.
     */
    private void showPhoto() {
        if (photoPath != null) {

            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int screenWidth = size.x;
            int screenHeight = size.x;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoPath, options);

            int width = options.outWidth;
            int height = options.outHeight;
            int scale;

            int targetW = screenWidth;
            int targetH = screenHeight;


            if (targetW == 0 || targetH == 0) {
                showPlaceholder();
            } else {

                // Integer division picks the coarser fit: a 4000x3000 photo with a target of 1080
                // gives min(3, 2) = 2 and decodes at 2000x1500. A value of 0 or 1 decodes at full
                // size, and other values are rounded down to a power of two.
                scale = Math.min(width / targetW, height / targetH);
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                options.inPurgeable = true;


                Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);

                Bitmap cropBitmap;

                if (bitmap != null) {

                    ExifInterface ei = null;

                    try {
                        ei = new ExifInterface(photoPath);
                    } catch (IOException i) {

                    }


                    if (ei != null) {

                        int orientation = ExifInterface.ORIENTATION_UNDEFINED;

                        String orient = ei.getAttribute(ExifInterface.TAG_ORIENTATION);

                        // A missing tag leaves ORIENTATION_UNDEFINED, which maps to no rotation.
                        if (orient != null) {
                            orientation = Integer.parseInt(orient);
                        }


                        // Only the 90, 180 and 270 tags rotate the image; every other value,
                        // including the mirrored ones, keeps 0.
                        int rotationAngle = 0;
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)

                        {
                            rotationAngle = 90;
                        }
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_180)

                        {
                            rotationAngle = 180;
                        }
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_270)

                        {
                            rotationAngle = 270;
                        }


                        Matrix matrix = new Matrix();
                        // Rotating about the centre keeps the square crop square; createBitmap
                        // applies this matrix to the cropped region.
                        matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);


                        // crop a centred square and apply the EXIF rotation
                        if (bitmap.getWidth() >= bitmap.getHeight()) {


                            // Landscape case: the x offset is width/2 - height/2, so a 2000x1500
                            // bitmap gives x = 250 and a 1500 px square.
                            cropBitmap = Bitmap.createBitmap(
                                    bitmap,
                                    bitmap.getWidth() / 2 - bitmap.getHeight() / 2,
                                    0,
                                    bitmap.getHeight(),
                                    bitmap.getHeight(),
                                    matrix,

                                    true
                            );

                        } else {


                            // Portrait case: the square is as wide as the bitmap and centred
                            // vertically, so a 1500x2000 bitmap gives y = 250.
                            cropBitmap = Bitmap.createBitmap(
                                    bitmap,
                                    0,
                                    bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
                                    bitmap.getWidth(),
                                    bitmap.getWidth(),
                                    matrix,

                                    true
                            );


                        }
                        photoView.setImageBitmap(cropBitmap);
                    }
                } else {
                    // A file that cannot be decoded, such as one that was just deleted, shows the
                    // placeholder.
                    showPlaceholder();
                }
            }
        } else {
            showPlaceholder();
        }
    }


    /**
     * The add icon shows that no photo has been set yet.
     */
    private void showPlaceholder() {
        photoView.setImageDrawable(getResources().getDrawable(R.drawable.add_icon));

    }

    /**
     * Below API 23 the platform calls only this overload. On newer systems, onAttach(Context)
     * reaches this method through super, and the version check prevents a second attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            attachCallback(activity);
        }
    }

    /**
     * On API 23 and later the platform calls this overload, which attaches the callback once.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            super.onAttach(context);
            attachCallback(context);
        }
    }

    /**
     * MainActivity is assigned to PhotoCallback without a cast, so it must implement that
     * interface; any other host leaves callback null.
     */
    protected void attachCallback(Context context) {
        MainActivity activity = null;
        if (context instanceof MainActivity) {

            activity = (MainActivity) context;
        }

        try {
            callback = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DevicePhotoFragment");
        }

        Log.i("fun", "mCallback is" + callback);
    }

    /**
     * Implemented by the host to navigate back to a device and to check or request the storage
     * permission.
     */
    public interface PhotoCallback {

        void backToDevice(int index);

        boolean hasStoragePermission();

        void requestStoragePermission();
    }


    /**
     * Density scaling: 50 dp at density 3.0 gives 150 px.
     */
    public float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return valueInDp * metrics.density;
    }

    /**
     * Returns a square thumbnail of about 50 dp for "<uuid>.jpg", or the hollow add icon when no
     * such file exists. Returns null when the EXIF data cannot be read.
     */
    private Bitmap loadThumbnail(String uuid) {


        // Both targets are 50 dp. For a 4000x3000 photo at density 3.0, the scale is min(4000/150,
        // 3000/150) = min(26, 20) = 20, which the decoder rounds down to 16 before the centred
        // square crop.
        int targetH = (int) dpToPx(getActivity(), 50);
        int targetW = (int) dpToPx(getActivity(), 50);


        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir, uuid + ".jpg");
        String imagePath;

        if (image.exists()) {
            imagePath = image.getAbsolutePath();
        } else {
            imagePath = null;
        }


        Bitmap bitmap = null;

        if (imagePath != null) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            int width = options.outWidth;
            int height = options.outHeight;
            int scale = Math.min(width / targetW, height / targetH);
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;
            options.inPurgeable = true;

            bitmap = BitmapFactory.decodeFile(imagePath, options);
            Bitmap cropBitmap;

            ExifInterface ei = null;

            try {
                ei = new ExifInterface(imagePath);
            } catch (IOException i) {

            }

            if (ei != null) {

                int orientation = ExifInterface.ORIENTATION_UNDEFINED;

                String orient = ei.getAttribute(ExifInterface.TAG_ORIENTATION);

                if (orient != null) {
                    orientation = Integer.parseInt(orient);
                }

                int rotationAngle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotationAngle = 90;
                }
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotationAngle = 180;
                }
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotationAngle = 270;
                }

                Matrix matrix = new Matrix();
                // Applies the same centred-square crop and EXIF rotation as showPhoto, at
                // thumbnail size.
                matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

                // crop a centred square and apply the EXIF rotation
                if (bitmap.getWidth() >= bitmap.getHeight()) {

                    cropBitmap = Bitmap.createBitmap(
                            bitmap,
                            bitmap.getWidth() / 2 - bitmap.getHeight() / 2,
                            0,
                            bitmap.getHeight(),
                            bitmap.getHeight(),
                            matrix,

                            true
                    );

                } else {

                    cropBitmap = Bitmap.createBitmap(
                            bitmap,
                            0,
                            bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
                            bitmap.getWidth(),
                            bitmap.getWidth(),
                            matrix,

                            true
                    );


                }

                return cropBitmap;

            } else {
                bitmap = null;
            }


        } else {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The hollow icon is subsampled against the same 50 dp target that a photo would use.
            BitmapFactory.decodeResource(getResources(), R.drawable.add_icon_hollow, options);

            int width = options.outWidth;
            int height = options.outHeight;
            int scale = Math.min(width / targetW, height / targetH);

            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;
            options.inPurgeable = true;

            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.add_icon_hollow, options);

            return bitmap;


        }

        return bitmap;

    }

    /**
     * Request code 1 is the camera, whose output is already at photoPath. Request code 12345 is
     * the gallery, whose pick is first copied into the device's file. Results that are not
     * RESULT_OK change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            showPhoto();
            // The photo is shown first and then saved, so the store's thumbnail and the persisted
            // list include the new photo.
            savePhotoForDevice(deviceUuid);


        } else if (requestCode == 12345 && resultCode == Activity.RESULT_OK) {
            if (intent != null) {

                if (intent.getData() != null) {
                    File f = null;
                    try {
                        // Deletes the device's old file and points photoPath at the destination of
                        // the copy.
                        f = createPhotoFile();


                    } catch (IOException ie) {

                    }

                    try {

                        // The picked content URI is resolved to a file path through MediaStore's
                        // DATA column.
                        File file = new File(getPathFromUri(intent.getData()));

                        copyFile(file, f);


                    } catch (IOException | RuntimeException ie) {
                        // Also a URI whose query has no file path, which counts as a failed copy.


                    }

                    // This runs even when the copy failed; if the old file was already deleted,
                    // the placeholder appears.
                    showPhoto();
                    savePhotoForDevice(deviceUuid);

                }
            }
        }
    }

    /**
     * Copies the whole source into the destination, replacing its contents; a missing source
     * leaves the destination untouched.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {
        if (sourceFile.exists()) {
            FileChannel src = new FileInputStream(sourceFile).getChannel();
            FileChannel dst = null;
            // The channels are closed even when opening the destination or the transfer fails.
            try {
                dst = new FileOutputStream(destFile).getChannel();
                if (dst != null && src != null) {
                    dst.transferFrom(src, 0, src.size());
                }
            } finally {
                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }
            }

        }

    }

    /**
     * Returns the file path from the first row of the query; the cursor is managed by the
     * Activity.
     */
    public String getPathFromUri(Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};

        Cursor cursor = getActivity().managedQuery(uri, proj, null, null, null);

        getActivity().startManagingCursor(cursor);

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

        cursor.moveToFirst();

        return cursor.getString(column_index);
    }

    /**
     * Makes sure the saved list has an entry for this uuid, refreshes the store's thumbnail, then
     * persists the saved list. The uuid must be non-null, because equals is called on it.
     */
    private void savePhotoForDevice(String deviceUUID) {

        logDevices();

        if (DeviceStore.getInstance().getSavedDevices() != null) {
            if (DeviceStore.getInstance().getSavedDevices().size() > 0) {

                boolean isSaved = false;
                for (int i = 0; i < DeviceStore.getInstance().getSavedDevices().size(); i++) {
                    if (deviceUUID.equals(DeviceStore.getInstance().getSavedDevices().get(i).getDeviceUuid())) {

                        isSaved = true;
                    }
                }
                if (!isSaved) {

                    // A new saved entry has only its name and uuid set; its readings are zero and
                    // its other references are null.
                    SensorDevice sensorDevice = new SensorDevice(deviceName, null, deviceUUID, 0.0F, 0.0F, 0.0F, 0, 0, 0, 0.0F, 0.0F, 0.0F, null);


                    DeviceStore.getInstance().getSavedDevices().add(sensorDevice);

                }

            } else {

                SensorDevice sensorDevice = new SensorDevice(deviceName, null, deviceUUID, 0.0F, 0.0F, 0.0F, 0, 0, 0, 0.0F, 0.0F, 0.0F, null);


                DeviceStore.getInstance().getSavedDevices().add(sensorDevice);

            }
        } else {

            // With no saved list, setSavedDevice creates a new list that holds just this entry.
            SensorDevice sensorDevice = new SensorDevice(deviceName, null, deviceUUID, 0.0F, 0.0F, 0.0F, 0, 0, 0, 0.0F, 0.0F, 0.0F, null);

            DeviceStore.getInstance().setSavedDevice(sensorDevice);

        }


        logDevices();


        if (DeviceStore.getInstance().getDevices() == null || DeviceStore.getInstance().getDevices().size() == 0) {

        } else {
            // Every devices index with this uuid gets a fresh thumbnail; photos must be at least
            // as long as devices up to those indices.
            for (int i = 0; i < DeviceStore.getInstance().getDevices().size(); i++) {
                if (DeviceStore.getInstance().getDevices().get(i).getDeviceUuid().equals(deviceUUID)) {
                    DeviceStore.getInstance().getPhotos().set(i, loadThumbnail(deviceUUID));
                }
            }
        }

        // Stored as JSON under "savedString" in the "defaultData" file, with "savedBefore" set to
        // 1 as a marker; commit writes synchronously before returning.
        SharedPreferences sharedPref = getActivity().getSharedPreferences("defaultData", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPref.edit();

        com.google.gson.Gson gson = new com.google.gson.Gson();

        String json = gson.toJson(DeviceStore.getInstance().getSavedDevices());
        sharedPreferencesEditor.putString("savedString", json);

        sharedPreferencesEditor.putInt("savedBefore", 1);

        sharedPreferencesEditor.commit();

    }

    /**
     * Logs the name, uuid and photo path of each saved device; the saved list must be non-null.
     */
    public void logDevices() {
        Log.i("fun", "print savedDeviceArray array saved" + 134);
        for (int i = 0; i < DeviceStore.getInstance().getSavedDevices().size(); i++) {
            SensorDevice sensorDevice = DeviceStore.getInstance().getSavedDevices().get(i);

            Log.i("fun", "deviceName at index " + i + sensorDevice.getDeviceName());
            Log.i("fun", "deviceUUID at index " + i + sensorDevice.getDeviceUuid());

            Log.i("fun", "devicePhotoPath at index " + i + sensorDevice.getDevicePhotoPath());

        }

    }
    /**
     * Public entry point to the same gallery picker; the result arrives under request code 12345.
     */
    public void pickPhoto(){
        pickFromLibrary();
    }
}
