// Stand-in for the camera QR scanner (the camera and Play services' barcode reader are a device
// and a Google service, not rebuilt here): the code is typed in, or handed in under the
// "ScannedValue" extra, and returned as a scan would be: status 0 (CommonStatusCodes.SUCCESS)
// with an app.barcode.BarcodeResult under "Barcode". Leaving without a code returns status 16
// (CANCELED).
package com.nordelia.viva.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.barcode.BarcodeResult;

public class BarcodeCaptureActivity extends Activity {
    static final int SUCCESS = 0;
    static final int CANCELED = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(CANCELED);
        String handedIn = getIntent().getStringExtra("ScannedValue");
        if (handedIn != null) {
            deliver(handedIn);
            return;
        }
        EditText code = new EditText(this);
        code.setHint("QR code");
        Button use = new Button(this);
        use.setText("Use code");
        use.setOnClickListener(v -> deliver(code.getText().toString()));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(code);
        layout.addView(use);
        setContentView(layout);
    }

    private void deliver(String value) {
        setResult(SUCCESS, new Intent().putExtra("Barcode", new BarcodeResult(value)));
        finish();
    }
}
