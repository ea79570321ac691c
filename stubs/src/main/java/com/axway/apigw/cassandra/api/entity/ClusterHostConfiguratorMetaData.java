/*
 * Stand-in for ClusterHostConfiguratorMetaData of Axway's API Gateway Cassandra
 * library (not available): the settings of a connection to a Cassandra cluster,
 * as com.fenlefen.kps.storeImpl.cassandra.CassandraConfigBuilder makes them.
 */
package com.axway.apigw.cassandra.api.entity;

import com.axway.apigw.cassandra.api.constants.ConnectionParametersEnum;
import com.axway.apigw.cassandra.api.constants.CredentialsEnum;
import com.axway.apigw.cassandra.api.constants.KeySpaceDetailsEnum;
import com.axway.apigw.cassandra.api.constants.SslParametersEnum;

import java.util.EnumMap;

public class ClusterHostConfiguratorMetaData {
    private EnumMap<ConnectionParametersEnum, Object> configParameters = new EnumMap<>(ConnectionParametersEnum.class);
    private EnumMap<CredentialsEnum, String> credentials = new EnumMap<>(CredentialsEnum.class);
    private EnumMap<KeySpaceDetailsEnum, String> keySpaceDetails = new EnumMap<>(KeySpaceDetailsEnum.class);
    private EnumMap<SslParametersEnum, Object> sslConfiguration = new EnumMap<>(SslParametersEnum.class);

    public EnumMap<ConnectionParametersEnum, Object> getConfigParameters() {
        return configParameters;
    }

    public void setConfigParameters(EnumMap<ConnectionParametersEnum, Object> configParameters) {
        this.configParameters = configParameters;
    }

    public void setCredentials(EnumMap<CredentialsEnum, String> credentials) {
        this.credentials = credentials;
    }

    public void setKeySpaceDetails(EnumMap<KeySpaceDetailsEnum, String> keySpaceDetails) {
        this.keySpaceDetails = keySpaceDetails;
    }

    public void setSslConfiguration(EnumMap<SslParametersEnum, Object> sslConfiguration) {
        this.sslConfiguration = sslConfiguration;
    }
}
