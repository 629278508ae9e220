/*
 * Chooses the share of a combined remote width that goes to the local screen, and maps a scale
 * setting index to a factor.
 */
package app.presentation;

import java.util.ArrayList;
import java.util.List;

public class ScaleSelector {
    private static List<ScaleCandidate> scales = new ArrayList<>();

    static {
        // Each candidate pairs a local aspect with a 16:9 remote part: 3:2 gives ratio 29.5/9 ≈
        // 3.28 and fraction 13.5/29.5 ≈ 0.458, 16:10 gives ≈ 3.38 and ≈ 0.474, and 16:9 gives ≈
        // 3.56 and 0.5.
        scales.add(new ScaleCandidate(3, 2, 16, 9));
        scales.add(new ScaleCandidate(16, 10, 16, 9));
        scales.add(new ScaleCandidate(16, 9, 16, 9));
    }

    /**
     * Returns the fraction of the candidate whose ratio times remoteHeight comes closest to
     * remoteWidth; 3200x900 matches 16:9 exactly and gives 0.5. A distance must be below
     * remoteWidth to count, so otherwise 0.5 is returned.
     */
    public static float chooseScale(int remoteWidth, int remoteHeight) {
        float best = remoteWidth;
        float result = 0.5f;
        for (ScaleCandidate c : scales) {
            float dist = c.distanceTo(remoteWidth, remoteHeight);
            if (dist < best) {
                best = dist;
                result = c.getFraction();
            }
        }
        return result;
    }

    /**
     * Index 0 and any unknown index give 1.0, while indexes 1, 2 and 3 give 1.5, 2 and 3.
     */
    public static float scaleForIndex(int scaleIndex) {
        float scaleX;
        switch (scaleIndex) {
            case 0:
            default:
                scaleX = 1.0f;
                break;
            case 1:
                scaleX = 1.5f;
                break;
            case 2:
                scaleX = 2.f;
                break;
            case 3:
                scaleX = 3.f;
                break;
        }
        return scaleX;
    }

    private static class ScaleCandidate {
        private float ratio;
        private float fraction;

        public ScaleCandidate(int localWidth, int localHeight, int remoteWidth, int remoteHeight) {
            float adjustedLocalWidth = localWidth * ((float)remoteHeight / localHeight);
            float adjustedWidth = remoteWidth + adjustedLocalWidth;
            /* Calculate the expected aspect ratio with the correct scale */
            ratio = adjustedWidth / remoteHeight;
            /* Calculate the fraction of the combined width taken by the local part */
            fraction = adjustedLocalWidth / adjustedWidth;
        }

        public float distanceTo(int remoteWidth, int remoteHeight) {
            return Math.abs(remoteHeight * ratio - remoteWidth);
        }

        public float getFraction() {
            return fraction;
        }
    }
}
