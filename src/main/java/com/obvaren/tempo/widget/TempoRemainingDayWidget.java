package com.obvaren.tempo.widget;

/**
 * Remaining days widget provider: the same update as TempoWidget, as WidgetUpdate redraws every
 * widget kind.
 */
public class TempoRemainingDayWidget extends TempoWidget {
}
