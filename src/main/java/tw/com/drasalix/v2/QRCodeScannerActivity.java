/*
 * Hosts the QR scanner and returns its decoded text to the caller. handleScanResult puts the text
 * under SCAN_RESULT with RESULT_OK and finishes; ProfileFragment reads it in onActivityResult.
 */
package tw.com.drasalix.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class QRCodeScannerActivity extends AppCompatActivity implements ScanCodeFragment.OnFragmentInteractionListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start on Lollipop or later adds Camera2ScanCodeFragment to the container.
        // Older devices and any restored start use the other layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && savedInstanceState == null) {
            setContentView(R.layout.activity_qrcodescanner1);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new Camera2ScanCodeFragment()).commit();
        }
        else {
            setContentView(R.layout.activity_qrcodescanner);
        }
    }

    @Override
    public void handleScanResult(String result) {
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", result);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
