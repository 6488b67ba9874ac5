// Stand-in for the DataWorks spec enum LabelType: the folder label shown to users.
package com.aliyun.dataworks.common.spec.domain.dw.types;

import java.util.Locale;

public enum LabelType {
    RESOURCE("资源", "Resource");

    private final String chinese;
    private final String english;

    LabelType(String chinese, String english) {
        this.chinese = chinese;
        this.english = english;
    }

    public String getDisplayName(Locale locale) {
        return Locale.CHINESE.getLanguage().equals(locale == null ? null : locale.getLanguage()) ? chinese : english;
    }
}
