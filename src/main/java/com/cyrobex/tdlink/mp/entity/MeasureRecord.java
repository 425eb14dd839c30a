package com.cyrobex.tdlink.mp.entity;

import android.text.TextUtils;

/**
 * Plain data holder for one measurement. The code field can pack a category and a subtitle as
 * "category~subtitle".
 */
public class MeasureRecord {
    private int index;
    private int total;
    private int count;
    private int score;
    private int rank;
    private int status;
    private int type;
    private int level;
    private long timestamp;
    private double avgValue;
    private double maxValue;
    private double minValue;
    private double sumValue;
    private double stdValue;
    private int flag;
    private String memo;
    private String code;
    private String title;
    private String remark;
    private String summary;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setStatus(int status) { this.status = status; }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setAvgValue(double avgValue) {
        this.avgValue = avgValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    public void setSumValue(double sumValue) {
        this.sumValue = sumValue;
    }

    public void setStdValue(double stdValue) {
        this.stdValue = stdValue;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getRemark() {
        return remark;
    }

    public String getTitle() {
        return title;
    }

    public int getScore() {
        return score;
    }

    /**
     * Gives the text after "~" only when the code splits into exactly two parts. "A~B" and "~B"
     * give "B"; "A~B~C" gives "". "A~" also gives "", because split drops the trailing empty part.
     * It never returns null.
     */
    public String getSubtitle() {
        if (!TextUtils.isEmpty(code)) {
            //Return the part after "~" in the code, empty otherwise.
            if (code.contains("~")) {
                String[] array = code.split("~");
                if (array.length == 2) {
                    return array[1];
                }
            }
        }
        return "";
    }

    public String getSummary() {
        return summary;
    }

    public int getIndex() {
        return index;
    }

    public int getLevel() {
        return level;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public int getTotal() {
        return total;
    }

    public int getStatus() { return status; }

    public String getMemo() {
        return memo;
    }

    /**
     * Gives the trimmed text before "~" when the code splits into exactly two parts, so " A ~B"
     * gives "A". In any other case the raw code comes back unchanged: "A~" stays "A~", and a null
     * code gives null.
     */
    public String getCategory() {
        if (!TextUtils.isEmpty(code)) {
            //Return the trimmed part before "~" in the code, the whole code otherwise.
            if (code.contains("~")) {
                String[] array = code.split("~");
                if (array.length == 2) {
                    return array[0].trim();
                }
            }
        }
        return code;
    }

    public String getCode() {
        return code;
    }

    public int getCount() {
        return count;
    }

    public int getRank() {
        return rank;
    }

    public double getAvgValue() {
        return avgValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getSumValue() {
        return sumValue;
    }

    public double getStdValue() {
        return stdValue;
    }

    public int getFlag() {
        return flag;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setScore(int score) { this.score = score; }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
