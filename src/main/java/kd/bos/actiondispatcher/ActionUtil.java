/*
 * Encodes JSON text as UTF-8 and writes it as a servlet response body, setting the JSON content
 * type and a length counted in encoded bytes.
 */
package kd.bos.actiondispatcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletResponse;

public class ActionUtil {
	/**
	 * Writes the JSON text as the response body.
	 */
	public static void writeResponseResult(ServletResponse response, String result) throws IOException {
		byte[] body = result.getBytes(StandardCharsets.UTF_8);
		response.setContentType("application/json;charset=UTF-8");
		response.setContentLength(body.length);
		response.getOutputStream().write(body);
	}
}
