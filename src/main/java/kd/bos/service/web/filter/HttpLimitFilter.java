/*
 * Rejects HTTP requests whose query string or declared body length exceeds the capacity limit of
 * the shared "http_content_size_limit" scene, and only on Jetty; any other web server passes
 * everything through. The static initializer builds a regex whitelist from fixed upload URIs plus
 * a comma-separated configuration value, and re-registers it on configuration change. doFilter
 * strips the context path, skips whitelisted URIs, then asks CapacityLimiter about the query
 * length and the content length in turn. A limiter KDException turns into a logged rejection,
 * written as a JSON "showMessage" action instead of continuing the chain.
 */
package kd.bos.service.web.filter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.capacity.limiter.CapacityLimiter;
import kd.bos.capacity.limiter.CapacityScene;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.resource.Resources;

/**
 * 拒绝Http请求: 请求路径 + 请求参数字符串超过最大限制
 * POST请求体超过最大限制
 * GET请求最大限制体现在 jetty - org.eclipse.jetty.server.Request.maxFormContentSize ，默认 200MB
 */
public class HttpLimitFilter implements Filter {
	private static final Log LOGGER = LogFactory.getLog(HttpLimitFilter.class);
	private static final String WEBSERVER_TYPE_JETTY = "jetty";
	/**
	 * Decided once per instance from the "webserver.type" system property, which counts as Jetty
	 * when unset.
	 */
	private final boolean isJetty = WEBSERVER_TYPE_JETTY
			.equals(System.getProperty("webserver.type", "jetty"));

	/**
	 * Used only in the rejection text; the actual check is done by HTTP_LIMIT_SCENE.
	 */
	private final int maxContentSize = Integer.getInteger("org.eclipse.jetty.server.Request.maxFormContentSize", 200000000);
	
	private static final String HTTPLIMIT_WHITELIST_URI_KEY = "server.jetty.httplimit.whitelist.uri";
	
	private static Set<String> STATIC_WHITELIST_URI 		= new HashSet<>();

	/**
	 * Rebuilt as a whole by addConfigWhitelistURI and read by isWhiteListUri; each entry is a
	 * regex that must match the whole context-relative URI.
	 */
	private static Set<Pattern> ALL_WHITELIST_URI_PATTERN 	= new HashSet<>();

	// servlet容量
	private static final CapacityScene HTTP_LIMIT_SCENE = new CapacityScene("http_content_size_limit",
			"Http request max form content size", 200000000L, true, true, false);

	static{
		// These are compiled as regexes too, so the "." in ".do" matches any character.
		STATIC_WHITELIST_URI.add("/qing/uploadFile.do");
		STATIC_WHITELIST_URI.add("/attachment/upload.do");
		STATIC_WHITELIST_URI.add("/attachment/uploadFile.do");
		STATIC_WHITELIST_URI.add("/image/uploadImage.do");
		STATIC_WHITELIST_URI.add("/api/print/upload.do");

		HTTP_LIMIT_SCENE.setShowUnit("bytes");
		HTTP_LIMIT_SCENE.setMaxLimitPropKey("org.eclipse.jetty.server.Request.maxFormContentSize");
		
		String whileListUri = ConfigurationUtil.getString(HTTPLIMIT_WHITELIST_URI_KEY);
		addConfigWhitelistURI(whileListUri);
		
		// On change the key is re-read, so the new whitelist is rebuilt from the static URIs plus
		// the current value, not added to the previous one.
		ConfigurationUtil.observeChange(HTTPLIMIT_WHITELIST_URI_KEY, new ConfigurationChangeListener() {
			
			@Override
			public void onChange(Object key, Object newValue) {
				String tempWhileListUri = ConfigurationUtil.getString(HTTPLIMIT_WHITELIST_URI_KEY);
				addConfigWhitelistURI(tempWhileListUri);
			}
		});
	}
	
	/**
	 * Builds a fresh pattern set and swaps the reference at the end instead of editing the set
	 * isWhiteListUri iterates. Example: "/a/.*\.do,/b/x.do" yields the five static patterns plus
	 * those two; entries are not trimmed.
	 */
	private static void addConfigWhitelistURI(String whileListUri) {
		// 保留所有的白名单，所以需要 new Set
		Set<String> NEW_ALL_WHITELIST_URI = new HashSet<>(STATIC_WHITELIST_URI.size());
		NEW_ALL_WHITELIST_URI.addAll(STATIC_WHITELIST_URI);
		// A null or empty value leaves only the static URIs.
		if(whileListUri != null && !whileListUri.isEmpty()) {
			String[] whileListUriArray = whileListUri.split(",");
			
			Set<String> configWhiteListUriSet =new HashSet<>(whileListUriArray.length);
			configWhiteListUriSet.addAll(Arrays.asList(whileListUriArray));
			
			NEW_ALL_WHITELIST_URI.addAll(configWhiteListUriSet);
		}
		
		Set<Pattern> NEW_ALL_WHITELIST_URI_PATTERN = new HashSet<>(NEW_ALL_WHITELIST_URI.size());
		for(String tempWhileListUri : NEW_ALL_WHITELIST_URI) {
			NEW_ALL_WHITELIST_URI_PATTERN.add(Pattern.compile(tempWhileListUri));
		}
		
		ALL_WHITELIST_URI_PATTERN = NEW_ALL_WHITELIST_URI_PATTERN;
	}
	
	public HttpLimitFilter() {
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// ignore
	}
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (!isJetty) { // 只有jetty才能解析maxFormContentSize
			chain.doFilter(request, response);
			return;
		}

		// 请求路径限制
		HttpServletRequest httpRequest = ((HttpServletRequest) request);

		String requestURI = getRequestURI(httpRequest);
		
		//添加部分业务请求白名单
        if(isWhiteListUri(requestURI)) {
        	chain.doFilter(request, response);
        	return;
        }
		
		// 请求路径 + 参数 限制
		String queryString = httpRequest.getQueryString();
		// The limiter gets the query string length in characters as the amount; a KDException from
		// it is taken as over the limit.
		if (queryString != null && queryString.length() > 0) {
			try {
				CapacityLimiter.limit(HTTP_LIMIT_SCENE, queryString.length(), "RequestUri : " + requestURI);
			} catch (KDException e) {
				rejectRequest(requestURI, response);
				return;
			}
		}

		// 请求正文大小 限制
		try {
			// getContentLength is -1 when the length is unknown (for example a chunked body), so
			// such bodies skip this check.
			int contentLength = request.getContentLength();
			if (contentLength >= 0) {
				CapacityLimiter.limit(HTTP_LIMIT_SCENE, contentLength, "RequestUri : " + requestURI);
			}
		} catch (KDException e) {
			rejectRequest(requestURI, response);
			return;
		}

		chain.doFilter(request, response);
	}

	/**
	 * Drops anything after '?' and then the context path prefix, e.g. "/ierp/attachment/upload.do"
	 * with context "/ierp" gives "/attachment/upload.do".
	 */
	private String getRequestURI(HttpServletRequest httpRequest) {
		String uri = httpRequest.getRequestURI();
		String contextPath = httpRequest.getContextPath();
		// 保持与dispatchFilter一致
		uri = uri.split("\\?")[0];
		return uri.substring(contextPath.length());
	}
	
	@Override
	public void destroy() {
		// ignore
	}
	
	/**
	 * 检查URI是否是白名单中的URI
	 * @param uri 请求URI
	 */
    public boolean isWhiteListUri(String uri){
        boolean ret = false;

        // Returns on the first full match; an empty pattern set means no URI is whitelisted.
        for(Pattern pattern : ALL_WHITELIST_URI_PATTERN) {
        	Matcher matcher = pattern.matcher(uri);
        	if(matcher.matches()) {
        		return true;
        	}
        }
        
        return ret;
    }

	/**
	 * The message is localized through Resources with the URI and maxContentSize, logged at error
	 * level, then written to the response.
	 */
	private void rejectRequest(String requestURI, ServletResponse response) throws IOException {
		// write error response
		String msg = String.format(Resources.getString( "%1$s请求报文超过最大限制%2$s字节", "HttpLimitFilter_0", "bos-service-core" ), requestURI, maxContentSize);
		LOGGER.error(msg);
		String detail = "400: Unable to parse request content，Request is larger than max length " + maxContentSize + " bytes";
		String message = toJsonString(msg, detail);
		ActionUtil.writeResponseResult(response, message);
	}
	
	/**
	 * Produces a one-element array like [{"a":"showMessage","p":[{"msg":...,"detail":...}]}].
	 */
	private static String toJsonString(String msg, String detail) {
		try {
			Map<String, Object> map = new HashMap<>();
			Map<String, Object> param = new HashMap<>();
			RequestContext.set(null);
			param.put("msg", msg);
			param.put("detail", detail);
			List<Object> params = new ArrayList<>(1);
			params.add(param);
			map.put("a", "showMessage");
			map.put("p", params);
			List<Object> acts = new ArrayList<>(1);
			acts.add(map);
			ObjectMapper om = new ObjectMapper();
			return om.writeValueAsString(acts);
		} catch (Exception ex) {
			// Fallback built by string concatenation; it omits the detail and does not escape
			// quotes in msg.
			return "[{\"p\":[{\"msg\":\"" + msg + "\"}],\"a\":\"showMessage\"}]";
		}
	}
	
}
