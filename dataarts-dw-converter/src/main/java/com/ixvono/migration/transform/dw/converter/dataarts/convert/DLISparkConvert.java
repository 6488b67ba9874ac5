/*
 * Turns each DataArts DLI Spark node into an EMR Spark node whose script is a spark-submit command
 * line. convert deep-copies every input node and reads the task's JSON configuration. It then
 * builds the command from the node's custom properties, its file list and configuration keys for
 * OSS paths, extra Spark settings and workflow-name prefixes that drop non-jar files. Nodes come
 * back in input order, and a node without files gets only a placeholder comment as its script.
 */
package com.ixvono.migration.transform.dw.converter.dataarts.convert;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class DLISparkConvert extends AbstractNodeConvert {
  /**
   * Takes no workflow; convert reads the workflow field only when noFileWorkflowNamePrefixList is
   * set in the configuration.
   */
  public DLISparkConvert(TaskContext taskContext) {
    super(taskContext);
  }

  public DLISparkConvert(TaskContext taskContext,
                         Workflow workflow) {
    super(taskContext, workflow);
  }

  @Override
  public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
    List<WorkflowNode> res = new ArrayList<>();
    // A null list yields an empty result; a node whose deep copy comes back null aborts the whole
    // conversion with NODE_CONVERT_FAILED.
    Optional.ofNullable(workflowNodes).orElse(new ArrayList<>()).forEach(x -> {
      WorkflowNode workflowNode = BwmJsonUtil.deepCopy(x, WorkflowNode.class);
      if (Objects.isNull(workflowNode)) {
        log.error("convert node failed,{}", x.getNodeName());
        throw BwmException.asBwmException(BwmServiceErrorCode.NODE_CONVERT_FAILED);
      }
      if (workflowNode.getCustomProperties() == null) {
        workflowNode.setCustomProperties(new HashMap<>());
      }

      workflowNode.setNodeType(CodeProgramType.EMR_SPARK.getName());
      // The configuration is parsed again for every node; a blank configuration string is read as
      // an empty JSON object, so every getter falls back to its default.
      BwmConfiguration configuration = BwmConfiguration.from(
          StringUtils.isBlank(taskContext.getBwmConfiguration()) ? "{}" :
              taskContext.getBwmConfiguration());
      String ossFilePath = configuration.getString("oss_file_prefix", "");
      // The prefix is made to end with a slash so that appending "resources/name" or a jar name
      // forms a path, e.g. "bucket/dir" becomes "bucket/dir/".
      if (!ossFilePath.endsWith("/")) {
        ossFilePath = ossFilePath + "/";
      }
      boolean noNeedFiles = false;
      // Comma-separated list; when the workflow name starts with any entry, non-jar files are left
      // out of the resource references and the --files list.
      String noFileWorkflowNames = configuration.getString("noFileWorkflowNamePrefixList");
      if (StringUtils.isNotBlank(noFileWorkflowNames)) {
        String[] noFileWorkflowNameArray = noFileWorkflowNames.split(",");
        noNeedFiles = Arrays.stream(noFileWorkflowNameArray).anyMatch(n -> workflow.getWorkflowName().startsWith(n));
      }
      boolean isUseOss = configuration.getBool("spark_is_use_oss", false);
      StringBuilder sb = new StringBuilder();
      if (CollectionUtils.isNotEmpty(workflowNode.getFiles())) {
        // Without OSS each kept file is declared on a resource reference line above the command;
        // with OSS no reference lines are written.
        if (!isUseOss) {
          for (WorkflowFileResource file : workflowNode.getFiles()) {
            if (!file.getName().endsWith(".jar") && noNeedFiles) {
              continue;
            }
            sb.append("##@resource_reference{\"").append(file.getName()).append("\"}\n");
          }
        }
        sb.append("spark-submit");
        // Each optional flag is added only when its key is present, in this fixed order, using the
        // value's string form.
        if (workflowNode.getCustomProperties().containsKey("jobClass")) {
          sb.append(" --class ").append(workflowNode.getCustomProperties().get("jobClass"));
        }
        sb.append(" --master yarn");
        sb.append(" --deploy-mode cluster");
        if (workflowNode.getCustomProperties().containsKey("driverMemory")) {
          sb.append(" --driver-memory ")
              .append(workflowNode.getCustomProperties().get("driverMemory"));
        }
        if (workflowNode.getCustomProperties().containsKey("driverCores")) {
          sb.append(" --driver-cores ")
              .append(workflowNode.getCustomProperties().get("driverCores"));
        }
        if (workflowNode.getCustomProperties().containsKey("executorMemory")) {
          sb.append(" --executor-memory ")
              .append(workflowNode.getCustomProperties().get("executorMemory"));
        }
        if (workflowNode.getCustomProperties().containsKey("executorCores")) {
          sb.append(" --executor-cores ")
              .append(workflowNode.getCustomProperties().get("executorCores"));
        }
        if (workflowNode.getCustomProperties().containsKey("numExecutors")) {
          sb.append(" --num-executors ")
              .append(workflowNode.getCustomProperties().get("numExecutors"));
        }
        // sparkConfig must be a String or the cast throws; each non-blank line becomes its own
        // --conf, e.g. "a=1\n\nb=2" gives " --conf a=1 --conf b=2".
        if (workflowNode.getCustomProperties().containsKey("sparkConfig") && StringUtils.isNotBlank(
                (String) workflowNode.getCustomProperties().get("sparkConfig"))) {
          String sparkConfigs = (String) workflowNode.getCustomProperties().get("sparkConfig");
          String[] sparkConfigPieces = sparkConfigs.split("\n");
          if (CollectionUtils.isNotEmpty(Arrays.stream(sparkConfigPieces).toList())) {
            for (String sparkConfigPiece : sparkConfigPieces) {
              if (StringUtils.isNotBlank(sparkConfigPiece)) {
                sb.append(" --conf ").append(sparkConfigPiece);
              }
            }
          }
        }

        // Settings from spark_extend_config follow the node's own --conf entries and are written
        // as key=value.
        Map<String, Object> sparkExtendConfig = configuration.getMap("spark_extend_config", new HashMap<>());
        for (Map.Entry<String, Object> entry : sparkExtendConfig.entrySet()) {
          sb.append(" --conf ").append(entry.getKey()).append("=").append(entry.getValue());
        }

        List<WorkflowFileResource> files = workflowNode.getFiles();
        // The flag is written only if at least one non-jar file exists, so a jar-only list gets no
        // --files.
        if (CollectionUtils.isNotEmpty(files) && (!noNeedFiles)) {
          WorkflowFileResource workflowFileResource = files.stream().filter(y -> !y.getName().endsWith(".jar")).findFirst().orElse(null);
          if (null != workflowFileResource) {
            sb.append(" --files ");
          }
        }
        // The first file is the default main jar; when the loop below runs, the last .jar in the
        // list replaces it, and when files are skipped the first file's name stays.
        String jarName = files.get(0).getName();

        // Trace for files [a.jar, b.txt, c.conf] without OSS: a.jar becomes the jar and " --files
        // b.txt,c.conf" is built, then " a.jar" follows after the loop; with OSS each non-jar file
        // is written as prefix + "resources/" + name.
        if (!noNeedFiles) {
          for (int i = 0; i < files.size(); i++) {
            String name = files.get(i).getName();
            // 判断以.xxx是否以.jar结尾
            if (name.endsWith(".jar")) {
              jarName = name;
            } else {
              if (isUseOss) {
                sb.append(ossFilePath + "resources/" + name);
              } else {
                sb.append(name);
              }
            }
            // A comma follows a non-jar file when another non-jar file comes later in the list.
            if (!name.endsWith(".jar") && files.subList(i + 1, files.size()).stream().anyMatch(f -> !f.getName().endsWith(".jar"))) {
              sb.append(",");
            }
          }
        }

        if (isUseOss) {
          sb.append(" ").append(ossFilePath + jarName);
        } else {
          sb.append(" ").append(jarName);
        }

        // jarArgs must be a String; it is split on newlines and each line is appended after a
        // space as a separate program argument.
        if (workflowNode.getCustomProperties().containsKey("jarArgs") && StringUtils.isNotBlank(
                (String) workflowNode.getCustomProperties().get("jarArgs"))) {
          String[] jarArgs = ((String) workflowNode.getCustomProperties().get(
              "jarArgs")).split("\n");
          for (String jarArg : jarArgs) {
            sb.append(" ").append(jarArg);
          }
        }

        workflowNode.setScript(sb.toString());
      } else {
        workflowNode.setScript("# 源端无有效文件");
      }
      res.add(workflowNode);
    });
    return res;
  }
}
