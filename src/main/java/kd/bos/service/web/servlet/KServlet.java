package kd.bos.service.web.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A servlet that KDCommonFilter sends the requests whose URI it matches to.
 */
public interface KServlet {
	void service(ServletRequest request, ServletResponse response) throws IOException, ServletException;
}
