/*
 * Stand-in for io.axway.commons.sso.agent.configuration.SSOConfiguration of Axway's SSO agent library
 * (not available): a read service-provider configuration file.
 */
package io.axway.commons.sso.agent.configuration;

public class SSOConfiguration {

    private final ServiceProviderConfiguration serviceProviderConfiguration;

    public SSOConfiguration(ServiceProviderConfiguration serviceProviderConfiguration) {
        this.serviceProviderConfiguration = serviceProviderConfiguration;
    }

    public ServiceProviderConfiguration getServiceProviderConfiguration() {
        return serviceProviderConfiguration;
    }
}
