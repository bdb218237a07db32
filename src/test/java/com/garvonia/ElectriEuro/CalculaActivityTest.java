/*
 * Checks the calculator screen end to end against the local price service. Each test launches
 * MainActivity, presses btnCalc and builds CalculaActivity from the very intent that press
 * started, so the extras under test are the ones MainActivity really sends. One test compares
 * those extras and the computed costs with the service's own prices. The other stops the service
 * first, so the intent carries no extras and the screen keeps its no-prices text.
 */
package com.garvonia.ElectriEuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

public class CalculaActivityTest extends WithPriceService {

    /**
     * Goes through MainActivity's button rather than building the intent by hand; the class-name
     * check fails the test if btnCalc starts another screen.
     */
    private static CalculaActivity open(MainActivity activity) {
        activity.findViewById(R.id.btnCalc).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalculaActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CalculaActivity.class, intent).setup().get();
    }

    private static String calculate(CalculaActivity calcula, String kwh) {
        ((EditText) calcula.findViewById(R.id.kwh)).setText(kwh);
        calcula.findViewById(R.id.btnCalcula).performClick();
        return ((TextView) calcula.findViewById(R.id.resultat)).getText().toString();
    }

    @Test
    public void btnCalcHandsTheDaysPricesToTheCalculator() throws Exception {
        CalculaActivity calcula = open(Start.launch().get());
        LocalDate today = LocalDate.now();
        int[] hours = cheapestAndDearest(today);
        double min = price(today, hours[0]), max = price(today, hours[1]);
        Bundle extras = calcula.getIntent().getExtras();
        assertEquals(min, extras.getDouble("min"), 0.0);
        assertEquals(hours[1], extras.getInt("horamax"));
        assertEquals(price(today, 23), extras.getDouble("valor23"), 0.0);

        String result = calculate(calcula, "2");
        // With 2 kWh each cost is 2 × price / 1000 €, kept to three decimals: a price of 80.5
        // €/MWh gives 0.161.
        assertTrue(result, result.contains(calcula.getString(R.string.cost_minim, hours[0], String.format("%1.3f", 2 * min / 1000))));
        assertTrue(result, result.contains(calcula.getString(R.string.cost_maxim, hours[1], String.format("%1.3f", 2 * max / 1000))));
        assertTrue(result, result.contains(calcula.getString(R.string.estalvi, String.format("%1.3f", 2 * (max - min) / 1000))));
        assertTrue(result, result.contains(calcula.getString(R.string.cost_hora, 23, String.format("%1.3f", 2 * price(today, 23) / 1000))));

        // An empty field fails to parse, so the calculator only toasts and leaves the earlier
        // result on screen.
        assertEquals(result, calculate(calcula, ""));
        assertEquals(calcula.getString(R.string.E_consum), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beforeAnyPricesTheCalculatorSaysThereAreNone() throws Exception {
        service.stop(0);
        CalculaActivity calcula = open(Start.launch().get());
        assertNull(calcula.getIntent().getExtras());
        assertEquals(calcula.getString(R.string.sense_preus), calculate(calcula, "2"));
    }
}
