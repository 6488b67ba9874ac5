// Stand-in for the DataWorks spec enum CalcEngineType: the engine folder name shown to users.
package com.aliyun.dataworks.common.spec.domain.dw.types;

import java.util.Locale;

public enum CalcEngineType {
    EMR;

    /** Engine names are not translated: the same in every language. */
    public String getDisplayName(Locale locale) {
        return name();
    }
}
