/*
 * Checks that a Form validates each input against that input's own data type. It also checks that
 * the form keeps submitted values even when they fail, and reports values, labels and options in
 * the order the inputs were added. newForm builds a fresh four-input form for each test, and
 * values turns key/value pairs into the maps that validate and addValues read.
 */
package com.ralvivik.util.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.ralvivik.util.lang.TypedAccess;
import com.ralvivik.util.validation.IDataType;
import com.ralvivik.util.validation.ValidationErrorCode;

public class FormTest {

    /**
     * A caller's data type: small integers from 1 to 3.
     */
    static final IDataType SMALL_INT = new IDataType() {
        // Null or empty is MISSING only when mandatory; anything else passes only if it is among
        // the allowed values, so "9" gives BAD_VALUE.
        public ValidationErrorCode validate(String value, boolean mandatory) {
            if (value == null || value.isEmpty()) return mandatory ? ValidationErrorCode.MISSING : ValidationErrorCode.OK;
            return getAllowedValues().contains(value) ? ValidationErrorCode.OK : ValidationErrorCode.BAD_VALUE;
        }

        public Collection<String> getAllowedValues() {
            return Arrays.asList("1", "2", "3");
        }
    };

    public static class Order {
        public Integer getSize() {
            return 3;
        }
    }

    /**
     * The size and note inputs are mandatory, and only size carries a data type. Color gets
     * explicit select values.
     */
    private static Form newForm() {
        FormInput color = new FormInput("select", "color", "Color", false);
        color.setSelectValues(Arrays.asList("red", "blue"));
        return new Form("order")
                .add(new FormInput("text", "size", "Size", true).setDataType(SMALL_INT))
                .add(new FormInput("checkbox", "gift", "Gift", false))
                .add(color)
                .add(new FormInput("text", "note", "Note", true));
    }

    private static Map<String, Object> values(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        // Arguments must alternate key, value; a trailing key with no value indexes past the end
        // of kv.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void validatesEachInputWithItsDataType() {
        Form f = newForm();
        // Validation fails on size yet keeps the raw "9", while a checkbox sent as "on" reads back
        // as TRUE.
        assertFalse(f.validate(values("size", "9", "gift", "on")));
        assertTrue(f.isError());
        assertEquals("9", f.getValue("size"));
        assertEquals(Boolean.TRUE, f.getValue("gift"));

        // A new status replaces the earlier one; the mandatory note has no data type.
        assertTrue(f.validate(values("size", 2, "color", "red", "unknown", "x")));
        assertFalse(f.isError());
        // The gift input was absent from this map, so it is expected to read as FALSE.
        assertEquals(Boolean.FALSE, f.getValue("gift"));
        // Keys keep the order of add calls, and the unknown key is not included.
        assertEquals(Arrays.asList("size", "gift", "color", "note"), Arrays.asList(f.getValues().keySet().toArray()));
        assertEquals(Integer.valueOf(2), TypedAccess.getMandatoryInteger(f.getValues(), "size"));

        // An empty map fails because size is mandatory.
        assertFalse(f.validate(values()));
        assertTrue(newForm().setError(true).isError());
    }

    @Test
    public void valuesNamesAndOptions() {
        Form f = newForm();
        f.addValues(values("size", "1", "unknown", "x"));
        assertEquals("1", f.getValue("size"));
        f.addBeanValues(new Order());
        // The bean's getSize result replaces the earlier string with the Integer 3.
        assertEquals(3, f.getValue("size"));
        assertEquals(Arrays.asList("Size", "Gift", "Color", "Note"), Arrays.asList(f.getHumanNames().values().toArray()));
        assertEquals(Arrays.asList("size", "note"), Arrays.asList(f.getInputsByType("text").keySet().toArray()));

        assertEquals(Arrays.asList("red", "blue"), f.getInput("color").getOptionValues());
        // Size has no select values, so its options are expected to be the data type's allowed
        // values.
        assertEquals(SMALL_INT.getAllowedValues(), f.getInput("size").getOptionValues());
        assertTrue(f.getInput("gift").getOptionValues().isEmpty());
        f.getInput("gift").setValue(Boolean.TRUE);
        assertEquals(Boolean.TRUE, f.getValue("gift"));
        try {
            // The size input carries a data type, and setting select values on it is expected to
            // throw.
            f.getInput("size").setSelectValues(Arrays.asList("x"));
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
