/*
 * Abstract base for the glucose, pressure, weight, temperature and oximeter records, holding the
 * time, note, record id, source type and status they share.
 */
package com.cyrobex.tdlink.mp.model;

import java.util.Date;

public abstract class MeasurementRecord implements Cloneable {
    private Date measuredAt;
    private String note;
    /**
     * CsvExporter uses this id to look up the stored reading and, through it, the meter profile.
     */
    private int recordId;
    private int sourceType;
    private int status;

    public String getNote() {
        return this.note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setLabel(String label) {
    }

    public void setPlaceholder(int sourceType) {
    }

    public int getSourceType() {
        return this.sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public int getRecordId() {
        return this.recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getMeasuredAt() {
        return this.measuredAt;
    }

    public void setMeasuredAt(Date measuredAt) {
        this.measuredAt = measuredAt;
    }

    /**
     * Object.clone makes a shallow copy, so a clone shares the same measuredAt Date object with
     * the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
