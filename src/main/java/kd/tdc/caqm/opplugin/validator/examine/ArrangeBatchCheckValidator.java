/*
 * Checks arrangement bills before a batch start, once per employee row rather than on header
 * fields. The source string passed to the constructor chooses between the appeal-review entry and
 * the examination entry, and between their messages. Each row is checked for judges, resolution
 * judges, begin time and duration. Each kind of row error is reported at most once per bill. The
 * employees' arrangement ids are then compared with records fetched through ArrangeService, and a
 * fatal error names employees whose bill status has changed.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.formservice.examine.ArrangeService;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * 编排单启动校验器（批量）
 *
 */
public class ArrangeBatchCheckValidator extends HRDataBaseValidator {

	/**
	 * Only the exact value "appeal" selects the appeal entry and messages. Any other value,
	 * including null, selects the examination ones.
	 */
	private String source ;

	public ArrangeBatchCheckValidator(String source) {
		this.source = source ;
	}

	@Override
	public void validate() {
		super.validate();
		// Taken once so every row of every bill is compared with the same instant.
		Date currentDate = new Date();

		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			String entryName = "appeal".equals(source)?"appealentity":"examerentity";
			DynamicObjectCollection empEntry = bill.getDynamicObjectCollection(entryName);
			// A bill with no employee rows gets only this error. The continue skips all row checks
			// and the status comparison for that bill.
			if (HRCollUtil.isEmpty(empEntry)) {
				String errorMsg = "appeal".equals(source) ?
						ResManager.loadKDString("请按要求填写“复核员工”。","ArrangeStartValidator_14","tdc-caqm-opplugin",new Object[0])
						:ResManager.loadKDString("请按要求填写“考核员工”。", "ArrangeStartValidator_4", "tdc-caqm-opplugin", new Object[0]);
				this.addErrorMessage(dataEntity, errorMsg);
				continue;
			}

			// Records which message keys were already added for this bill, so fifty failing rows
			// still produce one error per kind. The map is recreated per bill, so one bill's
			// results never suppress another's.
			Map<String, Boolean> existsStrMap = new HashMap<>(empEntry.size());

			for (DynamicObject entry : empEntry) {
				DynamicObject cerGroup = entry.getDynamicObject("group_entry");
				boolean judgesEval = entry.getBoolean("judgeseval");

				DynamicObjectCollection examers = entry.getDynamicObjectCollection("examer_entry");
				DynamicObjectCollection bosExamers = entry.getDynamicObjectCollection("bos_examer_entry");
				// Judges are required only when judgeseval is true. With a group set, examer_entry
				// must be non-empty; with no group, bos_examer_entry must be non-empty.
				boolean isNeedExamer = judgesEval &&
						((!HRObjectUtils.isEmpty(cerGroup) && HRCollUtil.isEmpty(examers)) || (HRObjectUtils.isEmpty(cerGroup) && HRCollUtil.isEmpty(bosExamers)));
				// The key "ArrangeStartValidator_2" marks this check for both sources, even though
				// the appeal message uses key _15.
				if (existsStrMap.get("ArrangeStartValidator_2") == null && isNeedExamer) {
					String errorMsg = "appeal".equals(source) ?
							ResManager.loadKDString("请按要求填写“复核评委”。","ArrangeStartValidator_15","tdc-caqm-opplugin",new Object[0])
							:ResManager.loadKDString("请按要求填写“考核评委”。", "ArrangeStartValidator_2", "tdc-caqm-opplugin", new Object[0]);
					this.addErrorMessage(dataEntity, errorMsg);
					existsStrMap.put("ArrangeStartValidator_2", true);
				}

				DynamicObject resoers = entry.getDynamicObject("resoer_entry");
				DynamicObject bosResoers = entry.getDynamicObject("bos_resoer_entry");
				// Unlike the judge check, this does not depend on judgeseval, so every row needs a
				// resolution judge in the field its group setting selects.
				boolean noResoerValue = (!HRObjectUtils.isEmpty(cerGroup) && HRObjectUtils.isEmpty(resoers)) || (HRObjectUtils.isEmpty(cerGroup) && HRObjectUtils.isEmpty(bosResoers));
				if (existsStrMap.get("ArrangeStartValidator_3") == null && noResoerValue) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“决议评委”。", "ArrangeStartValidator_3", "tdc-caqm-opplugin", new Object[0]));
					existsStrMap.put("ArrangeStartValidator_3", true);
				}

				Date reviewbegintime = entry.getDate("reviewbegintime_entry");
				// An empty begin time passes. A time equal to the current instant also passes,
				// because before is strict.
				if (existsStrMap.get("ArrangeStartValidator_6") == null && reviewbegintime != null && reviewbegintime.before(currentDate)) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("请确保“评价开始时间”大于当前时间。", "ArrangeStartValidator_6", "tdc-caqm-opplugin", new Object[0]));
					existsStrMap.put("ArrangeStartValidator_6", true);
				}
				Integer duration = entry.getInt("reviewduration_entry");
				// Both bounds are inclusive: 0 and 1000 pass, while -1 and 1001 fail.
				boolean isduration = (duration < 0 || duration > 1000);
				if (existsStrMap.get("ArrangeStartValidator_7") == null && isduration) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("“评价时长”须在[0,1000]之间。", "ArrangeStartValidator_7", "tdc-caqm-opplugin", new Object[0]));
					existsStrMap.put("ArrangeStartValidator_7", true);
				}
			}

			// Keys are the rows' arrangement ids. Two rows with the same id make Collectors.toMap
			// throw IllegalStateException.
			Map<Long, String> entityArrangeInfo = empEntry.stream().
					collect(Collectors.toMap(k -> k.getLong("arrangeinfo_entry.id"), v -> v.getDynamicObject("arrangeinfo_entry").getString("person.name"))) ;
			DynamicObject[] noStartArrangeData = ("appeal".equals(source))?
					ArrangeService.getNoStartAppealArrangeData(entityArrangeInfo.keySet()) :
					ArrangeService.getNoStartArrangeData(entityArrangeInfo.keySet());
			Map<Long, String> dbArrangeInfo = Arrays.stream(noStartArrangeData).
					collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("person.name"))) ;
			Map<Long, String> map = CommUtils.mapNotContainsElement(dbArrangeInfo, entityArrangeInfo);
			// This branch is tested first. If, for example, all 3 rows appear in map, one message
			// covers everyone instead of listing three names.
			if (map.size() == entityArrangeInfo.size()) {
				this.addFatalErrorMessage(dataEntity,
						ResManager.loadKDString("当前页面所有员工的单据状态已变更，请重新选择。", "ArrangeStartValidator_8", "tdc-caqm-opplugin", new Object[0]));
			} else if (map.size() > 5) {
				String statusChangeEmpName = "";
				List<String> names = map.values().stream().collect(Collectors.toList());
				// Reading indexes 0 to 4 cannot overrun here, because this branch requires more
				// than five names.
				for (int i = 0; i < 5; i++) {
					statusChangeEmpName = CommUtils.appendStr(statusChangeEmpName, "、", names.get(i));
				}
				this.addFatalErrorMessage(dataEntity,
						ResManager.loadKDString("{0}等{1}人的单据状态已变更，请重新选择。", "ArrangeStartValidator_9", "tdc-caqm-opplugin", new Object[]{statusChangeEmpName.substring(1), map.size()}));
			} else if (map.size() > 0) {
				// Between 1 and 5 changed employees, every name is listed, joined with "、".
				String statusChangeEmpName = map.values().stream().collect(Collectors.joining("、"));
				this.addFatalErrorMessage(dataEntity,
						ResManager.loadKDString("“{0}”的单据状态已发生变更，请重新选择。", "ArrangeStartValidator_10", "tdc-caqm-opplugin", new Object[]{statusChangeEmpName}));
			}

		}
	}
}
