/*
 * Converts DataArts SQL nodes into StarRocks nodes, deriving a datasource name and marking nodes
 * that feed a foreach loop. convert copies each node, sets the StarRocks database and node types,
 * and maps connectionName to datasource. It then scans the relations of the workflow held by the
 * base class for direct downstream traverse or ForEachJob nodes. handleComment finally rewrites
 * comment openers in the script.
 */
package com.ixvono.migration.transform.dw.converter.dataarts.convert;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.type.DataArtsNodeType;
import com.aliyun.migration.workflow.migration.common.type.DbType;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlConvert extends AbstractNodeConvert {

    private static final Logger log = LoggerFactory.getLogger(SqlConvert.class);

    public SqlConvert(TaskContext context) {
        super(context);
    }

    public SqlConvert(TaskContext context, Workflow workflow) {
        super(context, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> nodes) {
        List<WorkflowNode> res = new ArrayList<>();
        // A null list gives an empty result. A null copy from BwmJsonUtil.deepCopy logs the node
        // name and throws NODE_CONVERT_FAILED.
        Optional.ofNullable(nodes).orElse(new ArrayList<>()).forEach(x -> {
            WorkflowNode workflowNode = BwmJsonUtil.deepCopy(x, WorkflowNode.class);
            if (Objects.isNull(workflowNode)) {
                log.error("convert node failed,{}", x.getNodeName());
                throw BwmException.asBwmException(BwmServiceErrorCode.NODE_CONVERT_FAILED);
            }
            workflowNode.setDbType(DbType.STARROCKS.getDescp());
            workflowNode.setNodeType(CodeProgramType.StarRocks.getName());
            if (workflowNode.getCustomProperties() == null) {
                workflowNode.setCustomProperties(new HashMap<>());
            }
            Object connectionName = workflowNode.getCustomProperties().get("connectionName");
            if (connectionName != null) {
                // Only hyphens change, so conn-a-1 becomes conn_a_1. A missing connectionName
                // leaves any existing datasource entry alone.
                workflowNode.getCustomProperties().put("datasource", connectionName.toString().replace("-", "_"));
            }
            //contextOut
            List<RelationPackage> nodeRelations = workflow.getNodeRelations();
            if (nodeRelations != null) {
                // Relations are matched by a source id equal to this node's id, so only direct
                // successors count.
                Set<String> downstreamNodeIds = nodeRelations.stream().filter(n -> n.getFrom().equals(workflowNode.getNodeId()))
                    .map(RelationPackage::getTo).collect(Collectors.toSet());
                // Both the converted traverse type and the raw ForEachJob name are accepted, so
                // the match holds whether or not the foreach successor has already passed through
                // ForEachJobConvert. One match is enough to set context.out to an empty JSON
                // array; otherwise the key is untouched.
                workflow.getWorkflowNodes().stream().filter(node -> downstreamNodeIds.contains(node.getNodeId()))
                    .filter(node -> node.getNodeType().equals(DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_TRAVERSE.getName())
                        || node.getNodeType().equals(DataArtsNodeType.ForEachJob.name())).findFirst()
                    .ifPresent(node -> workflowNode.getCustomProperties().put("context.out", "[]"));
            }
            handleComment(workflowNode);
            res.add(workflowNode);
        });
        return res;
    }

    private void handleComment(WorkflowNode node) {
        if (node.getCustomProperties() == null) {
            node.setCustomProperties(new HashMap<>());
        }
        String script = node.getScript();
        // Without a script nothing is rewritten, though the property map has already been ensured
        // above.
        if (script == null) {
            return;
        }
        script = script.replaceAll("/\\*", "/*+");
        node.setScript(script);
    }
}
