/*
 * Stateless string and map helpers, plus a lookup that copies a person's current company, admin
 * org and position onto a bill through a static person DAO.
 */
package kd.tdc.caqm.common.utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.store.EntityDao;
import kd.tdc.caqm.bussiness.application.external.HrpiService;

/**
 * 公共工具
 */
public final class CommUtils {
    private static final EntityDao PERSON_DAO = new EntityDao(HrpiService.ENTITY_PERSON);

    private CommUtils() {
    }

    /**
     * 依次拼接，不加分隔符；null 按 "" 处理
     */
    public static String appendStr(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part != null) {
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * s 是否等于候选值中的任一个
     */
    public static boolean anyMatchStr(String s, String... candidates) {
        // Objects.equals lets a null s match a null candidate; with no candidates the result is
        // false.
        return Arrays.stream(candidates).anyMatch(c -> Objects.equals(s, c));
    }

    /**
     * probe 中 base 没有的键、或与 base 值不同的条目，按 probe 的顺序
     */
    public static <K, V> Map<K, V> mapNotContainsElement(Map<K, V> base, Map<K, V> probe) {
        Map<K, V> result = new LinkedHashMap<>();
        probe.forEach((k, v) -> {
            // For a key absent from base, the containsKey test alone decides. E.g. base {a=1,b=2}
            // and probe {b=3,c=4} give {b=3,c=4}, while an equal entry such as b=2 is left out.
            if (!base.containsKey(k) || !Objects.equals(base.get(k), v)) {
                result.put(k, v);
            }
        });
        return result;
    }

    /**
     * 按单据的人员（person）取其当前任职的法人组织、行政组织、职位，写入 companyhis、adminorghis、positionhis；
     * 单据没有人员或人员不存在时不变
     */
    public static void setPersonHisMsg(DynamicObject bill) {
        long personId = bill.getLong("person.id");
        if (personId == 0L) {
            return;
        }
        DynamicObject person = PERSON_DAO.queryOne("id,company,adminorg,position", personId);
        if (person == null) {
            return;
        }
        // All three fields come from the same queried person and overwrite earlier values, even
        // when the person's own field is empty.
        bill.set("companyhis", person.getDynamicObject("company"));
        bill.set("adminorghis", person.getDynamicObject("adminorg"));
        bill.set("positionhis", person.getDynamicObject("position"));
    }
}
