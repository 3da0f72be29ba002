package com.valterio.laguindia.fulloffline;

import android.widget.ListAdapter;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: launches Audioplayer_Activity as the platform would,
 * hands the services it starts their intents, and prints the titles the screen lists.
 * Run with: mvn -q test -Dtest=PlayerLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {
    @Test
    public void launch() {
        // No actions are given, so nothing is recorded. The host is needed only to deliver the
        // services the activity starts.
        final Host host = new Host();
        final ListAdapter list =
                Robolectric.buildActivity(Audioplayer_Activity.class).setup().get().getListAdapter();
        // Titles arrive only after those services have run, so the loop waits until the list has
        // at least one entry.
        host.runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return list.getCount() > 0;
            }
        });
        for (int i = 0; i < list.getCount(); i++)
            System.out.println(list.getItem(i));
    }
}
