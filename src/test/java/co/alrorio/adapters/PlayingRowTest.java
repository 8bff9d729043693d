/*
 * Three rows of each list model are built from templated JSON, and each adapter is attached to a
 * Robolectric RecyclerView. The test checks that setPlaying and resetPlaying leave at most one row
 * showing the playing icon, and that addListen raises only the given row's count, both in the
 * model and in the drawn text. assertRows drives both voice adapters and the shout adapter through
 * the same steps. call finds each member by name through reflection. row forces a measure and
 * layout before reading a view, so changes the adapter has announced are rebound first.
 */
package co.alrorio.adapters;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.alrorio.R;
import co.alrorio.rest.models.voice.details.Shout;
import co.alrorio.rest.models.voice.list.Voice;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.IntSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The list adapters: one playing row at a time, and a listen (or hark) added to a row's count. */
@RunWith(RobolectricTestRunner.class)
public class PlayingRowTest {

    /** Three items, in the backend's JSON, counting 4, 0 and 9 (the item's %d). */
    private static <T> List<T> items(String item, TypeToken<List<T>> type) {
        // The shared user, length and location fields wrap the item's own fields. The item's %d is
        // left in place for the format step, and Gson's fromJson parses leniently, so
        // single-quoted keys and strings are accepted.
        item = "{'user':{'id':1,'name':'Ana'},'length':3000,'location':''," + item + "}";
        // String.format fills the three %d in order, one per copy, so the items count 4, 0 and 9.
        return new Gson().fromJson(String.format("[" + item + "," + item + "," + item + "]", 4, 0, 9), type.getType());
    }

    @Test
    public void oneRowPlaysAtATimeAndAListenCountsOnItsRow() throws Exception {
        // The %d sits inside count.listens, the value the voice adapters show and raise.
        String voice = "'language':'Hindi','keyword1':'k','keyword2':'','count':{'listens':%d}";
        List<Voice> dashboard = items(voice, new TypeToken<List<Voice>>() { });
        // thirdCount reads the model item at index 2 after addListen, so the test sees the model
        // itself change and not only the row's text.
        assertRows(new VoiceFragmentAdapter(dashboard, null, null, "", null, null), R.id.voicePlayIcon,
                () -> dashboard.get(2).getCount().getListens());
        // A fresh list is needed here: reusing dashboard would carry the first adapter's +1 over,
        // and the expected 10 would become 11.
        List<Voice> filtered = items(voice, new TypeToken<List<Voice>>() { });
        assertRows(new VoicesAdapter(filtered, null, null, null, null, ""), R.id.voicePlayIcon,
                () -> filtered.get(2).getCount().getListens());
        // Shouts keep their count as a top-level harks field rather than under count.
        String shout = "'keyword':'k','harks':%d";
        List<Shout> shouts = items(shout, new TypeToken<List<Shout>>() { });
        assertRows(new ShoutsAdapter(shouts, null, null, null), R.id.shoutPlayIcon, () -> shouts.get(2).getHarks());
    }

    /**
     * Expects an adapter over exactly three items counting 4, 0 and 9, with the play icon's view
     * id given as icon.
     */
    private static void assertRows(RecyclerView.Adapter<?> adapter, int icon, IntSupplier thirdCount) throws Exception {
        // The themed context lets row layouts that use theme attributes inflate.
        RecyclerView list = new RecyclerView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        // Without a layout manager, RecyclerView lays out no children, and findViewByPosition
        // would return null.
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(adapter);
        // Each pair is the position passed to setPlaying and the position then expected as
        // playing. Going from 2 to 0 checks that the old row returns to the plays icon, and -1
        // checks that no row is playing.
        int[][] steps = {{2, 2}, {0, 0}, {-1, -1}, {1, 1}};
        for (int[] step : steps) {
            call(adapter, "setPlaying", step[0]);
            assertPlaying(list, icon, step[1]);
        }
        call(adapter, "resetPlaying");
        assertPlaying(list, icon, -1);
        // No item exists at -1, so the lookup is expected to give null rather than throw.
        assertNull(call(adapter, "getItemPosition", -1));

        // addListen(2) raises the third item from 9 to 10, and addListen(-1) must change nothing,
        // so the count read next is still 10.
        call(adapter, "addListen", 2);
        call(adapter, "addListen", -1);
        assertEquals(10, thirdCount.getAsInt());
        // The first two rows keep 4 and 0, and only the third shows the raised count.
        String[] shown = {"4", "0", "10"};
        for (int i = 0; i < 3; i++) {
            assertEquals(shown[i], ((TextView) row(list, i).findViewById(R.id.listenCount)).getText().toString());
        }
    }

    private static void assertPlaying(RecyclerView list, int icon, int playing) throws Exception {
        // call returns a boxed value, so this compares as objects: an Integer 2 equals the boxed
        // 2.
        assertEquals(playing, call(list.getAdapter(), "getPlaying"));
        for (int i = 0; i < 3; i++) {
            ImageView view = row(list, i).findViewById(icon);
            // The drawable's source resource id shows which icon was bound: the playing position
            // gets icon_playing and every other row icon_plays. With -1, all three get icon_plays.
            assertEquals("row " + i, i == playing ? R.mipmap.icon_playing : R.mipmap.icon_plays,
                    shadowOf(view.getDrawable()).getCreatedFromResId());
        }
    }

    /** The row at a position once the list has drawn the adapter's latest changes. */
    private static View row(RecyclerView list, int position) {
        // Exact 1080 by 4000 pixel specs give room for all three rows, so none comes back null.
        // The measure and layout pass applies pending adapter changes before the view is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The adapters share these members by name, not by a common type. */
    private static Object call(Object adapter, String name, int... args) throws Exception {
        // getMethods lists public members only, inherited ones included.
        for (Method method : adapter.getClass().getMethods()) {
            // Matching goes by name and parameter count alone, and the first match wins. Only
            // calls with zero or one int argument are supported.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // args[0] is boxed to an Integer for invoke and unboxed again for an int
                // parameter.
                return args.length == 0 ? method.invoke(adapter) : method.invoke(adapter, args[0]);
            }
        }
        // An adapter missing the member fails the test here.
        throw new NoSuchMethodException(name);
    }
}
