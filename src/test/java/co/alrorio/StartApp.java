/*
 * Runs the app under Robolectric against a stub backend seeded with voices from two signed-in
 * users, follows the splash screen to whatever activity it starts, prints that screen's tabs and
 * cards, and draws it into a PNG. The voices are posted before the splash is built, so they are on
 * the backend when the next screen loads. The backend is stopped at the end.
 */
package co.alrorio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import co.alrorio.rest.models.auth.google.Login;

import backend.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would, against the stub backend, and shows its dashboard: prints the
 * tabs and each card, and saves a picture of the screen to target/dashboard.png. Run it by name:
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubBackend backend = Harness.startBackend();
        System.out.println("Stub backend at " + backend.url());
        // Other people's voices on the backend, posted from their own devices.
        Login ana = Harness.signIn(backend, "g-ana", "Ana");
        Login ravi = Harness.signIn(backend, "g-ravi", "Ravi");
        // The first voice has a second keyword and a location; the second has only a keyword
        // starting with a question mark, with the other fields empty.
        Harness.postVoice(backend, ana, "monsoon", "first rain", "19.07", "72.87");
        Harness.postVoice(backend, ravi, "?best chai", "", "", "");

        // The launcher intent resolves to the app's entry activity, as the home screen would start
        // it.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // One second of scheduler time lets the splash start its next activity. That intent is
        // read back and its target class is built with the same intent, so the test follows
        // wherever the splash leads.
        Harness.runFor(1000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity dashboard = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();

        RecyclerView featured = (RecyclerView) dashboard.findViewById(R.id.voicesList);
        // Waits until the featured list has laid out cards, then runs 100 ms more.
        Harness.waitFor(() -> featured.getChildCount() > 0);
        Harness.runFor(100);

        TabLayout tabs = (TabLayout) dashboard.findViewById(R.id.broadcastsTabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText() + (tabs.getTabAt(i).isSelected() ? " (shown)" : ""));
        }
        for (int i = 0; i < featured.getChildCount(); i++) {
            View card = featured.getChildAt(i);
            System.out.println("Card: " + text(card, R.id.name) + " - " + text(card, R.id.keyword1)
                    + " " + text(card, R.id.keyword2));
        }

        View screen = dashboard.getWindow().getDecorView();
        // Draws the whole window's decor view into a bitmap of its size. The NATIVE graphics mode
        // set on the class is what renders real pixels here.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory.
        File png = new File("target/dashboard.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        backend.stop();
    }

    private static String text(View card, int id) {
        TextView view = (TextView) card.findViewById(id);
        // A hidden field gives an empty string, so a card without a second keyword prints a blank
        // instead of stale text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
