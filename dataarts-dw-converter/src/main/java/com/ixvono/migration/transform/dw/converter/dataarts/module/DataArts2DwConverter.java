/*
 * Adjusts the DataWorks project package that the base converter builds from DataArts input. After
 * the parent conversion, each traverse-controller (foreach) node is paired with the workflow whose
 * ID equals its script. That sub-workflow is prepared from the foreach node, its child scripts get
 * the foreach node's loop parameters substituted in, and loop-bound parameters are dropped from
 * the children. The foreach node's own parameters are then emptied. Every other node has its
 * script rewritten using the parameter value settings, and convertParam converts node parameters
 * one node at a time.
 */
package com.ixvono.migration.transform.dw.converter.dataarts.module;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.DataworksConverter;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;
import com.ixvono.migration.transform.dw.converter.dataarts.convert.DataArtsConvertFactory;
import com.ixvono.migration.transform.dw.converter.dataarts.convert.DataArtsParamConvert;
import com.ixvono.migration.transform.dw.converter.dataarts.convert.ForEachJobConvert;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class DataArts2DwConverter extends DataworksConverter {

  /**
   * Returns a new DataArts factory on each call.
   */
  public AbstractConvertFactory getConvertFactory() {
    return new DataArtsConvertFactory();
  }

  @Override
  public WorkflowProjectPackage convertSelf() {
    WorkflowProjectPackage workflowProjectPackage = super.convertSelf();
    if (!Objects.isNull(workflowProjectPackage)) {
      List<Workflow> workflowList = workflowProjectPackage.getWorkflowList();
      Map<String, Object> paramValueMapSetting = getParamValueMapSetting();
      // Workflow IDs must be unique, because the Collectors.toMap index built below throws
      // IllegalStateException on a duplicate key.
      if (!CollectionUtils.isEmpty(workflowList)) {

        /**
         * Foreach节点特殊处理：其脚本内容为子工作流ID
         */
        Map<String, Workflow> workflowsById = workflowList.stream()
            .collect(Collectors.toMap(Workflow::getWorkflowId, Function.identity()));
        for (Workflow workflow : workflowList) {
          List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();
          if (!CollectionUtils.isEmpty(workflowNodes)) {

            for (WorkflowNode workflowNode : workflowNodes) {
              // A node whose type is null would throw a NullPointerException here, since equals is
              // called on the node type.
              if (workflowNode.getNodeType().equals(CodeProgramType.CONTROLLER_TRAVERSE.getName())) {
                String subWorkflowId = workflowNode.getScript();
                Workflow subWorkflow = workflowsById.get(subWorkflowId);
                // When no workflow has the ID held in the script, the child handling is skipped,
                // but the foreach node's parameters are still cleared below.
                if (Objects.nonNull(subWorkflow)) {

                  ForEachJobConvert.handleForeachSubWorkflow(subWorkflow, workflowNode);

                  List<WorkflowNode> subWorkflowNodes = subWorkflow.getWorkflowNodes();
                  if (!CollectionUtils.isEmpty(subWorkflowNodes)) {
                    for (WorkflowNode subWorkflowNode : subWorkflowNodes) {
                      //把子节点循环参数设置到脚本中的循环参数上
                      String script = DataArtsParamConvert.transformForEachSubNodeScript(
                          subWorkflowNode.getScript(),
                          workflowNode.getParamMap());
                      // The parent's parameter map is still intact here, because it is replaced
                      // only after all children have been processed.
                      subWorkflowNode.setScript(script);

                      Map<String, Object> paramMap = workflowNode.getParamMap();
                      // The parent map must not be null. For example, a parent entry i ->
                      // "#{Loop.current[0]}" removes key i from each child's map, while x -> "abc"
                      // leaves a child's x untouched; values are trimmed before the prefix test.
                      for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                        //以#{Loop.current或#{Job.getParam开头的参数从子节点参数中移除
                        if (Objects.nonNull(entry.getValue()) && (entry.getValue().toString().trim().startsWith("#{Loop.current")
                                || entry.getValue().toString().trim().startsWith("#{Job.getParam"))) {
                          // A child with no parameter map is skipped.
                          if (Objects.nonNull(subWorkflowNode.getParamMap()) && subWorkflowNode.getParamMap().containsKey(entry.getKey())) {
                            subWorkflowNode.getParamMap().remove(entry.getKey());
                          }
                        }
                      }

                    }

                  }
                }

                // set 空参数
                workflowNode.setParamMap(new HashMap<>());
              } else {
                //处理非foreach节点脚本
                workflowNode.setScript(DataArtsParamConvert.transformNodeScript(workflowNode, paramValueMapSetting));
              }
            }
          }

        }

      }
    }
    return workflowProjectPackage;
  }

  /**
   * A null workflow or an empty node list returns without changes; otherwise each node's
   * parameters are converted in list order.
   */
  protected void convertParam(Workflow tgtWorkflow) {
    if (Objects.isNull(tgtWorkflow)) {
      return;
    }
    List<WorkflowNode> workflowNodes = tgtWorkflow.getWorkflowNodes();
    if (CollectionUtils.isEmpty(workflowNodes)) {
      return;
    }
    workflowNodes.forEach(DataArtsParamConvert::convertNodeParam);
  }

}
