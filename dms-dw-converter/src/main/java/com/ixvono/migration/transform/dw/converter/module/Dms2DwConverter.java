package com.ixvono.migration.transform.dw.converter.module;

import com.aliyun.migration.workflow.migration.common.DataworksConverter;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;
import com.ixvono.migration.transform.dw.converter.convert.DmsConvertFactory;

/**
 * Converts DMS task flows to DataWorks through the {@link DmsConvertFactory}.
 */
public class Dms2DwConverter extends DataworksConverter {

    /**
     * A new factory on every call; no state is kept between conversions.
     */
    public AbstractConvertFactory getConvertFactory() {
        return new DmsConvertFactory();
    }
}
