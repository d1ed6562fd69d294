/*
 * Maps people to their enabled user accounts and reads a person's supervisor.
 * getUserIdFromPersonId wraps one id in the map shape that getUserIdByPersonInfo expects, and that
 * method queries bos_user by its person field. getSupervisor reads the supervisor reference from
 * the person entity.
 */
package kd.tdc.caqm.bussiness.application.external;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.store.EntityDao;

/**
 * 人员信息服务：人员（caqm_person）与用户（bos_user）的对应、人员的上级
 */
public class HrpiService {
    /** 用户 */
    public static final String ENTITY_USER = "bos_user";
    /** 人员 */
    public static final String ENTITY_PERSON = "caqm_person";

    private final EntityDao userDao = new EntityDao(ENTITY_USER);
    private final EntityDao personDao = new EntityDao(ENTITY_PERSON);

    /**
     * 按人员查用户
     *
     * @param idMaps 键 "person" 为人员id
     * @return 这些人员的可用用户id，不为 null
     */
    public List<Long> getUserIdByPersonInfo(Map<String, List<Long>> idMaps) {
        // Only the "person" key of the map is read, and other keys are ignored. A person may have
        // several enabled users, so the list can hold more than one id per person.
        DynamicObject[] users = userDao.query("id,person", new QFilter("person", "in", idMaps.get("person")),
                new QFilter("enable", "=", "1"));
        return Arrays.stream(users).map(user -> user.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 一个人员的用户
     *
     * @param personId 人员id
     * @param type     id 类型，总为 "person"
     * @return 用户id，不为 null
     */
    public List<Long> getUserIdFromPersonId(long personId, String type) {
        Map<String, List<Long>> idMaps = new HashMap<>();
        // The map key is the caller's type argument, so the lookup only finds these ids when type
        // is "person".
        idMaps.put(type, Arrays.asList(personId));
        return getUserIdByPersonInfo(idMaps);
    }

    /**
     * 人员的上级
     *
     * @param personId 人员id
     * @return {"person.id": 上级人员id(Long)}；没有上级时为空 map
     */
    public Map<String, Object> getSupervisor(long personId) {
        Map<String, Object> supervisor = new HashMap<>();
        DynamicObject person = personDao.queryOne("id,supervisor", personId);
        // A supervisor id of 0 counts as no supervisor. The map stays empty both when the person
        // row is missing and when its supervisor is unset.
        if (person != null && person.getLong("supervisor.id") != 0L) {
            supervisor.put("person.id", person.getLong("supervisor.id"));
        }
        return supervisor;
    }
}
