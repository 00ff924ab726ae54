/*
 * Stand-in for the BES application server's class of this name: BES is not served by any
 * registry, so this hands on to Tomcat embed, which does the same work.
 */
package com.bes.enterprise.web.util.descriptor.web;

public class FilterMap extends org.apache.tomcat.util.descriptor.web.FilterMap {
	private static final long serialVersionUID = 1L;
}
