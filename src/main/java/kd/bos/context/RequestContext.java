package kd.bos.context;

/**
 * The context of the request that the current thread serves.
 */
public class RequestContext {
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	public static void set(RequestContext context) {
		CURRENT.set(context);
	}
}
