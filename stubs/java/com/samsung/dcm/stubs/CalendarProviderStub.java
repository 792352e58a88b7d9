package com.samsung.dcm.stubs;

/**
 * Stand-in for the device's calendar provider (authority "com.android.calendar"): its events,
 * from DeviceDatabase.
 */
public class CalendarProviderStub extends TableProvider {
    @Override
    public boolean onCreate() {
        // Maps only events, unlike the device's calendar provider, which also serves calendars and
        // instances.
        map("com.android.calendar", "events", "events");
        map("com.android.calendar", "events/#", "events");
        return true;
    }
}
