package kd.bos.service.web.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A filter that KDCommonFilter runs around the requests whose URI it matches.
 */
public interface KFilter {
	void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException;
}
