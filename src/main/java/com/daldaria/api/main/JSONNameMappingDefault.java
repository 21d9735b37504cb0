package com.daldaria.api.main;

import com.daldaria.common.tool.ToolJSON;

public class JSONNameMappingDefault
{
	/** the first answer of the modules added to ToolJSON, else the attribute's own name */
	public static String reqJsonName(String className, String attrName)
	{
		for (JSONNameMappingInterface module : ToolJSON.reqJsonNameMappingModules()) {
			String name = module.reqJsonName(className, attrName);
			if (name != null) return name;
		}
		return attrName;
	}
}
