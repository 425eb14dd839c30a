/*
 * Constant tables for the trend charts: y-axis label sets for glucose, weight, blood pressure,
 * SpO2 with pulse and temperature, blood-pressure class bounds, and 30 days of sample readings.
 * Many fields are second names for another field's list or array, not copies, so both names reach
 * one instance and a change through one shows through the other. The demo series are read index by
 * index across parallel arrays of equal length: 70 entries for glucose and 30 for each daily
 * series.
 */
package com.cyrobex.tdlink.mp.common;

import app.model.MeasurementType;

import java.util.Arrays;
import java.util.List;

/**
 * Label sets and class bounds of the trend charts, and the 30-day demo series. Label arrays run
 * from the top value down to the bottom one. The demo series are parallel arrays by index: the
 * day of the 30-day cycle (1..30, ascending), the time "HH:mm:ss" and the values of one reading.
 */
public class ChartLabels {

    // Glucose y axes in mg/dL; the chart takes the first whose top is 20 above the highest reading.
    public static final List<String[]> yAxisOptions = Arrays.asList(
            new String[]{"180", "160", "140", "120", "100", "80", "60", "40", "20", "0"},
            new String[]{"270", "240", "210", "180", "150", "120", "90", "60", "30", "0"},
            new String[]{"360", "320", "280", "240", "200", "160", "120", "80", "40", "0"},
            new String[]{"450", "400", "350", "300", "250", "200", "150", "100", "50", "0"},
            new String[]{"540", "480", "420", "360", "300", "240", "180", "120", "60", "0"},
            new String[]{"630", "560", "490", "420", "350", "280", "210", "140", "70", "0"});
    /**
     * Same list as yAxisOptions. Each set has ten labels falling in equal steps of a ninth of its
     * top: 270 goes down by 30 to 0, 630 by 70.
     */
    public static final List<String[]> glucoseLabels = yAxisOptions;

    // Weight y axes in kg.
    public static final List<String[]> Y_AXIS_LABELS = Arrays.asList(
            new String[]{"60", "50", "40", "30", "20", "10", "0"},
            new String[]{"96", "86", "76", "66", "56", "46", "36"},
            new String[]{"180", "150", "120", "90", "60", "30", "0"});
    /**
     * Same list as Y_AXIS_LABELS. The second set starts at 36 rather than 0, in steps of 10, so
     * the demo weights of 67 to 71 kg sit in its middle rows.
     */
    public static final List<String[]> weightLabels = Y_AXIS_LABELS;

    // Blood-pressure y axes in mmHg, and the pulse labels beside their lower rows.
    public static final List<String[]> labelSets = Arrays.asList(
            new String[]{"200", "175", "150", "125", "100", "75", "50", "25", "0"},
            new String[]{"240", "210", "180", "150", "120", "90", "60", "30", "0"});
    /**
     * Seven labels, 180 down by 30 to 0, against nine blood-pressure rows; the first pressure set
     * steps 200 down by 25, the second 240 down by 30.
     */
    public static final String[] secondaryLabelSource = {"180", "150", "120", "90", "60", "30", "0"};

    // SpO2 (%) and pulse (bpm) axes of the pulse-oximeter chart; both have the grid's row count.
    public static final String[] SPO2_LABELS = {"100", "95", "90", "85", "80", "75", "70"};
    public static final String[] PULSE_LABELS = {"180", "150", "120", "90", "60", "30", "0"};
    /**
     * GRID_LABELS and poLabels are the SpO2 array itself and textLabels is the pulse array itself:
     * SpO2 falls by 5 from 100, pulse by 30 from 180.
     */
    public static final String[] GRID_LABELS = SPO2_LABELS;
    public static final String[] textLabels = PULSE_LABELS;
    public static final String[] poLabels = SPO2_LABELS;

    // Temperature axis in degrees Celsius; the chart's dots use the same scale as its axis.
    public static final String[] temperatureLabels = {"42", "41", "40", "39", "38", "37", "36", "35", "34"};
    /**
     * Nine labels, 42 down by 1 to 34, a span that holds every demo ear temperature, 36.2 to 37.4.
     */
    public static final String[] valueLabels = temperatureLabels;

    // Blood-pressure classes (mmHg): the upper bound of each systolic and diastolic band.
    public static final int[] systolicBounds = {90, 120, 130, 140, 160, 180, 200};
    /**
     * Example: a systolic 135 lies above 130 and below 140, so it belongs to the band bounded by
     * 140, the fourth of seven; a diastolic 82 belongs to the band bounded by 85, the third of
     * five.
     */
    public static final int[] diastolicBounds = {60, 80, 85, 90, 100};
    /**
     * Same arrays under second names, not copies.
     */
    public static final int[] systolicLevels = systolicBounds;
    public static final int[] diastolicLevels = diastolicBounds;

    // Demo glucose: a fasting (AC) and an after-meal (PC) reading a day, a general one every third day.
    public static final int[] glucoseSlotIds = {
            1, 1, 2, 2, 3, 3, 3, 4, 4, 5, 5, 6, 6, 6, 7,
            7, 8, 8, 9, 9, 9, 10, 10, 11, 11, 12, 12, 12, 13, 13,
            14, 14, 15, 15, 15, 16, 16, 17, 17, 18, 18, 18, 19, 19, 20,
            20, 21, 21, 21, 22, 22, 23, 23, 24, 24, 24, 25, 25, 26, 26,
            27, 27, 27, 28, 28, 29, 29, 30, 30, 30
    };
    /**
     * Parallel to glucoseSlotIds: index 0 is day 1 at 07:30, an AC reading of 87 mg/dL, and index
     * 5 is day 3 at 12:15, the first General reading, 103.
     */
    public static final String[] glucoseTimes = {
            "07:30:00", "19:30:00", "07:10:00", "19:15:00", "07:10:00", "12:15:00",
            "19:15:00", "07:40:00", "19:15:00", "07:10:00", "19:30:00", "07:10:00",
            "12:15:00", "19:45:00", "07:10:00", "19:45:00", "07:10:00", "19:15:00",
            "07:20:00", "12:15:00", "19:15:00", "07:10:00", "19:30:00", "07:20:00",
            "19:45:00", "07:20:00", "12:15:00", "19:45:00", "07:10:00", "19:15:00",
            "07:40:00", "19:30:00", "07:40:00", "12:15:00", "19:15:00", "07:20:00",
            "19:45:00", "07:40:00", "19:45:00", "07:30:00", "12:15:00", "19:15:00",
            "07:40:00", "19:30:00", "07:40:00", "19:15:00", "07:30:00", "12:15:00",
            "19:30:00", "07:40:00", "19:30:00", "07:10:00", "19:30:00", "07:10:00",
            "12:15:00", "19:30:00", "07:40:00", "19:45:00", "07:30:00", "19:30:00",
            "07:20:00", "12:15:00", "19:30:00", "07:20:00", "19:30:00", "07:20:00",
            "19:30:00", "07:10:00", "12:15:00", "19:30:00"
    };
    /**
     * Values run from 79 to 236 mg/dL.
     */
    public static final double[] glucoseValues = {
            87.0, 116.0, 112.0, 156.0, 110.0, 103.0, 121.0, 104.0, 140.0, 113.0,
            236.0, 92.0, 130.0, 184.0, 114.0, 160.0, 92.0, 181.0, 96.0, 116.0,
            179.0, 114.0, 181.0, 84.0, 183.0, 101.0, 96.0, 118.0, 117.0, 173.0,
            127.0, 212.0, 101.0, 109.0, 133.0, 83.0, 148.0, 99.0, 167.0, 116.0,
            94.0, 175.0, 88.0, 129.0, 104.0, 119.0, 99.0, 134.0, 186.0, 115.0,
            118.0, 95.0, 236.0, 124.0, 134.0, 183.0, 96.0, 159.0, 79.0, 155.0,
            117.0, 97.0, 117.0, 127.0, 126.0, 103.0, 173.0, 88.0, 118.0, 180.0
    };
    /**
     * Within a day the order is AC, then General on every third day, then PC, matching the
     * morning, noon and evening times.
     */
    public static final MeasurementType[] glucoseTypes = {
            MeasurementType.AC, MeasurementType.PC, MeasurementType.AC, MeasurementType.PC, MeasurementType.AC,
            MeasurementType.General, MeasurementType.PC, MeasurementType.AC, MeasurementType.PC, MeasurementType.AC,
            MeasurementType.PC, MeasurementType.AC, MeasurementType.General, MeasurementType.PC, MeasurementType.AC,
            MeasurementType.PC, MeasurementType.AC, MeasurementType.PC, MeasurementType.AC, MeasurementType.General,
            MeasurementType.PC, MeasurementType.AC, MeasurementType.PC, MeasurementType.AC, MeasurementType.PC,
            MeasurementType.AC, MeasurementType.General, MeasurementType.PC, MeasurementType.AC, MeasurementType.PC,
            MeasurementType.AC, MeasurementType.PC, MeasurementType.AC, MeasurementType.General, MeasurementType.PC,
            MeasurementType.AC, MeasurementType.PC, MeasurementType.AC, MeasurementType.PC, MeasurementType.AC,
            MeasurementType.General, MeasurementType.PC, MeasurementType.AC, MeasurementType.PC, MeasurementType.AC,
            MeasurementType.PC, MeasurementType.AC, MeasurementType.General, MeasurementType.PC, MeasurementType.AC,
            MeasurementType.PC, MeasurementType.AC, MeasurementType.PC, MeasurementType.AC, MeasurementType.General,
            MeasurementType.PC, MeasurementType.AC, MeasurementType.PC, MeasurementType.AC, MeasurementType.PC,
            MeasurementType.AC, MeasurementType.General, MeasurementType.PC, MeasurementType.AC, MeasurementType.PC,
            MeasurementType.AC, MeasurementType.PC, MeasurementType.AC, MeasurementType.General, MeasurementType.PC
    };
    /**
     * dayOffsets, timeStrings and mealContexts are the glucose arrays themselves under second
     * names.
     */
    public static final int[] dayOffsets = glucoseSlotIds;
    public static final String[] timeStrings = glucoseTimes;
    public static final MeasurementType[] mealContexts = glucoseTypes;

    // Demo blood pressure, one reading a day: systolic (avg), diastolic (max), pulse (min).
    public static final int[] pressureSlotIds = {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
            16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30
    };
    /**
     * One time a day, at 08:05, 08:12 or 08:25, paired by index with pressureSlotIds.
     */
    public static final String[] pressureTimes = {
            "08:25:00", "08:12:00", "08:05:00", "08:25:00", "08:25:00", "08:05:00",
            "08:12:00", "08:05:00", "08:25:00", "08:25:00", "08:12:00", "08:25:00",
            "08:05:00", "08:05:00", "08:05:00", "08:25:00", "08:05:00", "08:25:00",
            "08:12:00", "08:12:00", "08:12:00", "08:12:00", "08:25:00", "08:12:00",
            "08:05:00", "08:25:00", "08:25:00", "08:05:00", "08:05:00", "08:25:00"
    };
    /**
     * Systolic values from 108 to 147; day 7's 147 falls in the systolic band bounded by 160.
     */
    public static final double[] pressureAvgValues = {
            125.0, 132.0, 119.0, 122.0, 119.0, 117.0, 147.0, 140.0, 111.0, 143.0,
            133.0, 133.0, 121.0, 129.0, 108.0, 114.0, 112.0, 132.0, 130.0, 115.0,
            137.0, 113.0, 129.0, 118.0, 141.0, 142.0, 127.0, 124.0, 130.0, 142.0
    };
    public static final double[] pressureMaxValues = {
            88.0, 73.0, 70.0, 66.0, 74.0, 79.0, 84.0, 85.0, 80.0, 78.0,
            69.0, 67.0, 80.0, 85.0, 84.0, 77.0, 93.0, 70.0, 85.0, 69.0,
            81.0, 70.0, 89.0, 82.0, 77.0, 66.0, 86.0, 82.0, 90.0, 90.0
    };
    public static final double[] pressureMinValues = {
            73.0, 64.0, 67.0, 75.0, 69.0, 77.0, 70.0, 80.0, 88.0, 72.0,
            75.0, 66.0, 65.0, 61.0, 64.0, 79.0, 66.0, 80.0, 71.0, 87.0,
            75.0, 63.0, 68.0, 60.0, 64.0, 84.0, 87.0, 71.0, 67.0, 76.0
    };

    // Demo weight (kg), SpO2 (%) with pulse (bpm), and ear temperature (degrees C), one a day.
    public static final int[] timedSlotIds = pressureSlotIds;
    /**
     * Shared by weights, spo2Values, spo2MaxValues and earTemps, which pair with it index by
     * index.
     */
    public static final String[] timedTimes = {
            "06:50:00", "06:50:00", "06:55:00", "06:40:00", "06:55:00", "06:40:00",
            "06:55:00", "06:50:00", "06:55:00", "06:55:00", "06:55:00", "06:40:00",
            "06:55:00", "06:55:00", "06:40:00", "06:55:00", "06:40:00", "06:40:00",
            "06:40:00", "06:55:00", "06:55:00", "06:40:00", "06:40:00", "06:40:00",
            "06:55:00", "06:40:00", "06:40:00", "06:40:00", "06:55:00", "06:55:00"
    };
    public static final double[] weights = {
            70.8, 70.5, 70.0, 70.2, 70.2, 70.4, 70.7, 70.2, 70.0, 70.0,
            69.5, 69.0, 68.8, 68.8, 68.3, 68.0, 67.5, 67.8, 67.3, 67.5,
            67.2, 67.4, 67.2, 67.5, 67.8, 67.5, 67.8, 68.0, 68.2, 68.5
    };
    /**
     * Between 94 and 99 percent, inside the 70 to 100 SpO2 axis.
     */
    public static final double[] spo2Values = {
            98.0, 95.0, 94.0, 96.0, 96.0, 95.0, 94.0, 99.0, 97.0, 94.0,
            99.0, 95.0, 98.0, 95.0, 99.0, 97.0, 96.0, 96.0, 99.0, 98.0,
            98.0, 95.0, 95.0, 94.0, 97.0, 95.0, 97.0, 96.0, 95.0, 97.0
    };
    /**
     * Pairs with spo2Values by index; its values, 64 to 84, lie on the PULSE_LABELS scale of 0 to
     * 180.
     */
    public static final double[] spo2MaxValues = {
            68.0, 78.0, 70.0, 76.0, 64.0, 72.0, 77.0, 65.0, 67.0, 74.0,
            67.0, 80.0, 81.0, 79.0, 82.0, 68.0, 68.0, 70.0, 73.0, 75.0,
            66.0, 81.0, 77.0, 72.0, 65.0, 70.0, 79.0, 81.0, 84.0, 78.0
    };
    public static final double[] earTemps = {
            37.2, 36.8, 36.8, 37.2, 36.5, 36.4, 37.3, 37.3, 36.7, 36.8,
            36.4, 37.3, 37.4, 36.9, 36.3, 37.2, 36.6, 36.9, 37.3, 37.2,
            36.8, 36.2, 36.9, 37.0, 37.3, 36.3, 36.2, 37.4, 36.5, 37.3
    };
    /**
     * DEMO_DAYS, DEMO_TIMES and DEMO_WEIGHTS are the same arrays as timedSlotIds (and so
     * pressureSlotIds), timedTimes and weights.
     */
    public static final int[] DEMO_DAYS = timedSlotIds;
    public static final String[] DEMO_TIMES = timedTimes;
    /**
     * DEMO_BMIS below follows from this array divided by 2.89 and rounded to one place: 70.8 /
     * 2.89 = 24.498, listed as 24.5, and 67.2 / 2.89 = 23.25, listed as 23.3.
     */
    public static final double[] DEMO_WEIGHTS = weights;
    // BMI of the demo weights at a height of 1.7 m.
    public static final double[] DEMO_BMIS = {
            24.5, 24.4, 24.2, 24.3, 24.3, 24.4, 24.5, 24.3, 24.2, 24.2,
            24.0, 23.9, 23.8, 23.8, 23.6, 23.5, 23.4, 23.5, 23.3, 23.4,
            23.3, 23.3, 23.3, 23.4, 23.5, 23.4, 23.5, 23.5, 23.6, 23.7
    };
}
