/*
 * Compiled test input whose method doubles x: run(3) returns 6 without reaching either if body,
 * while negative x reaches Log.e.
 */
package com.seltanex.plugin.removelog;

import android.util.Log;

public class LogFixture {
    public static int run(int x) {
        Log.d("t", "removed");
        Log.i("t", "removed " + x);
        x = x * 2;
        if (x > 9 && Log.isLoggable("t", Log.DEBUG)) {
            x = 0;
        }
        if (x < 0) {
            Log.e("t", Integer.toString(x));
        }
        return x;
    }
}
