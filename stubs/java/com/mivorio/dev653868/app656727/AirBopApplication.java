// Stand-in for the push service's base Application: that service's client is not available, so this adds nothing.
package com.mivorio.dev653868.app656727;

import android.app.Application;

public class AirBopApplication extends Application {
}
