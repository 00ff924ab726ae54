/*
 * Stand-in for the BES application server's class of this name: BES is not served by any
 * registry, so this hands on to Tomcat embed, which does the same work.
 */
package com.bes.enterprise.webtier.core;

import com.bes.enterprise.web.util.scan.StandardJarScanner;
import com.bes.enterprise.webtier.Context;
import com.bes.enterprise.webtier.Wrapper;

import org.apache.catalina.core.StandardContext;

public class DefaultContext extends StandardContext implements Context {
	public DefaultContext() {
		setJarScanner(new StandardJarScanner());
		setWrapperClass(Wrapper.class.getName());
	}
}
