package com.obvaren.tempo.models;

import tempo.khopa.com.tempo.R;

/**
 * UNDEFINED stands for any unrecognised value, including one left by a failed fetch.
 */
public enum EJPColor {
    UNDEFINED,
    NON_EJP,
    EJP;

    /**
     * Helper function to get the EJP color from string for json data contents
     * @param value text of the json data
     * @return EJP color
     */
    public static EJPColor fromString(String value) {
        // Both spellings map to EJP; anything else, including "", gives UNDEFINED. A null value
        // throws NullPointerException.
        switch (value) {
            case "NON_EJP":
                return NON_EJP;
            case "EST_EJP":
            case "EJP":
                return EJP;
            default:
                return UNDEFINED;
        }
    }

    /**
     * Helper function to get the string from the EJP Color model
     * @param value the EJP color to get the string value of
     * @return the string value
     */
    public static String toString(EJPColor value) {
        // A static overload, not Object.toString. Its output reads back through fromString;
        // UNDEFINED gives "???", which reads back as UNDEFINED.
        switch (value) {
            case NON_EJP:
                return "NON_EJP";
            case EJP:
                return "EJP";
            default:
                return "???";
        }
    }

    /**
     * Helper function to get the string from the EJP Color model
     * @param value the EJP color to get the string value of
     * @return the human readable string value
     */
    public static String toHString(EJPColor value) {
        switch (value) {
            case NON_EJP:
                return "Non EJP";
            case EJP:
                return "EJP";
            default:
                return "???";
        }
    }

    /**
     * Helper function to get the drawable from a string EJP color value
     * @param value the string color to get the value of
     * @return the corresponding drawable resource
     */
    public static int drawableFromString(String value) {
        // Accepts the raw, toString and toHString forms in the cases listed. EJP days reuse the
        // red Tempo drawable and non-EJP days the blue one.
        switch (value) {
            case "EJP":
            case "EST_EJP":
            case "est EJP":
            case "est ejp":
            case "ejp":
                return R.drawable.red_tempo;
            case "NON_EJP":
            case "Non EJP":
                return R.drawable.blue_tempo;
            default:
                return R.drawable.unknown_tempo;
        }
    }

    /**
     * Helper function to get the color value from a string EJP color value
     * @param value the string color to get the value of
     * @return the corresponding color resource
     */
    public static int colorFromString(String value) {
        // Accepts the same strings as drawableFromString. Non-EJP days get the light blue color,
        // not tempo_blue.
        switch (value) {
            case "EJP":
            case "EST_EJP":
            case "est EJP":
            case "est ejp":
            case "ejp":
                return R.color.tempo_red;
            case "NON_EJP":
            case "Non EJP":
                return R.color.tempo_light_blue;
            default:
                return R.color.tempo_unknow;
        }
    }
}
