package com.citrix.cpbm.platform.admin.service.utils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A service descriptor, the XML file a connector bundle describes its service with:
 *
 * <pre>
 * &lt;service name=".." type="CLOUD|OSS" category=".." adapterRef="factory bean name" version="1.0"&gt;
 *   &lt;configuration&gt;&lt;property name=".." unique="true" required="true"/&gt;..&lt;/configuration&gt;
 *   &lt;accountControls&gt;&lt;property name=".." unique="false" required="false"/&gt;..&lt;/accountControls&gt;
 *   &lt;settings&gt;&lt;setting name=".." value=".."/&gt;..&lt;/settings&gt;
 *   &lt;units&gt;&lt;unit name="Bytes"&gt;&lt;scale&gt;KB&lt;/scale&gt;..&lt;/unit&gt;..&lt;/units&gt;
 *   &lt;usageTypes&gt;&lt;usageType name=".." unit="Bytes"/&gt;..&lt;/usageTypes&gt;
 * &lt;/service&gt;
 * </pre>
 *
 * The configuration properties are set per service instance, the account controls per account type
 * on an instance, the settings hold for the service as a whole.
 */
@XmlRootElement(name = "service")
@XmlAccessorType(XmlAccessType.FIELD)
public class BootstrapServiceXmlBean {

    /**
     * Fields are bound directly (FIELD access), so the class needs no setters. An attribute
     * missing from the XML leaves its field null.
     */
    @XmlAttribute
    private String name;

    @XmlAttribute
    private String type;

    @XmlAttribute
    private String category;

    @XmlAttribute
    private String adapterRef;

    @XmlAttribute
    private String version;

    /**
     * The list starts empty, so a descriptor without a configuration element yields an empty list
     * rather than null.
     */
    @XmlElementWrapper(name = "configuration")
    @XmlElement(name = "property")
    private List<Property> configuration = new ArrayList<Property>();

    /**
     * This element name is the same as configuration's. Only the wrapper element keeps the two
     * lists apart, so removing either wrapper would mix account controls with configuration
     * properties.
     */
    @XmlElementWrapper(name = "accountControls")
    @XmlElement(name = "property")
    private List<Property> accountControls = new ArrayList<Property>();

    @XmlElementWrapper(name = "settings")
    @XmlElement(name = "setting")
    private List<Setting> settings = new ArrayList<Setting>();

    @XmlElementWrapper(name = "units")
    @XmlElement(name = "unit")
    private List<Unit> units = new ArrayList<Unit>();

    @XmlElementWrapper(name = "usageTypes")
    @XmlElement(name = "usageType")
    private List<UsageType> usageTypes = new ArrayList<UsageType>();

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public String getAdapterRef() {
        return adapterRef;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The getters return the live lists, so changes made by a caller alter this descriptor.
     */
    public List<Property> getConfiguration() {
        return configuration;
    }

    public List<Property> getAccountControls() {
        return accountControls;
    }

    public List<Setting> getSettings() {
        return settings;
    }

    public List<Unit> getUnits() {
        return units;
    }

    public List<UsageType> getUsageTypes() {
        return usageTypes;
    }

    /** A configuration property or account control. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Property {

        @XmlAttribute
        private String name;

        /**
         * These are primitive booleans, so an absent unique or required attribute reads as false.
         */
        @XmlAttribute
        private boolean unique;

        @XmlAttribute
        private boolean required;

        public String getName() {
            return name;
        }

        public boolean isUnique() {
            return unique;
        }

        public boolean isRequired() {
            return required;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Setting {

        @XmlAttribute
        private String name;

        @XmlAttribute
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /** A unit of measure with the scales it is shown in. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Unit {

        @XmlAttribute
        private String name;

        /**
         * Scale elements sit directly under their unit with no wrapper, and are kept in document
         * order.
         */
        @XmlElement(name = "scale")
        private List<String> scales = new ArrayList<String>();

        public String getName() {
            return name;
        }

        public List<String> getScales() {
            return scales;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class UsageType {

        @XmlAttribute
        private String name;

        /** The name of the unit of measure, one of the descriptor's units. */
        @XmlAttribute
        private String unit;

        public String getName() {
            return name;
        }

        public String getUnit() {
            return unit;
        }
    }
}
