package com.obvaren.tempo.models;

/**
 * Constant names double as the strings accepted by fromString.
 */
public enum NotificationService {
    TEMPO,
    EJP_WEST,
    EJP_NORTH,
    EJP_SOUTH,
    EJP_PACA;

    /**
     * Helper function to the name of the service without the distinction of the EJP area
     * @return the human readable name of the notification service
     */
    public String toHString() {
        switch (this) {
            case TEMPO: return "Tempo";
            case EJP_WEST: return "EJP Ouest";
            case EJP_NORTH: return "EJP Nord";
            case EJP_SOUTH: return "EJP Sud";
            case EJP_PACA: return "EJP PACA";
            default: return "Tempo";
        }
    }

    /**
     * Get the EJP area of the notification
     * @return the EJP area
     */
    public EJPArea toEJPArea() {
        // TEMPO and any other non-EJP value fall back to SOUTH.
        switch (this) {
            case EJP_WEST: return EJPArea.WEST;
            case EJP_NORTH: return EJPArea.NORTH;
            case EJP_SOUTH: return EJPArea.SOUTH;
            case EJP_PACA: return EJPArea.PACA;
            default: return EJPArea.SOUTH;
        }
    }

    /**
     * Helper function to get the notification service from a string
     * @param value string to get the notification service of
     * @return the notification service
     */
    public static NotificationService fromString(String value) {
        // Unlike valueOf, an unknown string does not throw but gives EJP_SOUTH; null still throws.
        switch (value) {
            case "TEMPO": return TEMPO;
            case "EJP_WEST": return EJP_WEST;
            case "EJP_NORTH": return EJP_NORTH;
            case "EJP_SOUTH": return EJP_SOUTH;
            case "EJP_PACA": return EJP_PACA;
            default: return EJP_SOUTH;
        }
    }
}
