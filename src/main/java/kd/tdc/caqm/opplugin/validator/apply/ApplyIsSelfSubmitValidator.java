/*
 * Checks a batch of certification applications with one query. All bill ids are collected and
 * their stored records loaded together. Each record whose isempcer is "2" has a fatal
 * reopen-the-page error attached to its bill through a map keyed by primary key. Bills whose
 * records are not returned get no error.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;

/**
 * @Description HR录入关闭操作
 */
public class ApplyIsSelfSubmitValidator extends HRDataBaseValidator {
    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory
        .getService(ApplyApplicationService.class);

    @Override
    public void validate() {
        super.validate();

        validateStatus();
    }

    /**
     * 校验单据状态
     */
    private void validateStatus() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // The id list feeds the single batch query, and the map below routes each returned record
        // back to the bill it came from.
        List<Object> idList = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException if two entities share a primary key, so
        // the batch must not hold the same bill twice.
        Map<Object, ExtendedDataEntity> entityMap = Arrays.stream(dataEntities).collect(Collectors.toMap(ExtendedDataEntity::getBillPkId, entity -> entity));
        DynamicObject[] applyArr = APPLY_SERVICE.queryApplyByIds("id,cerstatus,isempcer", idList);
        for (DynamicObject dynamicObject : applyArr) {
            // 校验是否是员工自行申请
            String isEmpCer = dynamicObject.getString("isempcer");
            // Only "2" is rejected. Each error is attached to the bill whose record matched.
            if ("2".equals(isEmpCer)) {
                this.addFatalErrorMessage(entityMap.get(dynamicObject.getPkValue()),
                    ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ApplyIsSelfSubmitValidator_0", "tdc-caqm-opplugin"));
            }
        }
    }
}
