/*
 * Demo activity that logs one debug and one info message through android.util.Log when it is
 * created.
 */
package com.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Log.d("Main", "created");
        Log.i("Main", "state " + state);
    }
}
