/*
 * Converts in both directions between emotion IDs 101 to 110 and the ten grid view IDs of an
 * emotion picker dialog.
 */
package co.alrorio.helpers;

import co.alrorio.R;

public class EmotionsHelper {

    /**
     * Emotion N maps to the grid cell numbered N minus 100, so 103 gives emotionGrid3; any other
     * ID returns 0.
     */
    public static int dialogPositionID(int emotionID) {
        int toCheck = 0;

        // Adding an emotion means adding a case here and its mirror in dialogEmotionID, or the
        // round trip breaks.
        switch (emotionID) {
            case 101:
                toCheck = R.id.emotionGrid1;
                break;
            case 102:
                toCheck = R.id.emotionGrid2;
                break;
            case 103:
                toCheck = R.id.emotionGrid3;
                break;
            case 104:
                toCheck = R.id.emotionGrid4;
                break;
            case 105:
                toCheck = R.id.emotionGrid5;
                break;
            case 106:
                toCheck = R.id.emotionGrid6;
                break;
            case 107:
                toCheck = R.id.emotionGrid7;
                break;
            case 108:
                toCheck = R.id.emotionGrid8;
                break;
            case 109:
                toCheck = R.id.emotionGrid9;
                break;
            case 110:
                toCheck = R.id.emotionGrid10;
                break;
        }
        return toCheck;
    }

    /**
     * Inverse of dialogPositionID, so emotionGrid3 gives back 103; an unknown view ID returns 0,
     * which lies outside 101 to 110.
     */
    public static int dialogEmotionID(int positionID) {
        int emotionID = 0;

        // Case labels must be compile-time constants, so this switch relies on the R.id fields
        // being final.
        switch (positionID) {
            case R.id.emotionGrid1:
                emotionID = 101;
                break;
            case R.id.emotionGrid2:
                emotionID = 102;
                break;
            case R.id.emotionGrid3:
                emotionID = 103;
                break;
            case R.id.emotionGrid4:
                emotionID = 104;
                break;
            case R.id.emotionGrid5:
                emotionID = 105;
                break;
            case R.id.emotionGrid6:
                emotionID = 106;
                break;
            case R.id.emotionGrid7:
                emotionID = 107;
                break;
            case R.id.emotionGrid8:
                emotionID = 108;
                break;
            case R.id.emotionGrid9:
                emotionID = 109;
                break;
            case R.id.emotionGrid10:
                emotionID = 110;
                break;
        }
        return emotionID;
    }
}
