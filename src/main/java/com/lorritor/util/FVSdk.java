package com.lorritor.util;

/**
 * Liveness action types and safety modes.
 */
public class FVSdk {

    /**
     * Each action has one code; getFaceValue and valueOf both return it, so the server answers and
     * the detector's setType share the same numbers.
     */
    public enum FVLivingType {
        FVLivingBlink(1),
        FVLivingShake(2),
        FVLivingFaceToLeft(3),
        FVLivingFaceToRight(4),
        FVLivingSmile(5),
        FVLivingLip(6);

        private final int value;

        FVLivingType(int value) {
            this.value = value;
        }

        /**
         * The action's code in the answers sent to the server.
         */
        public int getFaceValue() {
            return value;
        }

        /**
         * The action's code for the detector's setType.
         */
        public int valueOf() {
            return value;
        }
    }

    public enum FVSafeMode {
        FVSafeHighMode
    }
}
