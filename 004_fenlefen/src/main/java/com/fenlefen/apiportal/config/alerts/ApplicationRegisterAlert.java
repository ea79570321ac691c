/*
 * Alert text for a newly created application, naming its creator.
 */
package com.fenlefen.apiportal.config.alerts;

import com.sun.jersey.spi.container.ContainerResponse;
import com.fenlefen.common.apiserver.model.Application;

/** Alerts on the registration (creation) of an application. */
public class ApplicationRegisterAlert extends ApplicationAlert {
  protected String message(ContainerResponse response, String applicationId) {
    // Any 201 answer with an Application entity alerts, enabled or not, unlike
    // ApplicationApproveAlert.
    if (response.getStatus() != 201 || !(response.getEntity() instanceof Application)) {
      return null;
    }
    final Application app = (Application) response.getEntity();
    return category.getEntityName() + " '" + app.name + "' (" + app.id + ") registered by " + app.createdBy;
  }
}
