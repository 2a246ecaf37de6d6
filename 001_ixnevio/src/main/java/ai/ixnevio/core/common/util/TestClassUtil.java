/*
 * Builds file paths and names for generated tests and their YAML inputs, writes text files, and
 * reads YAML into objects. Test file names come either from a project-level pattern in the user
 * settings of the current execution context or from the template's suffix plus ".java". YAML reads
 * return null when the file is absent, so callers of deserializeFromYamlFile must handle null.
 * Missing parent directories are created before writing.
 */
package ai.ixnevio.core.common.util;

import ai.ixnevio.common.exception.IxnevioIOException;
import ai.ixnevio.core.common.yaml.YamlSerializer;
import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.settings.ProjectConfigurationProvider;
import ai.ixnevio.core.settings.UserSettings;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class TestClassUtil {

	private TestClassUtil() {
	}

	public static final String EXTENSION = ".java";

	public static String getPathTestFile(String packageName, String baseTestDir, String className) {
		// baseTestDir must end with a separator, e.g. "src/test/", "com.a", "Foo" gives
		// "src/test/com/a/Foo.java".
		return baseTestDir + packageName.replace(".", "/") + "/" + className + EXTENSION;
	}

	public static String getPathYamlFile(String packageName, String className) {
		// The path is relative, so it resolves against the process working directory.
		return "src/test/java/" + (packageName.replace(".", "/") + "/" + className + ".yaml");
	}

	/**
	 * The input-parameter YAML of a class inside the project's dot directory:
	 * projectRoot + dotIxnevioDirectory + package path + "/" + yamlFileName + ".yaml". The directory
	 * constant carries its own separators, e.g. "/p", "com.a", "FooInputParameters", "/.ixnevio/"
	 * give "/p/.ixnevio/com/a/FooInputParameters.yaml".
	 */
	public static String dotIxnevioYamlFile(String projectRoot, String packageName, String yamlFileName,
			String dotIxnevioDirectory) {
		return projectRoot + dotIxnevioDirectory + packageName.replace(".", "/") + "/" + yamlFileName + ".yaml";
	}

	/**
	 * The hand-written codeless YAML of a class under the given directory, laid out by package:
	 * "com.a.Foo" under "dir" gives "dir/com/a/FooCodeless.yaml".
	 */
	public static File getCodelessYamlFile(String className, String testInputYamlFilePath) {
		return new File(testInputYamlFilePath, className.replace('.', File.separatorChar) + "Codeless.yaml");
	}

	public static void checkAndCreateParentDir(Path pathYaml) {
		File yamlFile = new File(pathYaml.toFile().getAbsolutePath());
		if (!yamlFile.getParentFile().exists()) {
			yamlFile.getParentFile().mkdirs();
		}
	}

	public static void saveFile(String path, String constent) {
		File moduleFile = new File(path);

		// Parent directories are created first because PrintWriter cannot create them; a file with
		// no parent directory in the path would make getParentFile return null.
		if (!moduleFile.getParentFile().exists()) {
			moduleFile.getParentFile().mkdirs();
		}
		try {
			// Opening the writer creates the file or truncates an existing one; a failure to open
			// is rethrown as IxnevioIOException.
			try (PrintWriter out = new PrintWriter(moduleFile)) {
				out.print(constent);
				out.flush();
			}

		} catch (FileNotFoundException e) {
			throw new IxnevioIOException(e);
		}
	}

	public static <T> T deserializeFromYamlFile(String packageName, String className, Class<?> clazz) {
		try {
			return getYaml(clazz, Path.of(getPathYamlFile(packageName, className)));
		} catch (IOException e) {
			throw new IxnevioIOException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T getYaml(Class<?> tClass, Path yamlPath) throws IOException {
		// A missing file yields null rather than an exception, and deserializeFromYamlFile passes
		// that null on.
		if (!Files.exists(yamlPath)) {
			return null;
		}
		if (!yamlPath.toFile().exists()) {
			return null;
		}
		var yaml = new YamlSerializer();
		// The cast is unchecked, so a mismatch between tClass and the caller's T only fails where
		// the result is used.
		return (T) yaml.deserializeFromFile(yamlPath.toFile(), tClass, false);
	}

	public static boolean isExceptionThrownByAnyMethod(List<MethodInputParameters> methods) {
		// True when any path of any method has a result exception; an empty list gives false.
		return methods.stream()
				.anyMatch(method -> method.getPaths().stream()
						.anyMatch(path -> path.findResultParameterException() != null));
	}

	public static File getTestFile(String sourceClassName,String testSourcePath,UnitTestLibraryTemplate template) {
		
		var fileName = getFileName(sourceClassName, template);
		return new File( testSourcePath + System.getProperty("file.separator") + fileName);
	}

	public static String getFileName(String sourceClassName, UnitTestLibraryTemplate template) {
		// Settings are looked up per project through the current execution context, so a context
		// must be set before calling.
		UserSettings ixnevioSettings = ProjectConfigurationProvider.getInstance()
				.get(ExecutionContextHolder.get().getProjectId()).getUserSettings();
		if (Boolean.TRUE.equals(ixnevioSettings.getFileNamePatternOverrideStatus())) {
			// Every "{sourceClassName}" is replaced, e.g. pattern "{sourceClassName}Spec.java"
			// with "Foo" gives "FooSpec.java"; no extension is added on this branch.
			return getFileNameFromSettings(sourceClassName, ixnevioSettings.getFileNamePattern());
		}
		return getFileFromTemplateSuffix(template, sourceClassName);
	}

	private static String getFileNameFromSettings(String sourceClassName, String classNamePattern) {
		return classNamePattern.replace("{sourceClassName}", sourceClassName);
	}

	public static String getFileFromTemplateSuffix(UnitTestLibraryTemplate template,String sourceFileName) {
		// "Foo" with suffix "Test" gives "FooTest.java".
		return (sourceFileName + template.getTestFileNameSuffix() + EXTENSION);
	}
	
	public static String getTestClassFromTemplateSuffix(UnitTestLibraryTemplate template,String sourceClassName) {
		String fileName = getFileFromTemplateSuffix(template, sourceClassName);
		// getFileFromTemplateSuffix always appends EXTENSION, so this strips it, leaving
		// "FooTest".
		if(fileName.endsWith(EXTENSION))
			fileName =  fileName
					.substring(0, fileName.length() - EXTENSION.length());
		return fileName;
	}


}
