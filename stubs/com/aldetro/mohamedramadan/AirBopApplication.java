package com.aldetro.mohamedramadan;

import android.app.Application;

/**
 * Stand-in for the push-messaging service's application class: it registers for no messages.
 */
public class AirBopApplication extends Application {
}
