/*
 * Keeps one service map per type and fills it by scanning a folder of compiled classes. Each class
 * file under apiPath/packPath is loaded. Each concrete IService with a public no-argument
 * constructor is created once and registered under its simple name. Names are lower-cased when
 * added and when looked up, so lookups ignore case.
 */
package com.daldaria.web.service.loader;

import com.daldaria.api.interf.IService;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The registry of services, one per type (API.SV_TYPE_PUBLIC, API.SV_TYPE_PRIVATE), by lower-cased name. */
public class ServiceLoader
{
	private static final Map<Integer, Map<String, IService>> services = new ConcurrentHashMap<>();

	public static void doAddService(int svType, String svClass, IService service)
	{
		// A later service whose name lower-cases to the same key replaces the earlier one, even
		// from another subfolder.
		services.computeIfAbsent(svType, t -> new ConcurrentHashMap<>()).put(svClass.toLowerCase(), service);
	}

	public static IService reqService(int svType, String svClassName)
	{
		Map<String, IService> m = services.get(svType);
		// An unknown type or name gives null; a null name throws NullPointerException.
		return m == null ? null : m.get(svClassName.toLowerCase());
	}

	/** creates and registers each concrete IService with a no-argument constructor found in apiPath/packPath */
	public static void doLoadServiceClassFrom(int type, String apiPath, String packPath, boolean getSubFolder) throws Exception
	{
		// Slashes, backslashes and dots are all accepted, e.g. example/sv/pub becomes the package
		// example.sv.pub and the folder apiPath/example/sv/pub.
		String pack = packPath.replace('/', '.').replace('\\', '.');
		File dir = new File(apiPath, pack.replace('.', File.separatorChar));
		File[] files = dir.listFiles();
		// listFiles returns null when the folder is missing or cannot be read.
		if (files == null) throw new Exception("Cannot read the service folder " + dir);
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		for (File f : files) {
			String name = f.getName();
			if (f.isDirectory()) {
				if (getSubFolder) doLoadServiceClassFrom(type, apiPath, pack + "." + name, true);
				continue;
			}
			if (!name.endsWith(".class")) continue;
			// Drops the six characters of .class; passing true runs the class's static
			// initialisers now.
			Class<?> clz = Class.forName(pack + "." + name.substring(0, name.length() - 6), true, loader);
			if (!IService.class.isAssignableFrom(clz) || clz.isInterface() || Modifier.isAbstract(clz.getModifiers())) continue;
			try {
				// getConstructor finds only a public no-argument constructor, so a class without
				// one is skipped; other creation errors pass to the caller.
				doAddService(type, clz.getSimpleName(), (IService) clz.getConstructor().newInstance());
			} catch (NoSuchMethodException e) { }
		}
	}
}
