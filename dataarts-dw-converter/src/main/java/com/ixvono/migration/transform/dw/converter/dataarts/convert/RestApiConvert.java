/*
 * Converts REST API nodes into shell nodes whose script is a curl command built from the node's
 * custom properties. convert copies each node and reads method, url, body and headers. For GET or
 * POST with a non-blank url, it writes the command, quoting every value with shellQuote, and the
 * node type becomes the shell type in every case. Other methods, a blank url or a missing method
 * leave the copied script unchanged.
 */
package com.ixvono.migration.transform.dw.converter.dataarts.convert;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestApiConvert extends AbstractNodeConvert {

    private static final Logger log = LoggerFactory.getLogger(RestApiConvert.class);

    public RestApiConvert(TaskContext taskContext) {
        super(taskContext);
    }

    public RestApiConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        List<WorkflowNode> res = new ArrayList<>();
        // A null list gives an empty result. A null copy from BwmJsonUtil.deepCopy stops the call
        // with NODE_CONVERT_FAILED after logging the node name.
        Optional.ofNullable(workflowNodes).orElse(new ArrayList<>()).forEach(x -> {
            WorkflowNode workflowNode = BwmJsonUtil.deepCopy(x, WorkflowNode.class);
            if (Objects.isNull(workflowNode)) {
                log.error("convert node failed,{}", x.getNodeName());
                throw BwmException.asBwmException(BwmServiceErrorCode.NODE_CONVERT_FAILED);
            }
            if (workflowNode.getCustomProperties() != null) {
                if (workflowNode.getCustomProperties().containsKey("method")) {
                    // Matching is exact and case-sensitive: a method of get or PATCH hits no case
                    // and, like PUT and DELETE, keeps the original script.
                    switch (workflowNode.getCustomProperties().get("method").toString()) {
                        case "GET":
                            if (workflowNode.getCustomProperties().containsKey("url") &&
                                StringUtils.isNotBlank(workflowNode.getCustomProperties().get("url").toString())) {
                                // GET ignores body and headers. Example: url x gives curl -X GET
                                // 'x'.
                                String getScript = "curl";
                                getScript += " -X GET " + shellQuote(workflowNode.getCustomProperties().get("url").toString());
                                workflowNode.setScript(getScript);
                            }
                            break;
                        case "POST":
                            if (workflowNode.getCustomProperties().containsKey("url") &&
                                StringUtils.isNotBlank(workflowNode.getCustomProperties().get("url").toString())) {
                                String postScript = "curl";
                                if (workflowNode.getCustomProperties().containsKey("body") &&
                                    StringUtils.isNotBlank(workflowNode.getCustomProperties().get("body").toString())) {
                                    // Body and headers are single-quoted for the shell, so they
                                    // reach curl unchanged. All headers go into a single -H
                                    // argument.
                                    postScript += " -d " + shellQuote(workflowNode.getCustomProperties().get("body").toString());
                                }
                                // Headers are added only when non-blank and always after the body,
                                // so the argument order is -d, then -H, then -X with the url.
                                if (workflowNode.getCustomProperties().containsKey("headers") &&
                                    StringUtils.isNotBlank(workflowNode.getCustomProperties().get("headers").toString())) {
                                    postScript += " -H " + shellQuote(workflowNode.getCustomProperties().get("headers").toString());
                                }
                                // The method flag and url come last. Example: body x=1 gives "curl
                                // -d 'x=1' -X POST '<url>'".
                                postScript += " -X POST " + shellQuote(workflowNode.getCustomProperties().get("url").toString());
                                workflowNode.setScript(postScript);
                            }
                            break;
                        case "PUT":
                        case "DELETE":
                            log.warn("put、delete方法暂不支持，需提供case，不修改脚本");
                            break;
                    }
                }
            }
            // The type is set even when no script was built, so every returned node becomes a
            // shell node.
            workflowNode.setNodeType(CodeProgramType.DIDE_SHELL.getName());
            res.add(workflowNode);
        });
        return res;
    }

    /** The text as one single-quoted shell word, each embedded ' written as '\''. */
    private static String shellQuote(String text) {
        // Example: it's becomes 'it'\''s'. The first quote closes, an escaped quote follows, and a
        // new quote reopens, which the shell joins into one word. An empty text gives ''.
        return "'" + text.replace("'", "'\\''") + "'";
    }
}
