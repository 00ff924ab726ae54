/*
 * Pins down how NacosUtils parses a config URL and edits a list of key=value lines.
 */
package kd.bos.service.mcserverhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

public class NacosUtilsTest {
	@Test
	void getPropertiesSplitsTheConfigUrl() throws Exception {
		// A parameter splits at its first '=' only, so the password keeps its own '=' and reads
		// p=1.
		Properties properties = NacosUtils.getProperties("h:8848/ns1?user=u&password=p=1");
		assertEquals("h:8848 ns1 u p=1", String.join(" ", properties.getProperty("serverAddr"), properties.getProperty("namespace"),
				properties.getProperty("username"), properties.getProperty("password")));
		// A URL that lacks the query, or lacks the namespace path, is refused, and the message
		// quotes the URL.
		assertEquals("Invalid nacos url: h:8848/ns1", assertThrows(Exception.class, () -> NacosUtils.getProperties("h:8848/ns1")).getMessage());
		assertEquals("Invalid nacos url: h:8848?user=u&password=p",
				assertThrows(Exception.class, () -> NacosUtils.getProperties("h:8848?user=u&password=p")).getMessage());
	}

	@Test
	void addKeepsExistingKeysAndAddComplexMergesOneLine() {
		List<String> props = new ArrayList<>(Arrays.asList("complex.dataids=x, y", "a=1", "complex.dataids=,z"));
		// a already exists, so it keeps 1; b is new and is appended.
		NacosUtils.add(props, "a", "2");
		NacosUtils.add(props, "b", "3");
		// Both complex.dataids lines merge into one at the end, with spaces and empty parts
		// dropped. x is already listed, so it is not added again.
		NacosUtils.addComplex(props, "x");
		assertEquals(Arrays.asList("a=1", "b=3", "complex.dataids=x,y,z"), props);
		NacosUtils.addComplex(props, "w");
		assertEquals(Arrays.asList("a=1", "b=3", "complex.dataids=x,y,z,w"), props);
	}
}
