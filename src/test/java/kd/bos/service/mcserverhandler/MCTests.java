/*
 * Captures what handleMCLogin prints so tests can assert on its check results.
 */
package kd.bos.service.mcserverhandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

class MCTests {
	/**
	 * Runs MCServerHandler.handleMCLogin() and returns what it printed.
	 */
	static String handleMCLogin() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			MCServerHandler.handleMCLogin();
		} finally {
			// Done in finally, so a throwing login does not leave System.out redirected.
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}
}
