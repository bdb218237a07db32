/*
 * Drives MainActivity through Robolectric against the local price service that WithPriceService
 * starts for each test. It checks the day's labels and chart, the seven earlier days, moving
 * between days by buttons and date picker, a recreation, and the toasts for no network, a failing
 * service and a refused permission. Expected values come from the same price function the service
 * answers with, so any day or hour can be checked without fixed data.
 */
package com.garvonia.ElectriEuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeriesBundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivityTest extends WithPriceService {

    /**
     * Same form as the date label, with zero-padded day and month, which the date-picker test
     * exercises with one-digit values.
     */
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertShowsDay(MainActivity activity, LocalDate day) {
        assertEquals(day.format(DATA), text(activity, R.id.data));
        String[] labels = priceLabels(day);
        assertEquals(labels[0], text(activity, R.id.lblmin));
        assertEquals(labels[1], text(activity, R.id.lblmax));
        XYPlot plot = activity.findViewById(R.id.plot);
        assertEquals(View.VISIBLE, plot.getVisibility());
        // Eight series: the shown day plus the seven earlier days that the next test checks one by
        // one.
        assertEquals(8, plot.getRegistry().size());
    }

    @Test
    public void launchDrawsTodaysPricesWithTheBanner() throws Exception {
        MainActivity activity = Start.launch().get();
        LocalDate today = LocalDate.now();
        assertShowsDay(activity, today);
        int[] hours = cheapestAndDearest(today);
        // The difference is worked in float, as in priceLabels, and shown per kWh: 140.5 and 60.25
        // €/MWh give 80.25 / 1000 = 0.080.
        assertEquals(activity.getString(R.string.diferencia) + " " + String.format("%1.3f",
                        ((float) price(today, hours[1]) - (float) price(today, hours[0])) / 1000f) + "€/Kw",
                text(activity, R.id.lblrang));
        XYPlot plot = activity.findViewById(R.id.plot);
        XYSeriesBundle day = plot.getRegistry().getSeriesAndFormatterList().get(0);
        assertEquals(24, day.getSeries().size());
        // Points are plotted per kWh, so the service's €/MWh price is divided by 1000 before
        // comparing.
        assertEquals(price(today, 7) / 1000, day.getSeries().getY(7).doubleValue(), 0.0006);
        // loadAd of the AdView used here sets a solid background colour, so a ColorDrawable shows
        // that an ad was requested.
        assertTrue(activity.findViewById(R.id.adView).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void theSevenEarlierDaysAreDrawnWeekendsInPink() throws Exception {
        MainActivity activity = Start.launch().get();
        XYPlot plot = activity.findViewById(R.id.plot);
        List<XYSeriesBundle> series = plot.getRegistry().getSeriesAndFormatterList();
        assertEquals(8, series.size());
        for (int j = 0; j < 7; j++) {
            // Series j + 1 holds the day 8 − j days back: j = 0 is eight days ago and j = 6 two
            // days ago, so yesterday is not among them and the oldest comes first.
            LocalDate day = LocalDate.now().minusDays(8 - j);
            assertEquals(price(day, 20) / 1000, series.get(j + 1).getSeries().getY(20).doubleValue(), 0.0006);
            boolean weekend = day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY;
            int format = weekend ? R.xml.line_point_formatter_vserie4 : R.xml.line_point_formatter_vserie1;
            // The expected colour is read from a formatter built from the same XML, so the test
            // follows whatever those files set; the day in the message names a failing day.
            assertEquals(day.toString(), new LineAndPointFormatter(context, format).getLinePaint().getColor(),
                    ((LineAndPointFormatter) series.get(j + 1).getFormatter()).getLinePaint().getColor());
        }
    }

    @Test
    public void oneDayBackThenForwardByTheTwentyTwentyRule() throws Exception {
        MainActivity activity = Start.launch().get();
        LocalDate today = LocalDate.now();
        activity.findViewById(R.id.btnLeft).performClick();
        Start.waitForQueries();
        assertShowsDay(activity, today.minusDays(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRight).getVisibility());

        activity.findViewById(R.id.btnRight).performClick();
        Start.waitForQueries();
        assertShowsDay(activity, today);
        // Before 20:20 today the right button stays invisible, still keeping its place in the
        // layout.
        boolean nextDayOut = LocalDateTime.now().isAfter(today.atTime(20, 20));
        assertEquals(nextDayOut ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.btnRight).getVisibility());
    }

    @Test
    public void datePickerGoesAYearBackAndShowsThePickedDay() throws Exception {
        MainActivity activity = Start.launch().get();
        activity.findViewById(R.id.btnData).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker ends tomorrow from 20:00 on (hour above 19), otherwise today, and starts one
        // year before that.
        LocalDate last = LocalDateTime.now().getHour() > 19 ? LocalDate.now().plusDays(1) : LocalDate.now();
        assertEquals(last, day(picker.getDatePicker().getMaxDate()));
        assertEquals(last.minusYears(1), day(picker.getDatePicker().getMinDate()));

        // a day and a month of one digit, within the year
        LocalDate picked = LocalDate.now().minusDays(2);
        // Steps back from two days ago until both day and month are below 10; from any day in
        // months 10 to 12 it stops at the ninth of the ninth month, still inside the picker's
        // year.
        while (picked.getDayOfMonth() > 9 || picked.getMonthValue() > 9)
            picked = picked.minusDays(1);
        picker.updateDate(picked.getYear(), picked.getMonthValue() - 1, picked.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.waitForQueries();
        assertShowsDay(activity, picked);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRight).getVisibility());
    }

    private static LocalDate day(long millis) {
        // Reads the picker's limit in the default time zone; Calendar.MONTH counts from 0, hence
        // the added one.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void rotationKeepsTheDayWithoutAskingTheServiceAgain() throws Exception {
        ActivityController<MainActivity> controller = Start.launch();
        LocalDate day = LocalDate.now().minusDays(1);
        controller.get().findViewById(R.id.btnLeft).performClick();
        Start.waitForQueries();
        service.stop(0);
        ShadowToast.reset();

        controller.recreate();
        Start.waitForQueries();
        assertShowsDay(controller.get(), day);
        // A query to the stopped service would have toasted, so the day on screen came through the
        // recreation without a new request.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void withoutNetworkOnlyTheToast() throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // With no active network the app raises exactly one toast, the no-internet one, and hides
        // the chart.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Start.launch().get();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.plot).getVisibility());
    }

    @Test
    public void serviceDownOrAnsweringAnErrorHidesTheChart() throws Exception {
        service.stop(0);
        MainActivity activity = Start.launch().get();
        assertEquals(activity.getString(R.string.E_servei), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.plot).getVisibility());

        startService();
        // The restarted service listens on a new port; the added path has no handler there, so the
        // server answers 404, HttpHandler returns null and the same error toast follows.
        System.setProperty("ree.api", System.getProperty("ree.api") + "/unknown");
        activity = Start.launch().get();
        assertEquals(activity.getString(R.string.E_servei), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.plot).getVisibility());
    }

    @Test
    public void theEarlierDaysQueryStartingAfterTheDaysAnswerShowsTheProgressBarOnTheMainThread() throws Exception {
        List<Runnable> queries = new ArrayList<>();
        // Queued AsyncTask work is collected instead of run, so the test chooses when and on which
        // thread each query's background part runs.
        ShadowPausedAsyncTask.overrideExecutor(queries::add);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        queries.get(0).run(); // the day's query, whose answer then hides the progress bar
        shadowOf(Looper.getMainLooper()).idle();
        Throwable[] failure = new Throwable[1];
        // The earlier days' query runs on a thread of its own, as a real executor would; anything
        // it throws is kept in failure, which must stay null.
        Thread earlierDays = new Thread(queries.get(1));
        earlierDays.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);
        earlierDays.start();
        earlierDays.join();
        assertNull(failure[0]);
        // Delivers the earlier days' result; the day must still be shown and the progress bar gone
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertShowsDay(activity, LocalDate.now());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void permissionRefusedToastsAndGrantedQueriesBoth() throws Exception {
        // Built without granting INTERNET, unlike Start.launch, so the activity waits for a
        // permission answer.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, ShadowToast.shownToastCount()); // nothing asked before the answer
        String[] internet = {Manifest.permission.INTERNET};
        // A refusal gives only the permission toast; the later grant with the same request code
        // sends the queries.
        activity.onRequestPermissionsResult(0, internet, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permis_internet), ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(0, internet, new int[] {PackageManager.PERMISSION_GRANTED});
        Start.waitForQueries();
        assertShowsDay(activity, LocalDate.now());
    }
}
