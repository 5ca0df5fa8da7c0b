package com.citrix.cpbm.platform.bootstrap.service;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator of the portal's bundle in the OSGi framework. It keeps the bundle context, through
 * which connector management finds the connector factories that the connector bundles register.
 */
public class BootstrapActivator implements BundleActivator {

    /**
     * The field is static so code outside the framework's callbacks can reach it. It is volatile
     * because start, stop and readers may run on different threads.
     */
    private static volatile BundleContext bundleContext;

    @Override
    public void start(BundleContext context) {
        bundleContext = context;
    }

    @Override
    public void stop(BundleContext context) {
        // Clearing the field on stop keeps a stopped bundle's context from being handed out.
        bundleContext = null;
    }

    /** The context of the started bundle; null outside an OSGi framework. */
    public static BundleContext getBundleContext() {
        return bundleContext;
    }
}
