/*
 * Produces the DataArts-side copy of a workflow: convert returns a deep copy and does nothing
 * else. Two private helpers close a workflow graph with virtual nodes. addHead links a new
 * "<name>_start" node to every node that no node-type relation points to. addTail links every node
 * with no outgoing node-type relation to a new "<name>_end" node. Both create missing node and
 * relation lists first and append the virtual node only after the degrees are counted.
 */
package com.ixvono.migration.transform.dw.converter.dataarts.convert;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.WorkflowConvert;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DataArtsWorkflowConvert extends WorkflowConvert {
    public DataArtsWorkflowConvert(TaskContext taskContext) {
        super(taskContext);
    }

    @Override
    public Workflow convert(Workflow workflow) {
        return BwmJsonUtil.deepCopy(workflow, Workflow.class);
    }

    private void addHead(Workflow workflow) {
        // 建立虚拟节点
        WorkflowNode startNode = new WorkflowNode();
        startNode.setNodeType(CodeProgramType.VIRTUAL.getName());
        // The id equals the name, e.g. a workflow named "etl" gives "etl_start".
        String nodeName = Joiner.on("_").join(workflow.getWorkflowName(), "start");
        startNode.setNodeName(nodeName);
        startNode.setNodeId(nodeName);
        if (null == workflow.getWorkflowNodes()) {
            workflow.setWorkflowNodes(new ArrayList<>());
        }
        // 构建入度表和关系集合
        Map<String, Integer> indegree = new HashMap<>();
        List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();
        if (null == workflow.getNodeRelations()) {
            workflow.setNodeRelations(new ArrayList<>());
        }
        // Every listed node starts at zero so that a node with no incoming edge is still present;
        // relation targets missing from the node list are added with a count of at least one and
        // so never get a start edge.
        Optional.ofNullable(workflowNodes).orElse(new ArrayList<>()).forEach(x -> indegree.put(x.getNodeId(), 0));
        if (null == workflow.getNodeRelations()) {
            workflow.setNodeRelations(new ArrayList<>());
        }
        List<RelationPackage> relations = workflow.getNodeRelations();
        // Relations of type WORKFLOW are ignored, so only node-to-node edges count; e.g. nodes A,
        // B, C with A→B and B→C give A=0, B=1, C=1, so only start→A is added.
        Optional.ofNullable(relations).orElse(new ArrayList<>()).stream()
                .filter(x -> x.getReType() != RelationPackage.ReType.WORKFLOW)
                .forEach(x -> {
                    String to = x.getTo();
                    indegree.put(to, indegree.getOrDefault(to, 0) + 1);
                });
        indegree.entrySet().stream().filter(x -> x.getValue() == 0)
                .map(Map.Entry::getKey)
                .forEach(x -> {
                    RelationPackage relationPackage = new RelationPackage(startNode.getNodeId(), x,
                            RelationPackage.ReType.NODE);
                    relations.add(relationPackage);
                });
        // Appended after counting; adding it earlier would give the start node indegree zero and a
        // start→start edge.
        workflow.getWorkflowNodes().add(startNode);
    }


    private void addTail(Workflow workflow) {
        // 建立虚拟节点
        WorkflowNode endNode = new WorkflowNode();
        endNode.setNodeType(CodeProgramType.VIRTUAL.getName());
        String nodeName = Joiner.on("_").join(workflow.getWorkflowName(), "end");
        endNode.setNodeName(nodeName);
        endNode.setNodeId(nodeName);
        if (null == workflow.getWorkflowNodes()) {
            workflow.setWorkflowNodes(new ArrayList<>());
        }
        // 构建出度表和关系集合
        Map<String, Integer> outdegree = new HashMap<>();
        List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();
        // Mirrors addHead over outgoing edges: with A→B and B→C only C has outdegree zero and gets
        // C→end, and relation sources missing from the node list never reach zero.
        Optional.ofNullable(workflowNodes).orElse(new ArrayList<>()).forEach(x -> outdegree.put(x.getNodeId(), 0));
        if (null == workflow.getNodeRelations()) {
            workflow.setNodeRelations(new ArrayList<>());
        }
        List<RelationPackage> relations = workflow.getNodeRelations();
        Optional.ofNullable(relations).orElse(new ArrayList<>()).stream()
                .filter(x -> x.getReType() != RelationPackage.ReType.WORKFLOW)
                .forEach(x -> {
                    String from = x.getFrom();
                    outdegree.put(from, outdegree.getOrDefault(from, 0) + 1);
                });
        outdegree.entrySet().stream().filter(x -> x.getValue() == 0)
                .map(Map.Entry::getKey)
                .forEach(x -> {
                    RelationPackage relationPackage = new RelationPackage(x, endNode.getNodeId(),
                            RelationPackage.ReType.NODE);
                    relations.add(relationPackage);
                });
        // Appended last for the same reason as the start node, which avoids an end→end edge.
        workflow.getWorkflowNodes().add(endNode);
    }

}
