package com.fenlefen.common.apiserver.filter;

import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

/**
 * Applies to each resource method annotated {@link Alerting} the {@link AlertFilter}s its
 * {@link Alert}s name (by filterClassName, else filterClass), each set up with the alert's
 * category and id and with the current request.
 */
public class AlertFilterFactory implements ResourceFilterFactory {

  @Context
  private HttpServletRequest httpServletRequest;

  @Context
  private UriInfo uriInfo;

  public List<ResourceFilter> create(final AbstractMethod am) {
    final Alerting alerting = am.getAnnotation(Alerting.class);
    if (alerting == null) {
      return null;
    }
    final List<ResourceFilter> filters = new ArrayList<ResourceFilter>();
    for (Alert alert : alerting.value()) {
      try {
        final Class<?> c = alert.filterClassName().length() > 0 ? Class.forName(alert.filterClassName()) : alert.filterClass();
        final AlertFilter filter = (AlertFilter) c.getDeclaredConstructor().newInstance();
        filter.setCategory(alert.category());
        filter.setId(alert.id());
        filter.setHttpServletRequestGetter(() -> httpServletRequest);
        filter.setUriInfoGetter(() -> uriInfo);
        filter.init();
        filters.add(filter);
      } catch (ReflectiveOperationException | ClassCastException ex) {
        Trace.error("cannot apply alert " + alert.id() + " to " + am.getMethod(), ex);
      }
    }
    return filters;
  }
}
