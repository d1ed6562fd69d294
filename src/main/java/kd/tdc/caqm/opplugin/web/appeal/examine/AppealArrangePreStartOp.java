/*
 * Pre-start step for appeal arrangements. It does two things: it widens the set of fields loaded
 * for the operation and registers AppealArrangeStatusValidator. onPreparePropertys appends status,
 * bill number, people, reviewer, resolver and joint-review fields to the keys the platform loads.
 * Without them, the data entities that reach the validator and later steps would lack those
 * properties. Neither hook changes data itself.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealDealApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealResoApplicationService;
import kd.tdc.caqm.opplugin.validator.appeal.examine.AppealArrangeStatusValidator;

/**
 * @描述:申诉安排预发起操作
 */
public class AppealArrangePreStartOp extends HRDataBaseOp {
    
    private static final AppealExamApplicationService EXAMINE_SERVICE = ServiceFactory.getService(AppealExamApplicationService.class);
    private static final AppealResoApplicationService RESO_SERVICE = ServiceFactory.getService(AppealResoApplicationService.class);
    private static final ResoApplicationService CERRESO_SERVICE = ServiceFactory.getService(ResoApplicationService.class);
    private static final ActvGenerateExtService ACTV_SERVICE = ServiceFactory.getService(ActvGenerateExtService.class);
    private static final AppealDealApplicationService DEAL_SERVICE = ServiceFactory.getService(AppealDealApplicationService.class);
    
    /**
     * 准备属性字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The keys are added to the list already prepared by the platform, not in place of it;
        // reviewer and resolver entry fields use the "entry.field" form so their entry rows load
        // too.
        fieldKeys.addAll(Lists.newArrayList("arrangestatus", "billno", "handletime","cerappeal" , "cerappealarr", "person", "actvid", 
                "instanceid", "examerentity.examemployee", "examerentity.ctteeper", "cerstand", "cerlevel", "empresoer", "cttresoer", "resoentry.resoctteeper", "resoentry.resoemployee", 
                "bos_resoerf7","judgeseval"));
        e.setFieldKeys(fieldKeys);
    }
    
    /**
     * op添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppealArrangeStatusValidator());
    }
    
}
