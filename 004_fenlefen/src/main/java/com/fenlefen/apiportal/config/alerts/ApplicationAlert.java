package com.fenlefen.apiportal.config.alerts;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.fenlefen.alert.AlertEntry;
import com.fenlefen.alert.AlertManager;
import com.fenlefen.alert.AlertNotification;
import com.fenlefen.common.apiserver.filter.AlertCategory;
import com.fenlefen.common.apiserver.filter.AlertFilter;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

/**
 * An alert on a change of an application through the REST API: once the resource method has
 * answered, the text {@link #message} gives (if any) goes as an alert of the filter's id to all
 * alert systems of the gateway's AlertManager.
 */
public abstract class ApplicationAlert implements AlertFilter, ContainerResponseFilter {
  protected AlertCategory category;
  protected String id;
  private Callable<HttpServletRequest> httpServletRequestGetter;
  private Callable<UriInfo> uriInfoGetter;

  public void setCategory(AlertCategory category) {
    this.category = category;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setHttpServletRequestGetter(Callable<HttpServletRequest> httpServletRequestGetter) {
    this.httpServletRequestGetter = httpServletRequestGetter;
  }

  public void setUriInfoGetter(Callable<UriInfo> uriInfoGetter) {
    this.uriInfoGetter = uriInfoGetter;
  }

  public void init() {
  }

  /**
   * There is no request filter, because the alert can only be judged once the response is known.
   */
  public ContainerRequestFilter getRequestFilter() {
    return null;
  }

  public ContainerResponseFilter getResponseFilter() {
    return this;
  }

  /**
   * @param response the answer of the resource method
   * @param applicationId the application of the request path, null if none
   * @return the text of the alert, null for no alert
   */
  protected abstract String message(ContainerResponse response, String applicationId);

  public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
    try {
      // Both getters must be set before requests arrive, or every call ends in the catch below and
      // no alert goes out. The id is null when the path has no id parameter.
      final String message = message(response, uriInfoGetter.call().getPathParameters().getFirst("id"));
      final AlertManager manager = AlertManager.getInstance();
      // No message or no AlertManager means no alert, and the store is only searched when an alert
      // will be sent.
      if (message != null && manager != null) {
        final EntityStore es = Service.getInstance().getStore();
        final List<AlertNotification> notifications = new ArrayList<AlertNotification>();
        // Every configured alert system gets a notification, so adding a system needs no change
        // here.
        for (Entity system : new ShorthandKeyFinder(es).getEntities("/[AlertManager]/[AlertSystem]")) {
          notifications.add(AlertManager.createNotificationForAlertSystem(es, system.getPK()));
        }
        manager.process(new AlertEntry(category.getEntityName(), System.currentTimeMillis(), AlertEntry.INFO, id,
            message, httpServletRequestGetter.call().getRemoteAddr(), null, null), notifications);
      }
    } catch (Exception ex) {
      // Any failure is only logged, so an alert never changes or blocks the API's answer.
      Trace.error("cannot raise alert " + id, ex);
    }
    return response;
  }
}
