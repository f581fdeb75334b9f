/*
 * Runs a capture screen that takes a photo or records a video, lets the user review the result,
 * and returns its location to the calling activity. onCreate opens the camera and attaches a
 * CameraPreview. The capture button either hands a JPEG callback to the camera or drives a
 * MediaRecorder that borrows the unlocked camera. A photo is decoded, rotated, re-encoded and
 * written, then showPostControls swaps the live preview for the saved image with OK and Retake
 * buttons. mDestLocation is shared state: it starts as the caller's requested output and is
 * overwritten with the path of each saved file, while an accelerometer listener keeps the camera's
 * photo rotation matched to how the device is held and is paused during review.
 */
package com.beltenex.baby.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends BaseActivity
{
    /**
     * Rotation values, in degrees, that the accelerometer listener writes into the camera
     * parameters for the four ways the device can be held.
     */
    private static final int ORIENTATION_LEFT = 0;
    private static final int ORIENTATION_PORTRAIT = 90;
    private static final int ORIENTATION_PORTRAIT_DOWN = 270;
    private static final int ORIENTATION_RIGHT = 180;

    /**
     * Capture modes; a caller passing MODE_PHOTO in the media-type extra restricts the screen to
     * photos.
     */
    public static final int MODE_PHOTO = 1;
    public static final int MODE_VIDEO = 2;

    private final String TAG = "CameraActivity";

    Button mCaptureButton;
    int mCurrentMode = MODE_PHOTO;
    /**
     * True between a successful MediaRecorder.start and the matching stop; decides whether the
     * capture button starts or stops a recording.
     */
    private boolean mIsRecording;

    private Camera mCamera;
    private CameraPreview mPreview;
    private MediaRecorder mMediaRecorder;
    /**
     * Read once in onCreate and reused by the sensor listener, which changes only the rotation
     * before writing them back to the camera.
     */
    private Camera.Parameters mParameters;
    /**
     * Degrees the captured photo bitmap is turned by before it is saved; starts at 90.
     */
    private int orientation = 90;
    private SensorManager mSm;

    /**
     * Starts as the caller's EXTRA_OUTPUT, which may be null, and is replaced by the plain path of
     * each photo or video written.
     */
    Uri mDestLocation;

    public void setCaptureButtonText(String title)
    {
        mCaptureButton.setText(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Bail out if the device has no camera
        if (checkCameraHardware(this)) {
            setContentView(R.layout.camera);
        }
        else {
            finish();
            return;
        }

        mSm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Read before the camera opens so onPictureTaken can write to the caller's chosen path
        // instead of a generated one.
        mDestLocation = (Uri) this.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // A camera held by another app makes getCameraInstance return null, and the activity
        // closes instead of building a preview around it.
        mCamera = getCameraInstance();
        if (mCamera == null)
        {
            finish();
            return;
        }
        mParameters = mCamera.getParameters();

        // Create our Preview view and set it as the content of our activity.
        mPreview = new CameraPreview(this, mCamera);
        ((FrameLayout) findViewById(R.id.camera_preview)).addView(mPreview);

        mCaptureButton = ((Button) findViewById(R.id.bttn_capture));

        // If we want the camera only, then go ahead and set that up
        if(getIntent().getIntExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", 3) == MODE_PHOTO)
        {
            // Reached only when the caller passed MODE_PHOTO; a missing extra defaults to 3, which
            // matches neither mode, so both options stay visible. Here photo mode is selected and
            // the video button hidden so the user cannot switch.
            onRadioButtonClicked(findViewById(R.id.radio_camera));
            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_video).getParent();
            radioGroup.check(R.id.radio_camera);
            findViewById(R.id.radio_video).setVisibility(View.GONE);
        }

        // Start listening for tilt so the photo rotation follows the device from the first shot.
        mSm.registerListener(sensorListener, mSm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // mCamera is null here only after onPause released it; the reopened camera is handed to
        // the existing preview rather than building a new one.
        if(mCamera == null)
        {
            Camera camera = getCameraInstance();
            mCamera = camera;
            mPreview.resetCamera(camera);
        }
        // While a captured result is on screen the listener stays off, so the rotation is not
        // changed during review.
        if (findViewById(R.id.post_photo).getVisibility() != View.VISIBLE)
            mSm.registerListener(sensorListener, mSm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The recorder must go before the camera: releaseMediaRecorder calls mCamera.lock(), which
        // would fail once releaseCamera has set mCamera to null.
        releaseMediaRecorder();
        if (mIsRecording)
        {
            // A recording does not survive a pause, so the flag and label are reset and the next
            // press starts a new recording.
            mIsRecording = false;
            setCaptureButtonText("Record");
        }
        releaseCamera();
        mSm.unregisterListener(sensorListener);
    }

    public void onRadioButtonClicked(View view)
    {
        switch (view.getId())
        {
        case R.id.radio_camera:
            // if video is being recorded, we better stop it
            if(mCurrentMode == MODE_VIDEO && mIsRecording)
                onCaptureClicked(null);

            changeMode(MODE_PHOTO);
            break;

        case R.id.radio_video:
            changeMode(MODE_VIDEO);
            break;
        }
    }

    public void changeMode(int mode)
    {
        // The label changes only on a real switch; going from photo to video sets Record, while
        // re-selecting photo leaves the text alone.
        if (mCurrentMode != mode) 
        {
            String text = mode == MODE_PHOTO ? "Snap" : "Record";
            setCaptureButtonText(text);
        }

        mCurrentMode = mode;
    }

    public void onCaptureClicked(View view)
    {
        // Photo mode passes mPicture as the JPEG callback; saving and the review screen happen
        // there, asynchronously.
        if (mCurrentMode == MODE_PHOTO) 
        {
            // get an image from the camera
            mCamera.takePicture(null, null, mPicture);
        }

        if (mCurrentMode == MODE_VIDEO) 
        {
            if (mIsRecording) 
            {
                // stop recording and release camera
                mMediaRecorder.stop(); // stop the recording
                releaseMediaRecorder(); // release the MediaRecorder object

                // show preview controls
                try 
                {
                    // releaseMediaRecorder has already relocked the camera; reconnect reattaches
                    // this Camera object to the camera service after the recorder used it, before
                    // the review screen opens.
                    mCamera.reconnect();
                    showPostControls();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Runs even if reconnect threw, so a stop always returns the button to its Record
                // state.
                setCaptureButtonText("Record");
                mIsRecording = false;
            }
            else 
            {
                // initialize video camera
                if (prepareVideoRecorder())
                {
                    // Camera is available and unlocked, MediaRecorder is prepared,
                    // now you can start recording
                    try
                    {
                        // start can throw even after a successful prepare; the recorder is then
                        // released and the button keeps its Record label.
                        mMediaRecorder.start();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        releaseMediaRecorder();
                        return;
                    }

                    setCaptureButtonText("Stop");
                    mIsRecording = true;
                }
                else
                {
                    // prepare didn't work, release the camera
                    releaseMediaRecorder();
                }
            }
        }
    }

    /**
     * Reports cancellation to the caller without touching any saved file.
     */
    public void onCancelClicked(View view)
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onRetakeClicked(View view)
    {
        //Back to camera preview
        findViewById(R.id.post_photo).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.image_preview).setVisibility(View.GONE);
        findViewById(R.id.camera_preview).setVisibility(View.VISIBLE);

        // Cleanup
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) findViewById(R.id.image_preview)).getDrawable();
        // Recycle the preview bitmap before dropping it so its pixel memory is freed now rather
        // than left to the garbage collector.
        if (drawable != null && drawable.getBitmap() != null)
            drawable.getBitmap().recycle();
        ((ImageView) findViewById(R.id.image_preview)).setImageBitmap(null);
        // Deletes the file just saved; mDestLocation holds a plain path here, so its string form
        // is a file path.
        new File(mDestLocation.toString()).delete();
        // Taking a picture stops the camera preview, so it must be restarted before the next
        // capture.
        mCamera.startPreview();

        //Enable the sensor listener
        mSm.registerListener(sensorListener, mSm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void showPostControls()
    {
        //Disable the sensor listener
        mSm.unregisterListener(sensorListener);

        // Ok, we have a preview.  Show the OK/Cancel controls
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.post_photo).setVisibility(View.VISIBLE);
        findViewById(R.id.image_preview).setVisibility(View.VISIBLE);
        findViewById(R.id.camera_preview).setVisibility(View.GONE);

        // Show the image preview if we are previewing a photo
        try
        {
            // Reads the saved file back from disk rather than reusing the in-memory bitmap.
            FileInputStream in = new FileInputStream(new File(mDestLocation.toString()));
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves each side, so a 3264 by 2448 photo is shown at 1632 by
            // 1224 using a quarter of the memory.
            options.inSampleSize = 2; //Lower quality = faster
            options.inPurgeable = true;
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
         
            ((ImageView) findViewById(R.id.image_preview)).setImageDrawable(new BitmapDrawable(bitmap));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void onOKClicked(View view)
    {
        // The caller receives the final path as the result intent's data; the activity's own
        // intent is reused, so its extras travel back too.
        setResult(RESULT_OK, getIntent().setData(mDestLocation));
        // finish only schedules the close, so the scan below still runs; it registers the new file
        // with the media library.
        finish();
        // broadcast that a new file was created
        MediaScannerConnection.scanFile(
            Application.get().getApplicationContext(),
            new String[] { new File(mDestLocation.getPath()).toString() },
            null,
            new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("BelteNexBaby", "Scanned " + path + ":");
                    Log.i("BelteNexBaby", "-> uri=" + uri);
                }
            });
    }

    private boolean checkCameraHardware(Context context)
    {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Camera.open with no argument opens the first back-facing camera; any failure, such as the
     * camera being in use, is swallowed and reported as null.
     */
    public static Camera getCameraInstance()
    { 
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e)
        {
            // Camera is not available (in use or does not exist)
        }

        return c; // returns null if camera is unavailable
    }

    private boolean prepareVideoRecorder()
    {
        // A fresh recorder per recording; releaseMediaRecorder nulls the field, so no recorder is
        // reused.
        mMediaRecorder = new MediaRecorder();

        mMediaRecorder.reset();
        // The camera is released and reopened before being unlocked for the recorder; mCamera then
        // refers to the new instance, which releaseMediaRecorder later relocks.
        mCamera.release();
        mCamera = getCameraInstance();
        mCamera.unlock();

        // Step 1: Unlock and set camera to MediaRecorder
        mMediaRecorder.setCamera(mCamera);

        // Step 2: Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        // Sources must be set before setProfile, which applies the profile's output format,
        // encoders and frame size to them.
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set a CamcorderProfile
        mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));

        // Step 4: Set output file
        File videoFile = getOutputMediaFile(MODE_VIDEO, null);
        // Video always gets a generated VID_ path; the caller's EXTRA_OUTPUT is not consulted
        // here, and mDestLocation is overwritten with the new path.
        if (videoFile == null)
        {
            releaseMediaRecorder();
            return false;
        }
        mDestLocation = Uri.parse(videoFile.toString());
        mMediaRecorder.setOutputFile(mDestLocation.toString());

        // Step 5: Set the preview output
        mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

        // Step 6: Prepare configured MediaRecorder
        try
        {
            // prepare checks the whole configuration; either failure releases the recorder, which
            // also relocks the camera, and returns false so the caller stays in the not-recording
            // state.
            mMediaRecorder.prepare();
        }
        catch (IllegalStateException e)
        {
            Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }
        catch (IOException e)
        {
            Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }

        return true;
    }

    private void releaseMediaRecorder()
    {
        // The null check makes repeated calls harmless, as in onPause after a stop has already
        // released the recorder.
        if (mMediaRecorder != null)
        {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            // Relocking returns the camera from the recorder to this activity so preview and
            // takePicture work again.
            mCamera.lock(); // lock camera for later use
        }
    }

    private void releaseCamera()
    {
        if (mCamera != null)
        {
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    public static Bitmap makeBitmap(byte[] imageBuffer)
    {
        Bitmap resultBitmap = null;

        try
        {
            BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
            // The first pass reads only the size; an outWidth or outHeight of -1 means the bytes
            // could not be decoded, so null is returned without allocating pixels.
            bmpOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length, bmpOptions);
    
            if (bmpOptions.mCancel || bmpOptions.outWidth == -1 || bmpOptions.outHeight == -1)
            {
                return null;
            }
    
            bmpOptions.inSampleSize = 1;
    
            bmpOptions.inJustDecodeBounds = false;
            bmpOptions.inDither = false;
            // The second pass decodes at full size in ARGB_8888, four bytes per pixel: a 2048 by
            // 1536 image needs about 12.6 MB, which is why OutOfMemoryError is caught and turned
            // into null.
            bmpOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            resultBitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length, bmpOptions);
        }
        catch (OutOfMemoryError ex)
        {
            ex.printStackTrace();
            return null;
        }
  
        return resultBitmap;
    }
    

    public static Bitmap rotate(Bitmap b, int degrees)
    {
        // Zero degrees or a null bitmap is returned unchanged, which lets onPictureTaken pass
        // makeBitmap's null straight through.
        if (degrees != 0 && b != null)
        {
            Matrix m = new Matrix();
            // Rotating about the center and letting createBitmap fit the bounds swaps width and
            // height for 90 or 270: a 640 by 480 bitmap comes out 480 by 640.
            m.postRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
            try
            {
                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                // createBitmap may return the same object; the source is recycled only when a new
                // bitmap replaced it.
                if (b != b2)
                {
                    b.recycle();
                    b = b2;
                }
            }
            catch (OutOfMemoryError ex)
            {
                // We have no memory to rotate. Return the original bitmap.
            }
        }
        return b;
    }

    private Camera.PictureCallback mPicture = new Camera.PictureCallback()
    {

        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            // The caller's EXTRA_OUTPUT path wins; without it a timestamped IMG_ file is
            // generated.
            File pictureFile = getOutputMediaFile(MODE_PHOTO, mDestLocation != null ? mDestLocation.getPath() : null);
            if (pictureFile == null){
                Log.d(TAG, "Error creating media file, check storage permissions");
                return;
            }

            try
            {
                Bitmap bmp = makeBitmap(data);
                // The photo is turned by the orientation field and later re-encoded as JPEG at
                // quality 80 before saving.
                bmp = rotate(bmp,orientation);

                ByteArrayOutputStream blob = new ByteArrayOutputStream();
                if (bmp != null)
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, blob);

                byte temp[] = blob.toByteArray();

                // The re-encoded bytes are written first; when decoding failed they are empty, and
                // the block below replaces them with the camera's original JPEG.
                FileOutputStream fos = new FileOutputStream(pictureFile);
                fos.write(temp);
                fos.close();
                // The camera's own data is kept only when it could not be decoded and rotated.
                if (bmp == null) {
                    fos = new FileOutputStream(pictureFile);
                    fos.write(data);
                    fos.close();
                }
            }
            catch (FileNotFoundException e)
            {
                Log.d(TAG, "File not found: " + e.getMessage());
                // On a write failure the preview is restarted so the user can try again, and the
                // review screen is not shown.
                camera.startPreview();
                return;
            }
            catch (IOException e)
            {
                Log.d(TAG, "Error accessing file: " + e.getMessage());
                camera.startPreview();
                return;
            }

            // mDestLocation becomes a plain path so showPostControls, Retake and OK all work on
            // the file just written.
            mDestLocation = Uri.parse(pictureFile.toString());
            showPostControls();
        }
    };

    private static Uri getOutputMediaFileUri(int type, String destLocation){
          // Wraps the generated file as a file scheme Uri.
          return Uri.fromFile(getOutputMediaFile(type, destLocation));
    }

    /**
     * A given destLocation is used as-is. Otherwise the file goes to DCIM/BelteNex
     * Baby/IMG_<timestamp>.jpg or VID_<timestamp>.mp4. Returns null for an unknown type or when
     * the directory cannot be created.
     */
    private static File getOutputMediaFile(int type, String destLocation){
        File f;
        if(destLocation == null)
        {
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                      + "/" + Environment.DIRECTORY_DCIM
                      , "BelteNex Baby");
            if (! mediaStorageDir.exists()){
                  if (! mediaStorageDir.mkdirs()){
                       Log.d("MyCameraApp", "failed to create directory");
                      return null;
                  }
              }
            // The stamp is 15 characters: eight date digits, an underscore and six time digits, so
            // names have one-second resolution.
            String timestamp = DateFormat.format("yyyyMMdd_HHmmss", System.currentTimeMillis()).toString();
            String destFile = null;
            if(type == MODE_PHOTO)
            {
                destFile = mediaStorageDir.getPath() + File.separator + "IMG_"+ timestamp + ".jpg";
            }
            else if(type == MODE_VIDEO)
            {
                destFile = mediaStorageDir.getPath() + File.separator + "VID_"+ timestamp + ".mp4";
            }
            else
                return null;
            f = new File( destFile );
        }
        else
            f = new File(destLocation);
        return f;
    }

    private final SensorEventListener sensorListener = new SensorEventListener() 
    {
        public void onSensorChanged(SensorEvent se) 
        {
            // Readings are accelerometer values in m/s²: a small x and a z under 8.5 mean the
            // device is upright rather than flat or on its side. For example x=0.3, y=9.7, z=0.5
            // selects portrait (90), while y=-9.7 selects portrait down (270).
            if ((se.values[0] < 5&& se.values[0] > -5) && Math.abs(se.values[2]) < 8.5) 
            {
                if (se.values[1] > 0)
                {
                    // Rotation is pushed only in photo mode and while a camera is open; it sets
                    // the angle the camera applies to the JPEG it delivers to onPictureTaken.
                    if (mCurrentMode == MODE_PHOTO && mCamera != null)
                    {
                        mParameters.setRotation(ORIENTATION_PORTRAIT);
                        mCamera.setParameters(mParameters);
                    }
                }
                else if (mCurrentMode == MODE_PHOTO && mCamera != null)
                {
                    mParameters.setRotation(ORIENTATION_PORTRAIT_DOWN);
                    mCamera.setParameters(mParameters);
                }
            }
            else if (se.values[0] > 0) 
            {
                // Reached when the device is turned on its side or held nearly flat: positive x,
                // such as x=9.6, y=0.2, gives 0 degrees, and negative x gives 180.
                if (mCurrentMode == MODE_PHOTO && mCamera != null)
                {
                    mParameters.setRotation(ORIENTATION_LEFT);
                    mCamera.setParameters(mParameters);
                }
            }
            else 
            {
                if (mCurrentMode == MODE_PHOTO && mCamera != null)
                {
                    mParameters.setRotation(ORIENTATION_RIGHT);
                    mCamera.setParameters(mParameters);
                }
            }
        }

        // Accuracy changes need no handling; only the readings are used.
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {}
    };

}
