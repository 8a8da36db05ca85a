// Plain stand-in for the unavailable open-source-licences screen (com.google.android.gms:play-services-oss-licenses).
// A plain Activity that only shows a title.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OssLicensesMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open source licenses");
        TextView title = new TextView(this);
        title.setText("Open source licenses");
        setContentView(title);
    }
}
