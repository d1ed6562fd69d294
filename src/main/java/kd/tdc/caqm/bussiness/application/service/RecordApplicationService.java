/*
 * Creates and maintains certification records, one per completed application. generate reads the
 * application, reuses or creates its record, and fills in the result, the validity dates and the
 * latest finished resolution's opinion and items. It then disables older valid passing records for
 * the same person and standard, and saves. ApplyApplicationService copies this record's dates back
 * onto the application, so generate must run before setApplyApproveStatus for the dates to carry
 * over.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.store.EntityDao;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerResultEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionResultEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionStatusEnum;
import kd.tdc.caqm.bussiness.domain.qualification.enums.ExpiryDateUnitEnum;

/**
 * 认证档案服务：认证档案 caqm_cerrecord，每张完成的认证申请单一份，经 cerapply 关联申请单
 */
public class RecordApplicationService {
    /** 认证档案 */
    public static final String ENTITY_RECORD = "caqm_cerrecord";

    private final EntityDao recordDao = new EntityDao(ENTITY_RECORD);
    /**
     * These services are fetched while this one is constructed. ApplyApplicationService fetches
     * this service only inside a method, which keeps the two constructions from recursing into
     * each other.
     */
    private final ApplyApplicationService applyService = ServiceFactory.getService(ApplyApplicationService.class);
    private final QualificationApplicationService qualificationService =
            ServiceFactory.getService(QualificationApplicationService.class);
    private final ResoApplicationService resoService = ServiceFactory.getService(ResoApplicationService.class);

    /**
     * 按申请单生成认证档案并保存：人员、标准、等级、按决议结果的认证结果、有效期（通过时从标准的等级要求计算）、
     * 决议的评价项；申请单已有档案时更新该档案。认证通过时停用该人员同一标准下其他有效的通过档案
     *
     * @param applyId 申请单id
     */
    public void generate(long applyId) {
        // Only the fields the record needs are read. A missing application ends the call without
        // creating anything.
        DynamicObject apply = applyService.queryApplyById("id,billno,person,cerstand,cerlevel,cerresoluteresult", applyId);
        if (apply == null) {
            return;
        }
        // Reusing an existing record keeps generate repeatable: a second call for one application
        // updates the same record instead of adding another.
        DynamicObject record = queryRecordByApplyId("id", applyId);
        if (record == null) {
            record = recordDao.newObject();
        }
        // A reference holding only id and billno links the record to its application.
        DynamicObject applyRef = new DynamicObject(new DynamicObjectType("cerapply"));
        applyRef.set("id", applyId);
        applyRef.set("billno", apply.getString("billno"));
        record.set("cerapply", applyRef);
        record.set("person", apply.get("person"));
        record.set("cerstand", apply.get("cerstand"));
        // The standard and level ids are also stored as plain numbers, because the duplicate check
        // and the disable step filter on these id fields.
        record.set("cerstandid", apply.getLong("cerstand.id"));
        record.set("cerlevel", apply.get("cerlevel"));
        record.set("cerlevelid", apply.getLong("cerlevel.id"));
        // Same rule as on the application: only a PASS resolution gives a passing record.
        boolean pass = ResolutionResultEnum.PASS.getNumber().equals(apply.getString("cerresoluteresult"));
        record.set("cerresult", pass ? CerResultEnum.CER_PASS.getNumber() : CerResultEnum.CER_NOPASS.getNumber());
        Date now = new Date();
        // Validity dates are written only on pass. A failing record gets no dates from this call.
        if (pass) {
            record.set("enabledate", now);
            record.set("disenabledate", getDisenableDate(now, apply.getLong("cerstand.id"), apply.getLong("cerlevel.id")));
        }
        // Every generated record is set valid, passing or not. disableOtherRecords only touches
        // passing records, so failing ones are never disabled by it.
        record.set("isenable", "1");
        // Picks the finished resolution with the largest id; for example, finished resolutions 12
        // and 15 give 15. Unfinished resolutions are ignored.
        DynamicObject reso = Arrays.stream(resoService.queryByApplyId("id,resostatus,opinion,itemresoentry", applyId))
                .filter(r -> ResolutionStatusEnum.RESOLUTION_DONE.getNumber().equals(r.getString("resostatus")))
                .max(Comparator.comparingLong(r -> r.getLong("id"))).orElse(null);
        // Without a finished resolution, the opinion and item rows stay as they were.
        if (reso != null) {
            record.set("ceropinion", reso.getString("opinion"));
            DynamicObjectCollection recordEntry = record.getDynamicObjectCollection("itemresoentry");
            // Rows are cleared first, so regenerating replaces the items instead of appending
            // duplicates.
            recordEntry.clear();
            for (DynamicObject itemRow : reso.getDynamicObjectCollection("itemresoentry")) {
                DynamicObject newRow = recordEntry.addNew();
                newRow.set("resoitem", itemRow.get("resoitem"));
                newRow.set("option", itemRow.get("option"));
            }
        }
        // Other records are disabled before this one is saved. A regenerated record is excluded by
        // its id, so it does not disable itself.
        if (pass) {
            disableOtherRecords(record, now);
        }
        recordDao.save(record);
    }

    /**
     * 按申请单查询档案，查不到时返回 null
     */
    public DynamicObject queryRecordByApplyId(String fields, long applyId) {
        // If several records point at one application, queryFirst returns one of them.
        return recordDao.queryFirst(fields, new QFilter("cerapply", "=", applyId));
    }

    /**
     * 人员的认证通过档案
     */
    public DynamicObject[] queryPassRecordByPersonId(String fields, long personId) {
        return recordDao.query(fields, new QFilter("person", "=", personId),
                new QFilter("cerresult", "=", CerResultEnum.CER_PASS.getNumber()));
    }

    /**
     * 这些申请单的档案
     */
    public DynamicObject[] queryRecordByApplyIds(String fields, List<Long> applyIds) {
        return recordDao.query(fields, new QFilter("cerapply", "in", applyIds));
    }

    /**
     * 保存一份档案
     */
    public void updateOne(DynamicObject record) {
        recordDao.save(record);
    }

    /**
     * 批量保存档案
     */
    public void updateDates(DynamicObject[] records) {
        recordDao.save(records);
    }

    /**
     * 人员是否已有该标准该等级的有效的认证通过档案
     */
    public boolean checkCreApplyIsRepeatSubmit(long personId, long cerStandId, long cerLevelId) {
        // Counts only valid passing records with the same person, standard id and level id. A
        // disabled or failing record does not count as a repeat.
        return recordDao.count(new QFilter("person", "=", personId), new QFilter("cerstandid", "=", cerStandId),
                new QFilter("cerlevelid", "=", cerLevelId),
                new QFilter("cerresult", "=", CerResultEnum.CER_PASS.getNumber()),
                new QFilter("isenable", "=", "1")) > 0;
    }

    /**
     * 按标准中该等级的要求计算到期日：不限期或有效期为 0 时为 2199-12-31，按年或按月累加；
     * 标准或等级要求不存在、有效期未填时没有到期日
     */
    private Date getDisenableDate(Date enableDate, long cerStandId, long cerLevelId) {
        // A missing standard or level row yields no expiry date, so the record is stored without a
        // disenabledate.
        DynamicObject stand = qualificationService.queryQualiById(cerStandId);
        if (stand == null) {
            return null;
        }
        // The level row is matched on qualirankinfoid, and the first matching row wins.
        DynamicObject require = stand.getDynamicObjectCollection("qualirequireentity").stream()
                .filter(row -> row.getLong("qualirankinfoid") == cerLevelId).findFirst().orElse(null);
        if (require == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(enableDate);
        // A fractional duration is truncated by intValue; for example, 1.5 with a year unit adds 1
        // year.
        BigDecimal duration = require.getBigDecimal("expirydate");
        boolean noDuration = HRObjectUtils.isEmpty(require.get("expirydate"));
        // The checks run in this order. The unlimited flag, or an explicit 0, gives the far-future
        // date. An empty duration gives no date. Any other duration is added in years for the YEAR
        // unit, and in months for every other unit.
        if (require.getBoolean("islimitexdate") || !noDuration && duration.intValue() == 0) {
            // Only the date fields change, so the time of day taken from enableDate is kept.
            calendar.set(2199, Calendar.DECEMBER, 31);
        } else if (noDuration) {
            return null;
        } else if (ExpiryDateUnitEnum.YEAR.getNumber().equals(require.getString("expirydateunit"))) {
            calendar.add(Calendar.YEAR, duration.intValue());
        } else {
            // Calendar clamps overflowing days; for example, the 31st plus one month lands on the
            // last day of a 30-day month.
            calendar.add(Calendar.MONTH, duration.intValue());
        }
        return calendar.getTime();
    }

    /**
     * 停用人员同一标准下其他有效的通过档案
     */
    private void disableOtherRecords(DynamicObject record, Date date) {
        // Selects every valid passing record of the same person and standard at any level. Passing
        // a new level therefore also disables that person's earlier-level records.
        DynamicObject[] others = recordDao.query("id,isenable,disenabledate",
                new QFilter("person", "=", record.getLong("person.id")),
                new QFilter("cerstandid", "=", record.getLong("cerstandid")),
                new QFilter("cerresult", "=", CerResultEnum.CER_PASS.getNumber()), new QFilter("isenable", "=", "1"));
        // The record being generated is skipped by id. The others get isenable "0", and their end
        // date is moved to the generation time.
        Arrays.stream(others).filter(other -> other.getLong("id") != record.getLong("id")).forEach(other -> {
            other.set("isenable", "0");
            other.set("disenabledate", date);
        });
        // All queried rows are saved, including a skipped one, before the generated record itself
        // is saved with its new values.
        recordDao.save(others);
    }
}
