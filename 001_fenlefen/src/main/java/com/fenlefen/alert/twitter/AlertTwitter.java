/*
 * Describes the Twitter alert type by returning, through reflection, its processor class, its UI
 * entity class and its resource ID string.
 */
package com.fenlefen.alert.twitter;

import com.fenlefen.alert.AlertBase;
import com.fenlefen.alert.AlertUIEntity;

public class AlertTwitter extends AlertBase{
    public Class<?> getProcessor() throws ClassNotFoundException {
        return Class.forName("com.fenlefen.alert.twitter.AlertTwitterProcessor");
    }

    public String getResourceID() {
        return "ALERT_TWITTER_RESOURCE_ID";
    }

    public Class<? extends AlertUIEntity> getUI() throws ClassNotFoundException {
        return Class.forName("com.fenlefen.client.manager.filter.alert.TwitterAlertUIEntity").asSubclass(AlertUIEntity.class);
    }
}
