package cas;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.security.Principal;

import org.jasig.cas.client.validation.AssertionImpl;

/**
 * Stand-in for the CAS sign-in service and the CAS client's filters, which cannot be had here. The
 * signed-in user is the one that the servlet container's own login (BASIC, conf/realm.properties)
 * accepted; the filter puts that user's assertion into the session, under the attribute where the
 * CAS client's filters keep it.
 */
public class CasSignInFilter implements Filter {
	private static final String ASSERTION = "_const_cas_assertion_";

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		Principal user = ((HttpServletRequest) request).getUserPrincipal();
		if (user != null) {
			((HttpServletRequest) request).getSession(true).setAttribute(ASSERTION, new AssertionImpl(user.getName()));
		}
		chain.doFilter(request, response);
	}
}
