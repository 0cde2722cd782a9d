// Stand-in for SimpleZXing's camera barcode scanner (a device): with no camera here, the code is typed
// into a text field, and the button returns it as "SCAN_RESULT" with RESULT_OK. Back leaves RESULT_CANCELED.
package com.acker.simplezxing.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class CaptureActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val code = EditText(this)
        val scan = Button(this)
        scan.text = "Scan"
        scan.setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra("SCAN_RESULT", code.text.toString()))
            finish()
        }
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(code)
        layout.addView(scan)
        setContentView(layout)
    }
}
