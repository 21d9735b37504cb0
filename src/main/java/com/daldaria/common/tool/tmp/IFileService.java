/*
 * Declares a file-handling contract: initialise, store an uploaded multipart file, load one by
 * name as a Spring Resource, delete everything, and stream the stored paths.
 */
package com.daldaria.common.tool.tmp;

import java.nio.file.Path;
import java.util.stream.Stream;

import org.springframework.core.io.Resource;
import org.springframework.web.multipart.MultipartFile;

public interface IFileService {
  void init();

  void save(MultipartFile file);

  Resource load(String filename);

  void deleteAll();

  Stream<Path> loadAll();
}
