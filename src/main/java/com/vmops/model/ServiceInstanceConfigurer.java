package com.vmops.model;

/**
 * What sets the value of a service instance configuration: the service itself or an account type
 * (account controls).
 */
public interface ServiceInstanceConfigurer {
}
