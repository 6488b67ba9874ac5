/*
 * Maps a generic SQL node to a DataWorks node type chosen from its database type and, for
 * recognised types, copies the first data source's name into the datasource custom property.
 * convert deep-copies the first input node, looks its dbType up as a DmsDatasourceType and sets
 * the node type case by case. Lindorm SQL trims the name at '#' before cleaning it, while the
 * other cases only clean it. Every name written has each character outside ASCII letters, digits
 * and underscore replaced by an underscore.
 */
package com.ixvono.migration.transform.dw.converter.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.type.DmsDatasourceType;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NormalSqlNodeConvert extends AbstractNodeConvert {
    private final static Logger log = LoggerFactory.getLogger(NormalSqlNodeConvert.class);

    /**
     * Keeps the workflow in the inherited field as well as passing it to the parent.
     */
    public NormalSqlNodeConvert(TaskContext context, Workflow workflow) {
        super(context, workflow);
        this.workflow = workflow;
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        if (CollectionUtils.isEmpty(workflowNodes)) {
            log.warn("node convert workflowNodes is null");
            return new ArrayList<>();
        }
        WorkflowNode workflowNode = BwmJsonUtil.deepCopy(workflowNodes.get(0), WorkflowNode.class);
        // A blank dbType leaves the copy's node type and properties as they were.
        if (StringUtils.isNotBlank(workflowNode.getDbType())){
            DmsDatasourceType dmsDatasourceType = DmsDatasourceType.of(workflowNode.getDbType());
            // An unrecognised dbType becomes COMPONENT_SQL with no datasource property. A
            // recognised type without its own case reaches the default branch and becomes
            // COMPONENT_SQL with the datasource filled in.
            if(dmsDatasourceType==null){
                workflowNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.COMPONENT_SQL.getName());
                return List.of(workflowNode);
            }
            switch (dmsDatasourceType) {
                case LINDORM_SQL:
                    workflowNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.LINDORM_OLAP.getName());
                    // Lindorm SQL is the only case that drops the part of the name from '#'
                    // onward.
                    supplyDatasourceWithoutSchema(workflowNode);
                    break;
                case ADB_MYSQL:
                    workflowNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.ADB_for_MySQL.getName());
                    supplyDatasourceWithSchema(workflowNode);
                    break;
                case ADB_PG:
                    workflowNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.ADB_for_PostgreSQL.getName());
                    supplyDatasourceWithSchema(workflowNode);
                    break;
                case CLICKHOUSE:
                    workflowNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.CLICK_SQL.getName());
                    supplyDatasourceWithSchema(workflowNode);
                    break;
                case POSTGRESQL:
                    workflowNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.POSTGRESQL.getName());
                    supplyDatasourceWithSchema(workflowNode);
                    break;
                case SELECTDB:
                    workflowNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.Selectdb.getName());
                    supplyDatasourceWithSchema(workflowNode);
                    break;
                case SQLSERVER:
                    workflowNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.SQLSERVER.getName());
                    supplyDatasourceWithSchema(workflowNode);
                    break;
                case MYSQL:
                    workflowNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.MYSQL.getName());
                    supplyDatasourceWithSchema(workflowNode);
                    break;
                default:
                    workflowNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.COMPONENT_SQL.getName());
                    supplyDatasourceWithSchema(workflowNode);
                    break;
            }
        }
        return List.of(workflowNode);
    }

    /**
     * Example: a first data source named "sales-db.prod" is stored as "sales_db_prod". Nothing is
     * written when there are no data sources.
     */
    private void supplyDatasourceWithSchema(WorkflowNode workflowNode) {
        if (CollectionUtils.isNotEmpty(workflowNode.getDataSources())) {
            String datasourceName = workflowNode.getDataSources().get(0).getName();
            if(workflowNode.getCustomProperties()==null){
                workflowNode.setCustomProperties(new HashMap<>());
            }
            workflowNode.getCustomProperties().put("datasource", replaceInvalidCharsWithUnderscore(datasourceName));
        }
    }

    /**
     * Example: "lindorm-1#ns" is cut to "lindorm-1" and then stored as "lindorm_1". Only the first
     * data source is read.
     */
    private void supplyDatasourceWithoutSchema(WorkflowNode workflowNode) {
        if (CollectionUtils.isNotEmpty(workflowNode.getDataSources())) {
            String datasourceName = workflowNode.getDataSources().get(0).getName();
            if(workflowNode.getCustomProperties()==null){
                workflowNode.setCustomProperties(new HashMap<>());
            }
            if(datasourceName.contains("#")){
                datasourceName = datasourceName.substring(0,datasourceName.indexOf("#"));
            }
            workflowNode.getCustomProperties().put("datasource", replaceInvalidCharsWithUnderscore(datasourceName));
        }
    }

    /**
     * Null passes through as null and an empty string stays empty. The character class is ASCII
     * only, so non-ASCII letters are replaced too, e.g. "db.é" becomes "db__".
     */
    public static String replaceInvalidCharsWithUnderscore(String input) {
        if (input == null) {
            return null;
        }
        // 正则表达式匹配非字母数字和下划线的字符
        return input.replaceAll("[^a-zA-Z0-9_]", "_");
    }
}
