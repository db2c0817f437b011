/*
 * Walks the library end to end and prints each result. It loads configuration whose env is stored
 * among its own properties, reads a typed value from a decoded query string, checks a form input
 * against a data type that allows only the strings 1, 2 and 3, and lets bean validation refuse a
 * bean with a null field. Only the bean check catches an exception.
 */
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.validation.constraints.NotNull;

import com.ralvivik.util.beanvalidation.JsrValidationException;
import com.ralvivik.util.beanvalidation.JsrValidator;
import com.ralvivik.util.lang.ConfigProperties;
import com.ralvivik.util.lang.TypedAccess;
import com.ralvivik.util.lang.Utils;
import com.ralvivik.util.validation.IDataType;
import com.ralvivik.util.validation.ValidationErrorCode;
import com.ralvivik.util.web.Form;
import com.ralvivik.util.web.FormInput;

/**
 * A caller of the library: configuration with an env override, typed values from a query string,
 * a form checked with a data type of its own, and a bean checked by bean validation.
 */
public class Example {

	public static class Payment {
		@NotNull
		String payer;
	}

	public static void main(String[] args) {
		ConfigProperties config = new ConfigProperties("app.env", Arrays.asList("dev", "prod"));
		// The stored app.env = dev selects the dev variant, so port resolves to port.dev and
		// yields 9090 instead of 8080, unless an app.env system property names another env.
		config.addProperties(Utils.readPropertiesFromString("app.env = dev\nport = 8080\nport.dev = 9090\n"));
		System.out.println("port in " + config.getEnv() + ": " + config.getMandatoryInteger("port"));

		Map<String, String> query = Utils.parseQueryString("size=2&note=fragile", true, "UTF-8");
		System.out.println("size: " + TypedAccess.getMandatoryInteger(query, "size"));

		IDataType smallInt = new IDataType() {
			public ValidationErrorCode validate(String value, boolean mandatory) {
				// A blank " " is not empty here, so it falls through and fails the allowed-values
				// check as BAD_VALUE.
				if (Utils.empty(value))
					return mandatory ? ValidationErrorCode.MISSING : ValidationErrorCode.OK;
				return getAllowedValues().contains(value) ? ValidationErrorCode.OK : ValidationErrorCode.BAD_VALUE;
			}

			public Collection<String> getAllowedValues() {
				return Arrays.asList("1", "2", "3");
			}
		};
		Form form = new Form("order").add(new FormInput("text", "size", "Size", true).setDataType(smallInt));
		System.out.println("form valid with size=2: " + form.validate(query) + ", values " + form.getValues());
		System.out.println("form valid with size=9: " + form.validate(Collections.singletonMap("size", "9")));

		try {
			JsrValidator.getInstance().validateEx(new Payment());
		} catch (JsrValidationException e) {
			System.out.println("payment refused: " + e.getMessage());
		}
	}
}
