/*
 * Assigns a DataWorks resource file type to a workflow file resource. convert deep-copies the
 * input and reads the "self" section of the task configuration. It builds confMap from the "conf"
 * array, where each entry is a comma-separated "nodes" key mapped to its rule settings. It then
 * asks getFileConfMap which settings apply to this file. If those settings name a target engine,
 * EMR and CDH get a JAR or FILE type by the ".jar" suffix. Any other engine, or no engine, falls
 * back to suffix rules for ODPS python, jar, archive or file types. getFileConfMap depends on
 * confMap having been filled by convert first.
 */
package com.ixvono.migration.transform.dw.converter.dsv3.convert;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.enums.EngineType;
import com.aliyun.migration.spec.domain.dataworks.node.ResourceFileType;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvert;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.aliyun.migration.workflow.migration.common.utils.BwmRegexUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class Dolphin3FileConvert extends AbstractConvert<WorkflowFileResource> {
    private static final Logger log = LoggerFactory.getLogger(Dolphin3FileConvert.class);

    public Dolphin3FileConvert(TaskContext taskContext) {
        super(taskContext);
    }

    /**
     * Both maps are overwritten at the start of every convert call; before the first call confMap
     * is empty, so getFileConfMap returns an empty map.
     */
    protected Map<String, Object> selfConfMap = new HashMap<>();
    protected  Map<String, Map<String, Object>> confMap = new HashMap<>();


    @Override
    public WorkflowFileResource convert(WorkflowFileResource workflowFileResource) {
        // Only the copy's file type is changed, so the caller's resource is left as it was.
        WorkflowFileResource fileResource = BwmJsonUtil.deepCopy(workflowFileResource, WorkflowFileResource.class);
        BwmConfiguration bwmConfiguration = BwmConfiguration.from(taskContext.getBwmConfiguration());
        selfConfMap = bwmConfiguration.getMap("self", new HashMap<>());
        // The default is the string "[]", not a JSONArray, so getConfMap returns an empty map and
        // only the plain suffix rules apply.
        Object conf = selfConfMap.getOrDefault("conf", "[]");
        confMap = getConfMap(conf);
        Map<String, Object> fileConfMap = getFileConfMap(workflowFileResource);

        // The engine value is compared with the engine names by exact, case-sensitive equality.
        if(fileConfMap.containsKey("workflow.converter.target.engine.type")){
            String targetEngine = fileConfMap.get("workflow.converter.target.engine.type").toString();
            if(StringUtils.equals(targetEngine, EngineType.EMR.getEngineName())){
                // The suffix test is case-sensitive, so "lib.JAR" becomes EMR_FILE.
                if(workflowFileResource.getName().endsWith(".jar")){
                    fileResource.setFileType(ResourceFileType.EMR_JAR.getName());
                }else{
                    fileResource.setFileType(ResourceFileType.EMR_FILE.getName());
                }
            }else if(StringUtils.equals(targetEngine, EngineType.CDH.getEngineName())){
                if(workflowFileResource.getName().endsWith(".jar")){
                    fileResource.setFileType(ResourceFileType.CDH_JAR.getName());
                }else{
                    fileResource.setFileType(ResourceFileType.CDH_FILE.getName());

                }
            } else{
                // Engines other than EMR and CDH use the same suffix table as the branch without
                // an engine. For example, "x.tar.gz" gives ODPS_ARCHIVE, while "x.gz" gives
                // ODPS_FILE.
                if (workflowFileResource.getName().endsWith(".py")) {
                    fileResource.setFileType(ResourceFileType.ODPS_PYTHON.getName());
                } else if (workflowFileResource.getName().endsWith(".jar")) {
                    fileResource.setFileType(ResourceFileType.ODPS_JAR.getName());
                } else if (workflowFileResource.getName().endsWith(".zip")
                        || workflowFileResource.getName().endsWith(".tgz")
                        || workflowFileResource.getName().endsWith(".tar.gz")
                        || workflowFileResource.getName().endsWith(".tar")) {
                    fileResource.setFileType(ResourceFileType.ODPS_ARCHIVE.getName());
                } else {
                    fileResource.setFileType(ResourceFileType.ODPS_FILE.getName());
                }
            }
        }else{

            // With no engine setting, the ODPS suffix table decides. The ".py" test runs first, so
            // a name matching only one suffix gets exactly one type.
            if (workflowFileResource.getName().endsWith(".py")) {
                fileResource.setFileType(ResourceFileType.ODPS_PYTHON.getName());
            } else if (workflowFileResource.getName().endsWith(".jar")) {
                fileResource.setFileType(ResourceFileType.ODPS_JAR.getName());
            } else if (workflowFileResource.getName().endsWith(".zip")
                    || workflowFileResource.getName().endsWith(".tgz")
                    || workflowFileResource.getName().endsWith(".tar.gz")
                    || workflowFileResource.getName().endsWith(".tar")) {
                fileResource.setFileType(ResourceFileType.ODPS_ARCHIVE.getName());
            } else {
                fileResource.setFileType(ResourceFileType.ODPS_FILE.getName());
            }
        }
        return fileResource;
    }

    /**
     * Anything other than a JSONArray yields an empty map. If two entries share the same "nodes"
     * string, the later entry's settings replace the earlier one's.
     */
    private Map<String, Map<String, Object>> getConfMap(Object conf) {
        Map<String, Map<String, Object>> resConfMap = new HashMap<>();
        if (conf instanceof JSONArray) {
            JSONArray array = (JSONArray)conf;
            int size = array.size();
            for (int i = 0; i < size; ++i) {
                JSONObject jsonObject = array.getJSONObject(i);
                String nodes = jsonObject.getString("nodes");
                JSONObject ruleJsonObject = jsonObject.getJSONObject("rule");
                // Each element must carry a "rule" object, since toString is called on it. Only
                // that rule's "settings" map is kept for the entry.
                BwmConfiguration rule = BwmConfiguration.from(ruleJsonObject.toString());
                Map<String, Object> settingsMap = rule.getMap("settings");
                resConfMap.put(nodes, settingsMap);
            }
        }
        return resConfMap;
    }

    /**
     * Searches in four passes of decreasing precedence and returns the first hit. The passes are:
     * an entry listing "all"; an entry listing the exact file name or fileId; an entry whose key
     * pattern matches the name; an entry listing "normal". Within one pass, entries come in
     * HashMap order, so when two entries qualify, the winner depends on iteration order.
     */
    protected Map<String,Object> getFileConfMap(WorkflowFileResource fileResource) {
        if (!CollectionUtils.isEmpty(confMap) && !Objects.isNull(fileResource)) {
            for (Map.Entry<String,Map<String, Object>> entry : confMap.entrySet()) {
                String key = entry.getKey();
                List<String> keyList = new ArrayList<>();
                // Keys are split on commas, trimmed, and blank parts are dropped; for example,
                // "a.jar, all ," becomes ["a.jar", "all"].
                Arrays.asList(key.split(",")).forEach(x->{
                    if(StringUtils.isNoneBlank(x)){
                        keyList.add(x.trim());
                    }
                });

                Map<String, Object> value = entry.getValue();
                // An "all" entry takes precedence over every file-specific entry.
                if(keyList.contains("all")){
                    return value;
                }
            }

            for (Map.Entry<String,Map<String, Object>> entry : confMap.entrySet()) {
                String key = entry.getKey();
                List<String> keyList = new ArrayList<>();
                Arrays.asList(key.split(",")).forEach(x->{
                    if(StringUtils.isNoneBlank(x)){
                        keyList.add(x.trim());
                    }
                });

                Map<String, Object> value = entry.getValue();
                // The name is tested before the fileId, and both tests need a non-blank value.
                if(StringUtils.isNoneBlank(fileResource.getName()) && keyList.contains(fileResource.getName())){
                    return value;
                }else if(StringUtils.isNoneBlank(fileResource.getFileId()) && keyList.contains(fileResource.getFileId())){
                    return value;
                }
            }

            for (Map.Entry<String,Map<String, Object>> entry : confMap.entrySet()) {
                String keys = entry.getKey();
                List<String> keyList = new ArrayList<>();
                Arrays.asList(keys.split(",")).forEach(x->{
                    if(StringUtils.isNoneBlank(x)){
                        keyList.add(x.trim());
                    }
                });

                Map<String, Object> value = entry.getValue();
                for (String key : keyList) {
                    // Each listed key is tried as a pattern against the file name through
                    // BwmRegexUtil.match.
                    if(BwmRegexUtil.match(key, fileResource.getName())){
                        return value;
                    }
                }
            }

            for (Map.Entry<String,Map<String, Object>> entry : confMap.entrySet()) {

                String key = entry.getKey();
                List<String> keyList = new ArrayList<>();
                Arrays.asList(key.split(",")).forEach(x->{
                    if(StringUtils.isNoneBlank(x)){
                        keyList.add(x.trim());
                    }
                });

                Map<String, Object> value = entry.getValue();
                // "normal" acts as the fallback entry when nothing more specific matched.
                if(keyList.contains("normal")){
                    return value;
                }
            }
            // An empty result means convert finds no engine key and uses the ODPS suffix table.
            return new HashMap<>();
        }
        log.warn("not fond confmap or ndoe is null");
        return new HashMap<>();
    }


}
