/*
 * Runs once when the app process is created: passes the application context first to
 * AirportDbHolder.init, then to NotificationScheduler.start.
 */
package net.dalrara.flybsca;

import androidx.multidex.MultiDexApplication;

import net.dalrara.flybsca.airportdb.AirportDbHolder;
import net.dalrara.flybsca.scheduler.NotificationScheduler;

public class Launcher extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        AirportDbHolder.init(getApplicationContext());
        NotificationScheduler.start(getApplicationContext());
    }
}
