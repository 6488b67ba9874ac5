/*
 * Finds every plugin supervisor with ServiceLoader and lets each one register its plugins. It then
 * creates the class registered under the keyword by reflection and drives it as either a Reader or
 * a Converter. run builds a TaskContext from the task JSON and calls init before read or convert.
 * It then prints a summary and turns the outcome into an exit code, which main passes to
 * System.exit. Registration runs before the keyword lookup because getClassName is asked only
 * after every supervisor has registered. Relative paths in the task are resolved before the plugin
 * sees them.
 */
package com.aliyun.migration.examples;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.plugin.Converter;
import com.aliyun.migration.api.plugin.Reader;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.workflow.migration.common.spi.BwmPluginRegisterSupervisor;
import com.aliyun.migration.workflow.migration.common.spi.BwmPluginRegistry;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The host's part: loads every plugin supervisor, registers the plugins, creates the one
 * registered under the keyword and runs it on a task file (JSON):
 * <pre>
 * reader:    {"properties": {"source-file-path": ..., "export-file-path": ..., "project": ...}}
 * converter: {"sourcePackage": "package.json", "bwmConfiguration": {...}, "exportPath": ..., "baseDir": ...}
 * </pre>
 * Relative paths are taken from the task file's folder; "baseDir" defaults to the source package's.
 */
public final class MigrationHost {

    /**
     * Reader property keys whose values are file paths. Only these are resolved against the task
     * folder; every other property is copied as text.
     */
    private static final List<String> READER_PATHS = List.of("source-file-path", "export-file-path");

    private MigrationHost() {
    }

    /**
     * A wrong argument count exits with 2; otherwise run decides the status. System.exit is
     * skipped on 0 so the JVM ends normally.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: MigrationHost <keyword> <task.json>");
            System.exit(2);
        }
        int code = run(args[0], Path.of(args[1]), System.out);
        if (code != 0) {
            System.exit(code);
        }
    }

    /** Runs the task; 0 when the plugin ran, 1 when it failed, 2 for an unknown keyword. */
    public static int run(String keyword, Path taskFile, PrintStream out) throws IOException {
        // The keywords are printed after registration, so an unknown keyword can be checked
        // against the list in the same output.
        for (BwmPluginRegisterSupervisor supervisor : ServiceLoader.load(BwmPluginRegisterSupervisor.class)) {
            supervisor.register();
        }
        out.println("registered: " + String.join(", ", BwmPluginRegistry.keywords()));
        String className = BwmPluginRegistry.getClassName(keyword);
        if (className == null) {
            out.println("unknown keyword: " + keyword);
            return 2;
        }
        // Relative paths in the task resolve against this folder; for example, task /w/t.json with
        // exportPath out.json gives /w/out.json.
        Path dir = taskFile.toAbsolutePath().getParent();
        JSONObject task = JSONObject.parseObject(Files.readString(taskFile));
        TaskContext context = new TaskContext();
        JSONObject configuration = task.getJSONObject("bwmConfiguration");
        // The configuration object reaches the plugin as a JSON string, or as null when the task
        // has no bwmConfiguration.
        context.setBwmConfiguration(configuration == null ? null : configuration.toJSONString());
        try {
            // The class needs an accessible no-argument constructor. A reflection failure lands in
            // the catch below and yields 1.
            Object plugin = Class.forName(className).getDeclaredConstructor().newInstance();
            out.println(keyword + ": " + className);
            WorkflowProjectPackage produced;
            String written;
            String step;
            if (plugin instanceof Reader reader) {
                Datasource datasource = new Datasource();
                JSONObject properties = task.getJSONObject("properties");
                if (properties != null) {
                    // Values go through String.valueOf, so a number becomes its decimal text and a
                    // JSON null becomes the text null.
                    properties.forEach((k, v) -> datasource.getProperties().put(k,
                            READER_PATHS.contains(k) ? resolve(dir, String.valueOf(v)) : String.valueOf(v)));
                }
                context.setReaderDatasource(datasource);
                reader.init(context);
                step = "read()";
                produced = reader.read();
                // A reader's output is written only when read returned a package. write takes the
                // package and path held in the context after read, not the returned value, and
                // gives null if either is absent.
                written = produced == null ? null : write(context.getTargetWorkflowProjectPackage(), context.getTargetFilePackage());
            } else if (plugin instanceof Converter converter) {
                String source = resolve(dir, task.getString("sourcePackage"));
                // A blank sourcePackage leaves the context without a source package instead of
                // reading a file.
                context.setWorkflowProjectPackage(StringUtils.isBlank(source) ? null
                        : BwmJsonUtil.parseObject(Files.readString(Path.of(source)), WorkflowProjectPackage.class));
                context.setTargetFilePackage(resolve(dir, task.getString("exportPath")));
                // A non-blank baseDir wins. Otherwise the folder of the resolved source package is
                // used, or null when there is no source.
                context.setBaseDirPath(StringUtils.isNotBlank(task.getString("baseDir")) ? resolve(dir, task.getString("baseDir"))
                        : StringUtils.isBlank(source) ? null : Path.of(source).getParent().toString());
                converter.init(context);
                step = "convert()";
                produced = converter.convert();
                // Whatever export returns is reported as the written path; null prints nothing
                // written.
                written = converter.export();
            } else {
                out.println(className + " is neither a reader nor a converter");
                return 1;
            }
            // A null result still returns 0. Only an exception or a plugin of neither type yields
            // 1.
            if (produced == null) {
                out.println(keyword + " produced nothing: " + step + " returned null");
            } else {
                describe(produced, out);
            }
            out.println(written == null ? "nothing written" : "written: " + written);
            return 0;
        } catch (Exception e) {
            // Any exception from reflection, init, read, convert, export or write is printed with
            // the keyword and becomes code 1, so no partial summary follows.
            out.println(keyword + " failed: " + e);
            return 1;
        }
    }

    /**
     * A blank path passes through unchanged, and null stays null. Other paths are resolved and
     * normalized: ../x.json from /w becomes /x.json, and an absolute path replaces dir.
     */
    private static String resolve(Path dir, String path) {
        return StringUtils.isBlank(path) ? path : dir.resolve(path).normalize().toString();
    }

    /**
     * Parent folders are created first so a nested export path can be written. Returns the path
     * written, or null when there is no package or no path.
     */
    private static String write(WorkflowProjectPackage projectPackage, String path) throws IOException {
        if (projectPackage == null || StringUtils.isBlank(path)) {
            return null;
        }
        Path file = Path.of(path);
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, BwmJsonUtil.toPrettyJson(projectPackage));
        return path;
    }

    /**
     * Prints the project name (null when absent) and the workflow count. Then, for each workflow,
     * it prints its nodes as id, name and type and its relations as from->to, with null lists
     * printed as empty.
     */
    private static void describe(WorkflowProjectPackage projectPackage, PrintStream out) {
        List<Workflow> workflows = ListUtils.emptyIfNull(projectPackage.getWorkflowList());
        out.println("project " + (projectPackage.getWorkflowProject() == null ? null : projectPackage.getWorkflowProject().getName())
                + ": " + workflows.size() + " workflow(s)");
        for (Workflow workflow : workflows) {
            out.println("  workflow " + workflow.getWorkflowId() + " \"" + workflow.getWorkflowName() + "\": "
                    + ListUtils.emptyIfNull(workflow.getWorkflowNodes()).stream()
                    .map(n -> n.getNodeId() + " " + n.getNodeName() + " [" + n.getNodeType() + "]").collect(Collectors.joining(", ")));
            out.println("    relations: " + ListUtils.emptyIfNull(workflow.getNodeRelations()).stream()
                    .map(r -> r.getFrom() + "->" + r.getTo()).collect(Collectors.joining(", ")));
        }
    }
}
