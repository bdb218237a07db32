package com.garvonia.ElectriEuro;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.LocalDate;

import ree.ReeApi;

/** Runs each test against the price-service stand-in, on a free port that ree.api points the app at. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithPriceService {

    HttpServer service;
    Context context;

    @Before
    public void startService() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // Port 0 takes a free port, so runs don't clash over one.
        service = ReeApi.start(0);
        System.setProperty("ree.api", "http://127.0.0.1:" + service.getAddress().getPort());
    }

    @After
    public void stopService() {
        service.stop(0);
        // Cleared so that a test that changed ree.api, as the error test does, leaves nothing for
        // the next.
        System.clearProperty("ree.api");
    }

    /** The stand-in's price of that day and hour, in €/MWh. */
    static double price(LocalDate day, int hour) {
        return ReeApi.price(day.atTime(hour, 0));
    }

    /** The day's cheapest and dearest hour, the later hour on a tie. */
    static int[] cheapestAndDearest(LocalDate day) {
        int cheapest = 0, dearest = 0;
        for (int hour = 0; hour < 24; hour++) {
            if (price(day, hour) <= price(day, cheapest)) cheapest = hour;
            if (price(day, hour) >= price(day, dearest)) dearest = hour;
        }
        return new int[] {cheapest, dearest};
    }

    /** lblmin and lblmax as the app should show them for that day, in portrait. */
    String[] priceLabels(LocalDate day) {
        int[] hours = cheapestAndDearest(day);
        // Float before dividing, three decimals, hour unpadded: 120.25 €/MWh at hour 3 gives
        // preu_minim + " 0.120" + ales + " 3:00".
        return new String[] {
                context.getString(R.string.preu_minim) + " " + String.format("%1.3f", (float) price(day, hours[0]) / 1000f)
                        + context.getString(R.string.ales) + " " + hours[0] + ":00",
                context.getString(R.string.preu_maxim) + " " + String.format("%1.3f", (float) price(day, hours[1]) / 1000f)
                        + context.getString(R.string.ales) + " " + hours[1] + ":00"};
    }
}
