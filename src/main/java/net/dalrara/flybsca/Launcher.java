package net.dalrara.flybsca;

import a.o.b_2;

import net.dalrara.flybsca.airportdb.AirportDbHolder;
import net.dalrara.flybsca.scheduler.NotificationScheduler;

public class Launcher extends b_2 {

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is used because it outlives any activity. The airport database
        // is set up before the scheduler starts.
        AirportDbHolder.init(getApplicationContext());
        NotificationScheduler.start(getApplicationContext());
    }
}
