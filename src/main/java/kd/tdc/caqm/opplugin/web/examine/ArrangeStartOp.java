/*
 * Starts qualification arrangements. Fields including judgeseval are loaded, and
 * ArrangeStartValidator is added after the base validators. Inside the transaction, the whole
 * batch is handed to the arrange service for submit processing. After the transaction, the
 * arrangement ids go to the arrange service, which messages examiners where process judging
 * applies and returns the application ids that have none. Each of those applications gets a
 * resolution triggered with no examine bills.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.opplugin.validator.examine.ArrangeStartValidator;

public class ArrangeStartOp extends HRDataBaseOp {
    private final static Log logger = LogFactory.getLog(ArrangeStartOp.class);
    private final static ArrangeApplicationService ARRANGE_SERVICE = (ArrangeApplicationService)
            ServiceFactory.getService(ArrangeApplicationService.class);
    private final ResoApplicationService RESOLUTE_SERVICE =
            (ResoApplicationService) ServiceFactory.getService(ResoApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Extends the loaded field set so that the entities given to cerArrangeSubmitDataDeal and
        // the later id lookup carry these values, judgeseval among them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("id",
                "billno",
                "person",
                "applytype",
                "examinestatus",
                "cergroup",
                "examer",
                "resoer",
                "cerapply.id",
                "cerapply.person",
                "cerplan",
                "cerstand",
                "cerlevel",
                "org",
                "actvid",
                "instanceid",
                "createtime",
                "handler",
                "handletime",
                "examerentity",
                "examerentity.examemployee",
                "examerentity.ctteeper",
                "examerentity.ctteeper.bosuser",
                "empresoer",
                "cttresoer",
                "cttresoer.bosuser",
                "bos_resoer",
                "judgeseval"
        ));
        e.setFieldKeys(fieldKeys);
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ArrangeStartValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The batch is passed as one array, so the arrange service handles all entities in a
        // single call within the transaction.
        ARRANGE_SERVICE.cerArrangeSubmitDataDeal(dataEntities);

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        //根据实际需求判断是否需要流程评判
        DynamicObject[] dataEntities = e.getDataEntities();
        // Messaging and resolution run only after the transaction, using the ids of the processed
        // arrangements.
        List<Long> arrangeIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        //若有流程评判，则发消息给评判人
        List<Long> noExamProcessApplyIdList =
                ARRANGE_SERVICE.batchSendMsgToExamer(arrangeIds);
        //若无流程评判，则转决议
        if(HRCollUtil.isNotEmpty(noExamProcessApplyIdList)){
            // triggerReso gets null for the examine bills here. The resolver change operation, by
            // contrast, passes the bills it queried.
            noExamProcessApplyIdList.forEach(applyid-> {
                RESOLUTE_SERVICE.triggerReso(null, applyid);
            });
        }
    }

}
