/*
 * Returns fixed five-band level sets for preset indices 0 to 9, one value per band, indexed 0 to
 * 4.
 */
package com.privoria.justmusic.mediaplayer;

public class EqualizerPresets {
    
    /**
     * Each call builds a new array, so callers may change it freely. For example, preset 3 gives
     * 50 in every band, and presets 2 and 9 both give 70, 50, 57, 63, 53.
     */
    public static int[] getPresetBandLevel(int preset) {
        
        int band[] = new int[5];

        // Across all ten presets the values stay between 43 and 80.
        switch (preset) {
        
        case 0:
            band[0] = 60;
            band[1] = 50;
            band[2] = 50;
            band[3] = 50;
            band[4] = 60;
            break;
        case 1:
            band[0] = 67;
            band[1] = 60;
            band[2] = 43;
            band[3] = 63;
            band[4] = 63;
            break;
        case 2:
            band[0] = 70;
            band[1] = 50;
            band[2] = 57;
            band[3] = 63;
            band[4] = 53;
            break;
        case 3:
            band[0] = 50;
            band[1] = 50;
            band[2] = 50;
            band[3] = 50;
            band[4] = 50;
            break;
        case 4:
            band[0] = 60;
            band[1] = 50;
            band[2] = 50;
            band[3] = 57;
            band[4] = 47;
            break;
        case 5:
            band[0] = 63;
            band[1] = 53;
            band[2] = 80;
            band[3] = 60;
            band[4] = 50;
            break;
        case 6:
            band[0] = 67;
            band[1] = 60;
            band[2] = 50;
            band[3] = 53;
            band[4] = 60;
            break;
        case 7:
            band[0] = 63;
            band[1] = 57;
            band[2] = 43;
            band[3] = 57;
            band[4] = 67;
            break;
        case 8:
            band[0] = 67;
            band[1] = 60;
            band[2] = 47;
            band[3] = 60;
            band[4] = 67;
            break;
        case 9:
            band[0] = 70;
            band[1] = 50;
            band[2] = 57;
            band[3] = 63;
            band[4] = 53;
            break;
        default:
            break;
        }
        // unknown presets leave all band levels at 0
        return band;

    }
}
