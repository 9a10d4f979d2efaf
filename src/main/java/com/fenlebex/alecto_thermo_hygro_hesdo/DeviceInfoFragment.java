/*
 * Lets the user rename one sensor device, picked by its position in DeviceStore, and shows its
 * photo. onCreateView reads the device's name, UUID and photo from the store and prefills the name
 * field. Back reports onSaved without saving, save runs saveDevice, and tapping the photo hides
 * the keyboard and calls onPhotoClick on the host. saveDevice writes the new name into every saved
 * and live device with the same UUID and adds a saved entry if none matched. It then stores the
 * saved list as Gson JSON under "savedString" in the "defaultData" preferences before reporting
 * onSaved. The host can call updatePhoto to show a changed photo.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Locale;

public class DeviceInfoFragment extends Fragment
{

    // The custom interface, which the containing Activity must implement
    public interface DeviceInfoListener
    {
        /**
         * Receives the same device position that was given to newInstance.
         */
        public void onPhotoClick(int index);
        /**
         * Called both after a save and from the back button, so the host cannot tell the two
         * apart.
         */
        public void onSaved();
    }

    //define your custom view and any member variables here
    DeviceInfoListener mCallback;

    private View rootView;
    private Button backButton;
    private Button saveButton;
    private EditText nameEdit;
    private ImageView photoView;

    Bitmap photo;

    /**
     * Position in both DeviceStore's device list and its photo list; the same index is used for
     * each.
     */
    int deviceIndex;
    String deviceName;
    /**
     * Key that saveDevice uses to match saved and live entries, since the name itself is what gets
     * edited.
     */
    String deviceUuid;


    public static DeviceInfoFragment newInstance(int index)
    {
        Bundle args = new Bundle();
        args.putInt("index", index);

        DeviceInfoFragment fragment = new DeviceInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public DeviceInfoFragment() {}

    private void readArguments(Bundle args)
    {
        // Without arguments deviceIndex keeps its value, which is 0 on a new instance, and the
        // lookups below still run.
        if (args != null)
        {
            deviceIndex = args.getInt("index");

        }

        // Copies the name and UUID when the view is created, so deviceName holds the name from
        // before editing. The photo list is read at the same index, so the two lists are expected
        // to line up by position.
        deviceName = DeviceStore.getInstance().getDevices().get(deviceIndex).getDeviceName();
        deviceUuid  = DeviceStore.getInstance().getDevices().get(deviceIndex).getDeviceUuid();

        photo = DeviceStore.getInstance().getPhotos().get(deviceIndex);
    }

    // Method to save the saved device array
    private void saveDevice()
    {
        // Records whether any saved entry already carries this UUID, which decides whether a new
        // entry is added.
        boolean duplicate = false;
        logDevices();
        if (DeviceStore.getInstance().getSavedDevices() != null)  //If the saved device array exists
        {

            if (DeviceStore.getInstance().getSavedDevices().size() > 0)
            {
                for (int i = 0; i < DeviceStore.getInstance().getSavedDevices().size(); i++)
                {
                    SensorDevice device = DeviceStore.getInstance().getSavedDevices().get(i);

                    // Every match is renamed, not just the first.
                    if (deviceUuid.equals(device.getDeviceUuid()))
                    {
                        device.setDeviceName(nameEdit.getText().toString());
                        duplicate = true;
                    }
                }

                if (!duplicate)
                {
                    // The new saved entry gets the UUID plus the zero and null values used in all
                    // three branches; its name is then replaced by the edited text.
                    SensorDevice device = new SensorDevice(deviceName, null, deviceUuid, 0.0f, 0.0f, 0.0f, 0, 0, 0, 0.0f, 0.0f, 0.0f, null);
                     device.setDeviceName(nameEdit.getText().toString());
                     DeviceStore.getInstance().getSavedDevices().add(device);
                }
            }
            else
            {
                SensorDevice device = new SensorDevice(deviceName, null, deviceUuid, 0.0f, 0.0f, 0.0f, 0, 0, 0, 0.0f, 0.0f, 0.0f, null);
                device.setDeviceName(nameEdit.getText().toString());
                DeviceStore.getInstance().getSavedDevices().add(device);
            }

        } else
        {
            // With no saved list, the new device goes to DeviceStore.setSavedDevice instead of
            // being added to a list.
            SensorDevice device = new SensorDevice(deviceName, null, deviceUuid, 0.0f, 0.0f, 0.0f, 0, 0, 0, 0.0f, 0.0f, 0.0f, null);
            device.setDeviceName(nameEdit.getText().toString());
            DeviceStore.getInstance().setSavedDevice(device);
        }
        // Only the saved list is written to preferences below. commit writes synchronously, so the
        // data is stored before onSaved is called.
        logDevices();

        // The live device list is renamed too, so DeviceStore's devices show the new name as well
        // as the saved copies.
        if (DeviceStore.getInstance().getDevices() != null && DeviceStore.getInstance().getDevices().size() != 0)
        {
            for (int i = 0; i < DeviceStore.getInstance().getDevices().size(); i++)
            {
                SensorDevice device = DeviceStore.getInstance().getDevices().get(i);
                if (device.getDeviceUuid().equals(deviceUuid))
                {
                    device.setDeviceName(nameEdit.getText().toString());
                }
            }
        }

        //Create a preference editor
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("defaultData", Context.MODE_PRIVATE).edit();
        //Create a serializer to encode the saved array
        com.google.gson.Gson gson = new com.google.gson.Gson();
        //Begin to make the array a string
        String savedArrayString = gson.toJson(DeviceStore.getInstance().getSavedDevices());
        //Load the array string into a shared preferences
        editor.putString("savedString", savedArrayString);
        //Let key "savedBefore" still be true
        editor.putInt("savedBefore", 1);
        //Commit all changes
        editor.commit();

        // Notify the host that saving is done
        mCallback.onSaved();

    }

    public void logDevices()
    {
        // Logs each saved device under the tag "fun"; it reads getSavedDevices() without a null
        // check.
        Log.i("fun", "print savedDeviceArray array saved1");
        for(int i = 0; i < DeviceStore.getInstance().getSavedDevices().size(); i++)
        {
            SensorDevice tempHold = DeviceStore.getInstance().getSavedDevices().get(i);

            Log.i("fun", String.format(Locale.US, "deviceName at index %d = %s", i, tempHold.getDeviceName()));
            Log.i("fun", String.format(Locale.US, "deviceUUID at index %d = %s", i, tempHold.getDeviceUuid()));
            Log.i("fun", String.format(Locale.US, "devicePhotoPath at index %d = %s", i, tempHold.getDevicePhotoPath()));
            Log.i("fun", String.format(Locale.US, "indoor temperature at index %d = %s", i, tempHold.getIndoorTemperature()));
            Log.i("fun", String.format(Locale.US, "indoor humidity at index %d = %s", i, tempHold.getIndoorHumidity()));
            Log.i("fun", String.format(Locale.US, "outdoor humidity at index %d = %s", i, tempHold.getProbeTemperature()));
        }
    }

    protected void attachCallback(Context context)
    {
        // Only a MainActivity host is used as the callback
        MainActivity activity;
        // Any other host leaves mCallback null, and every button tap in this fragment calls
        // through it.
        if (context instanceof MainActivity)
        {
            activity = (MainActivity) context;
        }
        else
        {
            activity = null;
        }

        try
        {
            mCallback = activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement DeviceInfoFragment");
        }

        Log.i("fun", "mCallback is" + mCallback);
    }


    public void updatePhoto(int index)
    {
        // Does nothing until onCreateView has bound photoView; after that it shows whatever photo
        // the store now holds at the given index.
        if (photoView != null)
        {
            photoView.setImageBitmap(DeviceStore.getInstance().getPhotos().get(index));
        }
    }
    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);

        // On API 23 and above, onAttach(Context) forwards here through its super call; this check
        // keeps the callback from being attached twice.
        if (Build.VERSION.SDK_INT < 23)
        {
            // Listeners need to be done in the Activity for API < 23
            attachCallback(context);
        }
    }

    @RequiresApi(23)
    @Override
    public void onAttach(Context context)
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            // Listeners can be done in the Context for API >= 23
            super.onAttach(context);
            // Runs after super.onAttach, whose forwarded onAttach(Activity) call skips attaching
            // on these versions.
            attachCallback(context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With no container, no view is created and no fields are bound.
        if (container == null)
        {
            return null;
        }
        else
        {
            // Must run before the name field and photo are filled, since both depend on
            // deviceIndex and deviceName.
            readArguments(getArguments());

            //the actual view that this fragment shows
            rootView = inflater.inflate(R.layout.device_info_vc, container, false);

            nameEdit = (EditText) rootView.findViewById(R.id.device_info_et);

            backButton = (Button) rootView.findViewById(R.id.back_Home_button2);
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Leaves without writing the edited name anywhere.
                    mCallback.onSaved();
                }
            });

            saveButton = (Button) rootView.findViewById(R.id.save_button);
            saveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    saveDevice();
                }
            });

            photoView = (ImageView) rootView.findViewById(R.id.device_info_iv);

            // The photo is taken from the store at deviceIndex, the same position the name came
            // from.
            photoView.setImageBitmap(DeviceStore.getInstance().getPhotos().get(deviceIndex));
            // Hide the keyboard and pass the photo click on to the host

            photoView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The keyboard is closed from nameEdit's window before the host handles the
                    // tap.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                    {
                        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                    }

                    mCallback.onPhotoClick(deviceIndex);
                }
            });

            nameEdit.setText(deviceName);

            // Clears the store's refresh flag every time this view is created.
            DeviceStore.getInstance().setNeedsRefresh(false);
        }

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Closes the keyboard whenever the fragment leaves the foreground.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // nameEdit is focused first because showSoftInput opens the keyboard only for a focused
        // view; each time the fragment resumes, the keyboard opens on the name field.
        nameEdit.setFocusable(true);
        nameEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.showSoftInput(nameEdit, 0);
        }
    }
}
