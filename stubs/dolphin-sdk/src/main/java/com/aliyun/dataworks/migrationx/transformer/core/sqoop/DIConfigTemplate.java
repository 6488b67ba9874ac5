// Stand-in for the maker's DataWorks data integration (DI) job template: a reader step and a writer step.
package com.aliyun.dataworks.migrationx.transformer.core.sqoop;

public class DIConfigTemplate {
    public static final String DI_CODE_TEMPLATE = "{\"type\":\"job\",\"version\":\"2.0\","
            + "\"steps\":[{\"stepType\":\"\",\"parameter\":{},\"name\":\"Reader\",\"category\":\"reader\"},"
            + "{\"stepType\":\"\",\"parameter\":{},\"name\":\"Writer\",\"category\":\"writer\"}],"
            + "\"setting\":{\"errorLimit\":{\"record\":\"0\"},\"speed\":{\"throttle\":false,\"concurrent\":2}},"
            + "\"order\":{\"hops\":[{\"from\":\"Reader\",\"to\":\"Writer\"}]}}";
}
