package kd.bos.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;

public class JSONUtils {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Parses the JSON text into a collection of the given type holding elements of the given
	 * type; throws when the text is not one.
	 */
	@SuppressWarnings("rawtypes")
	public static <T> T cast(String json, Class<? extends Collection> collectionClass, Class<?> elementClass) throws IOException {
		return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(collectionClass, elementClass));
	}
}
