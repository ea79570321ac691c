package com.fenlefen.common.apiserver.filter;

import com.sun.jersey.spi.container.ResourceFilter;

import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

/**
 * Interface for all custom alerting point filters.
 */
public interface AlertFilter extends ResourceFilter {
  /**
   * Alerting points are componentized into:  organization, developer, application, quota, etc.
   * @param category the enum to describe the alerting point category.
   */
  void setCategory(AlertCategory category);
  
  /**
   * Assign an id scoped to the category for this Alert
   * @param id a sufficiently identifying id, like the resource, endpoint and verb of the alerting point.
   */
  void setId(String id);
  /**
   * The Callable used to retrieve the {@link HttpServletRequest} this filter intercepted.
   * @param httpServletRequestGetter the Callable used to retrieve the HttpServletRequest of the annotated resource.
   */
  void setHttpServletRequestGetter(Callable<HttpServletRequest> httpServletRequestGetter);
  /**
   * The Callable used to retrieve the {@link UriInfo} this filter intercepted.
   * @param uriInfoGetter the Callable used to retrieve the UriInfo of the annotated resource.
   */
  void setUriInfoGetter(Callable<UriInfo> uriInfoGetter);
  
  /**
   * Init callback.
   */
  void init();
}
