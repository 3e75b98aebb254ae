// Stand-in for the OneAPM monitoring agent: it takes the calls Kutv makes and sends nothing.
package com.blueware.agent.android;

import android.app.Application;

public class BlueWare {

    public static BlueWare withApplicationToken(String token) {
        return new BlueWare();
    }

    public void start(Application application) {
    }
}
