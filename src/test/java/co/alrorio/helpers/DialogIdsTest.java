/*
 * The test checks that FeelingsHelper and EmotionsHelper map each feeling and emotion id to its
 * own TextView in the matching dialog layout, and map that view back to the same id. Ids outside
 * the lists, and views that are not one of a dialog's choices, map to 0. assertRoundTrip inflates
 * the layout and walks every key of the model's LIST.
 */
package co.alrorio.helpers;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import co.alrorio.R;
import co.alrorio.models.Emotions;
import co.alrorio.models.Feelings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;
import java.util.function.IntUnaryOperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** FeelingsHelper and EmotionsHelper: the ids behind the feeling and emotion dialogs' views. */
@RunWith(RobolectricTestRunner.class)
public class DialogIdsTest {

    /** Every id has its own text view in the dialog, and that view maps back to the id. */
    private static void assertRoundTrip(int layout, Set<Integer> ids, IntUnaryOperator toView, IntUnaryOperator toId) {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The layout is inflated without a parent, only so its view ids can be looked up.
        View dialog = LayoutInflater.from(context).inflate(layout, null);
        Set<Integer> views = new HashSet<>();
        for (int id : ids) {
            int view = toView.applyAsInt(id);
            // instanceof is false for null, so an id whose view the layout lacks fails here.
            assertTrue("view of " + id, dialog.findViewById(view) instanceof TextView);
            // Set.add returns false on a repeat, so two ids sharing one view fail.
            assertTrue("own view of " + id, views.add(view));
            assertEquals(id, toId.applyAsInt(view));
        }
    }

    @Test
    public void everyFeelingAndEmotionHasItsDialogViewAndUnknownOnesAreZero() {
        // The list sizes are pinned at 27 feelings and 10 emotions, and the round trip covers
        // every key.
        assertEquals(27, Feelings.LIST.size());
        assertRoundTrip(R.layout.dialog_feeling, Feelings.LIST.keySet(),
                FeelingsHelper::dialogPositionID, FeelingsHelper::dialogFeelingID);
        assertEquals(10, Emotions.LIST.size());
        assertRoundTrip(R.layout.dialog_emotion, Emotions.LIST.keySet(),
                EmotionsHelper::dialogPositionID, EmotionsHelper::dialogEmotionID);

        // These values are expected to map to 0 in both helpers.
        for (int unknown : new int[]{-1, 0, 28, 100, 111}) {
            assertEquals(0, FeelingsHelper.dialogPositionID(unknown));
            assertEquals(0, EmotionsHelper.dialogPositionID(unknown));
        }
        // A skip view, or a grid view from the other dialog, is expected to give 0, so a feeling
        // is never read from the emotion grid or the reverse.
        assertEquals(0, FeelingsHelper.dialogFeelingID(R.id.skipFeeling));
        assertEquals(0, FeelingsHelper.dialogFeelingID(R.id.emotionGrid1));
        assertEquals(0, EmotionsHelper.dialogEmotionID(R.id.feelingGrid1));
    }
}
