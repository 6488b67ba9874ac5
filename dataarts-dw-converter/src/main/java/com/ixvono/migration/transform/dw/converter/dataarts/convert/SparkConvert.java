/*
 * Deep-copies each node, sets its type to EMR_SPARK and builds one spark-submit line in order:
 * class, master and deploy mode, node confs, task confs, jar, then arguments. The task's
 * configuration supplies "oss_file_prefix", "spark_is_use_oss" and "spark_extend_config". A node
 * without a jar path gets a one-line comment script instead. A null copy aborts the whole
 * conversion.
 */
package com.ixvono.migration.transform.dw.converter.dataarts.convert;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

/**
 * Turns each MRS Spark node into an EMR Spark node whose script is one spark-submit command line
 * built from the custom properties "jarPath", "jobClass", "sparkConfig" and "jarArgs", plus the
 * task-level Spark settings that DLISparkConvert also reads.
 */
@Slf4j
public class SparkConvert extends AbstractNodeConvert {
  public SparkConvert(TaskContext taskContext, Workflow workflow) {
    super(taskContext, workflow);
  }

  @Override
  public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
    List<WorkflowNode> res = new ArrayList<>();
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
      Map<String, Object> props = workflowNode.getCustomProperties();
      Object jarPath = props.get("jarPath");
      // When there is no usable jarPath, every other property is ignored.
      if (Objects.isNull(jarPath) || StringUtils.isBlank(jarPath.toString())) {
        workflowNode.setScript("# 源端无有效文件");
      } else {
        BwmConfiguration configuration = BwmConfiguration.from(
            StringUtils.isBlank(taskContext.getBwmConfiguration()) ? "{}" : taskContext.getBwmConfiguration());
        String ossFilePath = configuration.getString("oss_file_prefix", "");
        // A trailing slash is added so that prefix "jars" and "app.jar" join as "jars/app.jar". An
        // empty prefix becomes "/".
        if (!ossFilePath.endsWith("/")) {
          ossFilePath = ossFilePath + "/";
        }
        boolean isUseOss = configuration.getBool("spark_is_use_oss", false);
        // The jar is the last segment of its source path, e.g. "obs://bkt/lib/app.jar" -> "app.jar".
        String jarName = StringUtils.substringAfterLast("/" + jarPath.toString().trim(), "/");
        StringBuilder sb = new StringBuilder();
        // Without OSS, the jar is declared as a resource by name in a header line and then
        // submitted by that bare name.
        if (!isUseOss) {
          sb.append("##@resource_reference{\"").append(jarName).append("\"}\n");
        }
        sb.append("spark-submit");
        // "--class" is added only when the key exists.
        if (props.containsKey("jobClass")) {
          sb.append(" --class ").append(props.get("jobClass"));
        }
        sb.append(" --master yarn --deploy-mode cluster");
        // Node-level confs come before the task-level ones. For example, "a=1\nb=2" appends "
        // --conf a=1 --conf b=2".
        for (String conf : lines(props.get("sparkConfig"))) {
          sb.append(" --conf ").append(conf);
        }
        Map<String, Object> sparkExtendConfig = configuration.getMap("spark_extend_config", new HashMap<>());
        for (Map.Entry<String, Object> entry : sparkExtendConfig.entrySet()) {
          sb.append(" --conf ").append(entry.getKey()).append("=").append(entry.getValue());
        }
        // The jar follows all options, and its arguments come after it.
        sb.append(" ").append(isUseOss ? ossFilePath + jarName : jarName);
        // Each jarArgs line becomes one argument, appended unquoted.
        for (String jarArg : lines(props.get("jarArgs"))) {
          sb.append(" ").append(jarArg);
        }
        workflowNode.setScript(sb.toString());
      }
      supplyBaseMsg(workflowNode);
      res.add(workflowNode);
    });
    return res;
  }

  /** Non-blank lines of a multi-line property, trimmed; none for an absent one. */
  private static List<String> lines(Object value) {
    List<String> res = new ArrayList<>();
    if (value != null) {
      // Splitting is on "\n" only; trim() then strips a trailing "\r".
      for (String line : value.toString().split("\n")) {
        if (StringUtils.isNotBlank(line)) {
          res.add(line.trim());
        }
      }
    }
    return res;
  }
}
