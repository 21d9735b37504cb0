package com.daldaria.api.main;

public interface JSONNameMappingInterface
{
	/** the JSON name of that attribute of that class, or null where this module has no mapping for it */
	String reqJsonName(String className, String attrName);
}
