/*
 * Lists five meter commands: wake-up, project code and three clock reads.
 */
package app.model;

public enum MeterCommand {
    WakeUpMeter,
    ProjectCode,
    GetsSystemClockYear,
    GetsSystemClockMonthAndDay,
    GetsSystemClockHourAndMinute
}
