/*
 * Tests the dashboard against the inherited backend. Voices are seeded through Harness, the
 * activity is built, and each tab's list is found through the fragment manager and laid out before
 * its cards are read. A tapped card must start the voice screen. Inline playback must raise the
 * local listen count and queue a ListenSync service intent, which the test runs itself before
 * polling the backend for the new count.
 */
package co.alrorio.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import co.alrorio.AppWithBackend;
import co.alrorio.Harness;
import co.alrorio.R;
import co.alrorio.helpers.CommonHelper;
import co.alrorio.rest.models.auth.google.Login;
import co.alrorio.services.ListenSync;

import com.squareup.okhttp.FormEncodingBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard's featured and latest tabs, opening a voice, and playing one inline. */
public class DashboardActivityTest extends AppWithBackend {

    @Before
    public void setUp() throws Exception {
        Harness.mediaPlayer();
    }

    /** The given text of each card in a tab (0 featured, 1 latest), laid out tall enough for all. */
    private static List<String> texts(Activity dashboard, int tab, int id) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = list(dashboard, tab);
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The list the tab shows: the page the screen's fragments hold for it, not only the one made for it. */
    private static RecyclerView list(Activity dashboard, int tab) {
        RecyclerView list = null;
        for (Fragment page : ((FragmentActivity) dashboard).getSupportFragmentManager().getFragments()) {
            // Each page carries a "type" argument. The loop keeps the last matching page in the
            // manager's list and skips null entries.
            if (page != null && page.getArguments().getString("type").equals(tab == 0 ? "featured" : "latest")) {
                list = page.getView().findViewById(R.id.voicesList);
            }
        }
        // A RecyclerView only has children for rows it has laid out. Measuring and laying it out
        // at a fixed 1000 by 8000 pixels makes getChildCount equal the number of cards the tests
        // post.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 8000);
        return list;
    }

    @Test
    public void tabsListTheBackendsVoicesAndPlayingOneCountsAListen() throws Exception {
        Login ana = Harness.signIn(backend, "g-1", "Ana");
        String first = Harness.postVoice(backend, ana, "first", "", "", "");
        Harness.postVoice(backend, ana, "second", "", "", "");
        Harness.postVoice(backend, ana, "third", "", "", "");
        String device = UUID.randomUUID().toString(); // another device listened to the first voice
        // The listen is signed with CommonHelper.getListenKey over the device id and slug, so the
        // first voice has one listen before the screen opens.
        Harness.call(backend, "v1/voice/listen/", null, new FormEncodingBuilder().add("device", device)
                .add("slug", first).add("hash", CommonHelper.getListenKey(device, first)).build());

        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Each call to list lays the list out again, so cards loaded between polls are counted.
        Harness.waitFor(() -> list(dashboard, 0).getChildCount() == 3 && list(dashboard, 1).getChildCount() == 3);
        // Featured puts the listened voice first, then the others newest first. Latest is newest
        // first only: third, second, first.
        assertEquals(Arrays.asList("first", "third", "second"), texts(dashboard, 0, R.id.keyword1));
        assertEquals(Arrays.asList("third", "second", "first"), texts(dashboard, 1, R.id.keyword1));

        // Tapping a card starts VoiceActivity with the card's slug in the "voice" extra.
        list(dashboard, 0).getChildAt(0).performClick();
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(VoiceActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(first, open.getStringExtra("voice"));

        assertEquals(Arrays.asList("1", "0", "0"), texts(dashboard, 0, R.id.listenCount));
        // Tapping the time area plays the clip inside the card. 3.1 s of scheduler time lets it
        // end, which raises the count from 1 to 2 on screen before the backend knows.
        list(dashboard, 0).getChildAt(0).findViewById(R.id.voiceTimeCont).performClick();
        Harness.runFor(3100); // the clip plays to its end
        assertEquals(Arrays.asList("2", "0", "0"), texts(dashboard, 0, R.id.listenCount));
        // Robolectric records started services but does not run them, so the queued ListenSync is
        // built and started by hand.
        Intent listen = shadowOf(app).getNextStartedService();
        assertEquals(ListenSync.class.getName(), listen.getComponent().getClassName());
        Robolectric.buildService(ListenSync.class, listen).create().startCommand(0, 1);
        // Polls the featured list up to 100 times, 50 ms apart (about five seconds), until the
        // backend reports two listens.
        for (int i = 0; !Harness.call(backend, "v1/voice/featured", null, null).contains("\"listens\":2"); i++) {
            assertTrue("the backend counts the listen", i < 100);
            Harness.sleep(50);
        }
    }

    @Test
    public void aRebuiltScreenStillListsTheVoices() throws Exception {
        Harness.postVoice(backend, Harness.signIn(backend, "g-1", "Ana"), "first", "", "", "");
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        Harness.waitFor(() -> list(controller.get(), 0).getChildCount() == 1);
        controller.recreate(); // the phone is turned
        // After recreation both tabs must again show the single card; list picks the page the
        // rebuilt screen holds.
        Harness.waitFor(() -> list(controller.get(), 0).getChildCount() == 1 && list(controller.get(), 1).getChildCount() == 1);
    }

    @Test
    public void aFailedLoadSaysTheServerCannotBeReached() {
        // With the backend down before the screen is built, the load must fail, show the
        // connection error and leave the featured list empty.
        backend.stop();
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Harness.waitFor(() -> app.getString(R.string.error_server_connection).equals(Harness.snackbar(dashboard)));
        assertEquals(0, list(dashboard, 0).getChildCount());
    }
}
