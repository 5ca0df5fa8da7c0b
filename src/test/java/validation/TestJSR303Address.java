package validation;

import org.hibernate.validator.constraints.NotBlank;

/**
 * An address line of a TestJSR303Model.
 */
public class TestJSR303Address {

    /**
     * Validation rejects a null, empty or whitespace-only line.
     */
    @NotBlank
    private final String line;

    public TestJSR303Address(String line) {
        this.line = line;
    }
}
