package com.citrix.cpbm.platform.admin.service.utils;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root of a service descriptor, the XML file a connector bundle describes its service with;
 * its content comes with service registration.
 */
@XmlRootElement
public class BootstrapServiceXmlBean {
}
