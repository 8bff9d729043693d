/*
 * Checks FilterActivity, which is opened with a type, a search value and a heading and lists the
 * matching backend voices under a title built from them. filter waits for the title to leave its
 * loading text, lays the list out, and returns the title and each card's first keyword joined by "
 * | ". One assertion then covers title, membership and order.
 */
package co.alrorio.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import co.alrorio.AppWithBackend;
import co.alrorio.Harness;
import co.alrorio.R;
import co.alrorio.rest.models.auth.google.Login;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** The filtered lists by user, keyword and location, each under its title. */
public class FilterActivityTest extends AppWithBackend {

    /** The screen's title, then each card's keyword1, once the list has loaded. */
    private String filter(String type, String search, String heading) {
        Intent intent = new Intent(app, FilterActivity.class)
                .putExtra("type", type).putExtra("search", search).putExtra("heading", heading);
        Activity activity = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.toolbarTitle);
        // The title changing away from the loading text is taken as the sign that the load
        // finished.
        Harness.waitFor(() -> !title.getText().toString().equals(app.getString(R.string.voice_title_loading)));
        RecyclerView list = activity.findViewById(R.id.voicesList);
        // A fixed large layout makes every loaded card a child, so all of them are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 8000);
        StringBuilder shown = new StringBuilder(title.getText());
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.append(" | ").append(((TextView) list.getChildAt(i).findViewById(R.id.keyword1)).getText());
        }
        return shown.toString();
    }

    @Test
    public void listsOnlyTheMatchingVoicesUnderTheirTitle() throws Exception {
        Login ana = Harness.signIn(backend, "g-1", "Ana");
        Login ben = Harness.signIn(backend, "g-2", "Ben");
        // Two voices share one location and one keyword starts with a question mark; the third
        // voice has no location.
        Harness.postVoice(backend, ana, "?why rain", "", "12.97", "77.59");
        Harness.postVoice(backend, ben, "!fire", "", "12.97", "77.59");
        Harness.postVoice(backend, ana, "monsoon", "", "", "");

        // A user filter searches by id and is headed by the name; that user's two voices come
        // newest first. The "question" keyword filter keeps only the voice whose keyword starts
        // with "?". The location filter keeps both voices posted at those coordinates. The keyword
        // title follows the heading, while the user and location titles precede it.
        assertEquals(app.getString(R.string.title_filter_user) + " Ana | monsoon | ?why rain",
                filter("user", String.valueOf(ana.getId()), "Ana"));
        assertEquals("Questions " + app.getString(R.string.title_filter_keyword) + " | ?why rain",
                filter("keyword", "question", "Questions"));
        assertEquals(app.getString(R.string.title_filter_location) + " 12.97, 77.59 | !fire | ?why rain",
                filter("location", "12.97, 77.59", "12.97, 77.59"));
    }
}
