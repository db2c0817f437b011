/*
 * Holds a form's named inputs in insertion order and checks submitted values against them.
 * validate walks the inputs, asks each input's data type to judge the submitted value, records a
 * status under the input's name in one shared result, and then stores the raw value in the input.
 * addValues and addBeanValues only fill values and leave the result untouched. isError reports
 * trouble when the explicit flag is set or the shared result is not ok.
 */
package com.ralvivik.util.web;

import com.ralvivik.util.lang.TypedMap;
import com.ralvivik.util.lang.Utils;
import com.ralvivik.util.validation.IDataType;
import com.ralvivik.util.validation.IValidationResult;
import com.ralvivik.util.validation.ValidationErrorCode;
import com.ralvivik.util.validation.ValidationResult;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public final class Form {
    
    private final Map<String, FormInput> inputs = new LinkedHashMap<String, FormInput>();
    private final IValidationResult result = new ValidationResult();
    /**
     * Only submitName and method have defaults; action and message start null.
     */
    private String id, name, submitName = "Submit", action, method = "post", message;
    private boolean error;
    
    public Form (String id) {
        this.id = id;
        this.name = id;
    }
    
    /**
     * getInput returns null for an unknown name, so this throws NullPointerException rather than
     * returning null.
     */
    public Object getValue(String inputName) {
        return getInput(inputName).getValue();
    }

    /**
     * Builds a fresh map on each call, so checkbox inputs appear here as Boolean values.
     */
    public TypedMap<String, Object> getValues() {
        final TypedMap<String, Object> ret = new TypedMap<String, Object>(new LinkedHashMap<String, Object>());
        for (FormInput inp : inputs.values()) ret.put(inp.getName(), inp.getValue());
        return ret;
    }

    /**
     * An input with the same name replaces the earlier one but keeps its place in the order. It is
     * keyed by its name at this moment, so a later setName does not re-key it.
     */
    public Form add(FormInput input) {
        inputs.put(input.getName(), input);
        return this;
    }

    /**
     * A live view of the form's inputs, not a copy.
     */
    public Collection<FormInput> getInputs() {
        return this.inputs.values();
    }

    public Map<String, FormInput> getInputsByType(final String type) {
        final Map<String, FormInput> ret = new LinkedHashMap<String, FormInput>();
        for (FormInput inp : inputs.values()) if (type.equals(inp.getType())) ret.put(inp.getName(), inp);
        return ret;
    }

    public FormInput getInput(final String name) {
        return inputs.get(name);
    }

    /**
     * Returns the internal map itself, so changes to it change the form.
     */
    public Map<String, FormInput> getInputMap() {
        return inputs;
    }

    public Map<String, String> getHumanNames() {
        final Map<String, String> ret = new LinkedHashMap<String, String>();
        for (FormInput inp : inputs.values()) {
            ret.put(inp.getName(), inp.getHumanName());
        }
        return ret;
    }

    public Collection<String> getInputNames() {
        return new LinkedHashSet<String>(inputs.keySet());
    }

    public IValidationResult getResult() {
        return result;
    }

    /**
     * The value is stored even when it fails validation. A name absent from the map validates and
     * stores null. The same result object is reused across calls and is never reset in this class.
     */
    public boolean validate(Map<String, ?> map) {
        for (FormInput inp : getInputs()) {
            String name = inp.getName();
            validateInput(inp, map.get(name));
            inp.setValue(map.get(name));
        }
        return result.isOk();
    }

    /**
     * An input without a data type always counts as OK. Other values are checked as strings, so an
     * Integer 42 is validated as "42" while null stays null.
     */
    protected boolean validateInput(FormInput inp, Object value) {
        ValidationErrorCode code = ValidationErrorCode.OK;
        IDataType dt = inp.getDataType();
        if (dt != null) {
            String val = (value == null) ? null : value.toString();
            code = dt.validate(val, inp.isMandatory());
        }
        result.setStatus(inp.getName(), code);
        return !code.isError();
    }

    /**
     * Keys without a matching input are skipped. No validation happens here.
     */
    public void addValues(Map<String, ?> map) {
        for (Map.Entry<String, ?> e : map.entrySet()){
            FormInput inp = getInput(e.getKey());
            if (null != inp) {
                inp.setValue(e.getValue());
            }
        }
    }

    /**
     * The form's input names are passed along with the bean, so the map can be limited to fields
     * the form knows.
     */
    public void addBeanValues(Object bean){
        this.addValues(Utils.beanToMap(bean, this.getInputNames()));
    }

    public String getAction() {
        return action;
    }

    public Form setAction(String action) {
        this.action = action;
        return this;
    }

    public String getMethod() {
        return method;
    }

    public Form setMethod(String method) {
        this.method = method;
        return this;
    }

    public String getName() {
        return name;
    }

    public Form setName(String name) {
        this.name = name;
        return this;
    }

    public String getSubmitName() {
        return submitName;
    }

    public void setSubmitName(String submitName) {
        this.submitName = submitName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    public String getMessage(){
      return message;
    }
    
    public Form setMessage(String message){
      this.message = message;
      return this;
    }
    
    public boolean isError(){
        return error || !this.result.isOk();
    }

    public Form setError(boolean error) {
      this.error = error;
      return this;
    }
}
