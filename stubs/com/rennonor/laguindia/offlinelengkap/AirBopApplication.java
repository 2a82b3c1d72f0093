package com.rennonor.laguindia.offlinelengkap;

import android.app.Application;

/**
 * Stand-in for the push messaging service's application base class. The service itself is not
 * rebuilt: this is a plain Application.
 */
public class AirBopApplication extends Application {
}
