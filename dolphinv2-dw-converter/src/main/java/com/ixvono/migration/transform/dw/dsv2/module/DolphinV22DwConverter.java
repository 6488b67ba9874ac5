package com.ixvono.migration.transform.dw.dsv2.module;

import com.aliyun.migration.workflow.migration.common.DataworksConverter;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;
import com.ixvono.migration.transform.dw.converter.dsv3.convert.Dolphin3ConvertFactory;

/**
 * DolphinScheduler v2 to DataWorks: v2 task definitions have the v3 shape, so the v3 factory and node
 * converters serve as they are.
 */
public class DolphinV22DwConverter extends DataworksConverter {

    @Override
    public AbstractConvertFactory getConvertFactory() {
        // A plain v3 factory with no overrides, unlike the v1 converter's.
        return new Dolphin3ConvertFactory();
    }
}
