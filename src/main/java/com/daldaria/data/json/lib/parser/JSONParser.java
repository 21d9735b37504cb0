/*
 * Parses JSON text with json-simple so that every object and array, at any depth, is built as this
 * library's JSONObject or JSONArray; callers can then cast nested values to those classes.
 */
package com.daldaria.data.json.lib.parser;

import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.ParseException;

/** json-simple's parser, handing back this library's JSONObject and JSONArray at every depth. */
public class JSONParser extends org.json.simple.parser.JSONParser
{
	private static final ContainerFactory CONTAINERS = new ContainerFactory() {
		public Map createObjectContainer() { return new JSONObject(); }
		// The name matches json-simple's ContainerFactory method, which is spelled this way.
		public List creatArrayContainer() { return new JSONArray(); }
	};

	@Override
	public Object parse(String s) throws ParseException
	{
		return super.parse(s, CONTAINERS);
	}

	@Override
	public Object parse(Reader in) throws IOException, ParseException
	{
		return super.parse(in, CONTAINERS);
	}
}
