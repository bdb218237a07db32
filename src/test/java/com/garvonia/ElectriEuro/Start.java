package com.garvonia.ElectriEuro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: the host's part, as Android does it. It grants INTERNET (as at install), starts
 * MainActivity, lets its two queries finish and saves a picture of the screen in target/screen.png.
 * Not in the default test run: mvn test -Dtest=Start -Dree.api=http://127.0.0.1:PORT
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        View screen = activity.getWindow().getDecorView();
        // The qualifiers fix the screen at 411 × 891 dp, xxhdpi being 3 px per dp; NATIVE graphics
        // makes draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target folder must exist under the working directory, or this throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: target/screen.png");
    }

    /** Launches MainActivity as Android does once INTERNET is granted, and lets its queries finish. */
    static ActivityController<MainActivity> launch() throws InterruptedException {
        // Without the grant MainActivity asks for the permission and sends no query.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForQueries();
        return controller;
    }

    /** Waits for the queries sent so far (AsyncTask runs them one after another), then delivers their results. */
    static void waitForQueries() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks in order, so countDown runs only after every task queued
        // before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // After 30 s this goes on without an error, and the screen is checked as it is.
        done.await(30, TimeUnit.SECONDS);
        // Delivers the results the finished tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
