package com.ixvono.migration.transform.dw.converter.dsv3.module;

import com.aliyun.migration.workflow.migration.common.DataworksConverter;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;
import com.ixvono.migration.transform.dw.converter.dsv3.convert.Dolphin3ConvertFactory;

/**
 * DolphinScheduler v3 to DataWorks: each node's origin script is a v3 task definition.
 */
public class DolphinV32DwConverter extends DataworksConverter {

    @Override
    public AbstractConvertFactory getConvertFactory() {
        // Each call returns a new factory, not a shared one.
        return new Dolphin3ConvertFactory();
    }
}
