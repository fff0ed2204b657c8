package com.belretro.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belretro.android.activity.HomePage;
import com.belretro.android.activity.WebViewActivity;
import com.belretro.android.host.AppHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's start (README "Start"): starts the stand-in server, launches the app as a phone's launcher does,
 * signs in on the server's page as -Dstart.user / -Dstart.password (default demo / demo123), stops at the home
 * page, prints what it shows and writes a screenshot to -Dstart.screenshot (default target/home.png).
 * Not a test of the suite: run it with mvn test -Dtest=AppStart (its own JVM, so NATIVE graphics stay its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String user = System.getProperty("start.user", "demo");
        String password = System.getProperty("start.password", "demo123");
        File shot = new File(System.getProperty("start.screenshot", "target/home.png"));

        Activity loader = AppHost.launch();
        System.out.println("started " + loader.getClass().getSimpleName() + " from the launcher");
        // The launcher's first activity may open others before the sign-in page; follow starts
        // each and passes over them, giving up after 30 s.
        WebViewActivity web = AppHost.follow(WebViewActivity.class, 30000);
        System.out.println("sign-in page: " + web.getIntent().getStringExtra("url"));
        String link = AppHost.signIn(web, user, password);
        assertNotNull("the sign-in page refused " + user + "'s password", link);
        System.out.println("signed in as " + user);
        HomePage home = AppHost.follow(HomePage.class, 30000);
        // The home page fills itself from worker threads, so the main thread is idled for 3 s
        // before its views are read.
        AppHost.settle(3000);

        System.out.println("home page shows:");
        print(home.getWindow().getDecorView());
        View decor = home.getWindow().getDecorView();
        // Under NATIVE graphics the draw produces real pixels; createBitmap throws if the decor
        // view was never laid out and has a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Made absolute so that a bare file name such as home.png still has a parent directory to
        // create.
        shot.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("screenshot: " + shot.getAbsolutePath());
    }

    /**
     * Walks the shown view tree depth first, skipping hidden subtrees; clickable views with a
     * content description but no text (icon buttons) are listed as buttons.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "  [button] " : "  ") + ((TextView) view).getText());
        } else if (view.getContentDescription() != null && view.isClickable()) {
            System.out.println("  [button] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
