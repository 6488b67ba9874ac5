package com.aliyun.migration.workflow.migration.common;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.api.plugin.Converter;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a source package into a DataWorks package, workflow by workflow, through the parts the
 * factory gives: the workflow convert, then each resource file, then each node.
 */
public class DataworksConverter extends AbstractConverter {
    private static final Logger log = LoggerFactory.getLogger(DataworksConverter.class);

    /** Configuration key of the map from "#{...}" placeholders to their values. */
    public static final String PARAM_VALUE_MAP = "param_value_map";

    @Override
    public AbstractConvertFactory getConvertFactory() {
        return new AbstractConvertFactory();
    }

    @Override
    public Converter init(TaskContext taskContext) {
        this.taskContext = taskContext;
        return this;
    }

    @Override
    public WorkflowProjectPackage convert() {
        return convertSelf();
    }

    /** There is no separate engine in this program: the same as {@link #convertSelf()}. */
    @Override
    public WorkflowProjectPackage convertUseMx() {
        return convertSelf();
    }

    @Override
    public WorkflowProjectPackage convertSelf() {
        // With no source package nothing is stored on the context, so export then writes nothing.
        WorkflowProjectPackage source = taskContext.getWorkflowProjectPackage();
        if (source == null) {
            log.warn("no source package to convert");
            return null;
        }
        WorkflowProjectPackage target = new WorkflowProjectPackage();
        // Project and datasources are the source's own objects, not copies; a change to one shows
        // in both.
        target.setWorkflowProject(source.getWorkflowProject());
        target.setDatasources(source.getDatasources());
        List<Workflow> workflows = new ArrayList<>();
        // A null workflow list gives an empty target list.
        for (Workflow workflow : ListUtils.emptyIfNull(source.getWorkflowList())) {
            workflows.add(convertSingleWorkflow(workflow));
        }
        target.setWorkflowList(workflows);
        // Export reads the target from the context, so convert must run before export.
        taskContext.setTargetWorkflowProjectPackage(target);
        return target;
    }

    /**
     * The target workflow holds copies of the source nodes while they are converted, so a node
     * convert sees its neighbours; relations and files it adds stay on the target workflow.
     */
    @Override
    public Workflow convertSingleWorkflow(Workflow sourceWorkflow) {
        // The workflow convert returns a copy; a null result fails the whole package.
        Workflow target = getConvertFactory().getWorkflowConvert(taskContext).convert(sourceWorkflow);
        if (target == null) {
            throw BwmException.asBwmException(BwmServiceErrorCode.PACKAGE_CONVERT_FAILED,
                    "workflow " + sourceWorkflow.getWorkflowId() + " not converted");
        }
        // The target always carries the source id, even if the convert changed it.
        target.setWorkflowId(sourceWorkflow.getWorkflowId());
        // Node converts may add relations to the target, so the list must exist first.
        if (target.getNodeRelations() == null) {
            target.setNodeRelations(new ArrayList<>());
        }
        // Files are converted first and set on the target, so node converts see the converted
        // files.
        List<WorkflowFileResource> files = new ArrayList<>();
        for (WorkflowFileResource file : ListUtils.emptyIfNull(sourceWorkflow.getFiles())) {
            files.add(convertSingleWorkflowFileResource(file));
        }
        target.setFiles(files);
        List<WorkflowNode> nodes = new ArrayList<>();
        for (WorkflowNode node : ListUtils.emptyIfNull(sourceWorkflow.getWorkflowNodes())) {
            // A node may yield several nodes or none.
            nodes.addAll(convertSingleNode(target, node));
        }
        // Until here the target holds the copied source nodes, so each node convert sees
        // unconverted neighbours.
        target.setWorkflowNodes(nodes);
        // Runs last, on the final nodes and files.
        convertParam(target);
        return target;
    }

    @Override
    public List<WorkflowNode> convertSingleNode(Workflow workflow, WorkflowNode workflowNode) {
        List<WorkflowNode> nodes = getConvertFactory().getCustomNodeConvert(taskContext, workflowNode, workflow)
                .convert(List.of(workflowNode));
        // A null list from a convert counts as no nodes.
        return ListUtils.emptyIfNull(nodes);
    }

    @Override
    public WorkflowFileResource convertSingleWorkflowFileResource(WorkflowFileResource sourceWorkflowFileResource) {
        return getConvertFactory().getFileConvert(taskContext).convert(sourceWorkflowFileResource);
    }

    /** Hook run on each converted workflow; converters rewrite their parameters here. */
    protected void convertParam(Workflow tgtWorkflow) {
    }

    /** Writes the target package as JSON to the context's export path and returns the path. */
    @Override
    public String export() {
        WorkflowProjectPackage target = taskContext.getTargetWorkflowProjectPackage();
        String path = taskContext.getTargetFilePackage();
        // A null target or blank path writes nothing and returns null.
        if (target == null || StringUtils.isBlank(path)) {
            log.warn("nothing to export or no export path");
            return null;
        }
        try {
            Path file = Path.of(path);
            // A bare file name has no parent; it is written in the working directory.
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.writeString(file, BwmJsonUtil.toPrettyJson(target), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw BwmException.asBwmException(BwmServiceErrorCode.PACKAGE_CONVERT_FAILED, "export to " + path + " failed: " + e);
        }
        return path;
    }

    /** The map of "#{...}" placeholders to values under "param_value_map" in the BWM configuration. */
    protected Map<String, Object> getParamValueMapSetting() {
        // An empty map when the key is unset; a new one each call.
        return BwmConfiguration.from(taskContext.getBwmConfiguration()).getMap(PARAM_VALUE_MAP, new HashMap<>());
    }
}
