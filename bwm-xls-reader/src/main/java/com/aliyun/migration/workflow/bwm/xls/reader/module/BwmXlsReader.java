/*
 * Reads workflow changes from an .xls report named in the reader datasource's properties and
 * returns them as a workflow project package. read() takes the source path, export path and
 * project name from those properties, lets BwmPackageXlsReportFileOperator work on a new package
 * and the spreadsheet, then stores that package on the task context. init must run first, since
 * read uses the context it sets.
 */
package com.aliyun.migration.workflow.bwm.xls.reader.module;

import com.alibaba.cola.dto.Response;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.plugin.Reader;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.workflow.migration.common.AbstractReader;
import com.aliyun.migration.workflow.migration.common.file.BwmPackageXlsReportFileOperator;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BwmXlsReader extends AbstractReader {

    private static final Logger log = LoggerFactory.getLogger(BwmXlsReader.class);


    @Override
    public Reader init(TaskContext taskContext) {
        setTaskContext(taskContext);
        return this;
    }

    @Override
    public Response preCheck(Datasource scheduleDataSource) {
        return null;
    }

    @Override
    public WorkflowProjectPackage read() throws Exception {
        Datasource readerDatasource = taskContext.getReaderDatasource();
        Map<String, String> conf = readerDatasource.getProperties();
        String filePath = conf.get("source-file-path");
        // The export path is stored before the file check, so it is kept even when read returns
        // null.
        taskContext.setTargetFilePackage(conf.get("export-file-path"));


        // A blank, missing or wrongly named file yields null rather than an exception; the suffix
        // check is case-sensitive, so "report.XLS" and "report.xlsx" are both rejected.
        if (StringUtils.isBlank(filePath) || !new File(filePath).exists() || !filePath.endsWith(".xls")) {
            log.warn("not found xls");
            return null;
        }


        WorkflowProjectPackage projectPackage = new WorkflowProjectPackage();
        projectPackage.setWorkflowList(new ArrayList<>());

        BwmPackageXlsReportFileOperator.getChangeFromStatisticXls(projectPackage,new File(filePath));

        projectPackage.setWorkflowProject(new WorkflowProject());
        projectPackage.getWorkflowProject().setName(conf.get("project"));
        taskContext.setWorkflowProjectPackage(projectPackage);
        // One object serves as both source and target package, so a change made through either
        // reference shows in both.
        taskContext.setTargetWorkflowProjectPackage(projectPackage);

        return projectPackage;
    }



}
