/*
 * Presses btnInfo on a launched MainActivity, checks that the started intent names InfoActivity,
 * builds that screen from it and compares its txtInfo text with the info string.
 */
package com.garvonia.ElectriEuro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoActivityTest extends WithPriceService {

    @Test
    public void btnInfoOpensTheInformationPage() throws Exception {
        MainActivity activity = Start.launch().get();
        activity.findViewById(R.id.btnInfo).performClick();
        // getNextStartedActivity reads the intent the click recorded; Robolectric starts nothing
        // by itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        assertEquals(info.getString(R.string.info), ((TextView) info.findViewById(R.id.txtInfo)).getText().toString());
    }
}
