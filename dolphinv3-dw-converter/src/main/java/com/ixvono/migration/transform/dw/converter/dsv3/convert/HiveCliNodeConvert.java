/*
 * Converts one DolphinScheduler Hive CLI task into a DataWorks node. It deep-copies the first
 * input node, parses the source script into Hive CLI parameters and picks a target type from the
 * node configuration. It then rewrites the copy's script for that type. EMR_SHELL gets a "hive -f"
 * command, and inline SQL is first written to a temporary .sql file that is registered as a file
 * resource on the shared workflow. ODPS_SQL gets the SQL text itself, read from a resource file
 * under the task base directory in FILE mode. Any other type keeps the raw Hive SQL.
 */
package com.ixvono.migration.transform.dw.converter.dsv3.convert;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.common.spec.domain.dw.types.CalcEngineType;
import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.dataworks.common.spec.domain.dw.types.LabelType;
import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.model.ResourceInfo;
import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.hivecli.HiveCliParameters;
import com.aliyun.dataworks.migrationx.domain.dataworks.utils.DataStudioCodeUtils;
import com.aliyun.dataworks.migrationx.transformer.dataworks.transformer.DataWorksTransformerConfig;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.aliyun.migrationx.common.utils.GsonUtils;
import com.google.common.base.Joiner;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveCliNodeConvert extends AbstractNodeConvert {
    private static final Logger log = LoggerFactory.getLogger(HiveCliNodeConvert.class);
    public HiveCliNodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext);
        // Kept so generateSqlScriptFile can append file resources to the workflow being migrated.
        this.workflow = workflow;
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        // Only the first node of the list is converted; any further nodes are ignored, and an
        // empty or null list gives an empty result instead of an error.
        if(CollectionUtils.isEmpty(workflowNodes)){
            log.warn("node convert workflowNodes is null");
            return new ArrayList<>();
        }
        WorkflowNode workflowNode = workflowNodes.get(0);
        List<WorkflowNode> tgtNodes = new ArrayList<>();
        // All edits go to the copy, so the source node's script is still the parameter JSON when
        // it is parsed below.
        WorkflowNode tgtworkflowNode = BwmJsonUtil.deepCopy(workflowNode, WorkflowNode.class);

        // A failed copy is logged and yields an empty list rather than an exception.
        if (Objects.isNull(tgtworkflowNode)) {
            log.error("deepcopy node failed {}", workflowNode.getNodeId());
            return new ArrayList<>();
        }

        HiveCliParameters hiveCliParameters = GsonUtils.fromJsonString(workflowNode.getScript() , TypeToken.get(HiveCliParameters.class).getType());

        // 转DataWorks工作流
        String nodeType = getNodeType(workflowNode);
        tgtworkflowNode.setNodeType(nodeType);

         // The match ignores case, so a mapped value such as "emr_shell" also takes the shell
         // path.
         if (CodeProgramType.EMR_SHELL.name().equalsIgnoreCase(nodeType)) {
            convertEmrShellNode(tgtworkflowNode, hiveCliParameters);
        } else if (CodeProgramType.ODPS_SQL.name().equalsIgnoreCase(nodeType)) {
            convertOdpsNode(tgtworkflowNode, hiveCliParameters);
         } else {
            // 默认为EMR_HIVE节点
            String hiveSqlScript = hiveCliParameters.getHiveSqlScript();
            tgtworkflowNode.setScript(hiveSqlScript);
        }

        supplyBaseMsg(tgtworkflowNode);
        tgtNodes.add(tgtworkflowNode);

        return tgtNodes;
    }


    /**
     * In FILE mode each listed resource that exists and passes the directory check overwrites the
     * script in turn, so the last readable one wins. If none qualifies, the copy keeps its
     * original script.
     */
    private void convertOdpsNode(WorkflowNode workflowNode, HiveCliParameters hiveCliParameters) {
        String hiveCliTaskExecutionType = hiveCliParameters.getHiveCliTaskExecutionType();
        if ("FILE".equals(hiveCliTaskExecutionType)) {
            List<ResourceInfo> resourceList = hiveCliParameters.getResourceList();
            ListUtils.emptyIfNull(resourceList).forEach(x -> {
                String resourceName = x.getResourceName();
                // 读取资源路径
                String baseDirPath = taskContext.getBaseDirPath();
                File baseDir = new File(baseDirPath);
                // The resource name is resolved against the base directory, but an absolute name
                // or one with ".." can point elsewhere, hence the containment check before
                // reading.
                File file = new File(baseDir, resourceName);
                if (file.exists()) {
                    try {
                        if (isInsideDir(baseDir, file)) {
                            // odps节点只需要携带sql即可
                            workflowNode.setScript(FileUtils.readFileToString(file.getAbsoluteFile()));
                        } else {
                            log.warn("hive cli file is outside base dir: {}", resourceName);
                        }
                    } catch (IOException e) {
                        // An IOException from canonicalising or reading only skips this resource;
                        // the loop moves on to the next one.
                        log.warn("not found hive cli file");
                    }
                }
            });
        } else {
            // 包含sql，不需要再单独添加资源
            workflowNode.setScript(hiveCliParameters.getHiveSqlScript());
        }
    }

    /**
     * Both paths are canonicalised, so symlinks and ".." are resolved before the prefix test.
     * Path.startsWith compares whole name elements: with base /data/a, /data/a/x.sql passes but
     * /data/ab/x.sql does not.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        Path base = new File(baseDir, ".").getCanonicalFile().toPath();
        return file.getCanonicalFile().toPath().startsWith(base);
    }

    /**
     * hive节点转EMR_SHELL
     *
     * @param workflowNode
     * @param hiveCliParameters
     */
    private void convertEmrShellNode(WorkflowNode workflowNode, HiveCliParameters hiveCliParameters) {
        // hivecli 目前只支持 hive 命令 shell处理
        workflowNode.setScript(buildCommand(hiveCliParameters, workflowNode));
        // wfToEmrCode receives the node after the hive command has been stored as its script, so
        // the two setScript calls must stay in this order.
        workflowNode.setScript(wfToEmrCode(workflowNode));
    }

    /**
     * 构建命令
     *
     * @param hiveCliParameters
     * @param node
     * @return
     */
    private String buildCommand(HiveCliParameters hiveCliParameters, WorkflowNode node) {
        // FILE mode references only the first resource and ignores the rest. Any other mode,
        // including a null type, takes the inline-SQL branch.
        String type = hiveCliParameters.getHiveCliTaskExecutionType();
        String resName = "";
        if ("FILE".equals(type)) {
            List<ResourceInfo> resourceInfos = hiveCliParameters.getResourceList();
            if (resourceInfos != null && resourceInfos.size() > 0) {
                resName = resourceInfos.get(0).getResourceName();
            }

        } else {
            String sqlContent = hiveCliParameters.getHiveSqlScript();
            try {
                resName = generateSqlScriptFile(sqlContent, node);
            } catch (IOException e) {
                log.error("generateSqlScriptFile error ", e);
                // A failure to write the temporary SQL file aborts the conversion with
                // NODE_CONVERT_FAILED.
                throw BwmException.asBwmException(BwmServiceErrorCode.NODE_CONVERT_FAILED);
            }
        }

        List<String> args = new ArrayList<>();

        List<String> resources = new ArrayList();
        resources.add(resName);
        // The node type is upper-cased and mapped to the enum; this method is only reached on the
        // EMR_SHELL branch, so valueOf finds EMR_SHELL there.
        String resourceRef = DataStudioCodeUtils.addResourceReference(CodeProgramType.valueOf(node.getNodeType().toUpperCase(Locale.ROOT)), "", resources);
        // The reference header is joined straight onto "hive -f". For resource "a.sql" with
        // options "--hiveconf x=1", the result is that header followed by "hive -f a.sql
        // --hiveconf x=1".
        args.add(resourceRef + "hive -f");
        args.add(resName);
        String hiveCliOptions = hiveCliParameters.getHiveCliOptions();
        // Options are appended only when non-empty, so no trailing blank argument appears.
        if(StringUtils.isNotEmpty(hiveCliOptions)){
            args.add(hiveCliOptions);
        }
        return String.join(" ", args);
    }

    /**
     * Writes the SQL to a temporary file and records it as an EMR_FILE resource on the workflow.
     * It returns only the resource name, which buildCommand uses as the -f argument.
     */
    private String generateSqlScriptFile(String rawScript, WorkflowNode workflowNode) throws IOException {
        WorkflowFileResource fileResource = new WorkflowFileResource();
        fileResource.setProjectId(workflow.getProjectId());
        // The name is "<workflowName>_<nodeName>.sql". Guava's Joiner throws a
        // NullPointerException if either part is null. Two nodes with the same name in one
        // workflow produce the same file name.
        fileResource.setName(Joiner.on("_").join(
                workflow.getWorkflowName(),
                workflowNode.getNodeName()
        ) + ".sql");
        // Makes sure the list exists before the add further down; an existing empty list is
        // replaced by a new one.
        if (CollectionUtils.isEmpty(workflow.getFiles())) {
            workflow.setFiles(new ArrayList<>());
        }

        List<String> paths = new ArrayList<>();
        DataWorksTransformerConfig config = DataWorksTransformerConfig.getConfig();
        // The folder is built from the display names of the EMR engine and the resource label in
        // the configured locale, falling back to simplified Chinese when no config is loaded.
        if(config!=null){
            paths.add(CalcEngineType.EMR.getDisplayName(config.getLocale()));
            paths.add(LabelType.RESOURCE.getDisplayName(config.getLocale()));
        }else{
            paths.add(CalcEngineType.EMR.getDisplayName(Locale.SIMPLIFIED_CHINESE));
            paths.add(LabelType.RESOURCE.getDisplayName(Locale.SIMPLIFIED_CHINESE));
        }
        fileResource.setFolder(Joiner.on(File.separator).join(paths));
        fileResource.setFileType(CodeProgramType.EMR_FILE.name());
        // The file lands in the system temp directory under the resource name, overwriting any
        // earlier file of that name, and the resource stores its absolute path.
        File tmpFile = new File(FileUtils.getTempDirectory(), fileResource.getName());
        FileUtils.writeStringToFile(tmpFile, rawScript, StandardCharsets.UTF_8);
        fileResource.setPath(tmpFile.getAbsolutePath());
        workflow.getFiles().add(fileResource);
        return fileResource.getName();
    }

    /**
     * With no config map, the default is the string "SQL_COMPONENT", which is not a JSONObject, so
     * the result falls through to EMR_HIVE. Inside a JSONObject mapping, the keys "HIVE", "Hive"
     * and "hive" are tried in that order and the first non-blank value wins. For example,
     * {"hive":"ODPS_SQL"} gives ODPS_SQL. A mapping of any other type is ignored.
     */
    protected String getNodeType(WorkflowNode workflowNode) {
        Map<String, Object> nodeConfMap = getNodeConfMap(workflowNode);
        Object nodeType = Optional.ofNullable(nodeConfMap).orElse(new HashMap<>())
                .getOrDefault("workflow.converter.dolphinscheduler.sqlNodeTypeMapping", CodeProgramType.SQL_COMPONENT.name());
        if(nodeType instanceof JSONObject){
            JSONObject jsonObject = (JSONObject) nodeType;
            String dbType = jsonObject.getString("HIVE");
            if(StringUtils.isNotBlank(dbType)){
                return dbType;
            }
            dbType = jsonObject.getString("Hive");
            if(StringUtils.isNotBlank(dbType)){
                return dbType;
            }
            dbType = jsonObject.getString("hive");
            if(StringUtils.isNotBlank(dbType)){
                return dbType;
            }
        }
        return CodeProgramType.EMR_HIVE.name();
    }
}
