/*
 * Stand-in for the BES application server's class of this name: BES is not served by any
 * registry, so this hands on to Tomcat embed, which does the same work.
 */
package com.bes.enterprise.webtier;

import org.apache.catalina.core.StandardWrapper;

public class Wrapper extends StandardWrapper {
}
