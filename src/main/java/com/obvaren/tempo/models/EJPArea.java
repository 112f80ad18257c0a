package com.obvaren.tempo.models;

/**
 * The order of values() is the order in which EJPRequest fills the areas and EJPData checks them.
 */
public enum EJPArea {
    WEST,
    PACA,
    SOUTH,
    NORTH;

    /**
     * Helper function to get the EDF json key for an area
     * @return the json key for the area
     */
    public String toEDFJsonKey() {
        // Keys must match the per-area fields of the day-color response. The default returns ""
        // only for a constant added without a case.
        switch (this) {
            case WEST:
                return "EjpOuest";
            case PACA:
                return "EjpPaca";
            case SOUTH:
                return "EjpSud";
            case NORTH:
                return "EjpNord";
            default:
                return "";
        }
    }

    /**
     * Helper function to get the EDF json key for an area
     * @return the json key for the area
     */
    public String toEDFRemainingDayJsonKey() {
        // Keys of the remaining-day response, which differ from the day-color keys above.
        switch (this) {
            case WEST:
                return "OUEST";
            case PACA:
                return "PACA";
            case SOUTH:
                return "SUD";
            case NORTH:
                return "NORD";
            default:
                return "";
        }
    }

    /**
     * Helper function to get the an area as human readable string
     * @return human readable string
     */
    public String toHString() {
        switch (this) {
            case WEST:
                return "Ejp Ouest";
            case PACA:
                return "Ejp PACA";
            case SOUTH:
                return "Ejp Sud";
            case NORTH:
                return "Ejp Nord";
            default:
                return "";
        }
    }
}
