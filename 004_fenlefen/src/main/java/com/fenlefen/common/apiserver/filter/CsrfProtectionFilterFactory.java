/*
 * Jersey filter factory that rejects requests whose Referer header names a different origin from
 * the request URI. create gives each resource method a ResourceFilter whose request filter is this
 * same object, unless the method carries CsrfUnprotected. Two optional regular expressions are
 * read once from servlet init parameters at construction and exempt requests whose Referer or path
 * matches. A failed check throws WebApplicationException with status 400.
 */
package com.fenlefen.common.apiserver.filter;

import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.fenlefen.trace.Trace;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

public class CsrfProtectionFilterFactory implements ResourceFilterFactory, ContainerRequestFilter {
  private static final String REFERER_HEADER = "Referer";
  /**
   * Prefixes the property with the simple class name, giving
   * "CsrfProtectionFilterFactory.refererWhitelist".
   */
  private static String qualifyInitParam(final String propName) {
    return CsrfProtectionFilterFactory.class.getSimpleName() + "." + propName; 
  }
  
  private static final String REFERER_WHITELIST_INITPARAM = qualifyInitParam("refererWhitelist");
  private static final String PATH_WHITELIST_INITPARAM = qualifyInitParam("pathWhiteList");
  
  private final Pattern refererWhitelist;
  private final Pattern pathWhitelist;
  
  /**
   * Returns null when the init parameter is absent, and the whitelist checks read null as "nothing
   * whitelisted". A malformed expression makes Pattern.compile throw PatternSyntaxException, which
   * fails construction.
   */
  private Pattern compileInitPattern(final ServletConfig servletCfg, final String propName) {
    final String paramVal = servletCfg.getInitParameter(propName);
    final Pattern result;
    if(null != paramVal) {
      Trace.info("Initializing CSRF Protection Filter with " + propName + "=" + paramVal);
      result = Pattern.compile(paramVal);
    } else {
      result = null;
    }
    return result;
  }

  public CsrfProtectionFilterFactory(@Context ServletConfig servletCfg) {
    this.refererWhitelist = compileInitPattern(servletCfg, REFERER_WHITELIST_INITPARAM);
    this.pathWhitelist = compileInitPattern(servletCfg, PATH_WHITELIST_INITPARAM);
  }

  private boolean isCsrfProtectionCheckOk(final URI requestUri, final String referer) {
    boolean result = false;
    if(!isRefererWhiteListed(referer) && !isPathWhiteListed(requestUri.getPath())) {
      try {
        final URI refererUri = new URI(referer);
        result = 
            ((requestUri.getScheme().equals(refererUri.getScheme())) &&
             (requestUri.getHost().equals(refererUri.getHost())) &&
             (requestUri.getPort() == refererUri.getPort()));
      } catch(URISyntaxException ex) {
        Trace.error("Referer is not a URI", ex);
        result = false;
      }
    } else {
      result = true;
    }
    return result;
  }

  private boolean isRefererWhiteListed(final String referer) {
    // find matches anywhere in the Referer, not only the whole value.
    return null != refererWhitelist && refererWhitelist.matcher(referer).find();
  }

  private boolean isPathWhiteListed(final String path) {
    return null != pathWhitelist && pathWhitelist.matcher(path).find();
  }
  
  /* (non-Javadoc)
   * @see com.sun.jersey.spi.container.ContainerRequestFilter#filter(com.sun.jersey.spi.container.ContainerRequest)
   */
  public ContainerRequest filter(ContainerRequest request) {
    // Requests without a Referer header pass unchecked. Only a header that is present is verified,
    // and one whose value is null fails.
    if(request.getRequestHeaders().containsKey(REFERER_HEADER)) {      
      final String referer = request.getHeaderValue(REFERER_HEADER);
      if(null == referer || !isCsrfProtectionCheckOk(request.getRequestUri(), referer)) {
        Trace.error("CSRF-protection check for referer " + referer + " failed");
        throw new WebApplicationException(Response.Status.BAD_REQUEST);
      }
    }
    return request;
  }

  /* (non-Javadoc)
   * @see com.sun.jersey.spi.container.ResourceFilterFactory#create(com.sun.jersey.api.model.AbstractMethod)
   */
  public List<ResourceFilter> create(final AbstractMethod am) {
    return Arrays.asList((ResourceFilter)new ResourceFilter(){
      public ContainerRequestFilter getRequestFilter() {
        // Returning null leaves the method with no request filter, which is how methods marked
        // CsrfUnprotected skip the check.
        return (null == am.getAnnotation(CsrfUnprotected.class)) ?
            CsrfProtectionFilterFactory.this : null;
      }

      public ContainerResponseFilter getResponseFilter() {
        return null;
      }
    });
  }
}
