package com.cyrobex.tdlink.mp.entity;

import android.text.TextUtils;

/**
 * Plain data holder for one measurement. The rawData field can pack a category and a subtitle as
 * "category~subtitle".
 */
public class MeasureRecord {
    private int id;
    private int measureType;
    private int recStatus;
    private int extensionId;
    private int recStatus2;
    private int meterProfileId;
    private int measureSlot;
    private int demoFlag;
    private long timestamp;
    private double value1;
    private double value2;
    private double value3;
    private double value4;
    private double value5;
    private int recDeleted;
    private String pid;
    private String rawData;
    private String dataSysId;
    private String content;
    private String gid;

    public void setId(int id) {
        this.id = id;
    }

    public void setDemoFlag(int demoFlag) {
        this.demoFlag = demoFlag;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setMeasureSlot(int measureSlot) {
        this.measureSlot = measureSlot;
    }

    public void setMeasureType(int measureType) {
        this.measureType = measureType;
    }

    public void setMeterProfileId(int meterProfileId) { this.meterProfileId = meterProfileId; }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    public void setRecStatus(int recStatus) {
        this.recStatus = recStatus;
    }

    public void setRecStatus2(int recStatus2) {
        this.recStatus2 = recStatus2;
    }

    public void setValue1(double value1) {
        this.value1 = value1;
    }

    public void setValue2(double value2) {
        this.value2 = value2;
    }

    public void setValue3(double value3) {
        this.value3 = value3;
    }

    public void setValue4(double value4) {
        this.value4 = value4;
    }

    public void setValue5(double value5) {
        this.value5 = value5;
    }

    public void setRecDeleted(int recDeleted) {
        this.recDeleted = recDeleted;
    }

    public String getContent() {
        return content;
    }

    public String getDataSysId() {
        return dataSysId;
    }

    public int getExtensionId() {
        return extensionId;
    }

    /**
     * Gives the text after "~" only when the rawData splits into exactly two parts. "A~B" and "~B"
     * give "B"; "A~B~C" gives "". "A~" also gives "", because split drops the trailing empty part.
     * It never returns null.
     */
    public String getSubtitle() {
        if (!TextUtils.isEmpty(rawData)) {
            //Return the part after "~" in the rawData, empty otherwise.
            if (rawData.contains("~")) {
                String[] array = rawData.split("~");
                if (array.length == 2) {
                    return array[1];
                }
            }
        }
        return "";
    }

    public String getGid() {
        return gid;
    }

    public int getId() {
        return id;
    }

    public int getDemoFlag() {
        return demoFlag;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getMeasureSlot() {
        return measureSlot;
    }

    public int getMeasureType() {
        return measureType;
    }

    public int getMeterProfileId() { return meterProfileId; }

    public String getPid() {
        return pid;
    }

    /**
     * Gives the trimmed text before "~" when the rawData splits into exactly two parts, so " A ~B"
     * gives "A". In any other case the rawData comes back unchanged: "A~" stays "A~", and a null
     * rawData gives null.
     */
    public String getCategory() {
        if (!TextUtils.isEmpty(rawData)) {
            //Return the trimmed part before "~" in the rawData, the whole rawData otherwise.
            if (rawData.contains("~")) {
                String[] array = rawData.split("~");
                if (array.length == 2) {
                    return array[0].trim();
                }
            }
        }
        return rawData;
    }

    public String getRawData() {
        return rawData;
    }

    public int getRecStatus() {
        return recStatus;
    }

    public int getRecStatus2() {
        return recStatus2;
    }

    public double getValue1() {
        return value1;
    }

    public double getValue2() {
        return value2;
    }

    public double getValue3() {
        return value3;
    }

    public double getValue4() {
        return value4;
    }

    public double getValue5() {
        return value5;
    }

    public int getRecDeleted() {
        return recDeleted;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDataSysId(String dataSysId) {
        this.dataSysId = dataSysId;
    }

    public void setExtensionId(int extensionId) { this.extensionId = extensionId; }

    public void setGid(String gid) {
        this.gid = gid;
    }
}
