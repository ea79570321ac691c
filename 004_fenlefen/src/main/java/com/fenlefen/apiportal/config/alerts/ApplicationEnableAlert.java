package com.fenlefen.apiportal.config.alerts;

import com.sun.jersey.spi.container.ContainerResponse;
import com.fenlefen.common.apiserver.model.Application;

/**
 * Alerts on an update that leaves an application enabled (alert id ending "enable") or
 * disabled (id ending "disable").
 */
public class ApplicationEnableAlert extends ApplicationAlert {
  protected String message(ContainerResponse response, String applicationId) {
    if (response.getStatus() != 200 || !(response.getEntity() instanceof Application)) {
      return null;
    }
    final Application app = (Application) response.getEntity();
    // Any id not ending in disable watches for the enabled state.
    final boolean enable = !id.endsWith("disable");
    // Alerts only when the new state matches, and a null enabled counts as disabled.
    if (enable != Boolean.TRUE.equals(app.enabled)) {
      return null;
    }
    return category.getEntityName() + " '" + app.name + "' (" + app.id + ") " + (enable ? "enabled" : "disabled");
  }
}
