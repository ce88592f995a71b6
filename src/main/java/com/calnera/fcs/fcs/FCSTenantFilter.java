package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsResources;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.IOException;

@WebFilter("/servlet/fcs/*")
public class FCSTenantFilter implements Filter {

	private class FilterRequestWrapper extends HttpServletRequestWrapper {
		
		public FilterRequestWrapper(HttpServletRequest request) {
			super(request);
		}
		
		@Override
		public String getHeader(String name) {
			// The match is case-sensitive, so other spellings of the header name fall through to
			// the real header. For the exact name the parameter is returned even when it is
			// absent, which hides any real header.
			if (name.equals("x-forwarded-tenant-id")) {
				return getParameter("tenant");
			}
			return super.getHeader(name);
		}
	}

	public FCSTenantFilter() {
	}

	public void init(FilterConfig conf) throws ServletException {
	}

	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain propagation) throws IOException, ServletException {
		if (!(servletRequest instanceof HttpServletRequest)) {
			propagation.doFilter(servletRequest, servletResponse);
			return;
		}
		HttpServletRequest httpRequest = (HttpServletRequest)servletRequest;
		String tenant = httpRequest.getParameter("tenant");
		if (!FcsResources.isNull(tenant)) {
			httpRequest.setAttribute("tenant", tenant);
		}
		propagation.doFilter(new FilterRequestWrapper(httpRequest), servletResponse);
	}

	public void destroy() {
	}
}
