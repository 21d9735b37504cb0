package com.daldaria.data.json;

/** The library's JSON array: json-simple's, so that a parsed array and a built one are of one class. */
public class JSONArray extends org.json.simple.JSONArray
{
	private static final long serialVersionUID = 1L;
}
