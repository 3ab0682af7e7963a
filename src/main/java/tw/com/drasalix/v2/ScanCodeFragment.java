package tw.com.drasalix.v2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Reads QR codes from the frames that a subclass takes from a camera, and hands the first text
 * read to the hosting activity, once.
 */
public class ScanCodeFragment extends Fragment {

    private final QRCodeReader reader = new QRCodeReader();

    private OnFragmentInteractionListener listener;

    private boolean scanned;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnFragmentInteractionListener) activity;
    }

    /**
     * Decodes a frame's luminance (its Y plane, rows rowStride bytes apart); called on the
     * camera's frame thread, it hands the result over on the main thread.
     */
    protected void decode(byte[] luminance, int rowStride, int width, int height) {
        if (scanned) {
            return;
        }
        try {
            final String text = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, rowStride, height, 0, 0, width, height, false)))).getText();
            scanned = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.handleScanResult(text);
                }
            });
        } catch (ReaderException e) {
            // no code in this frame
        }
    }

    public interface OnFragmentInteractionListener {
        void handleScanResult(String result);
    }
}
