package com.obvaren.tempo.models;

import android.graphics.Color;

import tempo.khopa.com.tempo.R;

/**
 * UNDEFINED covers any string not listed, including the "unknown" placeholder set by TempoRequest.
 */
public enum TempoColor {
    BLUE,
    WHITE,
    RED,
    UNDEFINED;

    /**
     * Helper function to get the tempo color from string for json data contents
     * @param value text of the json data
     * @return Tempo color
     */
    public static TempoColor fromString(String value) {
        // Matches only the lower-case French names; TempoRequest lower-cases before calling. A
        // null value throws NullPointerException.
        switch (value) {
            case "bleu":
                return BLUE;
            case "blanc":
                return WHITE;
            case "rouge":
                return RED;
            default:
                return UNDEFINED;
        }
    }

    /**
     * Helper function to get the string from the Tempo Color model
     * @param value the tempo color to get the string value of
     * @return the string value
     */
    public static String toString(TempoColor value) {
        // Inverse of fromString. UNDEFINED gives "???", which maps back to UNDEFINED.
        switch (value) {
            case BLUE:
                return "bleu";
            case WHITE:
                return "blanc";
            case RED:
                return "rouge";
            default:
                return "???";
        }
    }

    /**
     * Helper function to get tempo color from a string color value
     * @param value the string color to get the value of
     * @return the corresponding drawable resource
     */
    public static int drawableFromString(String value) {
        // Takes the strings produced by toString; anything else gets the unknown drawable.
        switch (value) {
            case "rouge":
                return R.drawable.red_tempo;
            case "blanc":
                return R.drawable.white_tempo;
            case "bleu":
                return R.drawable.blue_tempo;
            default:
                return R.drawable.unknown_tempo;
        }
    }

    /**
     * Helper function to get tempo color value from a string color value
     * @param value the string color to get the value of
     * @return the corresponding color resource
     */
    public static int colorFromString(String value) {
        switch (value) {
            case "rouge":
                return R.color.tempo_red;
            case "blanc":
                return R.color.tempo_white;
            case "bleu":
                return R.color.tempo_blue;
            default:
                return R.color.tempo_unknow;
        }
    }

    /**
     * Helper function to get activity background tempo color from a string color value
     * @param value the string color to get the value of
     * @return the corresponding activity background color resource
     */
    public static int activityColorFromString(String value) {
        // Lighter shades of the colors above, for the activity background.
        switch (value) {
            case "rouge":
                return R.color.tempo_light_red;
            case "blanc":
                return R.color.tempo_light_white;
            case "bleu":
                return R.color.tempo_light_blue;
            default:
                return R.color.tempo_unknow;
        }
    }

    /**
     * Helper function to get activity text tempo color from a string color value
     * @param value the string color to get the value of
     * @return the corresponding activity text color
     */
    public static int activityTextColorFromString(String value) {
        // Returns a color value directly, not a resource id like the other helpers. Only the white
        // day gets black text.
        switch (value) {
            case "rouge":
            case "bleu":
                return Color.WHITE;
            case "blanc":
                return Color.BLACK;
            default:
                return Color.WHITE;
        }
    }

}
