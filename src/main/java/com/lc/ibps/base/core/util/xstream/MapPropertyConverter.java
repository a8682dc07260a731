/*
 * Lets XStream store a map as flat child elements named by their keys. Writing and reading are
 * symmetric only for string values: a number 20 is written as the text 20 and read back as the
 * string "20".
 */
package com.lc.ibps.base.core.util.xstream;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.Map;

/**
 * Writes a map as one element per entry, named by the key, with the value as text:
 * &lt;variables&gt;&lt;maxActive&gt;20&lt;/maxActive&gt;&lt;/variables&gt;. Values read back as strings.
 */
public class MapPropertyConverter extends MapConverter {

	public MapPropertyConverter(Mapper mapper) {
		super(mapper);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) source).entrySet()) {
			writer.startNode(String.valueOf(entry.getKey()));
			// A null value is written as empty text, so on reading it comes back as an empty
			// string rather than null.
			writer.setValue(entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
			writer.endNode();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// createCollection makes an instance of the map type XStream expects for the field being
		// read.
		Map<String, Object> map = (Map<String, Object>) createCollection(context.getRequiredType());
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			// A repeated element name keeps only its last value, since each put replaces the
			// earlier one.
			map.put(reader.getNodeName(), reader.getValue());
			reader.moveUp();
		}
		return map;
	}
}
