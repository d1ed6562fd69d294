/*
 * Stops an appeal from going ahead when its linked certification application already shows a
 * passed result. The linked application ids are collected from every bill and loaded in one
 * filtered query for their result field. The results are indexed by id, and each bill then looks
 * up its own application in that map.
 */
package kd.tdc.caqm.opplugin.validator.appeal;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerResultEnum;

/**
 * @className: CerResultValidator
 * @package: kd.tdc.caqm.opplugin.validator.appeal
 */
public class CerResultValidator extends HRDataBaseValidator {
    private final ApplyApplicationService applyService = ServiceFactory.getService(ApplyApplicationService.class);


    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Several bills may link the same application; the query returns that row only once, so
        // the id map below stays unique.
        List<Long> applyIds = Arrays.stream(dataEntities).map(dy -> dy.getDataEntity().getLong("cerapply.id")).collect(Collectors.toList());
        DynamicObject[] applyBills = applyService.queryApplyByFilters("cerresult", new QFilter[]{new QFilter("id", "in", applyIds)});
        // The keys are boxed Longs, so looking one up with the primitive long below autoboxes to
        // an equal key.
        Map<Long, DynamicObject> applyIdDyMap = Arrays.stream(applyBills).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long cerApplyId = dataEntity.getDataEntity().getLong("cerapply.id");
            DynamicObject cerApplyBill = applyIdDyMap.get(cerApplyId);
            String cerResult = cerApplyBill.getString("cerresult");
            // Only a passed result is fatal; any other result, including an empty one, lets the
            // appeal proceed.
            if (CerResultEnum.CER_PASS.getNumber().equals(cerResult)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("您的认证结果已更新为通过，无需申诉。", "CerResultValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}
