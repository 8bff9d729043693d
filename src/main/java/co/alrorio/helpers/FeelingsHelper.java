/*
 * Converts in both directions between feeling IDs 1 to 27 and the grid view IDs of a feeling
 * picker dialog, and looks up a feeling's text by its ID. dialogPositionID and dialogFeelingID are
 * exact inverses over that range. A stored feeling ID can therefore select its grid cell, and a
 * tapped cell gives the same ID back.
 */
package co.alrorio.helpers;

import co.alrorio.R;
import co.alrorio.models.Feelings;

public class FeelingsHelper {


    /**
     * Feeling N maps to feelingGrid N, so 5 gives feelingGrid5; IDs outside 1 to 27, including 0,
     * return 0.
     */
    public static int dialogPositionID(int feelingID) {
        int toCheck = 0;

        // Each case here needs its mirror in dialogFeelingID; adding a feeling means one case in
        // each switch plus a matching grid view in the layout.
        switch (feelingID) {
            case 1:
                toCheck = R.id.feelingGrid1;
                break;
            case 2:
                toCheck = R.id.feelingGrid2;
                break;
            case 3:
                toCheck = R.id.feelingGrid3;
                break;
            case 4:
                toCheck = R.id.feelingGrid4;
                break;
            case 5:
                toCheck = R.id.feelingGrid5;
                break;
            case 6:
                toCheck = R.id.feelingGrid6;
                break;
            case 7:
                toCheck = R.id.feelingGrid7;
                break;
            case 8:
                toCheck = R.id.feelingGrid8;
                break;
            case 9:
                toCheck = R.id.feelingGrid9;
                break;
            case 10:
                toCheck = R.id.feelingGrid10;
                break;
            case 11:
                toCheck = R.id.feelingGrid11;
                break;
            case 12:
                toCheck = R.id.feelingGrid12;
                break;
            case 13:
                toCheck = R.id.feelingGrid13;
                break;
            case 14:
                toCheck = R.id.feelingGrid14;
                break;
            case 15:
                toCheck = R.id.feelingGrid15;
                break;
            case 16:
                toCheck = R.id.feelingGrid16;
                break;
            case 17:
                toCheck = R.id.feelingGrid17;
                break;
            case 18:
                toCheck = R.id.feelingGrid18;
                break;
            case 19:
                toCheck = R.id.feelingGrid19;
                break;
            case 20:
                toCheck = R.id.feelingGrid20;
                break;
            case 21:
                toCheck = R.id.feelingGrid21;
                break;
            case 22:
                toCheck = R.id.feelingGrid22;
                break;
            case 23:
                toCheck = R.id.feelingGrid23;
                break;
            case 24:
                toCheck = R.id.feelingGrid24;
                break;
            case 25:
                toCheck = R.id.feelingGrid25;
                break;
            case 26:
                toCheck = R.id.feelingGrid26;
                break;
            case 27:
                toCheck = R.id.feelingGrid27;
                break;
        }
        // 0 is the only value returned for an unknown ID, so it serves as the no-match result.
        return toCheck;
    }

    /**
     * Uses the same ID as the grid mappings as the key into Feelings.LIST; what an ID outside that
     * collection gives depends on Feelings.LIST.
     */
    public static String getFeeling(int feelingID) {
        return Feelings.LIST.get(feelingID);
    }

    /**
     * Inverse of dialogPositionID: feelingGrid5 gives 5, and a view ID that is not one of the grid
     * cells gives 0, which lies outside 1 to 27.
     */
    public static int dialogFeelingID(int positionID) {
        int feelingID = 0;

        // Case labels must be compile-time constants, so this switch relies on the R.id fields
        // being final.
        switch (positionID) {
            case R.id.feelingGrid1:
                feelingID = 1;
                break;
            case R.id.feelingGrid2:
                feelingID = 2;
                break;
            case R.id.feelingGrid3:
                feelingID = 3;
                break;
            case R.id.feelingGrid4:
                feelingID = 4;
                break;
            case R.id.feelingGrid5:
                feelingID = 5;
                break;
            case R.id.feelingGrid6:
                feelingID = 6;
                break;
            case R.id.feelingGrid7:
                feelingID = 7;
                break;
            case R.id.feelingGrid8:
                feelingID = 8;
                break;
            case R.id.feelingGrid9:
                feelingID = 9;
                break;
            case R.id.feelingGrid10:
                feelingID = 10;
                break;
            case R.id.feelingGrid11:
                feelingID = 11;
                break;
            case R.id.feelingGrid12:
                feelingID = 12;
                break;
            case R.id.feelingGrid13:
                feelingID = 13;
                break;
            case R.id.feelingGrid14:
                feelingID = 14;
                break;
            case R.id.feelingGrid15:
                feelingID = 15;
                break;
            case R.id.feelingGrid16:
                feelingID = 16;
                break;
            case R.id.feelingGrid17:
                feelingID = 17;
                break;
            case R.id.feelingGrid18:
                feelingID = 18;
                break;
            case R.id.feelingGrid19:
                feelingID = 19;
                break;
            case R.id.feelingGrid20:
                feelingID = 20;
                break;
            case R.id.feelingGrid21:
                feelingID = 21;
                break;
            case R.id.feelingGrid22:
                feelingID = 22;
                break;
            case R.id.feelingGrid23:
                feelingID = 23;
                break;
            case R.id.feelingGrid24:
                feelingID = 24;
                break;
            case R.id.feelingGrid25:
                feelingID = 25;
                break;
            case R.id.feelingGrid26:
                feelingID = 26;
                break;
            // 27 is the highest ID mapped, and both switches stop at the same number.
            case R.id.feelingGrid27:
                feelingID = 27;
                break;
        }
        // 0 means the tapped view is not one of the 27 cells.
        return feelingID;
    }
}
