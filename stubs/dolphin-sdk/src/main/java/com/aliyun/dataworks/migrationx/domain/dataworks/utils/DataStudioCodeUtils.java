// Stand-in for the maker's DataWorks code helper: puts resource reference lines before a node's code.
package com.aliyun.dataworks.migrationx.domain.dataworks.utils;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;

import java.util.List;

public class DataStudioCodeUtils {
    /**
     * One "@resource_reference" line per resource not yet referenced in the code, commented the way the
     * node's language comments ("--" for SQL and Hive nodes, "##" otherwise), then the code itself.
     */
    public static String addResourceReference(CodeProgramType type, String code, List<String> resources) {
        String name = type.name().toUpperCase();
        String comment = name.contains("SQL") || name.contains("HIVE") ? "--" : "##";
        String body = code == null ? "" : code;
        StringBuilder refs = new StringBuilder();
        for (String resource : resources) {
            String ref = "@resource_reference{\"" + resource + "\"}";
            if (resource != null && !resource.isEmpty() && !body.contains(ref)) {
                refs.append(comment).append(ref).append('\n');
            }
        }
        return refs + body;
    }
}
