/*
 * Converts a DolphinScheduler dynamic task into DataWorks nodes. convert reads the
 * "if.use.dataworks.newidea" switch and runs newIdeConvert unless the switch is explicitly false;
 * in that case DefaultNodeConvert handles the nodes. newIdeConvert parses the first node's JSON
 * script. With a processDefinitionCode it emits one SUB_PROCESS node for each Cartesian
 * combination of the listParameters values, or a single SUB_PROCESS node when there are none.
 * Without that code it emits a VIRTUAL node. Owners of the resulting nodes are then remapped
 * through the configured owner mapping.
 */
package com.ixvono.migration.transform.dw.converter.dsv3.convert;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.convert.DefaultNodeConvert;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: DYNAMIC节点转换
 */
public class DynamicNodeConvert extends AbstractNodeConvert {
    private static final Logger log = LoggerFactory.getLogger(DynamicNodeConvert.class);
    public DynamicNodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext);
        // The workflow is kept so convert can hand it to DefaultNodeConvert.
        this.workflow = workflow;
    }

    /*
     * 获取新版IDE转换开关配置
     */
    private Boolean isNewIde(){
        // A "self" section that is missing or not an object throws and yields true, and a missing
        // key yields null and also true. So only an explicit false selects the default converter.
        Boolean isNewIde = null;
        try {
            isNewIde = ((JSONObject) BwmConfiguration.from(taskContext.getBwmConfiguration()).get("self")).getBoolean("if.use.dataworks.newidea");
        } catch (Exception e) {
            log.info("未识别到if.use.dataworks.newidea配置项，默认向新版IDE转换。");
            return true;
        }
        if(isNewIde == null){
            log.info("未识别到if.use.dataworks.newidea配置项，默认向旧版IDE转换。");
            return true;
        }
        return isNewIde;
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        if(isNewIde()){
            return newIdeConvert(workflowNodes);
        }else{
            DefaultNodeConvert defaultNodeConvert = new DefaultNodeConvert(taskContext,workflow);
            return defaultNodeConvert.convert(workflowNodes);
        }
    }

    /*
     * 基于DataWorks新版IDE进行转换。
     */
    public List<WorkflowNode> newIdeConvert(List<WorkflowNode> workflowNodes) {
        // Only the first node of the list is converted; a null or empty list gives an empty
        // result.
        if (CollectionUtils.isEmpty(workflowNodes)) {
            log.warn("node convert workflowNodes is null");
            return new ArrayList<>();
        }
        WorkflowNode workflowNode = workflowNodes.get(0);
        List<WorkflowNode> tgtNodes = new ArrayList<>();
        // This copy is used only for the null check and the VIRTUAL result below; each SUB_PROCESS
        // node gets its own fresh copy.
        WorkflowNode tgtworkflowNode = BwmJsonUtil.deepCopy(workflowNode, WorkflowNode.class);
        if (Objects.isNull(tgtworkflowNode)) {
            log.error("convert tgt node error, result is null");
            tgtNodes.add(workflowNode);
            return tgtNodes;
        }
        // A script that is not JSON leaves tgtNodes empty, so an empty list is returned.
        if (BwmJsonUtil.isJsonString(workflowNode.getScript())) {
            //处理动态节点
            JSONObject content = JSONObject.parseObject(workflowNode.getScript());
            if(content.containsKey("processDefinitionCode")){
                long processDefinitionCode = content.getLong("processDefinitionCode");//子工作流信息

                Map<String,List<Object>> params = new HashMap<>();
                List<Map<String,Object>> paramCombinations = new ArrayList<>();
                if(content.containsKey("listParameters") && CollectionUtils.isNotEmpty(content.getJSONArray("listParameters"))){
                    // Each item supplies a name, a value and an optional separator; a repeated
                    // name replaces the values of the earlier item.
                    content.getJSONArray("listParameters").forEach(item->{
                        //获取参数列表
                        String paramName = ((JSONObject)item).getString("name");//参数名
                        String paramValue = ((JSONObject)item).getString("value");//参数值
                        String paramSeparator = ((JSONObject)item).getString("separator");//参数取值分隔符
                        if(StringUtils.isNotBlank(paramSeparator)){
                            // The separator is taken literally, so "|" or "." split as written. A
                            // null value with a separator throws.
                            List<Object> paramValues = Arrays.asList(paramValue.split(Pattern.quote(paramSeparator)));
                            params.put(paramName,paramValues);
                        }else{
                            // Without a separator, the whole value is one single option.
                            params.put(paramName,Arrays.asList(paramValue));
                        }
                    });
                }
                if(CollectionUtils.isNotEmpty(params.keySet())){
                    // 生成所有组合
                    paramCombinations = generateCombinations(params);//笛卡尔乘积组合生成子流程列表
                }
                // Node ids and names get the combination index as a suffix. For example, node "t1"
                // with 2×2 values becomes "t1_0" through "t1_3", each carrying its own paramMap.
                if(CollectionUtils.isNotEmpty(paramCombinations)){
                    Integer idCount = 0;
                    for(Map<String,Object> paramCombination : paramCombinations){
                        WorkflowNode newTgtworkflowNode =  BwmJsonUtil.deepCopy(workflowNode, WorkflowNode.class);
                        newTgtworkflowNode.setNodeId(workflowNode.getNodeId()+"_"+idCount);
                        newTgtworkflowNode.setNodeName(workflowNode.getNodeName()+"_"+idCount);
                        // The script becomes the sub-process definition code as text, and the type
                        // becomes SUB_PROCESS.
                        newTgtworkflowNode.setScript(String.valueOf(processDefinitionCode));
                        newTgtworkflowNode.setNodeType(CodeProgramType.SUB_PROCESS.name());
                        newTgtworkflowNode.setParamMap(paramCombination);
                        idCount++;
                        tgtNodes.add(newTgtworkflowNode);
                    }
                }else{
                    // With no parameters there is one SUB_PROCESS node, which keeps the original
                    // id and name and gets no paramMap from this code.
                    WorkflowNode newTgtworkflowNode =  BwmJsonUtil.deepCopy(workflowNode, WorkflowNode.class);
                    newTgtworkflowNode.setScript(String.valueOf(processDefinitionCode));
                    newTgtworkflowNode.setNodeType(CodeProgramType.SUB_PROCESS.name());
                    tgtNodes.add(newTgtworkflowNode);
                }
            }else{
                // 子流程ID为空转为空跑节点
                tgtworkflowNode.setNodeType(CodeProgramType.VIRTUAL.name());
                tgtNodes.add(tgtworkflowNode);
            }
        }
        //owner映射
        Map<String,String> ownerMap = getOwnerMapping(bwmConfiguration);
        // Nodes whose owner is a key in the mapping get the mapped owner; all other nodes keep
        // their own.
        tgtNodes.forEach(node ->{
            if(ownerMap.containsKey(node.getOwner())){
                node.setOwner(ownerMap.get(node.getOwner()));
            }
        });
        return tgtNodes;
    }

    /**
     * Returns one map for each combination of values. For a=[1,2] and b=[3,4] that is four maps:
     * {a=1,b=3}, {a=1,b=4}, {a=2,b=3} and {a=2,b=4}. The order follows the key order of the
     * HashMap. Null or empty input gives an empty list. When every value list is empty, the result
     * holds one empty map.
     */
    public static List<Map<String, Object>> generateCombinations(Map<String, List<Object>> params) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (params == null || params.isEmpty()) {
            return result;
        }
        // 参数名列表，用于方便按参数顺序处理
        List<String> paramNames = new ArrayList<>(params.keySet());
        // 用于存储当前正在构建的组合
        Map<String, Object> currentCombination = new HashMap<>();
        // 递归生成组合
        generateCombinationsRecursive(params, paramNames, 0, currentCombination, result);
        return result;
    }

    /**
     * currentCombination is shared across the whole recursion. Each level overwrites its own key
     * for every value, so every leaf sees exactly one value per non-empty parameter.
     */
    private static void generateCombinationsRecursive(Map<String, List<Object>> params, List<String> paramNames, int index, Map<String, Object> currentCombination, List<Map<String, Object>> result) {
        // 如果当前处理的参数索引等于参数总数，说明已经处理完所有参数，将当前组合添加到结果列表中
        if (index == paramNames.size()) {
            // Each leaf takes a copy, because currentCombination keeps changing as the recursion
            // unwinds.
            result.add(new HashMap<>(currentCombination));
            return;
        }
        // 获取当前参数名
        String paramName = paramNames.get(index);
        // 获取当前参数的所有可能值
        List<Object> paramValues = params.get(paramName);
        // An empty or null value list is skipped rather than producing zero combinations, so the
        // parameter is simply absent from every map.
        if (paramValues == null || paramValues.isEmpty()) {
            // 如果当前参数值列表为空，跳过该参数，递归处理下一个参数
            generateCombinationsRecursive(params, paramNames, index + 1, currentCombination, result);
        } else {
            // 遍历当前参数的所有可能值
            for (Object paramValue : paramValues) {
                // 将当前参数的值添加到当前组合中
                currentCombination.put(paramName, paramValue);
                // 递归处理下一个参数
                generateCombinationsRecursive(params, paramNames, index + 1, currentCombination, result);
            }
        }
    }

    /**
     * Prints the four combinations for a={1,2} and b={3,4}; the order follows HashMap iteration.
     */
    public static void main(String[] args) {
        Map<String, List<Object>> params = new HashMap<>();
        params.put("a", Arrays.asList("1", "2"));
        params.put("b", Arrays.asList("3", "4"));
        List<Map<String, Object>> combinations = generateCombinations(params);
        // 输出所有组合
        System.out.println(combinations);
    }

}
