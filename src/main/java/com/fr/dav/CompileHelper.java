/*
 * Compiles in memory with the runtime's system compiler. The source text is wrapped as a file
 * object named after its first class, interface or enum and compiled into a temporary directory
 * that is deleted afterwards. Only error diagnostics are reported, each as a "line n: message"
 * entry of the JavaCompileInfo.
 */
package com.fr.dav;

import com.fr.stable.JavaCompileInfo;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles a Java source given as text and tells what went wrong. The classes it makes are thrown away.
 */
public class CompileHelper {

    /**
     * Captures the word after the first class, interface or enum keyword; for example "public
     * class Report {" gives Report.
     */
    private static final Pattern CLASS_NAME = Pattern.compile("\\b(?:class|interface|enum)\\s+(\\w+)");

    public static JavaCompileInfo compile(String content) {
        JavaCompileInfo info = new JavaCompileInfo();
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            info.addError("No Java compiler in this runtime");
            return info;
        }
        Matcher matcher = CLASS_NAME.matcher(content);
        // Without a match the file is named Source.java, and javac rejects a public class whose
        // name differs from its file name.
        String name = matcher.find() ? matcher.group(1) : "Source";
        JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///" + name + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return content;
            }
        };
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        File out = null;
        try {
            out = Files.createTempDirectory("compile").toFile();
            // -proc:none turns off annotation processing. The result of call is not read; errors
            // come only from the collected diagnostics.
            compiler.getTask(null, null, diagnostics, Arrays.asList("-d", out.getPath(), "-proc:none"), null, Collections.singletonList(source)).call();
        } catch (IOException e) {
            info.addError(e.getMessage());
        } finally {
            // Runs even when creating the directory failed; out is then still null and delete
            // returns at once.
            delete(out);
        }
        for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
            if (diagnostic.getKind() == Diagnostic.Kind.ERROR) {
                info.addError("line " + diagnostic.getLineNumber() + ": " + diagnostic.getMessage(Locale.ENGLISH));
            }
        }
        return info;
    }

    private static void delete(File file) {
        if (file == null) {
            return;
        }
        // Children are removed first because a directory is only deleted once it is empty;
        // listFiles gives null for a plain file.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
