package com.ixvono.migration.transform.dw.converter.dataarts.convert;

import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Rewrites DataArts parameter expressions and script placeholders into target-side ${...}
 * variables.
 */
public class DataArtsParamConvert {
    private static final Map<String, String> PARAM_MAP = new HashMap<>();

    static {
        // Only an exact match of a whole parameter value is replaced; the expression embedded
        // inside a longer string is left unchanged.
        PARAM_MAP.put("#{DateUtil.format(Job.planTime,\"yyyy-MM-dd\")}", "${yyyy-MM-dd}");
    }

    public static void convertNodeParam(WorkflowNode node) {
        Map<String, Object> paramMap = node.getParamMap();
        if (null == paramMap) {
            return;
        }

        // Replacing values of existing keys while iterating keySet is allowed because no key is
        // added or removed.
        for (String key : paramMap.keySet()) {
            Object value = paramMap.get(key);
            if (value instanceof String) {
                paramMap.put(key, convert((String) value));
            } else {
                paramMap.put(key, value);
            }
        }
        node.setParamMap(paramMap);
    }

    private static String convert(String param) {
        return PARAM_MAP.getOrDefault(param, param);
    }

    /**
     * 转换节点脚本中的参数占位符
     * 将脚本中的 #{xxxx} 格式替换为Map中对应的实际值
     *
     * @param script 原始脚本内容
     * @param configParamMap 参数映射表，key为#{xxxx}格式的占位符，value为实际值
     * @return 转换后的脚本内容
     */
    public static String transformNodeScript(String script, Map<String, Object> configParamMap) {
        // A blank script or an empty map returns the script unchanged, including null.
        if (StringUtils.isBlank(script) || configParamMap == null || configParamMap.isEmpty()) {
            return script;
        }

        // 使用正则表达式匹配 #{xxxx} 格式的占位符
        Pattern placeholderPattern = Pattern.compile("#\\{([^}]+)\\}");
        Matcher matcher = placeholderPattern.matcher(script);

        StringBuffer result = new StringBuffer();

        // Placeholders end at the first "}", so nested braces such as #{a{b}} are not matched as
        // one unit.
        while (matcher.find()) {
            String fullPlaceholder = matcher.group(0); // 完整的 #{xxxx} 格式

            // 在配置映射中查找对应的值
            String replacement;
            // Lookup uses the full "#{...}" text as the key; a key present with a null value
            // replaces the placeholder with an empty string.
            if (configParamMap.containsKey(fullPlaceholder)) {
                Object value = configParamMap.get(fullPlaceholder);
                replacement = value != null ? value.toString() : "";
            } else {
                // 如果在映射中找不到，保留原始的占位符
                replacement = fullPlaceholder;
            }

            // 使用 appendReplacement 进行替换，正确处理特殊字符
            // 使用 Matcher.quoteReplacement 来避免替换字符串中的特殊字符被误解释
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }

        // 添加剩余的部分
        matcher.appendTail(result);

        return result.toString();
    }

    public static String transformNodeScript(WorkflowNode workflowNode, Map<String, Object> configParamMap) {
        String script = "";
        // A null node yields ""; with an empty map the node's script is returned unchanged.
        if (Objects.isNull(workflowNode) || configParamMap == null || configParamMap.isEmpty()) {
            return Objects.isNull(workflowNode) ? script : workflowNode.getScript();
        }
        script = workflowNode.getScript();
        // 使用正则表达式匹配 #{xxxx} 格式的占位符
        Pattern placeholderPattern = Pattern.compile("#\\{([^}]+)\\}");
        if(null==script){
            return null;
        }

        Matcher matcher = placeholderPattern.matcher(script);

        StringBuffer result = new StringBuffer();
        Map<String, String> addNewParam = new HashMap<>();
        Map<String, String> valueVars = new HashMap<>();
        int i = 0;
        String varKey = "bwm_" + i;
        while (matcher.find()) {
            String fullPlaceholder = matcher.group(0); // 完整的 #{xxxx} 格式
            // 在配置映射中查找对应的值
            String replacement;
            if (configParamMap.containsKey(fullPlaceholder)) {
                Object value = configParamMap.get(fullPlaceholder);
                replacement = value != null ? value.toString() : "";
                // 相同值的参数转换为同一个${xxxx}，减少参数个数
                if (valueVars.containsKey(replacement)) {
                    replacement = "${" + valueVars.get(replacement) + "}";
                }
                else {
                    // Numbering starts at 1: the first replaced placeholder becomes ${bwm_1}, the
                    // second distinct value ${bwm_2}.
                    i++;
                    varKey =  "bwm_" + i;
                    addNewParam.put(varKey, replacement);
                    valueVars.put(replacement, varKey);
                    replacement = "${" + varKey + "}";
                }
            } else {
                // 如果在映射中找不到，保留原始的占位符
                replacement = fullPlaceholder;
            }

            // 使用 appendReplacement 进行替换，正确处理特殊字符
            // 使用 Matcher.quoteReplacement 来避免替换字符串中的特殊字符被误解释
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }

        // 添加剩余的部分
        matcher.appendTail(result);
        // 参数转换到workflowNode paramMap中
        Map<String, Object> paramMap = workflowNode.getParamMap();
        if (paramMap == null ) {
            paramMap = new HashMap<>();
            workflowNode.setParamMap(paramMap);
        }
        // Generated variables are merged into the node's parameters and overwrite existing entries
        // with the same bwm_N names.
        paramMap.putAll(addNewParam);
        return result.toString();
    }

    /**
     * 转换ForEach子节点脚本中的参数占位符
     * 处理dag.foreach.current[0] 或 dag.foreach.current[0].c1 格式的占位符
     * 例如: ${dag.foreach.current[0]} 或 ${dag.foreach.current[0].c1}
     *
     * @param script 原始脚本内容
     * @param paramMap 参数映射表，key为 dag.foreach.current[0] 或 dag.foreach.current[0].c1 格式
     * @return 转换后的脚本内容
     */
    public static String transformForEachSubNodeScript(String script, Map<String, Object> paramMap) {
        if (StringUtils.isBlank(script) || paramMap == null || paramMap.isEmpty()) {
            return script;
        }

        // 使用正则表达式匹配 ${dag.foreach.current[0]} 或 ${dag.foreach.current[0].c1} 格式
        // group(0) 是完整匹配 ${dag.foreach.current[0]}, group(1) 是 dag.foreach.current[0]
        Pattern placeholderPattern = Pattern.compile("\\$\\{([^}]+)\\}");
        Matcher matcher = placeholderPattern.matcher(script);
        
        // 预编译正则表达式
        Pattern loopCurrentPattern = Pattern.compile("#\\{Loop\\.current\\[(\\d+)\\]\\}");
        Pattern jobGetParamPattern = Pattern.compile("#\\{Job\\.getParam\\(\"([^\"]+)\"\\)\\}");

        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            String placeholderName = matcher.group(1); // 占位符名称，如 dag.foreach.current[0] 或 dag.foreach.current[0].c1
            // 在配置映射中查找对应的值
            if (paramMap.containsKey(placeholderName)) {
                Object paramValue = paramMap.get(placeholderName);
                // Found values are trimmed before conversion; a null value keeps the original
                // placeholder.
                if (paramValue != null) {
                    String valueStr = paramValue.toString().trim();
                    // 分析 值中，匹配例如 #{Loop.current[10]} 或 #{Loop.current[1]}，转换为${dag.foreach.current[10]}或${dag.foreach.current[1]}
                    // 例如 #{Loop.current[19]} 转换为${dag.foreach.current[19]}
                    // 例如 #{Loop.current[1]} 转换为${dag.foreach.current[1]}
                    // 分析 值中，匹配例如 #{Job.getParam("BizDate")} 转换为${workflow.BizDate}
                    String transformedValue = transformParamValue(valueStr, loopCurrentPattern, jobGetParamPattern);
                    matcher.appendReplacement(result, Matcher.quoteReplacement(transformedValue));
                } else {
                    // 如果值为null，保留原始的占位符
                    matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(0)));
                }
            } else {
                // 如果在映射中找不到，保留原始的占位符
                matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(0)));
            }
        }

        // 添加剩余的部分
        matcher.appendTail(result);

        return result.toString();
    }

    /**
     * 转换参数值中的特殊占位符格式
     * 1. #{Loop.current[10]} 或 #{Loop.current[1]} 转换为 ${dag.foreach.current[10]} 或 ${dag.foreach.current[1]}
     * 2. #{Job.getParam("BizDate")} 转换为 ${workflow.BizDate}
     *
     * @param value 参数值
     * @param loopCurrentPattern 预编译的 Loop.current 正则表达式
     * @param jobGetParamPattern 预编译的 Job.getParam 正则表达式
     * @return 转换后的参数值
     */
    private static String transformParamValue(String value, Pattern loopCurrentPattern, Pattern jobGetParamPattern) {
        if (StringUtils.isBlank(value)) {
            return value;
        }

        // 1. 处理 #{Loop.current[10]} 或 #{Loop.current[1]} 格式
        // 例如: #{Loop.current[10]} -> ${dag.foreach.current[10]}
        // 例如: #{Loop.current[1]} -> ${dag.foreach.current[1]}
        Matcher loopMatcher = loopCurrentPattern.matcher(value);
        // matches() requires the whole trimmed value to be one expression; a Loop.current
        // expression embedded in longer text is returned unchanged.
        if (loopMatcher.matches()) {
            String index = loopMatcher.group(1);
            return "${dag.foreach.current[" + index + "]}";
        }

        // 2. 处理 #{Job.getParam("BizDate")} 格式
        // 例如: #{Job.getParam("BizDate")} -> ${workflow.BizDate}
        Matcher jobParamMatcher = jobGetParamPattern.matcher(value);
        // For #{Job.getParam("BizDate")} the result is ${workflow.BizDate}.
        if (jobParamMatcher.matches()) {
            String paramName = jobParamMatcher.group(1);
            return "${workflow." + paramName + "}";
        }

        // 如果都不匹配，返回原值
        return value;
    }
}
