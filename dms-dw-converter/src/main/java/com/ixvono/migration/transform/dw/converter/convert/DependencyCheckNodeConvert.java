/*
 * Turns a dependency-check node into a virtual node and, when its script names an upstream
 * workflow, records that upstream link as a relation on the workflow given to the constructor.
 * convert works on a deep copy of the first input node, so the caller's node is left unchanged,
 * while the relation list on the shared workflow is changed in place. The script is read as JSON
 * holding dependentDAGId and, optionally, dependentNodeId. The workflow id is looked up in the
 * task context's project package, and the node id, if given, inside that workflow.
 */
package com.ixvono.migration.transform.dw.converter.convert;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 前置检查条件转换成虚节点
 */
public class DependencyCheckNodeConvert extends AbstractNodeConvert {

    private final static Logger log = LoggerFactory.getLogger(DependencyCheckNodeConvert.class);

    /**
     * Keeps the workflow in the inherited field so that relations built in convert are appended to
     * this same workflow object.
     */
    public DependencyCheckNodeConvert(TaskContext context, Workflow workflow) {
        super(context, workflow);
        this.workflow = workflow;
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        if (CollectionUtils.isEmpty(workflowNodes)) {
            log.warn("node convert workflowNodes is null");
            return new ArrayList<>();
        }
        // Only the first input node is used and any further nodes are ignored; the copy is what
        // gets changed and returned.
        WorkflowNode workflowNode = BwmJsonUtil.deepCopy(workflowNodes.get(0), WorkflowNode.class);
        // The type is set before the script is checked, so a node with a blank script still comes
        // back as a virtual node.
        workflowNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.VIRTUAL.getName());
        if(StringUtils.isBlank(workflowNode.getScript())){
            return List.of(workflowNode);
        }
        //配置依赖的WorkflowNode
        JSONObject content = JSONObject.parseObject(workflowNode.getScript());
        // Example: a script of {"dependentDAGId":"wf1","dependentNodeId":"n7"} gives wf1 and n7; a
        // missing key yields null.
        String dependentDAGId = content.getString("dependentDAGId");
        String dependentNodeId = content.getString("dependentNodeId");
        // With no upstream workflow id there is nothing to link, so the node keeps its script and
        // is returned as is.
        if (StringUtils.isBlank(dependentDAGId)) {
            return List.of(workflowNode);
        }
        
        Workflow dependentWorkflow = null;
        boolean workflowFound = false;
        // Linear search of the project's workflows by id; the first match wins.
        for(Workflow candidate: taskContext.getWorkflowProjectPackage().getWorkflowList()){
            if(candidate.getWorkflowId().equals(dependentDAGId)){
                workflowFound = true;
                dependentWorkflow = candidate;
                break;
            }
        }
        // If no workflow matches, no relation is added and the script stays on the node.
        if(workflowFound){
            if(StringUtils.isNotBlank(dependentNodeId)){
                if(CollectionUtils.isNotEmpty(dependentWorkflow.getWorkflowNodes())){
                    for(WorkflowNode node:dependentWorkflow.getWorkflowNodes()){
                        // Continuing the example, a node n7 in wf1 yields a NODE relation from n7
                        // to this node. If no node matches, no relation is added, yet the script
                        // is still cleared below.
                        if(node.getNodeId().equals(dependentNodeId)){
                            RelationPackage relationPackage = new RelationPackage();
                            relationPackage.setFrom(node.getNodeId());
                            relationPackage.setTo(workflowNode.getNodeId());
                            relationPackage.setReType(RelationPackage.ReType.NODE);
                            // The relation list may be absent, so it is created on first use
                            // before the relation is added.
                            if(this.workflow.getNodeRelations()==null){
                                this.workflow.setNodeRelations(new ArrayList<>());
                                this.workflow.getNodeRelations().add(relationPackage);
                            }else{
                                this.workflow.getNodeRelations().add(relationPackage);
                            }
                            break;
                        }
                    }
                }
            }else{
                //若没有配置依赖的dependentNodeId，则默认依赖这个工作流
                RelationPackage relationPackage = new RelationPackage();
                // Here the source is the workflow id itself, e.g. wf1, and the relation type is
                // WORKFLOW_NODE.
                relationPackage.setFrom(dependentDAGId);
                relationPackage.setTo(workflowNode.getNodeId());
                relationPackage.setReType(RelationPackage.ReType.WORKFLOW_NODE);
                if(this.workflow.getNodeRelations()==null){
                    this.workflow.setNodeRelations(new ArrayList<>());
                    this.workflow.getNodeRelations().add(relationPackage);
                }else{
                    this.workflow.getNodeRelations().add(relationPackage);
                }
            }
            // The script is cleared once the upstream workflow was found, whether or not a
            // relation was added.
            workflowNode.setScript(null);
        }
        return List.of(workflowNode);
    }
}
