/*
 * Drives VoiceActivity against the backend. Each test seeds voices, shouts and reactions through
 * Harness as other users' devices would, then opens the page by slug and works its views, toolbar
 * menu and dialogs. Counts, playing icons and the playlist menu are checked on screen. Effects
 * sent through services are confirmed by running the queued services with runServices and then
 * polling the backend's details endpoint.
 */
package co.alrorio.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import co.alrorio.AppWithBackend;
import co.alrorio.Harness;
import co.alrorio.R;
import co.alrorio.rest.models.auth.google.Login;
import co.alrorio.rest.models.voice.details.Shout;
import co.alrorio.rest.models.voice.details.Voice;
import co.alrorio.rest.models.voice.details.VoiceDetailsResponse;

import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The voice page, its shouts, reacting, answering with a shout, browsing on. */
public class VoiceActivityTest extends AppWithBackend {

    private Login ana, ravi;

    @Before
    public void setUp() throws Exception {
        // Two backend users exist before every test; their activity is posted with their tokens.
        ana = Harness.signIn(backend, "g-ana", "Ana");
        ravi = Harness.signIn(backend, "g-ravi", "Ravi");
        Harness.mediaPlayer();
    }

    @Test
    public void showsTheVoicePlaysItAndSharesIt() throws Exception {
        String slug = Harness.postVoice(backend, ana, "monsoon", "first rain", "19.0760", "72.8777");
        postShout(ravi, slug, "same here");
        react(ravi, slug, 108);
        VoiceActivity activity = open(slug);
        // The expected texts follow the order of the view ids below. The location shows rounded to
        // two decimals (19.0760 to 19.08, 72.8777 to 72.88), and the one shout posted above gives
        // a shout count of 1.
        String[] shown = {"03", "Hindi", "monsoon", "first rain", "19.08, 72.88", "0", "1", "Ana", "Feeling Excited", "Enlightened"};
        int[] views = {R.id.voiceTime, R.id.voiceLanguage, R.id.keyword1, R.id.keyword2, R.id.voiceLocation,
                R.id.listenCount, R.id.shoutCount, R.id.username, R.id.voiceFeeling, R.id.voiceExpression};
        for (int i = 0; i < views.length; i++) {
            assertEquals(shown[i], text(activity, views[i]));
        }

        ((View) activity.findViewById(R.id.voiceTime).getParent().getParent()).performClick();
        // 3.1 s of scheduler time lets the voice play to its end, raising the on-screen listen
        // count to 1.
        Harness.runFor(3100);
        assertEquals("1", text(activity, R.id.listenCount));
        // The listen reaches the backend only once the queued sync service runs.
        runServices();
        Harness.waitFor(() -> details(slug, null).getCount().getListens() == 1);

        menu(activity, R.id.menu_item_share);
        // The share goes through a chooser, which wraps the real share intent in EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/voice/" + slug));

        // An unknown slug shows the backend's error message in a snackbar.
        Intent missing = new Intent(app, VoiceActivity.class).putExtra("voice", "nope");
        Activity error = Robolectric.buildActivity(VoiceActivity.class, missing).setup().get();
        Harness.waitFor(() -> "Voice not found.".equals(Harness.snackbar(error)));
    }

    @Test
    public void tappingAShoutHarksItAndPlayAllWalksTheShouts() throws Exception {
        String slug = Harness.postVoice(backend, ana, "monsoon", "", "", "");
        VoiceActivity activity = openWithTwoShouts(slug);
        // Tapping a row plays that shout alone. When it ends, no row shows the playing icon and
        // its count becomes 1.
        row(activity, 0).performClick();
        assertPlayingRow(activity, 0);
        Harness.runFor(3000);
        assertPlayingRow(activity, -1);
        assertEquals("1", rowText(activity, 0, R.id.listenCount));

        // Play all starts at row 0 and replaces the play-all text with next and previous menu
        // items.
        activity.findViewById(R.id.shoutsPlayText).performClick();
        assertPlaylist(activity, true);
        assertPlayingRow(activity, 0);
        menu(activity, R.id.action_next_shout);
        assertPlayingRow(activity, 1);
        menu(activity, R.id.action_prev_shout);
        assertPlayingRow(activity, 0);
        // When row 0 ends, the playlist moves to row 1 by itself; after the last row it ends and
        // play all returns.
        Harness.runFor(3000);
        assertEquals("2", rowText(activity, 0, R.id.listenCount));
        assertPlayingRow(activity, 1);
        Harness.runFor(3000);
        assertEquals("1", rowText(activity, 1, R.id.listenCount));
        assertPlayingRow(activity, -1);
        assertPlaylist(activity, false);

        // After syncing, the backend must show 2 harks for the first shout and 1 for the second.
        runServices();
        Harness.waitFor(() -> details(slug, null).getShouts().get(0).getHarks() == 2
                && details(slug, null).getShouts().get(1).getHarks() == 1);
    }

    @Test
    public void playlistStopsBeforeTheFirstAndAfterTheLastShout() throws Exception {
        VoiceActivity activity = openWithTwoShouts(Harness.postVoice(backend, ana, "monsoon", "", "", ""));
        View player = activity.findViewById(R.id.playerCont);
        activity.findViewById(R.id.shoutsPlayText).performClick();
        // Previous on the first shout ends the playlist. The clip it stopped is not counted, so
        // row 0 stays at 0 and the player hides.
        menu(activity, R.id.action_prev_shout);
        assertPlaylist(activity, false);
        Harness.runFor(3100);
        assertEquals(View.GONE, player.getVisibility());
        assertPlayingRow(activity, -1);
        assertEquals("0", rowText(activity, 0, R.id.listenCount));

        activity.findViewById(R.id.shoutsPlayText).performClick();
        // Two nexts from row 0 run past the last shout, which ends the playlist the same way.
        menu(activity, R.id.action_next_shout);
        menu(activity, R.id.action_next_shout);
        assertPlaylist(activity, false);
        Harness.runFor(3100);
        assertEquals(View.GONE, player.getVisibility());
        assertPlayingRow(activity, -1);
    }

    @Test
    public void signedOutReactionSignsInFirstThenPostsTheEmotion() throws Exception {
        String slug = Harness.postVoice(backend, ana, "monsoon", "", "", "");
        VoiceActivity activity = open(slug);
        View fab = activity.findViewById(R.id.emotionFAB);
        View top = activity.findViewById(R.id.expressionCont);
        // The top reaction bar is hidden before anyone has reacted.
        assertEquals(View.GONE, top.getVisibility());
        // While signed out, the reaction button opens LoginActivity for a result; a cancelled
        // result only shows a snackbar.
        fab.performClick();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        Harness.waitFor(() -> "Sign-in cancelled.".equals(Harness.snackbar(activity)));

        fab.performClick();
        login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Signing in before RESULT_OK lets the emotion dialog open. Two other reactions are posted
        // meanwhile, one of them the same emotion chosen below.
        Login mia = Harness.signInApp(app, backend, "g-mia", "Mia");
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent());
        react(ravi, slug, 101);
        react(ana, slug, 103);
        // Choosing an emotion hides the button. Once the post succeeds, the top reaction and a
        // snackbar appear, and the backend records code 103 for this user.
        ShadowDialog.getLatestDialog().findViewById(R.id.emotionGrid3).performClick();
        assertEquals(View.GONE, fab.getVisibility());
        Harness.waitFor(() -> "Delighted".equals(text(activity, R.id.voiceExpression)));
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals("You reacted \"Delighted\"", Harness.snackbar(activity));
        assertEquals(103, details(slug, mia.getToken()).getFelt().getId());

        top.performClick();
        Dialog reactions = ShadowDialog.getLatestDialog();
        // One row per emotion, the most reacted first. Each bar's width is the full width scaled
        // by its count over the top count: with counts 2 and 1, row 0 gets full and row 1 gets
        // full / 2.
        ViewGroup table = reactions.findViewById(R.id.expressionCont);
        assertEquals(2, table.getChildCount());
        int full = activity.getResources().getDimensionPixelOffset(R.dimen.expression_bar_width);
        for (int i = 0; i < 2; i++) { // a bar as long as its count against the top one's
            TableRow row = (TableRow) table.getChildAt(i);
            assertEquals(i == 0 ? "Delighted" : "Agree", ((TextView) row.getChildAt(0)).getText().toString());
            assertEquals(full / (i + 1), ((ViewGroup) row.getChildAt(1)).getChildAt(0).getLayoutParams().width);
        }
        assertEquals("Delighted", ((TextView) reactions.findViewById(R.id.userReaction)).getText().toString());
        // A freshly opened page for a user who has already reacted hides the reaction button.
        assertEquals(View.GONE, open(slug).findViewById(R.id.emotionFAB).getVisibility());
    }

    @Test
    public void answerIsRecordedCompressedAndPostedUntilTheTokenIsRefused() throws Exception {
        Login mia = Harness.signInApp(app, backend, "g-mia", "Mia");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Harness.microphone();
        String slug = Harness.postVoice(backend, ana, "monsoon", "", "", "");
        VoiceActivity activity = open(slug);
        // The shouts heading stays hidden while the voice has no shouts.
        assertEquals(View.GONE, activity.findViewById(R.id.shoutsHead).getVisibility());

        // The first answer must update the count, snackbar, heading and new row. The backend must
        // store the keyword, the author, a positive length and an MP4 file.
        answer(activity, "ok");
        Harness.waitFor(() -> "1".equals(text(activity, R.id.shoutCount)));
        assertEquals("Your shout is posted.", Harness.snackbar(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shoutsHead).getVisibility());
        assertEquals("ok", rowText(activity, 0, R.id.keyword));
        Shout shout = details(slug, null).getShouts().get(0);
        assertEquals("ok Mia", shout.getKeyword() + " " + shout.getUser().getName());
        assertTrue(shout.getLength() > 0);
        assertEquals("ftyp", new String(backend.file(shout.getFile()), 4, 4, "ISO-8859-1"));

        Harness.call(backend, "v1/auth/refresh", mia.getToken(), null); // the app's token is now void
        // With the token voided the second post is refused. The app signs out, and the shout count
        // stays 1 both on screen and on the backend.
        answer(activity, "again");
        Harness.waitFor(() -> "You are signed out. Sign in again to post.".equals(Harness.snackbar(activity)));
        assertFalse(app.getDefaultAuth().isLogged());
        assertEquals(1, details(slug, null).getShouts().size());
        assertEquals("1", text(activity, R.id.shoutCount));
    }

    @Test
    public void cancellingAReplayedTakeStopsItAndOffersRecordingAgain() throws Exception {
        Harness.signInApp(app, backend, "g-mia", "Mia");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Harness.microphone();
        Dialog dialog = recordTake(open(Harness.postVoice(backend, ana, "monsoon", "", "", "")));
        // Cancelling during the replay must stop it, so 2 s later the dialog heading is the
        // initial record title.
        dialog.findViewById(R.id.recordAction).performClick(); // replay the take
        dialog.findViewById(R.id.recordCancel).performClick();
        Harness.runFor(2000); // long past the end of the replay
        assertEquals(app.getString(R.string.record_title_initial),
                ((TextView) dialog.findViewById(R.id.responseHead)).getText().toString());
    }

    /** Opens the response dialog and records a short take, which then plays back once. */
    private static Dialog recordTake(Activity activity) {
        // The reply button opens the response dialog. The take is recorded for 400 ms of real time
        // between two taps on the record action.
        activity.findViewById(R.id.replyFAB).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View action = dialog.findViewById(R.id.recordAction);
        action.performClick();
        long end = System.currentTimeMillis() + 400;
        Harness.waitFor(() -> System.currentTimeMillis() > end);
        action.performClick();
        Harness.runFor(2000); // the take plays back once
        return dialog;
    }

    /** Records a short shout in the response dialog, accepts it, types the keyword and uploads. */
    private static void answer(Activity activity, String keyword) {
        Dialog dialog = recordTake(activity);
        // Accepting the take reveals the keyword input. One character keeps upload hidden, and the
        // full keyword shows it.
        dialog.findViewById(R.id.recordDone).performClick();
        EditText input = dialog.findViewById(R.id.keywordInput);
        View upload = dialog.findViewById(R.id.responseAction);
        input.setText(keyword.substring(0, 1));
        assertEquals(View.GONE, upload.getVisibility());
        input.setText(keyword);
        assertEquals(View.VISIBLE, upload.getVisibility());
        upload.performClick();
    }

    @Test
    public void namesKeywordsAndPlaceOpenTheirFilters() throws Exception {
        // Each row holds a first keyword, the expected search value and the expected heading. A
        // leading "?" maps to question, "!" to report, and anything else to topic.
        String[][] kinds = {{"hello", "topic", "TOPIC"}, {"?why", "question", "QUESTION"}, {"!fire", "report", "REPORT"}};
        for (String[] kind : kinds) {
            VoiceActivity activity = open(Harness.postVoice(backend, ana, kind[0], "", "19.0760", "72.8777"));
            activity.findViewById(R.id.keyword1).performClick();
            assertFilter(shadowOf(activity).getNextStartedActivity(), "keyword", kind[1], kind[2]);
        }
        // The author's name opens a user filter searched by id and headed by the name.
        VoiceActivity activity = open(Harness.postVoice(backend, ravi, "rain", "", "", ""));
        activity.findViewById(R.id.username).performClick();
        assertFilter(shadowOf(activity).getNextStartedActivity(), "user", String.valueOf(ravi.getId()), "Ravi");

        // The place opens a location filter with the rounded coordinates. That filter lists 4
        // voices: the three keyword voices plus this one, all posted at the same coordinates.
        activity = open(Harness.postVoice(backend, ravi, "sea", "", "19.0760", "72.8777"));
        activity.findViewById(R.id.locationCont).performClick();
        Intent filter = shadowOf(activity).getNextStartedActivity();
        assertFilter(filter, "location", "19.08, 72.88", "19.08, 72.88");
        Activity place = Robolectric.buildActivity(FilterActivity.class, filter).setup().get();
        Harness.waitFor(() -> text(place, R.id.toolbarTitle).equals("Voices from 19.08, 72.88"));
        assertEquals(4, ((RecyclerView) place.findViewById(R.id.voicesList)).getAdapter().getItemCount());
    }

    private static void assertFilter(Intent intent, String type, String search, String heading) {
        assertEquals(FilterActivity.class.getName(), intent.getComponent().getClassName());
        // The three extras are joined so that any mismatch shows all of them in one message.
        assertEquals(type + " " + search + " " + heading, intent.getStringExtra("type") + " "
                + intent.getStringExtra("search") + " " + intent.getStringExtra("heading"));
    }

    /** The toolbar and the page while a playlist plays (next and previous) or not (play all). */
    private static void assertPlaylist(Activity activity, boolean playing) {
        // Next and previous are visible only while a playlist runs; play all and the on-page play
        // text are visible only when it does not.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbarMain)).getMenu();
        assertEquals(playing, menu.findItem(R.id.action_next_shout).isVisible());
        assertEquals(playing, menu.findItem(R.id.action_prev_shout).isVisible());
        assertEquals(!playing, menu.findItem(R.id.action_play_shouts).isVisible());
        assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.shoutsPlayText).getVisibility());
    }

    private static void menu(Activity activity, int id) {
        // performIdentifierAction returns true only when an item with that id was found and
        // performed.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbarMain)).getMenu().performIdentifierAction(id, 0));
    }

    /** Which of the two shout rows shows the playing icon (-1: none). */
    private static void assertPlayingRow(Activity activity, int playing) {
        for (int i = 0; i < 2; i++) {
            // Compares the resource each icon's drawable was created from: the playing icon on the
            // given row and the idle icon on the other.
            ImageView icon = row(activity, i).findViewById(R.id.shoutPlayIcon);
            assertEquals("row " + i, i == playing ? R.mipmap.icon_playing : R.mipmap.icon_plays,
                    shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    private static View row(Activity activity, int position) {
        Harness.runFor(20); // a frame: the list redraws
        // findViewByPosition only returns views the layout manager has laid out.
        return ((RecyclerView) activity.findViewById(R.id.shoutsList)).getLayoutManager().findViewByPosition(position);
    }

    private static String rowText(Activity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    private VoiceActivity open(String slug) {
        Intent intent = new Intent(app, VoiceActivity.class).putExtra("voice", slug);
        VoiceActivity activity = Robolectric.buildActivity(VoiceActivity.class, intent).setup().get();
        // Waits until the time view can be found before returning the page.
        Harness.waitFor(() -> activity.findViewById(R.id.voiceTime) != null);
        return activity;
    }

    /**
     * Two shouts from different users are posted before opening, so the page loads with two rows.
     */
    private VoiceActivity openWithTwoShouts(String slug) throws IOException {
        postShout(ravi, slug, "same here");
        postShout(ana, slug, "thanks");
        return open(slug);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the services the app started (listen and hark syncs), as the system would. */
    private void runServices() throws ClassNotFoundException {
        // Pops each started service, builds it by class name and gives it one start command, until
        // the queue is empty. Services started during a run are picked up too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
        }
    }

    private Voice details(String slug, String token) {
        try {
            return new Gson().fromJson(Harness.call(backend, "v1/voice/details/" + slug, token, null),
                    VoiceDetailsResponse.class).getData().getVoice();
        } catch (IOException e) {
            // Wrapped as an AssertionError so details can be called inside waitFor conditions
            // without a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Answers a voice with a shout as another user's device would. */
    private void postShout(Login user, String slug, String keyword) throws IOException {
        // Multipart form carrying a two-byte audio/mp4 part named shout.mp4, a length of 2000, the
        // slug, empty coordinates and the keyword.
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("shout", "shout.mp4", RequestBody.create(MediaType.parse("audio/mp4"), new byte[]{1, 2}))
                .addFormDataPart("length", "2000").addFormDataPart("slug", slug)
                .addFormDataPart("latitude", "").addFormDataPart("longitude", "")
                .addFormDataPart("keyword", keyword).build();
        Harness.call(backend, "v1/voice/shout/", user.getToken(), body);
    }

    private void react(Login user, String slug, int emotion) throws IOException {
        // Posts the emotion code as "felt", with empty coordinates, under the user's token.
        RequestBody form = new FormEncodingBuilder().add("slug", slug).add("felt", String.valueOf(emotion))
                .add("latitude", "").add("longitude", "").build();
        Harness.call(backend, "v1/voice/expression/", user.getToken(), form);
    }
}
