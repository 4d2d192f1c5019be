/*
 * Starts the app as a Capacitor bridge activity, keeping the default creation behavior.
 */
package mx.dralavel.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
