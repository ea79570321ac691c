/*
 * Alert text for a deleted application.
 */
package com.fenlefen.apiportal.config.alerts;

import com.sun.jersey.spi.container.ContainerResponse;

/** Alerts on the deletion of an application. */
public class ApplicationDeleteAlert extends ApplicationAlert {
  protected String message(ContainerResponse response, String applicationId) {
    // Only a 204 answer alerts, and the id is taken from the request path.
    return response.getStatus() == 204 ? category.getEntityName() + " " + applicationId + " deleted" : null;
  }
}
