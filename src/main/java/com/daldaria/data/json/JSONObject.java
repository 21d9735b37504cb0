package com.daldaria.data.json;

/** The library's JSON object: json-simple's, so that a parsed object and a built one are of one class. */
public class JSONObject extends org.json.simple.JSONObject
{
	private static final long serialVersionUID = 1L;
}
