/*
 * Alert text for an application that was created already enabled.
 */
package com.fenlefen.apiportal.config.alerts;

import com.sun.jersey.spi.container.ContainerResponse;
import com.fenlefen.common.apiserver.model.Application;

/** Alerts on an application that is approved (enabled) as it is registered. */
public class ApplicationApproveAlert extends ApplicationAlert {
  protected String message(ContainerResponse response, String applicationId) {
    // Only a 201 answer whose entity is an Application with enabled exactly TRUE alerts; a null or
    // false flag gives no alert.
    if (response.getStatus() != 201 || !(response.getEntity() instanceof Application)
        || !Boolean.TRUE.equals(((Application) response.getEntity()).enabled)) {
      return null;
    }
    final Application app = (Application) response.getEntity();
    return category.getEntityName() + " '" + app.name + "' (" + app.id + ") approved";
  }
}
