/*
 * Looks up, creates, saves and deletes appeal communication bills linked to an appeal. triggerComm
 * builds one pending bill per given user, copies the appeal's bill number and id onto each bill,
 * and stores all of them in a single batch. The other methods query bills by one appeal or by
 * several, delete them by primary key, or save edited bills back.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.store.EntityDao;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealCommStatusEnum;

/**
 * 申诉沟通服务：申诉沟通单 caqm_appealcommbill，经 cerappeal 关联申诉单
 */
public class AppealCommApplicationService {
    /** 申诉沟通单 */
    public static final String ENTITY_APPEAL_COMM = "caqm_appealcommbill";

    private final EntityDao commDao = new EntityDao(ENTITY_APPEAL_COMM);

    /**
     * 按 id 查询沟通单，查不到时返回 null
     */
    public DynamicObject queryOneById(String fields, Object id) {
        return commDao.queryOne(fields, id);
    }

    /**
     * 查询一张申诉单的沟通单
     */
    public DynamicObject[] queryCommByAppealId(String fields, long appealId) {
        // Returns every communication bill of the appeal, whatever its status.
        return commDao.query(fields, new QFilter("cerappeal", "=", appealId));
    }

    /**
     * 查询这些申诉单的沟通单
     */
    public DynamicObject[] queryCommByAppealIds(String fields, List<Long> appealIds) {
        return commDao.query(fields, new QFilter("cerappeal", "in", appealIds));
    }

    /**
     * 发起沟通：每个用户生成并保存一张待提交的沟通单，返回新单据（含 id 和处理人）
     */
    public DynamicObject[] triggerComm(DynamicObject appeal, List<Long> userIds) {
        // A single timestamp is shared by every bill created in one call.
        Date now = new Date();
        // Bills line up with userIds by index; an empty list yields an empty array, which is still
        // passed to save.
        DynamicObject[] bills = new DynamicObject[userIds.size()];
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = commDao.newObject();
            bill.set("billno", appeal.getString("billno"));
            // The appeal link is set from the appeal's id, and the bill number is copied so the
            // bill shares the appeal's number.
            bill.set("cerappeal", appeal.getLong("id"));
            bill.set("handler", userIds.get(i));
            // New bills start in SUBMIT_NO.
            bill.set("commstatus", AppealCommStatusEnum.SUBMIT_NO.getNumber());
            bill.set("createtime", now);
            bills[i] = bill;
        }
        // The returned array holds the same objects that were saved.
        commDao.save(bills);
        return bills;
    }

    /**
     * 删除沟通单，空数组时不做处理
     */
    public void delete(Object[] ids) {
        // Removes the bills with these primary keys.
        commDao.delete(ids);
    }

    /**
     * 批量保存沟通单
     */
    public void updateDates(DynamicObject[] bills) {
        commDao.save(bills);
    }
}
