/*
 * Runs a QR scanner on the Camera2 API. onResume opens the first back-facing camera, and
 * stateCallback stores the device and starts a session that sends 640×480 YUV frames to
 * imageReader, plus the TextureView preview when its surface exists. Frames arrive on a
 * HandlerThread, where onImageAvailable copies the Y plane and passes it to the inherited decode.
 * onPause closes the camera, queues the reader's close on the frame thread and stops that thread.
 * Whichever comes second, the camera opening or the preview surface appearing, starts the session
 * that includes the preview.
 */
package tw.com.drasalix.v2;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans with the back camera through Camera2: its preview on screen, and YUV frames from an
 * ImageReader whose Y plane is decoded on a frame thread. The camera is open while the fragment
 * is resumed.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2ScanCodeFragment extends ScanCodeFragment implements ImageReader.OnImageAvailableListener, TextureView.SurfaceTextureListener {

    /**
     * Serves both as the log tag and as the name of the frame thread.
     */
    private static final String TAG = "Camera2ScanCode";

    private TextureView textureView;
    /**
     * Created on each resume that gets past the permission check, so onPause only uses it when
     * imageReader is also set.
     */
    private Handler frameHandler;
    /**
     * Package-private so the test can reach the reader's surface; set in onResume and cleared in
     * onPause.
     */
    ImageReader imageReader;
    /**
     * Set only in onOpened while resumed; cleared on pause, disconnect or error, so null means no
     * open device.
     */
    CameraDevice camera;
    /**
     * A field of the fragment instance, so it persists across pause and resume but not across a
     * new fragment.
     */
    private boolean permissionAsked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textureView = new TextureView(getActivity());
        textureView.setSurfaceTextureListener(this);
        return textureView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before Android M the permission is granted at install time, so only M and later check at
        // runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The permission dialog pauses the activity; it resumes with the answer, and a grant
            // opens the camera then. It is asked once, so a refusal doesn't ask again and again.
            if (!permissionAsked) {
                permissionAsked = true;
                getActivity().requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            }
            return;
        }
        // A new thread for each resume; onPause ends it through quitSafely.
        HandlerThread frameThread = new HandlerThread(TAG);
        frameThread.start();
        frameHandler = new Handler(frameThread.getLooper());
        // Two buffers let acquireLatestImage drop an older frame for the newest one.
        imageReader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 2);
        imageReader.setOnImageAvailableListener(this, frameHandler);
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                // Comparing through Integer.equals gives false when a camera reports no lens
                // facing, rather than failing on unboxing.
                if (Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING))) {
                    // With a null handler the callbacks arrive on this thread's looper, the main
                    // thread, where camera is also read and cleared.
                    manager.openCamera(id, stateCallback, null);
                    // Only the first back camera is used; with none, nothing opens and no frames
                    // arrive.
                    break;
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "camera not opened", e);
        }
    }

    @Override
    public void onPause() {
        // The device may still be opening here; onOpened then sees the fragment is not resumed and
        // closes it.
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (imageReader != null) {
            // Closed on the frame thread, after the frames already queued there.
            final ImageReader reader = imageReader;
            frameHandler.post(new Runnable() {
                @Override
                public void run() {
                    reader.close();
                }
            });
            // quitSafely still runs messages already queued, including the close posted above,
            // before the thread ends.
            frameHandler.getLooper().quitSafely();
            imageReader = null;
        }
        super.onPause();
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice device) {
            // Opening is asynchronous, so a pause can come first; this device is then closed
            // instead of kept.
            if (!isResumed()) {
                device.close();
                return;
            }
            camera = device;
            startSession();
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            // No reopen is attempted; the next onResume opens the camera again.
            camera = null;
            device.close();
        }

        @Override
        public void onError(CameraDevice device, int error) {
            Log.e(TAG, "camera error " + error);
            camera = null;
            device.close();
        }
    };

    /**
     * Sends the camera's frames to the image reader, and to the preview once its surface is there.
     */
    private void startSession() {
        List<Surface> surfaces = new ArrayList<>();
        // The reader surface is always included, so frames are decoded even without a preview.
        surfaces.add(imageReader.getSurface());
        if (textureView.isAvailable()) {
            // Makes the camera deliver preview frames at the reader's 640×480 size.
            textureView.getSurfaceTexture().setDefaultBufferSize(640, 480);
            surfaces.add(new Surface(textureView.getSurfaceTexture()));
        }
        try {
            final CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            for (Surface surface : surfaces) {
                request.addTarget(surface);
            }
            // A new session on the same device replaces the earlier one, which is how the call
            // from onSurfaceTextureAvailable adds the preview.
            camera.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        // Throws IllegalStateException if the session was already closed, for
                        // example replaced or the camera closed before configuration finished.
                        session.setRepeatingRequest(request.build(), null, null);
                    } catch (CameraAccessException | IllegalStateException e) {
                        Log.e(TAG, "preview not started", e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "capture session not configured");
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (CameraAccessException e) {
            Log.e(TAG, "capture session not created", e);
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // Discards older queued frames so decoding works on the latest; returns null when none is
        // ready.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        // Plane 0 of YUV_420_888 is luminance; its row stride can exceed the width, so the stride
        // is passed along.
        Image.Plane y = image.getPlanes()[0];
        ByteBuffer buffer = y.getBuffer();
        byte[] luminance = new byte[buffer.remaining()];
        buffer.get(luminance);
        decode(luminance, y.getRowStride(), image.getWidth(), image.getHeight());
        // Returns the buffer to the reader; with only two buffers, images left unclosed would stop
        // new frames.
        image.close();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A non-null camera means the session started without a preview, so it is rebuilt to
        // include one.
        if (camera != null) {
            startSession();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
