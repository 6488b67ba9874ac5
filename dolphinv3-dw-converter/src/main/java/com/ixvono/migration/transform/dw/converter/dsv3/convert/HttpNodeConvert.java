/*
 * Converts a DolphinScheduler HTTP task into a DataWorks shell node whose script is one curl
 * command. The parameters parsed from the source script are split by kind: headers become -H
 * options, body entries are merged into a single JSON object sent with -d, and query parameters
 * are URL-encoded onto the URL. Every argument built from task data is single-quoted, and ${...}
 * placeholders in query text are left unencoded so the scheduler can still substitute them.
 */
package com.ixvono.migration.transform.dw.converter.dsv3.convert;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.http.HttpParameters;
import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.http.HttpParametersType;
import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.http.HttpProperty;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.aliyun.migrationx.common.utils.GsonUtils;
import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpNodeConvert extends AbstractNodeConvert {
    private static final Logger log = LoggerFactory.getLogger(HttpNodeConvert.class);
    /**
     * Matches "${", then any characters other than "}", up to the first "}"; nested braces are not
     * supported.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{[^}]*}");

    public HttpNodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext);
        this.workflow = workflow;
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        if (CollectionUtils.isEmpty(workflowNodes)) {
            log.warn("node convert workflowNodes is null");
            return new ArrayList<>();
        }

        WorkflowNode workflowNode = workflowNodes.get(0);
        List<WorkflowNode> tgtNodes = new ArrayList<>();
        WorkflowNode tgtworkflowNode = BwmJsonUtil.deepCopy(workflowNode, WorkflowNode.class);
        if (Objects.isNull(tgtworkflowNode)) {
            log.error("deepcopy failed, tgtworkflownode is null");
            // Unlike an empty input, a failed copy aborts the conversion with
            // PACKAGE_CONVERT_FAILED.
            throw BwmException.asBwmException(BwmServiceErrorCode.PACKAGE_CONVERT_FAILED, "copy workflownode failed");
        }
        HttpParameters parameter = GsonUtils.fromJsonString(workflowNode.getScript(), TypeToken.get(HttpParameters.class).getType());
        // 转DataWorks工作流：生成curl命令

        String script = "curl";
        if (parameter.getHttpParams() != null && parameter.getHttpParams().size() > 0) {
            for (HttpProperty httpParam : parameter.getHttpParams()) {
                if (httpParam.getHttpParametersType().equals(HttpParametersType.HEADERS)) {
                    // Each header becomes "name:value" with no space after the colon, quoted as
                    // one word.
                    script += " -H " + shellQuote(httpParam.getProp() + ":" + httpParam.getValue());
                }
            }
        }
        JSONObject body = new JSONObject();
        // 设置Body
        if (parameter.getHttpParams() != null && parameter.getHttpParams().size() > 0) {
            for (HttpProperty httpParam : parameter.getHttpParams()) {
                if (httpParam.getHttpParametersType().equals(HttpParametersType.BODY)) {
                    // Body entries with the same name overwrite each other, so the last one wins.
                    body.put(httpParam.getProp(), httpParam.getValue());
                }
            }
        }
        // With no body parameters the -d option is left out.
        if (body.size() > 0) {
            script += " -d " + shellQuote(body.toJSONString());
        }

        // 设置URL
        script += " -X " + parameter.getHttpMethod().name() + " ";
        // String.valueOf turns a missing URL into the text "null" rather than failing.
        String url = String.valueOf(parameter.getUrl());
        // 设置Parameter
        String queryParam = null;
        if (parameter.getHttpParams() != null && parameter.getHttpParams().size() > 0) {
            for (HttpProperty httpParam : parameter.getHttpParams()) {
                if (httpParam.getHttpParametersType().equals(HttpParametersType.PARAMETER)) {
                    if (queryParam == null) {
                        // The first parameter starts with "?", or with "&" when the URL already
                        // has a query part; later parameters always start with "&".
                        queryParam = (url.contains("?") ? "&" : "?") + encodeQuery(httpParam.getProp()) + "=" + encodeQuery(httpParam.getValue());
                    } else {
                        queryParam += "&" + encodeQuery(httpParam.getProp()) + "=" + encodeQuery(httpParam.getValue());
                    }
                }
            }
        }
        if (queryParam != null) {
            url += queryParam;
        }
        // URL放在单引号里, & 等字符原样交给curl
        script += shellQuote(url);

        tgtworkflowNode.setScript(script);

        tgtworkflowNode.setNodeType(getNodeType(workflowNode));

        supplyBaseMsg(tgtworkflowNode);
        tgtNodes.add(tgtworkflowNode);

        return tgtNodes;
    }


    protected String getNodeType(WorkflowNode workflowNode) {
        return CodeProgramType.DIDE_SHELL.getName();
    }

    /** The text as one single-quoted shell word, each embedded ' written as '\''. */
    private static String shellQuote(String text) {
        // For example, it's becomes 'it'\''s': close the quote, add an escaped quote, then reopen.
        return "'" + text.replace("'", "'\\''") + "'";
    }

    /** URL-encodes a query name or value (UTF-8), keeping ${...} parameters for the scheduler to fill in. */
    private static String encodeQuery(String text) {
        // A null name or value is encoded as the text "null".
        String raw = String.valueOf(text);
        Matcher placeholder = PLACEHOLDER.matcher(raw);
        StringBuilder encoded = new StringBuilder();
        int last = 0;
        while (placeholder.find()) {
            // Text between placeholders is encoded, and each placeholder is appended unchanged.
            // For example, "a b${dt}" becomes "a+b${dt}".
            encoded.append(URLEncoder.encode(raw.substring(last, placeholder.start()), StandardCharsets.UTF_8)).append(placeholder.group());
            last = placeholder.end();
        }
        // Encodes whatever follows the last placeholder, or the whole text if there was none.
        return encoded.append(URLEncoder.encode(raw.substring(last), StandardCharsets.UTF_8)).toString();
    }

}
