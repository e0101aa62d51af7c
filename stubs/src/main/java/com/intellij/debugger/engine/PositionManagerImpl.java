// Stand-in for the host IDE's JVM position manager; holds only what this project calls.
package com.intellij.debugger.engine;

import com.intellij.debugger.PositionManager;
import com.intellij.debugger.SourcePosition;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.PsiJavaFileImpl;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/** Maps a location to the line of its source file, found under the project's base path and parsed when first read. */
public class PositionManagerImpl implements PositionManager {
  private final Project myProject;
  private final Map<String, Optional<Path>> myPaths = new ConcurrentHashMap<>();
  private final Map<Path, PsiFile> myFiles = new ConcurrentHashMap<>();

  public PositionManagerImpl(DebugProcessImpl process) {
    myProject = process.getProject();
  }

  @Override
  public SourcePosition getSourcePosition(Location location) {
    if (location == null || location.lineNumber() < 1) return null;
    Path path;
    try {
      path = myPaths.computeIfAbsent(location.sourcePath(), this::findPath).orElse(null);
    }
    catch (AbsentInformationException e) {
      return null;
    }
    if (path == null) return null;
    return SourcePosition.createFromLine(() -> myFiles.computeIfAbsent(path, this::parse), location.lineNumber() - 1);
  }

  @Override
  public List<Location> locationsOfLine(ReferenceType type, SourcePosition position) {
    try {
      return type.locationsOfLine(position.getLine() + 1);
    }
    catch (AbsentInformationException e) {
      return List.of();
    }
  }

  private Optional<Path> findPath(String sourcePath) {
    if (myProject.getBasePath() == null) return Optional.empty();
    // Finds the source by walking the files under the project's base path and taking the first
    // whose path ends with the location's source path. The IDE's class looks sources up through
    // the project's PSI instead.
    try (Stream<Path> files = Files.walk(Paths.get(myProject.getBasePath()))) {
      return files.filter(p -> p.endsWith(sourcePath)).findFirst();
    }
    catch (IOException e) {
      return Optional.empty();
    }
  }

  private PsiFile parse(Path path) {
    try {
      return new PsiJavaFileImpl(myProject, new VirtualFile(path.toString(), true), new DocumentImpl(Files.readString(path)));
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
