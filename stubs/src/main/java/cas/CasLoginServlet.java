package cas;

import jakarta.json.Json;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the CAS sign-in service's login, which cannot be had here. A GET hands out a new
 * login ticket as the JSON field "lt"; a POST of a ticket that was handed out, each one once, with
 * the username and password of a user of the servlet container's own login (conf/realm.properties)
 * signs in and answers 302, else the login page's 200.
 */
public class CasLoginServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final Set<String> tickets = ConcurrentHashMap.newKeySet();

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String lt = "LT-" + UUID.randomUUID();
		tickets.add(lt);
		response.setContentType("application/json");
		response.getWriter().write(Json.createObjectBuilder().add("lt", lt).build().toString());
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			if (!tickets.remove(String.valueOf(request.getParameter("lt"))))
				throw new ServletException("Unknown login ticket");
			request.login(request.getParameter("username"), request.getParameter("password"));
			response.sendRedirect(request.getContextPath() + "/");
		} catch (ServletException e) {
			response.setStatus(HttpServletResponse.SC_OK);
		}
	}
}
