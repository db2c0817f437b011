/*
 * Describes one form field by its type string, name, display label, mandatory flag, optional data
 * type, select options and current value. The type changes behaviour: select lists can only be set
 * on "select" inputs, "hidden" marks the field hidden, and checkbox values read back as Boolean.
 */
package com.ralvivik.util.web;

import com.ralvivik.util.validation.IDataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FormInput {

    /**
     * The value browsers send for a checked checkbox that has no value attribute.
     */
    private static final String CHECKBOX_CHECKED_VALUE = "on";

    private String name, humanName, type;
    private boolean mandatory;
    /**
     * These fields are package-private, so same-package code can set them without the type check
     * in the setters.
     */
    IDataType dataType;
    List<String> selectValues, selectHumanNames;
    private Object value;

    public FormInput(String type, String name, String humanName, boolean mandatory) {
        this.type = type;
        this.name = name;
        this.humanName = humanName;
        this.mandatory = mandatory;
    }

    public String getName() {
        return name;
    }

    public FormInput setName(String name) {
        this.name = name;
        return this;
    }

    public String getHumanName() {
        return humanName;
    }

    public FormInput setHumanName(String humanName) {
        this.humanName = humanName;
        return this;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public FormInput setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
        return this;
    }

    public String getType() {
        return type;
    }

    public FormInput setType(String type) {
        this.type = type;
        return this;
    }

    public boolean isHidden(){
        return "hidden".equals(type);
    }

    public IDataType getDataType() {
        return dataType;
    }

    public FormInput setDataType(IDataType dt) {
        this.dataType = dt;
        return this;
    }

    /**
     * Explicit select values win over the data type's allowed values; with neither, a new empty
     * list is returned.
     */
    public Collection<String> getOptionValues() {
        if (selectValues != null) return selectValues;
        else if (dataType != null) return dataType.getAllowedValues();
        else return new ArrayList<String>();
    }

    public List<String> getSelectValues() {
        return selectValues;
    }

    public void setSelectValues(List<String> selectValues) {
        // The type must already be "select". Changing the type later leaves the lists in place.
        if (!"select".equals(type)) throw new UnsupportedOperationException("Select box only");
        this.selectValues = selectValues;
    }

    public List<String> getSelectHumanNames() {
        return selectHumanNames;
    }

    public void setSelectHumanNames(List<String> selectHumanNames) {
        if (!"select".equals(type)) throw new UnsupportedOperationException("Select box only");
        this.selectHumanNames = selectHumanNames;
    }

    /**
     * For checkboxes only "on" or Boolean.TRUE read as true; null, "true" or "off" all give false.
     */
    public Object getValue() {
        if ("checkbox".equals(getType())){
            return CHECKBOX_CHECKED_VALUE.equals(value) || Boolean.TRUE.equals(value);
        }
        return value;
    }

    public FormInput setValue(Object value) {
        this.value = value;
        return this;
    }
}
