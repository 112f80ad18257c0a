/*
 * Holds the remaining and total day counts for blue, white and red as strings, stored and returned
 * exactly as given. Placeholder text such as "???" therefore passes through unchanged.
 * TempoRequest's fetch path calls all six setters, replacing each default.
 */
package com.obvaren.tempo.models;

public class TempoRemainingDayData {
    private String remainingBlue = "0"; //Non plus de Jours bleu restant
    private String remainingWhite = "0"; //Non plus de Jours blanc restant
    private String remainingRed = "0"; //Non plus de Jours rouge restant
    /**
     * Totals default to "301", "43" and "22", which a fresh object reports until its setters run,
     * for example in the instance TempoData creates for itself.
     */
    private String totalBlue = "301";
    private String totalWhite = "43";
    private String totalRed = "22";

    public String getRemainingBlue() {
        return remainingBlue;
    }

    public void setRemainingBlue(String remainingBlue) {
        this.remainingBlue = remainingBlue;
    }

    public String getRemainingWhite() {
        return remainingWhite;
    }

    public void setRemainingWhite(String remainingWhite) {
        this.remainingWhite = remainingWhite;
    }

    public String getRemainingRed() {
        return remainingRed;
    }

    public void setRemainingRed(String remainingRed) {
        this.remainingRed = remainingRed;
    }

    public String getTotalBlue() {
        return totalBlue;
    }

    public void setTotalBlue(String totalBlue) {
        this.totalBlue = totalBlue;
    }

    public String getTotalWhite() {
        return totalWhite;
    }

    public void setTotalWhite(String totalWhite) {
        this.totalWhite = totalWhite;
    }

    public String getTotalRed() {
        return totalRed;
    }

    public void setTotalRed(String totalRed) {
        this.totalRed = totalRed;
    }
}
