/*
 * Reads and saves appeal handling bills by id. It can also set the activity status of every bill
 * with a given bill number, stamping each with the current user and time, and save them in one
 * batch.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.store.EntityDao;

/**
 * 申诉处理服务：申诉处理单 caqm_appealdealbill（与申诉单 caqm_cerappealbill 是同一批记录）
 */
public class AppealDealApplicationService {
    /** 申诉处理单 */
    public static final String ENTITY_APPEAL_DEAL = "caqm_appealdealbill";

    private final EntityDao dealDao = new EntityDao(ENTITY_APPEAL_DEAL);

    /**
     * 按 id 查询申诉处理单，查不到时返回 null
     */
    public DynamicObject queryAppealById(String fields, long id) {
        // Looks up one handling bill by its primary key.
        return dealDao.queryOne(fields, id);
    }

    /**
     * 保存一张申诉处理单
     */
    public void updateOne(DynamicObject deal) {
        dealDao.save(deal);
    }

    /**
     * 更新该单据编号的申诉处理单的流程状态，修改人为当前用户，修改时间为当前时间
     */
    public void updateAppealDealBillActvstatusByBillNo(String fields, String billNo, String actvStatus) {
        // Every bill with this number is updated; the caller's field list decides what else is
        // loaded, and with no match an empty array is saved.
        DynamicObject[] deals = dealDao.query(fields, new QFilter("billno", "=", billNo));
        // One timestamp serves all bills updated in this call.
        Date now = new Date();
        for (DynamicObject deal : deals) {
            deal.set("actvstatus", actvStatus);
            // The modifier is the user of the current request context at call time.
            deal.set("modifier", RequestContext.get().getCurrUserId());
            deal.set("modifytime", now);
        }
        dealDao.save(deals);
    }
}
