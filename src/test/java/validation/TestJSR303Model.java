/*
 * A bean whose setters fill single-valued fields and whose getter hands out the live address list,
 * so callers add addresses in place. @Valid on that list makes a validator also check each
 * address's own @NotBlank line.
 */
package validation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Past;

import org.hibernate.validator.constraints.CreditCardNumber;
import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.URL;

/**
 * A sample model with JSR-303 constraints that StreamExportServiceTest#testData exports.
 */
public class TestJSR303Model {

    /**
     * No constraint sits on this field or on checkValue, so any value passes.
     */
    private String ipAddress;

    @NotBlank
    private String blank;

    private String checkValue;

    @URL
    private String url;

    @CreditCardNumber
    private String cCardValue;

    /**
     * Must lie before the moment of validation; under JSR-303, null passes.
     */
    @Past
    private Date givenDate;

    @Valid
    private final List<TestJSR303Address> addressList = new ArrayList<TestJSR303Address>();

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setBlank(String blank) {
        this.blank = blank;
    }

    public void setCheckValue(String checkValue) {
        this.checkValue = checkValue;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setcCardValue(String cCardValue) {
        this.cCardValue = cCardValue;
    }

    public void setGivenDate(Date givenDate) {
        this.givenDate = givenDate;
    }

    public List<TestJSR303Address> getAddressList() {
        return addressList;
    }
}
