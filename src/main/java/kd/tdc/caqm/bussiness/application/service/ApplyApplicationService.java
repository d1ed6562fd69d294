/*
 * Reads and writes certification application rows and applies the final result-audit outcome to
 * them. setApplyApproveStatus derives the certification result from the resolution result, copies
 * validity dates from the record generated for the same application, and saves.
 * setApplyDisapproveStatus marks the application failed outright. batchSendMessages chooses the
 * notice from the cerresult on the objects passed in, so those objects need the result already
 * set.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.store.EntityDao;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerResultEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.bussiness.domain.audit.enums.CerAuditStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionResultEnum;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * 认证申请服务：认证申请单 caqm_cerapplybill（员工申请、资格审查、自评、结果审核是同一批记录）
 */
public class ApplyApplicationService {
    /** 认证申请单 */
    public static final String ENTITY_APPLY = "caqm_cerapplybill";

    private final EntityDao applyDao = new EntityDao(ENTITY_APPLY);
    private final MessageService messageService = ServiceFactory.getService(MessageService.class);

    /**
     * 按 id 查询申请单，查不到时返回 null
     */
    public DynamicObject queryApplyById(String fields, long applyId) {
        // Returns null when no row has this id.
        return applyDao.queryOne(fields, applyId);
    }

    /**
     * 按 id 查询申请单，查不到的 id 不返回
     */
    public DynamicObject[] queryApplyByIds(String fields, List<?> ids) {
        return applyDao.queryByIds(fields, ids);
    }

    /**
     * 按条件查询申请单
     */
    public DynamicObject[] queryApplyByFilters(String fields, QFilter[] filters) {
        return applyDao.query(fields, filters);
    }

    /**
     * 按 id 查询申请单，查不到时为空数组
     */
    public DynamicObject[] querysApplyByFilter(String fields, long applyId) {
        // Same lookup as queryApplyById, but the answer is an array, which is empty when nothing
        // matches.
        return applyDao.query(fields, new QFilter("id", "=", applyId));
    }

    /**
     * 结果审核通过：按决议结果写认证结果，有效期取自本申请生成的认证档案，认证、活动、结果审核均为完成，
     * 结果待通知，记录人员任职信息并保存
     *
     * @param apply          申请单
     * @param modifierUserId 修改人
     */
    public void setApplyApproveStatus(DynamicObject apply, long modifierUserId) {
        // A resolution number equal to PASS gives CER_PASS. Any other value, including an empty
        // one, gives CER_NOPASS.
        boolean pass = ResolutionResultEnum.PASS.getNumber().equals(apply.getString("cerresoluteresult"));
        String cerResult = pass ? CerResultEnum.CER_PASS.getNumber() : CerResultEnum.CER_NOPASS.getNumber();
        apply.set("cerresult", cerResult);
        // The audit itself is recorded as passed even when the resolution failed; only cerresult
        // carries the failure.
        apply.set("cerauditresult", CerResultEnum.CER_PASS.getNumber());
        apply.set("cerauditstatus", CerAuditStatusEnum.DONE_AUDIT.getCode());
        apply.set("cerstatus", CerStatusEnum.CER_DONE.getNumber());
        apply.set("actvstatus", "");
        // 档案服务引用本服务，这里用到时再取，避免两个服务创建时互相引用而循环
        RecordApplicationService recordService = ServiceFactory.getService(RecordApplicationService.class);
        // The dates are copied only if the record already exists. If
        // RecordApplicationService.generate has not run for this application, enabledate and
        // disenabledate keep their previous values.
        DynamicObject record = recordService.queryRecordByApplyId("id,enabledate,disenabledate", apply.getLong("id"));
        if (record != null) {
            apply.set("enabledate", record.getDate("enabledate"));
            apply.set("disenabledate", record.getDate("disenabledate"));
        }
        // 通过后申请的标准和等级成为人员当前的标准和等级
        if (pass) {
            apply.set("currcerstand", apply.get("cerstand"));
            apply.set("currcerlevel", apply.get("cerlevel"));
        }
        // isresultnotice "0" marks the result as not yet notified, so a later notice step can pick
        // it up.
        apply.set("isresultnotice", "0");
        apply.set("resulticon", "10");
        apply.set("modifier", modifierUserId);
        apply.set("modifytime", new Date());
        // Person history fields are filled before the single save, so they are stored together
        // with the new status.
        CommUtils.setPersonHisMsg(apply);
        applyDao.save(apply);
    }

    /**
     * 结果审核不通过：认证不通过，认证、活动、结果审核均为完成，记录人员任职信息并保存
     *
     * @param apply 申请单
     */
    public void setApplyDisapproveStatus(DynamicObject apply) {
        // Unlike the approve path, this leaves the modifier, modify time, validity dates and
        // current standard and level untouched, and it resets isoverdue.
        apply.set("cerresult", CerResultEnum.CER_NOPASS.getNumber());
        apply.set("cerauditresult", CerResultEnum.CER_NOPASS.getNumber());
        apply.set("cerauditstatus", CerAuditStatusEnum.DONE_AUDIT.getCode());
        apply.set("cerstatus", CerStatusEnum.CER_DONE.getNumber());
        apply.set("actvstatus", "");
        apply.set("isoverdue", "0");
        apply.set("isresultnotice", "0");
        CommUtils.setPersonHisMsg(apply);
        applyDao.save(apply);
    }

    /**
     * 保存一张申请单
     */
    public void updateOne(DynamicObject apply) {
        applyDao.save(apply);
    }

    /**
     * 批量保存申请单
     */
    public void updateApplyDates(DynamicObject[] applies) {
        applyDao.save(applies);
    }

    /**
     * 把申请单的 isoverdue 置为 "0" 并保存
     */
    public void updateIsOverDue(long applyId) {
        // Only id and isoverdue are loaded. An id with no row is ignored without error.
        DynamicObject apply = applyDao.queryOne("id,isoverdue", applyId);
        if (apply != null) {
            apply.set("isoverdue", "0");
            applyDao.save(apply);
        }
    }

    /**
     * 给各申请人发认证结果通知：认证通过发通过消息，否则发不通过消息
     */
    public void batchSendMessages(DynamicObject[] applies) {
        for (DynamicObject apply : applies) {
            long personId = apply.getLong("person.id");
            // Applications without a person are skipped, so no message is attempted for them.
            if (personId == 0L) {
                continue;
            }
            // Only an exact CER_PASS result gets the success form and template. Every other value,
            // including an empty one, gets the failure pair.
            if (CerResultEnum.CER_PASS.getNumber().equals(apply.getString("cerresult"))) {
                messageService.sendTemplateMessageWithPersonId(apply.getLong("id"), personId,
                        "caqm_cersucceedresult", "caqm_result_approve");
            } else {
                messageService.sendTemplateMessageWithPersonId(apply.getLong("id"), personId,
                        "caqm_cerfailresult", "caqm_result_disapprove");
            }
        }
    }

    /**
     * 人员是否已有该标准的认证中（cerstatus 认证中）的申请单
     */
    public boolean checkCreApplyIsInWorkFlow(long personId, long cerStandId) {
        // True when at least one row matches all three filters: the same person, the same standard
        // and the in-progress status, whatever the level.
        return applyDao.count(new QFilter("person", "=", personId), new QFilter("cerstand", "=", cerStandId),
                new QFilter("cerstatus", "=", CerStatusEnum.CER_IN.getNumber())) > 0;
    }
}
